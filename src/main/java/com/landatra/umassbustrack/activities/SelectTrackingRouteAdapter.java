/*
 * Draws each Route as a list row showing its ID and long name, and paints the row whose ID equals
 * the selected ID white on the app's red colour. The activity creates it with a route array and
 * later calls setSelectedRouteID, which redraws the rows. A Route whose ID is null is drawn as a
 * "Loading ..." placeholder.
 */
package com.landatra.umassbustrack.activities;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.landatra.umassbustrack.R;
import com.landatra.umassbustrack.gtfs.Route;

public class SelectTrackingRouteAdapter extends ArrayAdapter<Route> {

    private final Context context;
    private LayoutInflater inflater = null;

    private Route[] routes;
    private String selectedRouteID;


    public SelectTrackingRouteAdapter(Context context, Route[] routes) {
        super(context, R.layout.select_route_list_item, routes);

        this.context = context;
        this.routes = routes;

        // The inflater is fetched once per adapter and reused for every new row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }



    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View list = convertView;

        // A recycled row is reused as it is. The ID branch below sets colours both ways, so a
        // reused row does not keep an earlier row's highlight.
        if (convertView == null) {
            list = inflater.inflate(R.layout.select_route_list_item, null);
        }

        TextView routeIDTextView = (TextView) list.findViewById(R.id.routeIDTextView);
        TextView routeNameTextView = (TextView) list.findViewById(R.id.routeNameTextView);
        ImageView routeSelectedImageView = (ImageView) list.findViewById(R.id.routeSelectedImageView);

        // Reads from the same array that was given to super, so the position matches the adapter's
        // count.
        Route route = routes[position];

        if (route.getRouteID() == null) {
            // Empty route.

            routeIDTextView.setText("Loading ...");
        } else {
            routeIDTextView.setText(route.getRouteID());

            // If this item is selected make it red and white.
            if (selectedRouteID != null && route.getRouteID().equals(selectedRouteID)) {
                routeIDTextView.setTextColor(Color.WHITE);
                routeNameTextView.setTextColor(Color.WHITE);

                list.setBackgroundColor(context.getResources().getColor(R.color.umass_red));
            } else {
                routeIDTextView.setTextColor(Color.BLACK);
                routeNameTextView.setTextColor(Color.BLACK);

                list.setBackgroundColor(Color.TRANSPARENT);
            }

            routeNameTextView.setText(route.getRouteLongName());
        }

        return list;
    }

    public String getSelectedRouteID() {
        return selectedRouteID;
    }

    public void setSelectedRouteID(String selectedRouteID) {
        this.selectedRouteID = selectedRouteID;

        // Makes the list call getView again for visible rows, so the highlight follows the new ID.
        notifyDataSetChanged();
    }
}
