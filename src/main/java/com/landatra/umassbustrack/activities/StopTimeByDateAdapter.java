/*
 * Lists StopTime entries. Each row shows the scheduled departure time, headsign and route. When
 * the StopTime carries live departure info, the row also shows an estimated time with minutes late
 * or early, a direction and a bus icon. A null array is replaced by an empty one for both the
 * superclass and the local field, so the list just shows no rows. Rows without live info hide the
 * estimate, direction and icon.
 */
package com.landatra.umassbustrack.activities;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.landatra.umassbustrack.R;
import com.landatra.umassbustrack.gtfs.StopTime;
import com.landatra.umassbustrack.network.PVTAStopTimeDeparture;
import com.landatra.umassbustrack.tools.GGDate;

import java.text.DateFormat;

public class StopTimeByDateAdapter extends ArrayAdapter<StopTime> {
    private String TAG = "StopTimeByDateAdapter";

    private StopTime[] stopTimes;
    private Context context;

    private LayoutInflater inflater = null;

    public StopTimeByDateAdapter(Context context, StopTime[] stopTimes) {
        // The superclass needs a non-null array, so a null input is passed on as an empty one.
        super(context, R.layout.stop_time_list_item, stopTimes != null ? stopTimes : new StopTime[0]);

        this.context = context;
        this.stopTimes = stopTimes;

        // The field gets the same treatment, so getView and getItem never index a null array.
        if (stopTimes == null) {
            this.stopTimes = new StopTime[0];
        }

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View list = convertView;

        // On every path below, the visibility of the three optional views is set, so a recycled
        // row does not keep the previous row's state.
        if (convertView == null) {
            list = inflater.inflate(R.layout.stop_time_list_item, null);
        }

        TextView routeTextView = (TextView) list.findViewById(R.id.routeTextView);
        TextView sdtTextView = (TextView) list.findViewById(R.id.sdtTimeTextView);
        TextView headsignTextView = (TextView) list.findViewById(R.id.headsignTextView);
        TextView directionTextView = (TextView) list.findViewById(R.id.directionTextView);
        TextView edtTextView = (TextView) list.findViewById(R.id.edtTimeTextView);
        ImageView busImageView = (ImageView) list.findViewById(R.id.busSignImageView);

        StopTime stopTime = stopTimes[position];
        PVTAStopTimeDeparture statusInfo = stopTime.getDepartureInfo();

        GGDate sdtDate = new GGDate();
        sdtDate.setDate(stopTime.getDepartureDate());
        // The scheduled departure is formatted in the short time style of the device locale.
        String sdtTime = sdtDate.toLocaleTimeString(DateFormat.SHORT);

        String headsign = stopTime.getHeadsign();

        String route = stopTime.getRouteID();

        sdtTextView.setText(sdtTime);
        headsignTextView.setText(headsign);
        routeTextView.setText(route);


        if (statusInfo == null) {
            edtTextView.setVisibility(View.GONE);
            directionTextView.setVisibility(View.GONE);
            busImageView.setVisibility(View.GONE);
        } else {
            // Starts empty, so when only the deviation is known the text is just the bracketed
            // part, for example "(on time)".
            String edtTime = "";

            busImageView.setVisibility(View.VISIBLE);


            if (statusInfo.getEdt() != null) {
                GGDate edtDate = new GGDate();
                edtDate.setDate(statusInfo.getEdt());

                // In a US locale this gives text like "~3:45 PM ". The delay part is appended
                // below, for example "~3:45 PM (5 min late)", "(on time)" or "(-2 min early)".
                edtTime = "~" + edtDate.toLocaleTimeString(DateFormat.SHORT) + " ";

                edtTextView.setVisibility(View.VISIBLE);
            } else {
                edtTextView.setVisibility(View.GONE);
            }

            Integer deviation = statusInfo.getDeviation();

            if (deviation != null) {
                edtTextView.setVisibility(View.VISIBLE);

                // The sign picks the colour and the wording. The number is printed unchanged, so
                // an early bus keeps its minus sign.
                if (deviation < 0) {
                    Log.d(TAG, "EARLY BUS: " + deviation);
                        edtTextView.setTextColor(context.getResources().getColor(R.color.bus_early));
                        edtTime += "(" + deviation + " min early)";
                } else if (deviation == 0) {
                    edtTextView.setTextColor(context.getResources().getColor(R.color.bus_on_time));
                    edtTime += "(on time)";
                } else {
                    Log.d(TAG, "LATE BUS: " + deviation);
                    edtTextView.setTextColor(context.getResources().getColor(R.color.bus_late));
                    // For example, a deviation of 5 gives "(5 min late)" in the late colour.
                    edtTime += "(" + deviation + " min late)";
                }
            }


            // If the estimate and the deviation are both null, the text is empty and the view
            // stays hidden.
            edtTextView.setText(edtTime);

            // Visibility depends on getDirection, while the text shown comes from
            // getDirectionText.
            if (statusInfo.getDirection() != null) {
                String directionText = statusInfo.getDirectionText();

                directionTextView.setText(directionText);
                directionTextView.setVisibility(View.VISIBLE);
            } else {
                directionTextView.setVisibility(View.GONE);
            }
        }

        return list;
    }

    @Override
    public StopTime getItem(int position) {

        if (stopTimes != null && stopTimes.length > position)
            return stopTimes[position];

        return null;
    }
}
