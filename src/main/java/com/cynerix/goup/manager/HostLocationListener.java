/*
 * Single no-argument callback telling a listener that the location was updated.
 */
package com.cynerix.goup.manager;

public interface HostLocationListener {
	void onLocationUpdated();
}
