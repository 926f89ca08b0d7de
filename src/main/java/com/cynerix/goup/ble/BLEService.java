/*
 * Holds at most one GATT link and turns its callbacks into handler messages. connect records the
 * address and adopts the returned link, the connection callback starts service discovery, and
 * sendData_Normal_Comm and setBLENotification write only when the given device matches the link.
 * The pending command code, the no-data flag and the packet sequence are shared with the activity.
 * Each send resets them, and the activity reads or bumps them through the Get_, Set_ and Inc_
 * methods while replies arrive. close and adopt are synchronized because both the activity and
 * stack callbacks on another thread change the link.
 */
package com.cynerix.goup.ble;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.UUID;

/**
 * GATT link to the band for the legacy sync screens (MainActivity, LoadValue, SettingsActivity).
 * Every event goes to the single activity handler as a Message: 1 connected, 2 disconnected,
 * 3 services discovered, 4 value, 5 write done, 7 pairing error. The UUIDs here are the one place
 * the band's GATT layout is defined; ProximityService uses them too.
 */
public class BLEService extends Service {
	private static final String TAG = "BLEService";

	/**
	 * Named commands; CommandHandler keeps one of these, while this service tracks the pending
	 * command only as an int code.
	 */
	public enum Command {
		NO_COMMAND, LINK, GET_ALL_SETTINGS, GET_SETTINGS, SET_SETTINGS, GET_ALL_DAY, GET_ALL_SLEEP,
		GET_ALL_RUN, SET_STRIDE, DELETE_DATA, UNLINK, SET_USERNAME, SEND_VIBRATION
	}

	/** The band's command channel: notifications on READ, 20-byte frames written to WRITE. */
	public static final UUID NORMAL_COMM_SERVICE_UUID = UUID.fromString("c24a1000-aba0-454d-a8be-f95ae46f5830");
	public static final UUID NORMAL_READ_CHAR_UUID = UUID.fromString("c24a1001-aba0-454d-a8be-f95ae46f5830");
	public static final UUID NORMAL_WRITE_CHAR_UUID = UUID.fromString("c24a1002-aba0-454d-a8be-f95ae46f5830");

	/** Bluetooth SIG assigned numbers. */
	public static final UUID BATTERY_SERVICE_UUID = sig(0x180F);
	public static final UUID BATT_CHAR_UUID = sig(0x2A19);
	public static final UUID DEVICE_INFO_SERVICE_UUID = sig(0x180A);
	public static final UUID MODEL_NUMBER_CHAR_UUID = sig(0x2A24);
	public static final UUID HEART_RATE_SERVICE_UUID = sig(0x180D);
	public static final UUID HEART_RATE_MEASUREMENT_CHAR_UUID = sig(0x2A37);
	public static final UUID ALERT_LEVEL_CHAR_UUID = sig(0x2A06);
	public static final UUID CLIENT_CHAR_CONFIG_UUID = sig(0x2902);

	/**
	 * Bundle keys of message 4. The UUID string is always present; the byte arrays appear only for
	 * the battery level or the command channel.
	 */
	private static final String EXTRA_UUID = "com.cynerix.ble.BLEService.uuidval";
	private static final String EXTRA_BATTERY = "com.cynerix.ble.BLEService.battval";
	private static final String EXTRA_NORMAL_COMM = "com.cynerix.ble.BLEService.normcomm";

	private static final int MSG_CONNECT = 1;
	private static final int MSG_DISCONNECT = 2;
	private static final int MSG_READY = 3;
	private static final int MSG_VALUE = 4;
	private static final int MSG_WRITE = 5;
	private static final int MSG_PAIR_ERROR = 7;

	/** Pending code while the notification enable is outstanding (the others come from callers). */
	private static final int CODE_NOTIFICATION = 12;

	private final IBinder binder = new LocalBinder();
	/**
	 * Target of every message; while it is null, events are dropped.
	 */
	private Handler activityHandler;
	/**
	 * volatile because stack callbacks and activity calls read it without a common lock.
	 */
	private volatile BluetoothGatt gatt;
	/** The device being connected or connected; null when there is no link. */
	private volatile String address;
	/**
	 * True from STATE_CONNECTED until close; connect and disconnect choose their path by it.
	 */
	private volatile boolean connected;

	/**
	 * Set by every send, and to 12 by a notification enable; read back through Get_sendCommand.
	 */
	private int sendCommand;
	/**
	 * False for each new command until the activity calls Set_sendCheckNoneData.
	 */
	private boolean sendCheckNoneData;
	/**
	 * Zeroed by each send and raised only by Inc_sendSequence.
	 */
	private int sendSequence;

	public class LocalBinder extends Binder {
		public BLEService getService() {
			return BLEService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		close();
		super.onDestroy();
	}

	/**
	 * Applies to later messages only; messages already sent stay with the handler they were sent
	 * to.
	 */
	public void setActivityHandler(Handler handler) {
		activityHandler = handler;
	}

	/**
	 * Connects to the device; the result comes as message 1 and then 3. Already connected to it,
	 * both messages are sent again at once; while connecting, the pending attempt is kept.
	 */
	public boolean connect(BluetoothDevice device, boolean autoConnect) {
		if (device == null)
			return false;
		BluetoothGatt g = gattFor(device);
		if (g != null) {
			if (connected) {
				post(MSG_CONNECT, null);
				postWithDevice(MSG_READY, g);
			}
			return true;
		}
		// Any link to another device is closed first. address is set before connectGatt so that
		// adopt recognizes this device even when the first callback comes before connectGatt
		// returns.
		close();
		address = device.getAddress();
		// False when connectGatt returned null or the link was given up meanwhile.
		return adopt(device.connectGatt(this, autoConnect, gattCallback));
	}

	/** Drops the link; message 2 follows from the stack. */
	public void disconnect(BluetoothDevice device) {
		// Acts only when the device matches the link. While still connecting, close() ends the
		// attempt at once and posts nothing, so this path gives no message 2.
		BluetoothGatt g = gattFor(device);
		if (g == null)
			return;
		if (connected)
			g.disconnect();
		else
			close();
	}

	/**
	 * Turns notifications of a characteristic on or off (CCCD write). Enabling makes 12 the
	 * pending code; message 5 follows when the descriptor is written.
	 */
	public void setBLENotification(BluetoothDevice device, UUID service, UUID characteristic, boolean enable) {
		if (enable)
			sendCommand = CODE_NOTIFICATION;
		BluetoothGatt g = gattFor(device);
		BluetoothGattCharacteristic c = characteristic(g, service, characteristic);
		if (c == null) {
			Log.e(TAG, "setBLENotification: no characteristic " + characteristic);
			return;
		}
		// setCharacteristicNotification only turns on local delivery. The band starts sending once
		// the CCCD is written; with no such descriptor nothing is written and no message 5
		// follows.
		g.setCharacteristicNotification(c, enable);
		BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CHAR_CONFIG_UUID);
		if (d != null) {
			d.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			g.writeDescriptor(d);
		}
	}

	/**
	 * Writes one frame to the band and remembers code as the pending command. The no-data check
	 * and the packet sequence start again for each command. Message 5 follows the write.
	 */
	public void sendData_Normal_Comm(BluetoothDevice device, byte[] data, int code) {
		sendCommand = code;
		sendCheckNoneData = false;
		sendSequence = 0;
		BluetoothGatt g = gattFor(device);
		BluetoothGattCharacteristic c = characteristic(g, NORMAL_COMM_SERVICE_UUID, NORMAL_WRITE_CHAR_UUID);
		// Without a matching link or a discovered service, the frame is dropped after logging and
		// no message 5 comes; the pending code is already set.
		if (c == null) {
			Log.e(TAG, "sendData_Normal_Comm: not connected");
			return;
		}
		c.setValue(data);
		g.writeCharacteristic(c);
	}

	public int Get_sendCommand() {
		return sendCommand;
	}

	public boolean Get_sendCheckNoneData() {
		return sendCheckNoneData;
	}

	public void Set_sendCheckNoneData() {
		sendCheckNoneData = true;
	}

	public void Inc_sendSequence() {
		sendSequence++;
	}

	/**
	 * Null for no link, a null device or any other device, so commands aimed at another band are
	 * ignored.
	 */
	private BluetoothGatt gattFor(BluetoothDevice device) {
		BluetoothGatt g = gatt;
		if (g == null || device == null || !g.getDevice().getAddress().equals(device.getAddress()))
			return null;
		return g;
	}

	private static BluetoothGattCharacteristic characteristic(BluetoothGatt g, UUID service, UUID characteristic) {
		if (g == null)
			return null;
		BluetoothGattService s = g.getService(service);
		return s == null ? null : s.getCharacteristic(characteristic);
	}

	/**
	 * Fields are cleared before g.close(). Because adopt holds the same lock, a callback cannot
	 * adopt the link in between.
	 */
	private synchronized void close() {
		BluetoothGatt g = gatt;
		gatt = null;
		address = null;
		connected = false;
		if (g != null)
			g.close();
	}

	/**
	 * Takes g as the link when it belongs to the device being connected (its callbacks may come
	 * before connectGatt returns). False for a link given up before.
	 */
	private synchronized boolean adopt(BluetoothGatt g) {
		// A late callback after close finds address null, fails the match and is closed by its
		// caller.
		if (gatt == null && g != null && g.getDevice().getAddress().equals(address))
			gatt = g;
		return g != null && g == gatt;
	}

	/**
	 * The Message comes from the handler's pool and is handled on the handler's thread.
	 */
	private void post(int what, Bundle data) {
		Handler h = activityHandler;
		if (h == null)
			return;
		Message msg = h.obtainMessage(what);
		if (data != null)
			msg.setData(data);
		msg.sendToTarget();
	}

	/**
	 * Either status is reported as message 7.
	 */
	private static boolean isPairingError(int status) {
		return status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION
				|| status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION;
	}

	/** Messages 3 and 7 carry the device, as DeviceManager's handler reads it. */
	private void postWithDevice(int what, BluetoothGatt g) {
		Bundle b = new Bundle();
		b.putParcelable(BluetoothDevice.EXTRA_DEVICE, g.getDevice());
		post(what, b);
	}

	/**
	 * Values of other characteristics send only the UUID string.
	 */
	private void onValue(BluetoothGattCharacteristic c, byte[] value) {
		UUID uuid = c.getUuid();
		Bundle b = new Bundle();
		b.putString(EXTRA_UUID, uuid.toString());
		if (BATT_CHAR_UUID.equals(uuid))
			b.putByteArray(EXTRA_BATTERY, value);
		else if (NORMAL_READ_CHAR_UUID.equals(uuid))
			b.putByteArray(EXTRA_NORMAL_COMM, value);
		post(MSG_VALUE, b);
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (!adopt(g)) {
				g.close(); // a link given up by connect() or close()
				return;
			}
			// Message 1 is posted before discovery starts; message 3 follows from
			// onServicesDiscovered.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				connected = true;
				post(MSG_CONNECT, null);
				g.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Message 7 goes out before close and message 2, so the handler sees the pairing
				// error first.
				if (isPairingError(status))
					postWithDevice(MSG_PAIR_ERROR, g);
				// The link is cleared before message 2, so a connect made while handling it starts
				// fresh.
				close();
				post(MSG_DISCONNECT, null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			// On failure nothing is posted: no message 3 follows and the link stays up.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.e(TAG, "service discovery failed: " + status);
				return;
			}
			postWithDevice(MSG_READY, g);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			// Message 5 carries no data. Failures other than pairing errors post nothing.
			if (status == BluetoothGatt.GATT_SUCCESS)
				post(MSG_WRITE, null);
			else if (isPairingError(status))
				postWithDevice(MSG_PAIR_ERROR, g);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS)
				post(MSG_WRITE, null);
			else if (isPairingError(status))
				postWithDevice(MSG_PAIR_ERROR, g);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
			onValue(c, c.getValue()); // up to API 32
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
			onValue(c, value); // API 33 and later
		}
	};

	private static UUID sig(int assignedNumber) {
		// Places the 16-bit number in the Bluetooth base UUID; for example, 0x180F gives
		// "0000180f-0000-1000-8000-00805f9b34fb".
		return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", assignedNumber));
	}
}
