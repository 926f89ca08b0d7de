// The app's own small replacement of the nRF Toolbox DeviceListAdapter class, written from DeviceManager's calls.
package no.nordicsemi.android.nrftoolbox.scanner;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the devices seen by DeviceManager's scan, one entry per address. No list view shows it,
 * so it holds the data only.
 */
public class DeviceListAdapter {
	/**
	 * Entries stay in insertion order, at most one per address, because every add looks the
	 * address up first.
	 */
	private final List<ExtendedBluetoothDevice> devices = new ArrayList<ExtendedBluetoothDevice>();

	public DeviceListAdapter(Context context) {
	}

	/** Adds a scanned device, or refreshes the RSSI of the entry with the same address. */
	public void addOrUpdateDevice(ExtendedBluetoothDevice device) {
		// A repeat scan of a known address keeps the first entry, with its device object and
		// isBonded flag, and only takes the new RSSI.
		ExtendedBluetoothDevice known = find(device.device.getAddress());
		if (known != null)
			known.rssi = device.rssi;
		else
			devices.add(device);
	}

	/** Sets the RSSI of a bonded entry with this address, if there is one. */
	public void updateRssiOfBondedDevice(String address, int rssi) {
		ExtendedBluetoothDevice known = find(address);
		// Unknown addresses, and entries added by a scan with isBonded false, are left alone.
		if (known != null && known.isBonded)
			known.rssi = rssi;
	}

	public void addBondedDevice(ExtendedBluetoothDevice device) {
		// If a scan already added this address, that entry stays as it is and is not marked
		// bonded.
		if (find(device.device.getAddress()) == null)
			devices.add(device);
	}

	/**
	 * Linear search using exact, case-sensitive String.equals on the address; returns null when
	 * absent. Every entry's device must be non-null, since getAddress is called on it.
	 */
	private ExtendedBluetoothDevice find(String address) {
		for (ExtendedBluetoothDevice d : devices) {
			if (d.device.getAddress().equals(address))
				return d;
		}
		return null;
	}
}
