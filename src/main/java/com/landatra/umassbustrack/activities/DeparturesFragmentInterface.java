/*
 * Callbacks a host uses to learn when DeparturesFragment has a stop tapped or resumes.
 */
package com.landatra.umassbustrack.activities;

import com.landatra.umassbustrack.gtfs.Stop;

public interface DeparturesFragmentInterface {
	void departuresFragmentDidSelect(DeparturesFragment fragment,
			Stop selectedStop);

	void departuresFragmentDidResume(DeparturesFragment fragment);
}
