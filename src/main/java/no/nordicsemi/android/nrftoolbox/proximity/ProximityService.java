// The app's own small replacement of the nRF Toolbox ProximityService class, written from DeviceManager's calls.
package no.nordicsemi.android.nrftoolbox.proximity;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cynerix.goup.ble.BLEService;

import java.util.LinkedList;
import java.util.UUID;

import no.nordicsemi.android.log.ILogSession;
import no.nordicsemi.android.log.Logger;
import no.nordicsemi.android.nrftoolbox.utility.DebugLogger;

/**
 * Keeps the GATT link to the band for DeviceManager. Started with the band's address, it
 * connects, turns on notifications of the band's read characteristic and reports everything as
 * local broadcasts. GATT requests go through a queue, one at a time.
 */
public class ProximityService extends Service {
	private static final String TAG = "ProximityService";

	/**
	 * Most action and extra names are built on this prefix; receivers must use these exact
	 * strings.
	 */
	private static final String P = "no.nordicsemi.android.nrftoolbox.proximity.";
	private static final String EXTRA_DEVICE_ADDRESS = P + "EXTRA_DEVICE_ADDRESS";
	private static final String EXTRA_LOG_URI = P + "EXTRA_LOG_URI";
	private static final String BROADCAST_CONNECTION_STATE = P + "BROADCAST_CONNECTION_STATE";
	private static final String EXTRA_CONNECTION_STATE = P + "EXTRA_CONNECTION_STATE";
	private static final String BROADCAST_SERVICES_DISCOVERED = P + "BROADCAST_SERVICES_DISCOVERED";
	private static final String EXTRA_SERVICE_PRIMARY = P + "EXTRA_SERVICE_PRIMARY";
	private static final String BROADCAST_BATTERY_LEVEL = P + "BROADCAST_BATTERY_LEVEL";
	private static final String EXTRA_BATTERY_LEVEL = P + "EXTRA_BATTERY_LEVEL";
	private static final String BROADCAST_ERROR = P + "BROADCAST_ERROR";
	private static final String EXTRA_ERROR_MESSAGE = P + "EXTRA_ERROR_MESSAGE";
	private static final String EXTRA_ERROR_CODE = P + "EXTRA_ERROR_CODE";
	/**
	 * Command-channel replies, heart-rate values, the model number and the alert level use action
	 * names outside the prefix.
	 */
	private static final String BROADCAST_NORMAL_COMM_READ = "com.cynerix.BROADCAST_NORMAL_COMM_READ";
	private static final String EXTRA_NORMAL_COMM_READ = "com.cynerix.EXTRA_NORMAL_COMM_READ";
	private static final String BROADCAST_HRM_COMM_READ = "com.cynerix.BROADCAST_HRM_COMM_READ";
	private static final String EXTRA_HRM_COMM_READ = "com.cynerix.EXTRA_HRM_COMM_READ";
	private static final String BROADCAST_MODEL_NO_READ = "com.cynerix.BROADCAST_MODEL_NO_READ";
	private static final String EXTRA_MODEL_NO_READ = "com.cynerix.EXTRA_MODEL_NO_READ";
	private static final String BROADCAST_ALERT_LEVEL = "com.cynerix.proximity.BROADCAST_ALERT_LEVEL";
	private static final String EXTRA_ALERT_LEVEL = "no.national.proximity.EXTRA_ALERT_LEVEL";

	/**
	 * Values of EXTRA_CONNECTION_STATE.
	 */
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTED = 1;

	/**
	 * Request types; OP_NOTIFY turns on local delivery and then writes the CCCD.
	 */
	private static final int OP_READ = 0;
	private static final int OP_WRITE = 1;
	private static final int OP_NOTIFY = 2;

	/** One queued GATT request. */
	private static class Operation {
		final int type;
		final BluetoothGattCharacteristic characteristic;
		/**
		 * Bytes for OP_WRITE; null for reads and notification enables.
		 */
		final byte[] value;

		Operation(int type, BluetoothGattCharacteristic characteristic, byte[] value) {
			this.type = type;
			this.characteristic = characteristic;
			this.value = value;
		}
	}

	private final ProximityBinder binder = new ProximityBinder();
	/**
	 * Bound to the main looper, so every request after the first one of a run starts on the main
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * FIFO of waiting requests, guarded by this object's lock in enqueue, next and closeGatt.
	 */
	private final LinkedList<Operation> operations = new LinkedList<Operation>();
	/**
	 * True while a started request waits for its callback; enqueue starts work only when it is
	 * false.
	 */
	private boolean busy;

	private BluetoothManager bluetoothManager;
	private volatile BluetoothGatt gatt;
	/** The band being connected or connected; null when there is no link. */
	private volatile String deviceAddress;
	private volatile boolean connected;
	/**
	 * Set only once notifications on the read characteristic are on; connect repeats the
	 * broadcasts only when it is true.
	 */
	private volatile boolean ready;
	/**
	 * Opened from the start intent's log URI; a later start with a URI replaces it.
	 */
	private ILogSession logSession;
	private String findMeString = "Find Me";

	public class ProximityBinder extends Binder {
		public void disconnect() {
			BluetoothGatt g = gatt;
			if (g == null)
				return;
			Logger.i(logSession, "Disconnecting...");
			// During setup there is no connection to end, so closeGatt stops the attempt at once
			// and no disconnected broadcast is sent.
			if (connected)
				g.disconnect(); // STATE_DISCONNECTED is broadcast from the callback
			else
				closeGatt();
		}

		/** The level comes back as BROADCAST_BATTERY_LEVEL. */
		public void readBatteryLevel() {
			// Dropped with a log while there is no link or no battery service yet, because
			// characteristic returns null.
			enqueue(OP_READ, characteristic(BLEService.BATTERY_SERVICE_UUID, BLEService.BATT_CHAR_UUID), null);
		}

		/**
		 * Both sendCommand and sendTelephone go through the same queued write to the command
		 * channel.
		 */
		public void sendCommand(byte[] data) {
			write(data);
		}

		public void sendTelephone(byte[] data) {
			write(data);
		}

		public boolean isConnected() {
			return connected;
		}

		public boolean isConnected(BluetoothDevice device) {
			// True only for the band this link was made to; a null device gives false.
			return connected && device != null && device.getAddress().equals(deviceAddress);
		}

		public void showAlert() {
			ProximityService.this.showAlert();
		}

		public void stopAlert() {
			ProximityService.this.stopAlert();
		}

		public void setFindMeString(String text) {
			findMeString = text;
		}

		public boolean hasDeviceInfoService() {
			// Also false before services are discovered.
			return modelNumberCharacteristic() != null;
		}

		/** The model number string comes back as BROADCAST_MODEL_NO_READ. */
		public void getDeviceInfo() {
			enqueue(OP_READ, modelNumberCharacteristic(), null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is ignored. The log session is opened before connect so that the
		// connecting line goes into it.
		if (intent != null) {
			Uri logUri = intent.getParcelableExtra(EXTRA_LOG_URI);
			if (logUri != null)
				logSession = Logger.openSession(getApplicationContext(), logUri);
			String address = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
			if (address != null)
				connect(address);
		}
		// After the process is killed, the system does not recreate the service; a new start
		// intent is needed to reconnect.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// stopAlert broadcasts level 0 before the link closes.
		stopAlert();
		closeGatt();
		super.onDestroy();
	}

	/**
	 * Connects to the address. A link to it that is up is reported again; one still being set up
	 * is left alone; any other link is dropped first.
	 */
	private void connect(String address) {
		if (gatt != null && address.equals(deviceAddress)) {
			if (ready) {
				broadcastConnectionState(STATE_CONNECTED, address);
				broadcastServicesDiscovered();
			}
			return;
		}
		// closeGatt clears deviceAddress, so the new address is set after it and before
		// connectGatt; adopt can then match a callback that arrives before connectGatt returns.
		closeGatt();
		deviceAddress = address;
		try {
			BluetoothDevice device = bluetoothManager.getAdapter().getRemoteDevice(address);
			Logger.i(logSession, "Connecting to " + address);
			adopt(device.connectGatt(this, false, gattCallback));
		} catch (IllegalArgumentException e) {
			// getRemoteDevice throws on a malformed address; the error broadcast carries code 0.
			broadcastError("Invalid device address: " + address, 0);
		}
	}

	private synchronized void closeGatt() {
		// Waiting requests are discarded and busy is cleared, so a queue left from one link never
		// runs on the next.
		operations.clear();
		busy = false;
		connected = false;
		ready = false;
		if (gatt != null)
			gatt.close();
		gatt = null;
		deviceAddress = null;
	}

	/**
	 * Takes g as the link when it belongs to the band being connected (its callbacks may come
	 * before connectGatt returns). False for a link given up before.
	 */
	private synchronized boolean adopt(BluetoothGatt g) {
		if (gatt == null && g != null && g.getDevice().getAddress().equals(deviceAddress))
			gatt = g;
		return g != null && g == gatt;
	}

	private void write(byte[] data) {
		// The array is cloned, so the caller may reuse its buffer before the queued write runs.
		enqueue(OP_WRITE, characteristic(BLEService.NORMAL_COMM_SERVICE_UUID, BLEService.NORMAL_WRITE_CHAR_UUID),
				data == null ? null : data.clone());
	}

	/**
	 * Null when there is no link, services are not yet discovered, or the service or
	 * characteristic is absent.
	 */
	private BluetoothGattCharacteristic characteristic(UUID service, UUID characteristic) {
		BluetoothGatt g = gatt;
		BluetoothGattService s = g == null ? null : g.getService(service);
		return s == null ? null : s.getCharacteristic(characteristic);
	}

	private BluetoothGattCharacteristic modelNumberCharacteristic() {
		return characteristic(BLEService.DEVICE_INFO_SERVICE_UUID, BLEService.MODEL_NUMBER_CHAR_UUID);
	}

	/*** GATT request queue: the stack runs one request per link at a time ***/

	private synchronized void enqueue(int type, BluetoothGattCharacteristic c, byte[] value) {
		// No broadcast tells the caller that the request was dropped.
		if (c == null) {
			DebugLogger.e(TAG, "request dropped: characteristic not available");
			return;
		}
		operations.add(new Operation(type, c, value));
		// When busy, the callback of the running request starts the next one.
		if (!busy)
			next();
	}

	/** Starts the next request; callbacks call it through the handler, never from inside a request. */
	private synchronized void next() {
		// busy is cleared first. Each request that fails to start is skipped until one starts, the
		// queue empties or the link is gone; for example, with two reads queued and the first
		// readCharacteristic returning false, the second starts in the same call.
		busy = false;
		Operation op;
		while (!busy && gatt != null && (op = operations.poll()) != null)
			busy = execute(op);
	}

	private final Runnable nextRunnable = new Runnable() {
		@Override
		public void run() {
			next();
		}
	};

	/**
	 * Returns whether a callback will follow; false makes next move on.
	 */
	private boolean execute(Operation op) {
		BluetoothGattCharacteristic c = op.characteristic;
		switch (op.type) {
		case OP_READ:
			return gatt.readCharacteristic(c);
		case OP_WRITE:
			c.setValue(op.value);
			return gatt.writeCharacteristic(c);
		default: // OP_NOTIFY
			gatt.setCharacteristicNotification(c, true);
			BluetoothGattDescriptor d = c.getDescriptor(BLEService.CLIENT_CHAR_CONFIG_UUID);
			// Without a CCCD there is no write to wait for, so the characteristic counts as
			// enabled at once, and false lets the queue go on.
			if (d == null) {
				onNotificationsEnabled(c);
				return false;
			}
			// Indication is chosen only when the characteristic has indicate but not notify; with
			// both, notifications are used.
			boolean indicate = (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
					&& (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
			d.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
					: BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			return gatt.writeDescriptor(d);
		}
	}

	/** The link counts as ready once the band's read characteristic notifies. */
	private void onNotificationsEnabled(BluetoothGattCharacteristic c) {
		// The heart-rate enable succeeding changes nothing here.
		if (BLEService.NORMAL_READ_CHAR_UUID.equals(c.getUuid())) {
			ready = true;
			Logger.i(logSession, "Notifications enabled, link ready");
			broadcastServicesDiscovered();
		}
	}

	private void onValue(BluetoothGattCharacteristic c, byte[] value) {
		UUID uuid = c.getUuid();
		if (value == null)
			return;
		// The battery level is sent as an int from the first byte read unsigned, so byte 0xFF
		// gives 255. The model number is decoded with the default charset and trimmed. Other
		// characteristics are ignored.
		if (BLEService.NORMAL_READ_CHAR_UUID.equals(uuid))
			broadcast(new Intent(BROADCAST_NORMAL_COMM_READ).putExtra(EXTRA_NORMAL_COMM_READ, value));
		else if (BLEService.HEART_RATE_MEASUREMENT_CHAR_UUID.equals(uuid))
			broadcast(new Intent(BROADCAST_HRM_COMM_READ).putExtra(EXTRA_HRM_COMM_READ, value));
		else if (BLEService.BATT_CHAR_UUID.equals(uuid) && value.length > 0)
			broadcast(new Intent(BROADCAST_BATTERY_LEVEL).putExtra(EXTRA_BATTERY_LEVEL, value[0] & 0xFF));
		else if (BLEService.MODEL_NUMBER_CHAR_UUID.equals(uuid))
			broadcast(new Intent(BROADCAST_MODEL_NO_READ).putExtra(EXTRA_MODEL_NO_READ, new String(value).trim()));
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (!adopt(g)) {
				g.close(); // a link given up by connect() or closeGatt()
				return;
			}
			// Read before closeGatt clears deviceAddress, so the disconnect broadcast still names
			// the band.
			String address = deviceAddress;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				connected = true;
				Logger.i(logSession, "Connected to " + address);
				broadcastConnectionState(STATE_CONNECTED, address);
				// Setup continues in onServicesDiscovered, which queues the notification enables.
				g.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Taken before closeGatt resets connected; it decides whether the disconnected
				// state is broadcast.
				boolean wasConnected = connected;
				closeGatt();
				// Any status other than success also sends an error broadcast, ahead of the state
				// broadcast.
				if (status != BluetoothGatt.GATT_SUCCESS)
					broadcastError("Connection state changed with error", status);
				// A connection that never came up ends in DeviceManager's connect timeout instead.
				if (wasConnected) {
					Logger.i(logSession, "Disconnected");
					broadcastConnectionState(STATE_DISCONNECTED, address);
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			// Callbacks of a link that is no longer current are ignored.
			if (g != gatt)
				return;
			BluetoothGattCharacteristic read = characteristic(BLEService.NORMAL_COMM_SERVICE_UUID,
					BLEService.NORMAL_READ_CHAR_UUID);
			if (status != BluetoothGatt.GATT_SUCCESS || read == null) {
				broadcastError(status != BluetoothGatt.GATT_SUCCESS ? "Service discovery failed"
						: "Device is not supported", status);
				// The disconnect callback then closes the link and, since it was connected,
				// broadcasts the state.
				g.disconnect();
				return;
			}
			// The read characteristic is queued first, so the link becomes ready before the
			// heart-rate enable runs.
			enqueue(OP_NOTIFY, read, null);
			BluetoothGattCharacteristic hrm = characteristic(BLEService.HEART_RATE_SERVICE_UUID,
					BLEService.HEART_RATE_MEASUREMENT_CHAR_UUID);
			if (hrm != null)
				enqueue(OP_NOTIFY, hrm, null);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			// A failed enable leaves ready false, so no services broadcast follows. The next
			// request is posted either way.
			if (status == BluetoothGatt.GATT_SUCCESS)
				onNotificationsEnabled(d.getCharacteristic());
			else
				broadcastError("Enabling notifications failed", status);
			handler.post(nextRunnable);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			// A successful write sends no broadcast; only failures are reported.
			if (status != BluetoothGatt.GATT_SUCCESS)
				broadcastError("Write failed", status);
			handler.post(nextRunnable);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			// A failed read sends neither a value nor an error; the queue just moves on.
			if (status == BluetoothGatt.GATT_SUCCESS)
				onValue(c, c.getValue()); // up to API 32
			handler.post(nextRunnable);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS)
				onValue(c, value); // API 33 and later
			handler.post(nextRunnable);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
			// Notifications arrive outside the queue and leave busy untouched.
			onValue(c, c.getValue()); // up to API 32
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
			onValue(c, value); // API 33 and later
		}
	};

	/*** Alerting the phone user ***/

	/** Raises the alert level, which DeviceManager shows as the find-me alert. */
	private void showAlert() {
		// Nothing is written to the band; only the level broadcast is sent, 2 here and 0 in
		// stopAlert.
		broadcast(new Intent(BROADCAST_ALERT_LEVEL).putExtra(EXTRA_ALERT_LEVEL, 2));
	}

	private void stopAlert() {
		broadcast(new Intent(BROADCAST_ALERT_LEVEL).putExtra(EXTRA_ALERT_LEVEL, 0));
	}

	/*** Broadcasts to DeviceManager (local to the process) ***/

	private void broadcast(Intent intent) {
		// Delivered only to receivers registered in this process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastConnectionState(int state, String address) {
		// The address goes with the state so receivers can tell which band changed.
		broadcast(new Intent(BROADCAST_CONNECTION_STATE).putExtra(EXTRA_CONNECTION_STATE, state)
				.putExtra(EXTRA_DEVICE_ADDRESS, address));
	}

	private void broadcastServicesDiscovered() {
		// EXTRA_SERVICE_PRIMARY is always true.
		broadcast(new Intent(BROADCAST_SERVICES_DISCOVERED).putExtra(EXTRA_SERVICE_PRIMARY, true));
	}

	private void broadcastError(String message, int errorCode) {
		// The error goes to the debug log, the log session and a broadcast with both message and
		// code.
		DebugLogger.e(TAG, message + " (" + errorCode + ")");
		Logger.e(logSession, message + " (" + errorCode + ")");
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message)
				.putExtra(EXTRA_ERROR_CODE, errorCode));
	}
}
