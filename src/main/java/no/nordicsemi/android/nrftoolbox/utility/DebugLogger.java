// The app's own small replacement of the nRF Toolbox DebugLogger class, written from DeviceManager's calls.
package no.nordicsemi.android.nrftoolbox.utility;

import android.util.Log;

public class DebugLogger {
	/**
	 * Passes the tag and message straight to Log.e, with nothing filtered or added.
	 */
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
