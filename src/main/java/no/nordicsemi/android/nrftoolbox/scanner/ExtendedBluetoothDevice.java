// The app's own small replacement of the nRF Toolbox ExtendedBluetoothDevice class, written from DeviceManager's calls.
package no.nordicsemi.android.nrftoolbox.scanner;

import android.bluetooth.BluetoothDevice;

/** A scanned or bonded device with its last signal strength. */
public class ExtendedBluetoothDevice {
	public BluetoothDevice device;
	/**
	 * Public and changed in place: DeviceListAdapter overwrites it with each new reading for the
	 * same address.
	 */
	public int rssi;
	/**
	 * Decides whether updateRssiOfBondedDevice may change this entry's rssi.
	 */
	public boolean isBonded;

	public ExtendedBluetoothDevice(BluetoothDevice device, int rssi, boolean isBonded) {
		this.device = device;
		this.rssi = rssi;
		this.isBonded = isBonded;
	}
}
