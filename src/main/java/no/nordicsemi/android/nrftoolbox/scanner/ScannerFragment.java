// The app's own small replacement of the nRF Toolbox ScannerFragment class, written from DeviceManager's calls.
package no.nordicsemi.android.nrftoolbox.scanner;

/**
 * DeviceManager scans by itself and only keeps a field of the listener type, so no scanner
 * dialog exists here, only the type.
 */
public final class ScannerFragment {
	/**
	 * Private and never called, so the class is never instantiated; only the nested listener type
	 * is meant to be used.
	 */
	private ScannerFragment() {
	}

	/** Receives the device picked from a scan; DeviceManager never calls it. */
	public interface OnDeviceSelectedListener {
	}
}
