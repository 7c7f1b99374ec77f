/*
 * Callback through which DeparturesArrayAdapter reports a favorite-button tap, passing itself and
 * the tapped row's stop.
 */
package com.landatra.umassbustrack.activities;

import com.landatra.umassbustrack.gtfs.Stop;

public interface DeparturesArrayAdapterInterface {
	abstract void departuresArrayAdapterDidPressFavoriteButton(DeparturesArrayAdapter departuresArrayAdapter, Stop stop);
}
