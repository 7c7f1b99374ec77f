/*
 * Callbacks through which MapsFragment tells its host about a chosen stop, a change of shown stop
 * set, or a tap on its bus info view.
 */
package com.landatra.umassbustrack.activities;

import com.landatra.umassbustrack.gtfs.Stop;
import com.landatra.umassbustrack.system.DeparturesSelectedSegment;

public interface MapsFragmentInterface {

    public void mapsFragmentDidSelect(MapsFragment fragment, Stop stop);
    public void mapsFragmentDidChangeMapStops(MapsFragment fragment, DeparturesSelectedSegment selectedSegment);
    public void mapsFragmentDidTapBusTrackInfoView(MapsFragment fragment);
    public void mapsFragmentDidResume(MapsFragment fragment);

}
