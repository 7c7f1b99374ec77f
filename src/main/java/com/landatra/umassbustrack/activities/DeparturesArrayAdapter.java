/*
 * Turns an array of stops into list rows, each showing the stop name, an optional distance in
 * miles and a favorite star. A tap on the star is passed to the delegate, if one is set, together
 * with this adapter and the row's stop. A null array is replaced by a single placeholder stop
 * named "Loading". Recycled rows are rebound in full, including the star's listener and image.
 */
package com.landatra.umassbustrack.activities;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.landatra.umassbustrack.R;
import com.landatra.umassbustrack.gtfs.Stop;

import java.text.DecimalFormat;

public class DeparturesArrayAdapter extends ArrayAdapter<Stop> {

	/**
	 * The delegate may be null; favorite taps are then ignored.
	 */
	public DeparturesArrayAdapterInterface delegate;

	private String TAG = "DeparturesArrayAdapter";

	private final Context context;
	private LayoutInflater inflater = null;
	/**
	 * getView reads rows from this array rather than from getItem, so it has to hold the same
	 * stops that were handed to super.
	 */
	private final Stop[] stops;

	public DeparturesArrayAdapter(Context context, Stop[] stops) {
		// super needs a non-null array, so when stops is null it gets a single placeholder stop
		// named "Loading" instead.
		super(context, R.layout.departure_stop_list_item, stops != null ? stops
				: new Stop[] { new Stop("0", "Loading", true, 0.0, 0.0) });

		this.context = context;

		if (stops == null) {
			// getItem(0) returns the placeholder that super holds, so both arrays agree on one
			// row.
			this.stops = new Stop[] { getItem(0) };
		} else {
			this.stops = stops;
		}

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;

		// A new row is inflated only when the list has no recycled view to offer.
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.departure_stop_list_item, null);
		}

		// position is assumed to be below stops.length, which holds while the count comes from the
		// same array.
		final Stop stop = this.stops[position];

		TextView stopNameTextView = (TextView) rowView.findViewById(R.id.stopNameTextView);
		stopNameTextView.setText(stop.getStopName());
		
		/* Distance to the stop */

		TextView distanceTextView = (TextView) rowView.findViewById(R.id.distanceTextView);

		double distanceInMiles = stop.getDistanceInMiles();

		// A distance of exactly 0 hides the label. Otherwise 0.4567 is shown as "0.46 miles" and 3
		// as "3.00 miles".
		if (distanceInMiles != 0) {
			DecimalFormat df = new DecimalFormat("#0.00");

			String formatted = df.format(distanceInMiles);
			distanceTextView.setText(formatted + " miles");

			distanceTextView.setVisibility(View.VISIBLE);
		} else {
			distanceTextView.setVisibility(View.GONE);
		}

		Button favoriteButton = (Button) rowView
				.findViewById(R.id.favoriteButton);

		final DeparturesArrayAdapter adapter = this;

		// The listener is replaced on every bind, so a recycled row always reports the stop it
		// currently shows.
		favoriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (DeparturesArrayAdapter.this.delegate != null) {
					DeparturesArrayAdapter.this.delegate
							.departuresArrayAdapterDidPressFavoriteButton(
									adapter, stop);
				}
			}
		});

		if (stop.isFavorite()) {
			// setBackground exists only from API 16 (Jelly Bean) onwards, so older devices use
			// setBackgroundDrawable instead.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				favoriteButton.setBackground(this.context.getResources()
						.getDrawable(R.drawable.ic_favorite_red_star_full));
			} else {
				favoriteButton
						.setBackgroundDrawable(this.context.getResources()
								.getDrawable(R.drawable.ic_favorite_red_star_full));
			}
		} else {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				favoriteButton
						.setBackground(this.context.getResources()
								.getDrawable(R.drawable.ic_favorite_red_star_empty));
			} else {
				favoriteButton
						.setBackgroundDrawable(this.context.getResources()
								.getDrawable(R.drawable.ic_favorite_red_star_empty));
			}
		}

		return rowView;
	}

}
