/*
 * Drives a single Bluetooth LE wearable through a bound ProximityService: it scans for devices,
 * connects by starting and binding that service with a device address, sends 20-byte command
 * frames and routes the replies to per-command handlers, then reports each outcome to a
 * DeviceManagerListener. setUp must run first, because it stores the Context, builds the handler
 * tables, gets the adapter and registers the local broadcast receiver through which the service
 * reports connection state, discovered services, battery level and incoming packets. Incoming
 * packets are posted to the shared handler and matched against currentCommand, the command sent
 * last. When a handler finishes, some commands chain into the next request, and a watchdog reports
 * a timeout when packets stop. State lives in instance fields that these callbacks share.
 */
package com.cynerix.goup.manager;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.activity.FirstTimeActivity;
import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.ble.commandhandler.CommandHandler;
import com.cynerix.goup.ble.commandhandler.DeleteDataHandler;
import com.cynerix.goup.ble.commandhandler.FindMeHandler;
import com.cynerix.goup.ble.commandhandler.GetAllDayHandler;
import com.cynerix.goup.ble.commandhandler.GetAllSettingsHandler;
import com.cynerix.goup.ble.commandhandler.GetRunHandler;
import com.cynerix.goup.ble.commandhandler.GetSettingsHandler;
import com.cynerix.goup.ble.commandhandler.GetSleepHandler;
import com.cynerix.goup.ble.commandhandler.LinkHandler;
import com.cynerix.goup.ble.commandhandler.SendVibrationHandler;
import com.cynerix.goup.ble.commandhandler.SetSettingsHandler;
import com.cynerix.goup.ble.commandhandler.SetStrideHandler;
import com.cynerix.goup.ble.commandhandler.SetUsernameHandler;
import com.cynerix.goup.ble.commandhandler.UnlinkDataHandler;
import com.cynerix.goup.model.Calibration;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.NotificationInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import no.nordicsemi.android.log.LogSession;
import no.nordicsemi.android.log.Logger;
import no.nordicsemi.android.nrftoolbox.proximity.ProximityService;
import no.nordicsemi.android.nrftoolbox.scanner.DeviceListAdapter;
import no.nordicsemi.android.nrftoolbox.scanner.ExtendedBluetoothDevice;
import no.nordicsemi.android.nrftoolbox.scanner.ScannerFragment;
import no.nordicsemi.android.nrftoolbox.scanner.ScannerServiceParser;
import no.nordicsemi.android.nrftoolbox.utility.DebugLogger;

/**
 * Singleton holding all connection, scan and command state in instance fields, so every caller
 * shares one connection and one pending command.
 */
public class DeviceManager {
	public static final String TAG = "DeviceManager";
	public static final String PACKET_TAG = "DeviceManagerPacket";

	public static final int VERSION = 158;

	/**
	 * Receives every result callback; each call site checks it for null, so with no listener set
	 * the results are silently dropped.
	 */
	DeviceManagerListener listener;

	/*** find me ***/
	AlertDialog mDialog;

	/*** ProximityService ***/
	private static final int BLE_PROFILE_CONNECTED = 20;
	private static final int BLE_PROFILE_DISCONNECTED = 21;
	private static final String PARAM_UUID = "param_uuid";
	private static final String CUSTOM_UUID = "custom_uuid";
	/**
	 * RSSI placeholder for bonded devices that are listed without a scan reading.
	 */
	static final int NO_RSSI = -1000;

	private static final boolean DEVICE_IS_BONDED = true;
	private static final boolean DEVICE_NOT_BONDED = false;
	private static final long SCAN_DURATION = 5000;
	/**
	 * Last RSSI seen per device address; addDevice reads it to keep deviceList ordered, and
	 * discoverAll replaces it with an empty map before each scan starts.
	 */
	Map<String, Integer> devRssiValues;

	/**
	 * Scan results sorted by descending RSSI; discoverAll swaps in a new list, so a caller holding
	 * the old list keeps stale results.
	 */
	public List<BluetoothDevice> deviceList;
	private static DeviceManager instance;

	/**
	 * Lazily creates the instance under the class lock, so concurrent first calls still get one
	 * object.
	 */
	public static synchronized DeviceManager getInstance() {
		if (instance == null)
			instance = new DeviceManager();
		return instance;
	}

	/**
	 * Set only by the first setUp call; later setUp calls are ignored, and most methods
	 * dereference it, so setUp must come before them.
	 */
	private Context context = null;
	/**
	 * Address handed to the service by connectDevice; onDeviceDisconnected clears it once
	 * unbinding succeeds.
	 */
	public String deviceToConnect = null;
	/**
	 * Filled from the connected-state broadcast, not by connectDevice, which clears it while a new
	 * connection is pending.
	 */
	public BluetoothDevice connectedDevice = null;
	public BluetoothAdapter bluetoothAdapter = null;
	public DeviceInfo deviceInfo = null;
	/**
	 * Reply handlers keyed by Command ordinal; handleData looks up the entry for currentCommand.
	 */
	private SparseArray<CommandHandler> commandHandlers;
	/**
	 * Handlers that see every incoming packet whatever command is pending.
	 */
	private List<CommandHandler> notificationCommandHandlers;

	/**
	 * The command whose replies handleData routes; only one is tracked, so sending a new command
	 * before the previous reply finishes sends later packets to the new command's handler.
	 */
	private BLEService.Command currentCommand = BLEService.Command.NO_COMMAND;

	/**
	 * Last packet received through the BLE_VALUE_MSG path of handler.
	 */
	byte[] comm_data = new byte[20];

	/**
	 * Time of the last received packet; checkSyncDataTimeoutRunnable compares it with the clock,
	 * so it must be set (startSyncDataMonitor does this) before that runnable runs.
	 */
	private Date lastPacketTime;

	private UUID mUuid;
	private ScannerFragment.OnDeviceSelectedListener mListener;
	private DeviceListAdapter mAdapter;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * True between startScan and stopScan; closeDataLinkRunnable also waits while it is true.
	 */
	private boolean mIsScanning = false;
	/**
	 * Set by the connected broadcast and cleared on disconnect, error or link loss; isConnected
	 * also requires a live binder.
	 */
	private boolean mDeviceConnected = false;
	private TextView mDeviceNameView;
	private TextView mBatteryLevelView;
	private Button mConnectButton;
	private Button mScanButton;
	/**
	 * Non-null only while the service is bound; most send methods do nothing when it is null.
	 */
	private ProximityService.ProximityBinder mBinder;
	private LogSession mLogSession;
	private boolean mIsCustomUUID;
	private static final int REQUEST_SELECT_DEVICE = 1; // request code
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int STATE_READY = 10;
	private static final int STATE_OFF = 10;

	/**
	 * Set by closeDataLink so that the next disconnected broadcast also reports onDeviceUnlink;
	 * cleared after any disconnect.
	 */
	private boolean closedByUser = false;

	/*** find me ***/
	private Handler mHandler = new Handler();

	/**
	 * Separate handler so that removing notificationRunnable cannot cancel the other timers.
	 */
	private Handler notificationHandler = new Handler();

	public Handler deviceListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// GATT_DEVICE_FOUND_MSG (6) is swallowed
			if (msg.what != 6) {
				super.handleMessage(msg);
			}
		}

	};
	/**
	 * Dispatches BLE messages and is also the queue on which the timeout, watchdog, close-link and
	 * packet-processing runnables are posted, so they run one at a time on the looper of the
	 * thread that created the instance.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data;
			switch (msg.what) {
			case 1: // BLE_CONNECT_MSG
				DLog.e(TAG, "BLE_CONNECT_MSG");
				break;
			case 2: // BLE_DISCONNECT_MSG
				DLog.e(TAG, "BLE_DISCONNECT_MSG(A)");
				// Disconnects first, then tells the listener, which reacts after the binder was
				// asked to disconnect.
				disconnectCurrentDevice();
				if (listener != null) {
					DLog.e(TAG, "BLE_DISCONNECT_MSG(B)");
					listener.onDeviceDisconnected();
				}
				break;
			case 7: // BLE_PAIR_ERROR, falls through to BLE_READY_MSG
				DLog.e(TAG, "BLE_PAIR_ERROR(A)");
				if (listener != null) {
					listener.onDevicePairError();
				}
			case 3: // BLE_READY_MSG
				DLog.e(TAG, "BLE_READY_MSG");
				data = msg.getData();
				BluetoothDevice bleDevice = data
						.getParcelable(BluetoothDevice.EXTRA_DEVICE);
				break;

			case 4: // BLE_VALUE_MSG
				DLog.e(TAG, "BLE_VALUE_MSG(A)");
				data = msg.getData();
				String uuidStr = data.getString("com.cynerix.ble.BLEService.uuidval");
				if (uuidStr != null) {
					// The battery value's first byte is the level; an empty array is skipped.
					if (uuidStr.equalsIgnoreCase(BLEService.BATT_CHAR_UUID
							.toString())) {
						byte[] batVal = data
								.getByteArray("com.cynerix.ble.BLEService.battval");
						if (batVal.length > 0) {
							if (listener != null) {
								listener.onBatteryLevelUpdate(batVal[0]);
							}
						}
					} else if (uuidStr
							.equalsIgnoreCase(BLEService.ALERT_LEVEL_CHAR_UUID
									.toString())) {
						// alert level values are ignored here
					} else if (uuidStr
							.equalsIgnoreCase(BLEService.NORMAL_READ_CHAR_UUID
									.toString())) {
						// Keeps the packet, routes it through handleData, then stamps
						// lastPacketTime so the watchdog sees activity.
						comm_data = data
								.getByteArray("com.cynerix.ble.BLEService.normcomm");

						handleData(comm_data);
						lastPacketTime = new Date();
					} else
						DLog.e(TAG, "BLE_VALUE_MSG(H)");
				}
				break;

			case 5: // BLE_WRITE_MSG
				DLog.e(TAG, "BLE_WRITE_MSG");
				break;

			case 6: // GATT_DEVICE_FOUND_MSG
				DLog.e(TAG, "GATT_DEVICE_FOUND_MSG isMainThread"
						+ AndUtils.isMainThread());
				DLog.e(TAG, "GATT_DEVICE_FOUND_MSG");
				break;
			default:
				DLog.e(TAG, "default");
				super.handleMessage(msg);
				break;
			}
		}
	};

	int retry_count = 0;
	int retry_times = 0;
	private Handler sync_handler = new Handler();

	// Re-posts itself every second; gives up after the third round of 32 ticks
	Runnable run_ic_sync = new Runnable() {
		@Override
		public void run() {
			// Each round ends on the 33rd call, when the count reaches 33 and exceeds 32; the
			// third round end, the 99th call, returns without re-posting, so the loop stops after
			// roughly 99 seconds.
			retry_count++;
			if (retry_count > 32) {
				retry_count = 0;
				retry_times++;
				if (retry_times > 2) {
					return;
				}
			}
			sync_handler.postDelayed(run_ic_sync, 1000);
		}
	};

	/**
	 * Only logs bond-state and adapter-state changes; it changes no state.
	 */
	public BroadcastReceiver deviceStateListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
				DLog.e(TAG, "BluetoothDevice.ACTION_BOND_STATE_CHANGED");
			}
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				DLog.e(TAG, "BluetoothAdapter.ACTION_STATE_CHANGEDstate is"
						+ intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1));
			}
		}
	};

	public List<BluetoothDevice> getDeviceList() {
		return deviceList;
	}

	/**
	 * Refreshes the public bluetoothAdapter field on every call before asking it for the bonded
	 * set.
	 */
	public Set<BluetoothDevice> getBondedDevices() {
		bluetoothAdapter = ((BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		return bluetoothAdapter.getBondedDevices();
	}

	public void startBleService() {
	}

	public void stopBleService() {
	}

	@SuppressWarnings("serial")
	private void setUpCommandHandlers() {
		commandHandlers = new SparseArray<CommandHandler>();
		commandHandlers.put(BLEService.Command.LINK.ordinal(), new LinkHandler());
		commandHandlers.put(BLEService.Command.GET_ALL_SETTINGS.ordinal(),
				new GetAllSettingsHandler());
		commandHandlers.put(BLEService.Command.GET_SETTINGS.ordinal(),
				new GetSettingsHandler());
		commandHandlers.put(BLEService.Command.SET_SETTINGS.ordinal(),
				new SetSettingsHandler());
		commandHandlers.put(BLEService.Command.GET_ALL_DAY.ordinal(),
				new GetAllDayHandler());

		commandHandlers.put(BLEService.Command.GET_ALL_SLEEP.ordinal(),
				new GetSleepHandler());

		commandHandlers
				.put(BLEService.Command.GET_ALL_RUN.ordinal(), new GetRunHandler());

		commandHandlers
				.put(BLEService.Command.SET_STRIDE.ordinal(), new SetStrideHandler());

		commandHandlers.put(BLEService.Command.DELETE_DATA.ordinal(),
				new DeleteDataHandler());
		commandHandlers.put(BLEService.Command.UNLINK.ordinal(), new UnlinkDataHandler());

		commandHandlers.put(BLEService.Command.SET_USERNAME.ordinal(),
				new SetUsernameHandler());

		commandHandlers.put(BLEService.Command.SEND_VIBRATION.ordinal(),
				new SendVibrationHandler());
	}

	@SuppressWarnings("serial")
	private void setUpNotificationCommandHandlers() {
		notificationCommandHandlers = new ArrayList<CommandHandler>();
		notificationCommandHandlers.add(new FindMeHandler());
	}

	public void setUp(Context aContext) {

		// The null check makes setUp run once, so repeated calls neither rebuild the handlers nor
		// register the receiver twice.
		if (context == null) {
			context = aContext;
			setUpCommandHandlers();
			setUpNotificationCommandHandlers();
			/*** ProximityService ***/
			mAdapter = new DeviceListAdapter(context);
			final BluetoothManager bluetoothManager = (BluetoothManager) context
					.getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
			// Service UUID that the scan parser checks advertising data against.
			mUuid = BLEService.NORMAL_COMM_SERVICE_UUID;

			deviceList = new ArrayList<BluetoothDevice>();

			// Local broadcasts reach only this process, so the service must use
			// LocalBroadcastManager for its state and data to arrive here.
			LocalBroadcastManager.getInstance(context).registerReceiver(
					mCommonBroadcastReceiver, makeIntentFilter());

		}
	}

	public void setListener(DeviceManagerListener listener) {
		this.listener = listener;
	}

	public boolean isConnected() {
		DLog.e(TAG, "isConnected:" + mDeviceConnected);
		// Needs both the connected flag and a bound service; a connected device whose binder is
		// gone counts as not connected.
		return mDeviceConnected && mBinder != null;
	}

	public void discoverAll() {
		// A 10 s timeout is posted before scanning; the scan itself stops after 5 s in startScan,
		// and the timeout then reports the end of discovery with onDeviceDiscover(false, null).
		handler.postDelayed(discoverTimeoutRunnable, 10000L);
		DLog.e(TAG, "discoverAll(A)");
		devRssiValues = new HashMap<String, Integer>();
		deviceList = new ArrayList<BluetoothDevice>();

		for (BluetoothDevice clear : deviceList) {
			if (listener != null) {
				DLog.e(TAG, "discoverAll(C)");
				listener.onDeviceDiscover(true, clear);
			}
		}

		startScan();
	}

	public void stopDiscover() {
		// Cancels the discovery timeout so that no end-of-discovery callback follows a manual
		// stop; stopScan does nothing if the scan already ended.
		handler.removeCallbacks(discoverTimeoutRunnable);
		stopScan();
	}

	public boolean connectDevice(BluetoothDevice aBluetoothDevice) {
		DLog.e(TAG, "connectDevice(A)");
		// Three cases: already connected to the same address reports success at once; connected to
		// another device disconnects and returns false, so the caller must retry once the
		// disconnect is reported; otherwise the connect starts, and true means only that it was
		// requested.
		if (isConnected()) {
			DLog.e(TAG, "connectDevice(B)");
			if (connectedDevice.getAddress()
					.equals(aBluetoothDevice.getAddress())) {
				DLog.e(TAG, "connectDevice(C)");
				// already connected
				if (listener != null)
					listener.onDeviceConnect(true, aBluetoothDevice);
				return true;
			} else {
				DLog.e(TAG, "connectDevice(D)");
				// another device is connected
				DeviceManager.getInstance().disconnectCurrentDevice();
				return false;
			}
		} else {
			deviceToConnect = aBluetoothDevice.getAddress();
			connectedDevice = null;
			// Removing before posting keeps one pending connect timeout and stops the discovery
			// timeout from reporting after the connect has begun.
			handler.removeCallbacks(discoverTimeoutRunnable);
			handler.removeCallbacks(connectTimeoutRunnable);
			handler.postDelayed(connectTimeoutRunnable, 30000L);
			bindService(deviceToConnect);
			return true;
		}
	}

	public void disconnectCurrentDevice() {
		if (mBinder != null) {
			mBinder.disconnect();
		}
	}

	/*** ProximityService ***/
	private void bindService(String deviceAddress) {

		// The log session may be null; then the service gets the address but no log URI.
		mLogSession = Logger.newSession(context.getApplicationContext(),
				context.getString(R.string.proximity_feature_title),
				deviceAddress, deviceAddress);

		final Intent service = new Intent(context, ProximityService.class);
		service.putExtra("no.nordicsemi.android.nrftoolbox.proximity.EXTRA_DEVICE_ADDRESS", deviceAddress);
		if (mLogSession != null) {
			service.putExtra("no.nordicsemi.android.nrftoolbox.proximity.EXTRA_LOG_URI",
					mLogSession.getSessionUri());
		}

		// Start the service and bind it
		context.startService(service);
		context.bindService(service, mServiceConnection, 0);
	}

	/**
	 * Unbinds from the proximity service if it is bound.
	 */
	private void unbindService() {
		if (mBinder != null) {
			context.unbindService(mServiceConnection);
		}
	}

	public void makeDataLink() {
		// LinkHandler collects the reply, and handleData reports onDeviceLink when it finishes.
		sendCommand(BLECommand.Link_Command_Write, BLEService.Command.LINK);
		DLog.e(TAG, "makeDataLink(B)");
	}

	public void closeDataLink() {
		DLog.e(TAG, "closeDataLink(A)");

		// The UNLINK reply is never reported to the listener; the unlink shows up instead as the
		// disconnected broadcast, which reads closedByUser.
		sendCommand(BLECommand.End_Connect_BLE_Write, BLEService.Command.UNLINK);

		DLog.e(TAG, "closeDataLink(B)");
		closedByUser = true;
	}

	/** The session device when closeDataLinkIfNeeded scheduled the close. */
	private DeviceInfo deleteDeviceInfo;

	public Runnable closeDataLinkRunnable = new Runnable() {
		@Override
		public void run() {
			Date now = new Date();
			// Closes only after more than 120000 ms without a touch and while no scan runs;
			// otherwise it checks again every 10 s. If the last touch came at the moment of
			// scheduling, the first run sees exactly 120000, fails the strict test and retries 10
			// s later.
			if ((now.getTime() - Session.getInstance().lastTouchTime.getTime()) > (2 * 60 * 1000)
					&& !mIsScanning) {
				DeviceInfo lastDeviceInfo = Session.getInstance().deviceInfo;
				// If the session device changed or was cleared, the runnable ends without closing
				// and without re-posting.
				if ((deleteDeviceInfo != null)
						&& (lastDeviceInfo != null)
						&& deleteDeviceInfo.deviceID
								.equals(lastDeviceInfo.deviceID)) {
					DLog.e(TAG, "closeDataLinkIfNeeded close now");
					closeDataLink();
				}

			} else {
				DLog.e(TAG, "closeDataLinkIfNeeded fail check again in 10 secs "
						+ Session.getInstance().lastTouchTime);
				DLog.e(TAG, "closeDataLinkIfNeeded isScanning" + mIsScanning);
				handler.postDelayed(this, 10000);
			}

		}
	};

	/**
	 * Schedules the delayed close only when a user and device are in the session and the device
	 * type is not SMART_GEAR; the disconnected and services-discovered broadcasts remove the
	 * pending runnable.
	 */
	public void closeDataLinkIfNeeded() {
		User user = Session.getInstance().user;
		DLog.e(TAG, "closeDataLinkIfNeeded(A)");

		if (user != null) {
			DLog.e(TAG, "closeDataLinkIfNeeded(B)");
			DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
			if (deviceInfo != null
					&& deviceInfo.getDeviceType() != DeviceInfo.DeviceType.SMART_GEAR) {
				DLog.e(TAG, "closeDataLinkIfNeeded(C)");
				deleteDeviceInfo = deviceInfo;
				// 2 min
				handler.postDelayed(closeDataLinkRunnable, 2 * 60 * 1000);
			}
		}
	}

	public void syncSettings() {
		// When GetSettingsHandler finishes, handleData calls setSettings(0), so the caller hears
		// back through onSettingsSync, not a get callback.
		sendCommand(BLECommand.Get_Setting_Write, BLEService.Command.GET_SETTINGS);
	}

	public void syncCalibration() {
		// Twenty-byte frame: four fixed prefix bytes, the walk stride at index 4, the run stride
		// at index 5 and zero padding.
		byte buff[] = { 0x52, 0x45, 0x47, 0x55, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00 };

		Calibration calibration = Session.getInstance().calibration;

		if (calibration != null) {
			DLog.e(TAG, "calibration walk stride:"
					+ Session.getInstance().calibration.walkStride
					+ ", run stride:"
					+ Session.getInstance().calibration.runStride);
			int walkStride = calibration.walkStride;
			int runStride = calibration.runStride;

			// Only the low 8 bits of each stride are sent: a stride of 300 becomes 300 & 0xFF =
			// 44. With no calibration both bytes stay 0 and the frame is still sent.
			buff[4] = (byte) (walkStride & 0xFF);
			buff[5] = (byte) (runStride & 0xFF);
			DLog.e(TAG, "b4 : " + buff[4] + ", b5 : " + buff[5]);
		}

		sendCommand(buff, BLEService.Command.SET_STRIDE);
	}

	public void syncUsername() {
		User user = Session.getInstance().user;
		if (user != null) {
			byte buff[] = { 0x4E, 0x41, 0x4D, 0x45, 0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00, 0x00 };

			String firstName = user.firstName;
			// The name is cut to 15 characters, and at most 15 encoded bytes are copied into
			// indexes 4 to 18, leaving index 19 for the length; a 9-character name that encodes to
			// 9 bytes fills indexes 4 to 12 and sets byte 19 to 9.
			firstName = firstName.substring(0, Math.min(firstName.length(), 15));

			byte[] firstBytes = AndUtils.bytesFromString(firstName, 32);

			int firstofs = 4;
			int firstLen = Math.min(firstBytes.length, 15);
			System.arraycopy(firstBytes, 0, buff, firstofs, firstLen);
			// the name length goes into the last byte
			buff[19] = (byte) firstLen;

			sendCommand(buff, BLEService.Command.SET_USERNAME);
			DLog.e(TAG, AndUtils.stringFromBytes(buff));
		} else {
			// Without a user no frame is sent and failure is reported at once.
			if (listener != null) {
				listener.onUsernameSync(false);
			}
		}
	}

	public void syncData() {
		// Starts a chain that handleData continues: the day data, then sleep, then run, with
		// onDataSync reported only after the run reply finishes.
		sendCommand(BLECommand.Get_All_Daily_Data_Write, BLEService.Command.GET_ALL_DAY);
	}

	public void syncCalories() {

	}

	public void getSleep() {
		sendCommand(BLECommand.Get_All_Sleep_Data_Write, BLEService.Command.GET_ALL_SLEEP);
	}

	public void getRun() {
		sendCommand(BLECommand.Get_All_Run_Data_Write, BLEService.Command.GET_ALL_RUN);
	}

	public void getBatteryLevel() {
		DLog.e(TAG, "getBatteryLevel(A)");
		// mBinder is used without a null check, so this needs a bound service; the level arrives
		// later through the battery broadcast and onBatteryValueReceived.
		mBinder.readBatteryLevel();
		DLog.e(TAG, "getBatteryLevel(B)");
	}

	// Setting data
	public void setSettings(int hour) {
		// Session.toBle must return at least 20 bytes; a shorter array is reported as a failed
		// sync instead of being sent.
		byte[] temp = Session.getInstance().toBle(hour);
		if (temp.length >= 20) {
			DLog.e(TAG, "setSettings:" + AndUtils.stringFromBytes(temp));
			sendCommand(temp, BLEService.Command.SET_SETTINGS);
		} else {
			if (listener != null) {
				listener.onSettingsSync(false);
			}
		}
	}

	public void sendTelephone(String aPhoneName) {
		DLog.e(TAG, "sendTelephone(A)");
		// Goes straight to the binder's telephone write, not through sendCommand, so it changes
		// neither currentCommand nor the watchdog.
		if (mBinder != null && aPhoneName != null) {
			DLog.e(TAG, "sendTelephone(B)");
			byte name[] = AndUtils.bytesFromString(aPhoneName, 32);
			// Header, length and tail add 3 bytes to the name, split into 20-byte frames: a
			// 30-byte name gives 33 bytes, so 2 frames.
			int total = 3 + name.length;
			int cnt = total / 20;
			if ((total % 20) != 0)
				cnt++;
			int ofs = 0;
			for (int i = 0; i < cnt; i++) {
				List<Byte> byteArr = new ArrayList<Byte>();
				for (int j = 0; j < 20; j++) {
					// The first frame spends two slots on header and length, and the extra j++
					// keeps it at 20 bytes, so it holds 18 name bytes; with a 30-byte name the
					// second frame holds the last 12, zeros, and the tail at index 19.
					if ((i == 0) && (j == 0)) {
						byteArr.add((byte) 0xB5); // header
						byteArr.add((byte) (name.length & 0xFF)); // length

						j++;
					} else {
						if (ofs < name.length)
							byteArr.add((byte) name[ofs++]);
						else {
							// Padding stops at index 18 so the tail always lands in the last slot
							// of a frame once the data runs out; the rounding up of cnt always
							// leaves room for it.
							if (j < 19)
								byteArr.add((byte) 0x00);
							else
								byteArr.add((byte) 0xB4); // tail
						}
					}
				}

				byte[] data = AndUtils.toByteArray(byteArr);
				DLog.e(TAG, "data:" + i + ":" + AndUtils.stringFromBytes(data));
				mBinder.sendTelephone(data);
			}
		}
	}

	/**
	 * Sends a received text message to the device for display. The sender and the
	 * message text are separated by <b>':'</b>.
	 * 
	 * @param aPhoneName
	 *            the sender
	 * @param aMessage
	 *            the received message text
	 * */

	public void sendMessage(String aPhoneName, String aMessage) {
		// Builds sender bytes, the ':' separator and message bytes into one buffer, then frames it
		// like sendTelephone with its own header and tail bytes.
		if (mBinder != null && aMessage != null) {
			byte phone[] = AndUtils.bytesFromString(aPhoneName, 32);
			byte message[] = AndUtils.bytesFromString(aMessage, 32);
			byte data[] = new byte[phone.length + message.length + 1];
			System.arraycopy(phone, 0, data, 0, phone.length);
			data[phone.length] = (byte) 0x3A;
			System.arraycopy(message, 0, data, phone.length + 1, message.length);
			// For a 10-byte sender and a 20-byte message the buffer is 31 bytes; adding 3 gives
			// 34, which needs 2 frames.
			int total = 3 + data.length; // total bytes to send
			int cnt = total / 20; // number of 20-byte packets

			if ((total % 20) != 0) // one more packet for the remainder
				cnt++;

			int ofs = 0; // read position in data
			for (int i = 0; i < cnt; i++) {
				List<Byte> byteArr = new ArrayList<Byte>();
				for (int j = 0; j < 20; j++) {
					if ((i == 0) && (j == 0)) {
						byteArr.add((byte) 0xA5); // header
						// The length byte keeps only the low 8 bits, so a buffer longer than 255
						// bytes reports a wrapped length.
						byteArr.add((byte) (data.length & 0xFF)); // length
						j++;
					} else {
						if (ofs < data.length) {
							byteArr.add((byte) data[ofs++]);
						} else {
							if (j < 19) {
								byteArr.add((byte) 0x00);
							} else {
								byteArr.add((byte) 0xA4); // tail
							}
						}
					}
				}
				byte[] newdata = AndUtils.toByteArray(byteArr);
				DLog.e(TAG,
						"data:" + i + ":" + AndUtils.stringFromBytes(newdata));
				mBinder.sendTelephone(newdata);
			}
		}
	}

	public void sendWeather(int type, int content) {
		// Sends one fixed 20-byte frame: header, type, content, 16 zero bytes and tail; type and
		// content keep only their low 8 bits.
		if (mBinder != null) {
			List<Byte> byteArr = new ArrayList<Byte>();

			byteArr.add((byte) 0xD5); // data[0]
			byteArr.add((byte) type); // data[1]
			byteArr.add((byte) content); // data[2]

			for (int i = 0; i < 16; i++) {
				byteArr.add((byte) 0x00);
			}

			byteArr.add((byte) 0xD4); // data[19]

			byte data[] = AndUtils.toByteArray(byteArr);
			mBinder.sendTelephone(data);
		}
	}

	public void getAllSettings() {
		// Sends the same bytes as syncSettings, but under GET_ALL_SETTINGS, so completion reports
		// onAllSettingsGet instead of chaining into setSettings.
		sendCommand(BLECommand.Get_Setting_Write, BLEService.Command.GET_ALL_SETTINGS);
	}

	public void clearDeviceData() {
		DLog.e(TAG, "clearDeviceData");
		sendCommand(BLECommand.Delete_All_Data_Write, BLEService.Command.DELETE_DATA);
	}

	public void sendVibrationControl() {
		// Template frame: four prefix bytes, then per-slot flags that start at 1; only indexes 5
		// and 6 are rewritten below.
		byte buff[] = { 0x53, 0x44, 0x56, 0x43, 0x01, 0x01, 0x01, 0x01, 0x01,
				0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00 };

		NotificationInfo noti = Session.getInstance().notificationInfo;

		// Keys are NotificationType ordinals; keys outside the enum are skipped, and types other
		// than CALLER_ID and SMS leave the template value. A disabled SMS setting sets index 6 to
		// 0.
		for (Integer type : noti.notifications.keySet()) {
			if (type < NotificationInfo.NotificationType.values().length) {

				NotificationInfo.NotificationType notiType = NotificationInfo.NotificationType.values()[type];
				int nVal = noti.getWithType(notiType) ? 1 : 0;
				switch (notiType) {
				case CALLER_ID:
					buff[5] = (byte) (nVal & 0xFF);
					break;
				case SMS:
					buff[6] = (byte) (nVal & 0xFF);
					break;
				default:
					break;
				}
			}
		}
		sendCommand(buff, BLEService.Command.SEND_VIBRATION);
	}

	private void sendCommand(byte[] data, BLEService.Command command) {
		DLog.e(TAG, "sendCommand(A)");
		// Without a bound service the command is dropped and no listener callback follows;
		// otherwise the watchdog starts before the write and currentCommand is set after it.
		if (mBinder != null) {
			DLog.e(TAG, "sendCommand(B)");
			startSyncDataMonitor();
			mBinder.sendCommand(data);
			DLog.e(PACKET_TAG, "send:   " + AndUtils.stringFromBytes(data));
			currentCommand = command;
		}
	}

	/**
	 * Checks every 10 s: more than 9000 ms since the last packet reports onDeviceTimeout and stops
	 * checking, otherwise it re-posts. Started at 0 s with a packet at 4 s, the check at 10 s sees
	 * 6000 and waits, and the check at 20 s sees 16000 and times out.
	 */
	public Runnable checkSyncDataTimeoutRunnable = new Runnable() {

		@Override
		public void run() {
			Date now = new Date();
			long deltaTime = (now.getTime())
					- (lastPacketTime.getTime());

			DLog.e(TAG, "checkSyncDataTimeoutRunnable " + deltaTime);

			if (deltaTime > 9000) {
				if (listener != null) {
					listener.onDeviceTimeout();
				}
			} else {
				handler.postDelayed(this, 10 * 1000);
			}
		}
	};

	public void startSyncDataMonitor() {
		// Removing first keeps a single pending check, and resetting lastPacketTime gives the
		// device a full window from the moment of sending.
		stopSyncDataMonitor();
		lastPacketTime = new Date();
		handler.postDelayed(checkSyncDataTimeoutRunnable, 10 * 1000);
	}

	public void stopSyncDataMonitor() {
		handler.removeCallbacks(checkSyncDataTimeoutRunnable);
	}

	public Runnable discoverTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// Ends discovery and signals the end with a false flag and a null device.
			stopScan();

			if (listener != null)
				listener.onDeviceDiscover(false, null);
		}
	};

	public Runnable connectTimeoutRunnable = new Runnable() {
		// Fires 30 s after connectDevice unless cancelled; only the disconnected and
		// services-discovered broadcasts cancel it, so a connected state alone does not.
		@Override
		public void run() {
			if (listener != null) {
				DLog.e(TAG, "connectTimeout");
				listener.onDeviceConnect(false, null);
			}
		}
	};

	public boolean isBluetoothEnabled() {
		final BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		// False when the platform has no Bluetooth adapter as well as when it is off.
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	public boolean isDeviceConnected(BluetoothDevice mDevice) {
		if (mBinder != null) {
			return mBinder.isConnected(mDevice);
		}
		return false;
	}

	private void handleData(byte[] aData) {
		String resultString = AndUtils.stringFromBytes(aData);
		DLog.e(PACKET_TAG, "receive:" + resultString);

		// Notification handlers see each packet first, whatever command is pending.
		for (CommandHandler aHandler : notificationCommandHandlers) {
			aHandler.handleData(aData, resultString);
		}

		if (currentCommand != null) {
			CommandHandler aHandler = commandHandlers.get(currentCommand
					.ordinal());
			if (aHandler != null) {
				aHandler.handleData(aData, resultString);
				if (aHandler.finished) {
					BLEService.Command command = currentCommand;
					// The handler is reset and currentCommand cleared before the switch, so a
					// chained send inside it (setSettings, getSleep, getRun) sets a new
					// currentCommand that is not overwritten afterwards.
					aHandler.reset();
					currentCommand = BLEService.Command.NO_COMMAND;
					switch (command) {
					case LINK:
						if (listener != null) {
							stopSyncDataMonitor();
							listener.onDeviceLink(true, connectedDevice);
						}
						break;
					case GET_ALL_SETTINGS:
						if (listener != null) {
							stopSyncDataMonitor();
							listener.onAllSettingsGet(true);
						}
						break;
					case GET_SETTINGS:
						setSettings(0);
						break;
					case SET_SETTINGS:
						if (listener != null) {
							stopSyncDataMonitor();
							listener.onSettingsSync(true);
						}
						break;
					case GET_ALL_DAY:
						DLog.e(TAG, "GET_ALL_DAY");
						getSleep();
						break;
					case GET_ALL_SLEEP:
						DLog.e(TAG, "GET_ALL_SLEEP");
						getRun();
						break;
					case GET_ALL_RUN:
						// lastSyncDate is stamped and saved only when both user and settings are
						// loaded; the listener is told of success either way.
						User user = Session.getInstance().user;
						Settings settings = Session.getInstance().settings;
						if (user != null && settings != null) {
							// User loaded
							settings.lastSyncDate = new Date();
							SettingsManager.getInstance()
									.save(settings, user);
						}
						if (listener != null) {
							stopSyncDataMonitor();
							listener.onDataSync(true);
						}
						break;
					case SET_STRIDE:
						if (listener != null) {
							stopSyncDataMonitor();
							listener.onCalibrationSync(true);
						}
						break;
					case DELETE_DATA:
						if (listener != null) {
							stopSyncDataMonitor();
							listener.onDataDelete(true);
						}
						break;
					case UNLINK:
						DLog.e(TAG, "Not possible on android cause the command cause link loss");
						break;
					case SET_USERNAME:
						DLog.e(TAG, "SET_USERNAME(A)");
						if (listener != null) {
							DLog.e(TAG, "SET_USERNAME(B)");
							listener.onUsernameSync(true);
						}
						break;
					case SEND_VIBRATION:
						if (listener != null) {
							stopSyncDataMonitor();
							listener.onSendVibration(true);
						}
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * The heart-rate, bike and shoe packets bypass the command handlers and go raw to the listener
	 * with connectedDevice, which may be null.
	 */
	private void handleHRMData(byte[] aData) {
		if (listener != null)
			listener.onUpdateHRM(true, connectedDevice, aData);
	}

	private void handleBIKEData(byte[] aData) {
		if (listener != null)
			listener.onUpdateBIKE(true, connectedDevice, aData);
	}

	private void handleSHOESData(byte[] aData) {
		if (listener != null)
			listener.onUpdateSHOES(true, connectedDevice, aData);
	}

	/**
	 * Forwards the model string read by the service to the listener.
	 */
	private void handleBleVersionData(String modelNo) {
		DLog.e(TAG, "handleBleVersionData");
		if (listener != null)
			listener.onBleVersionUpdate(modelNo);
	}

	public void showAlert() {
		if (mBinder != null)
			mBinder.showAlert();
	}

	public void stopAlert() {
		if (mBinder != null)
			mBinder.stopAlert();
	}

	private void startScan() {
		// The scan runs without a service filter; the callback filters instead by parsing each
		// advertising record against mUuid.
		mIsCustomUUID = true;
		if (mIsCustomUUID)
			mBluetoothAdapter.startLeScan(mLEScanCallback);
		else {
			UUID[] filters = new UUID[1];
			filters[0] = mUuid;
			mBluetoothAdapter.startLeScan(filters, mLEScanCallback);
		}
		// Stops scanning after a pre-defined scan period.
		mIsScanning = true;

		// Stops the scan after SCAN_DURATION (5000 ms); the mIsScanning check makes this harmless
		// if the scan was already stopped.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mIsScanning) {
					stopScan();
				}
			}
		}, DeviceManager.SCAN_DURATION);
	}

	/**
	 * Idempotent: the adapter is only told to stop while a scan is marked active.
	 */
	private void stopScan() {
		if (mIsScanning) {
			mBluetoothAdapter.stopLeScan(mLEScanCallback);
			mIsScanning = false;
		}
	}

	private BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {
			if (device != null) {
				// Every reported device has its RSSI refreshed in the adapter, but only records
				// the parser accepts are added to the adapter and deviceList.
				updateScannedDevice(device, rssi);

				if (mIsCustomUUID) {
					final ScannerServiceParser parser = ScannerServiceParser
							.getParser();
					try {
						parser.decodeDeviceAdvData(scanRecord, mUuid);
						if (parser.isValidSensor()) {
							addScannedDevice(device, rssi, false);
							addDevice(device, rssi);
						}
					} catch (Exception e) {
						// advertising data that can't be parsed is skipped
					}
				} else {
					addScannedDevice(device, rssi, false);
					addDevice(device, rssi);
				}

			}
		}
	};

	/**
	 * Add the new device to the result list
	 * 
	 * @param device
	 *            the device to be added to the list
	 * @param rssi
	 *            RSSI of the device
	 * @param isBonded
	 *            <code>true</code> if the device is already bonded
	 */
	private void addScannedDevice(final BluetoothDevice device, final int rssi,
			final boolean isBonded) {

		// Adapter updates are posted to handler rather than made on the scan callback's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				mAdapter.addOrUpdateDevice(new ExtendedBluetoothDevice(device,
						rssi, isBonded));
			}
		});
	}

	/**
	 * Update the existing item's RSSI in the result list
	 * 
	 * @param device
	 *            the device to be updated on the list
	 * @param rssi
	 *            new RSSI of the device
	 */
	private void updateScannedDevice(final BluetoothDevice device,
			final int rssi) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				mAdapter.updateRssiOfBondedDevice(device.getAddress(), rssi);
			}
		});
	}

	private void addBondedDevices() {
		final Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
		for (final BluetoothDevice device : devices) {
			// Bonded devices are listed with NO_RSSI and appended to deviceList without an entry
			// in devRssiValues.
			mAdapter.addBondedDevice(new ExtendedBluetoothDevice(device,
					NO_RSSI, true));
			deviceList.add(device);
		}
	}

	// Inserts a new device into deviceList, keeping the list sorted by descending RSSI
	private void addDevice(BluetoothDevice aDev, int rssi) {
		boolean found = false;
		for (BluetoothDevice curDev : deviceList) {
			// Matched by address, so repeat reports of a device update its RSSI but never add it
			// twice.
			if (curDev.getAddress().equals(aDev.getAddress())) {
				found = true;
				break;
			}
		}
		devRssiValues.put(aDev.getAddress(), Integer.valueOf(rssi));

		// A new device is kept only if it has no name or its name starts with the fixed prefix.
		if (!found
				&& ((aDev.getName() == null) || (aDev.getName().startsWith("Timex")))) {
			DLog.e(TAG, "addr" + aDev.getAddress() + " rssi:"
					+ String.valueOf(rssi));
			int idx = 0;

			// The index is the first position whose stored RSSI is below the new one, so ties go
			// after: with stored [-50, -70], a new -60 goes at index 1 and a new -70 goes at the
			// end.
			for (BluetoothDevice curDev1 : deviceList) {
				int curRssi = ((Integer) devRssiValues.get(curDev1.getAddress()))
						.intValue();
				if (rssi > curRssi)
					break;
				else {
					DLog.e(TAG, "index:" + idx + "(B) addr" + aDev.getAddress()
							+ " rssi:" + String.valueOf(rssi));
					idx++;
				}
			}
			DLog.e(TAG, "index:" + idx);
			deviceList.add(idx, aDev);
			if (listener != null) {
				listener.onDeviceDiscover(true, aDev);
			}
		}
	}

	/**
	 * Each action here must match a string that mCommonBroadcastReceiver tests, or that broadcast
	 * is never delivered.
	 */
	private static IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_CONNECTION_STATE");
		intentFilter
				.addAction("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_SERVICES_DISCOVERED");
		intentFilter.addAction("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_BOND_STATE");
		intentFilter
				.addAction("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_BATTERY_LEVEL");
		intentFilter.addAction("com.cynerix.BROADCAST_NORMAL_COMM_READ");
		intentFilter.addAction("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_ERROR");
		intentFilter.addAction("com.cynerix.proximity.BROADCAST_ALERT_LEVEL");
		intentFilter.addAction("com.cynerix.BROADCAST_HRM_COMM_READ");
		intentFilter.addAction("com.cynerix.BROADCAST_BIKE_COMM_READ");
		intentFilter.addAction("com.cynerix.BROADCAST_SHOES_COMM_READ");
		intentFilter.addAction("com.cynerix.BROADCAST_MODEL_NO_READ");
		return intentFilter;
	}

	/**
	 * Broadcast receiver to monitor the changes in the device
	 */
	private BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_CONNECTION_STATE".equals(action)) {
				DLog.e(TAG, "onReceive(B)");
				final int state = intent.getIntExtra(
						"no.nordicsemi.android.nrftoolbox.proximity.EXTRA_CONNECTION_STATE",
						0);
				DLog.e(TAG, "mCommonBroadcastReceiver(A)" + state);
				switch (state) {
				// Disconnection cancels the connect and close timers, unbinds, then notifies;
				// closedByUser turns it into an unlink report as well, and the flag is cleared
				// either way.
				case 0: { // disconnected
					handler.removeCallbacks(connectTimeoutRunnable);
					handler.removeCallbacks(closeDataLinkRunnable);
					onDeviceDisconnected();
					if (listener != null)
						listener.onDeviceDisconnected();
					if (closedByUser) {
						stopSyncDataMonitor();
						if (listener != null)
							listener.onDeviceUnlink(true);
					}
					closedByUser = false;

					break;
				}
				case 1: { // connected
					final String deviceAddress = intent
							.getStringExtra("no.nordicsemi.android.nrftoolbox.proximity.EXTRA_DEVICE_ADDRESS");
					ProximityService.ProximityBinder binder = mBinder;
					DLog.e(TAG, "mCommonBroadcastReceiver(B)" + deviceAddress);
					// The address is turned into a device through the adapter; a null result is
					// treated as an unsupported device.
					connectedDevice = getBluetoothDevice(deviceAddress);
					if (connectedDevice != null) {
						onDeviceConnected();
					} else
						onDeviceNotSupported();
					break;
				}
				default:
					break;
				}
			} else if ("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_SERVICES_DISCOVERED"
					.equals(action)) {
				DLog.e(TAG, "onServiceDiscovered");
				final boolean primaryService = intent.getBooleanExtra(
						"no.nordicsemi.android.nrftoolbox.proximity.EXTRA_SERVICE_PRIMARY", false);
				boolean secondaryService = intent.getBooleanExtra(
						"no.nordicsemi.android.nrftoolbox.proximity.EXTRA_SERVICE_SECONDARY", false);
				// Services found means the connect succeeded, so the connect timeout is cancelled
				// here, along with any pending close.
				handler.removeCallbacks(connectTimeoutRunnable);
				handler.removeCallbacks(closeDataLinkRunnable);
				onServiceDiscovered();
			} else if ("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_BOND_STATE".equals(action)) {
				DLog.e(TAG, "onReceive(C)");
				final int state = intent.getIntExtra(
						"no.nordicsemi.android.nrftoolbox.proximity.EXTRA_BOND_STATE",
						BluetoothDevice.BOND_NONE);
				switch (state) {
				case BluetoothDevice.BOND_BONDING: {
					onBondingRequired();
					break;
				}
				case BluetoothDevice.BOND_BONDED: {
					onBonded();
					break;
				}
				}
			}

			else if ("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_BATTERY_LEVEL".equals(action)) {
				final int batteryValue = intent.getIntExtra(
						"no.nordicsemi.android.nrftoolbox.proximity.EXTRA_BATTERY_LEVEL", -1);
				// Only positive levels are forwarded, so 0 and the missing-extra default -1 are
				// ignored.
				if (batteryValue > 0) {
					onBatteryValueReceived(batteryValue);
				}
			}

			else if ("com.cynerix.proximity.BROADCAST_ALERT_LEVEL".equals(action)) {
				final int alertValue = intent.getIntExtra(
						"no.national.proximity.EXTRA_ALERT_LEVEL", -1);
				// The missing-extra default -1 counts as a stop like any value other than 2.
				onAlertValueReceived(alertValue);
			}

			else if ("com.cynerix.BROADCAST_NORMAL_COMM_READ".equals(action)) {
				final byte[] data = intent
						.getByteArrayExtra("com.cynerix.EXTRA_NORMAL_COMM_READ");
				// handleData runs later on handler, but lastPacketTime is stamped at once, at
				// receipt.
				handler.post(new Runnable() {
					public void run() {
						handleData(data);
					}
				});

				lastPacketTime = new Date();
			} else if ("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_ERROR".equals(action)) {
				DLog.e(TAG, "onReceive(G)");
				final String message = intent
						.getStringExtra("no.nordicsemi.android.nrftoolbox.proximity.EXTRA_ERROR_MESSAGE");
				final int errorCode = intent.getIntExtra(
						"no.nordicsemi.android.nrftoolbox.proximity.EXTRA_ERROR_CODE", 0);
				// The error is only logged by onError; the listener is not told.
				onError(message, errorCode);
			} else if ("com.cynerix.BROADCAST_HRM_COMM_READ".equals(action)) {
				final byte[] data = intent
						.getByteArrayExtra("com.cynerix.EXTRA_HRM_COMM_READ");
				handler.post(new Runnable() {
					public void run() {
						handleHRMData(data);
					}
				});
			} else if ("com.cynerix.BROADCAST_BIKE_COMM_READ".equals(action)) {
				final byte[] data = intent
						.getByteArrayExtra("com.cynerix.EXTRA_BIKE_COMM_READ");
				handler.post(new Runnable() {
					public void run() {
						handleBIKEData(data);
					}
				});
			} else if ("com.cynerix.BROADCAST_SHOES_COMM_READ".equals(action)) {
				DLog.e(TAG, "SHOES");
				final byte[] data = intent
						.getByteArrayExtra("com.cynerix.EXTRA_SHOES_COMM_READ");
				handler.post(new Runnable() {
					public void run() {
						DLog.e(TAG, "onReceive(SHOES)");
						handleSHOESData(data);
					}
				});
			} else if ("com.cynerix.BROADCAST_MODEL_NO_READ".equals(action)) {
				DLog.e(TAG, "BROADCAST_MODEL_NO_READ");
				final String bleVersion = intent
						.getStringExtra("com.cynerix.EXTRA_MODEL_NO_READ");
				handler.post(new Runnable() {
					public void run() {
						DLog.e(TAG, "onReceiveBLEVersion");
						handleBleVersionData(bleVersion);
					}
				});
			}
		}
	};

	/**
	 * Connection to the proximity service
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name,
				final IBinder service) {
			DLog.e(TAG, "onServiceConnected");
			// The cast works only for a binder from the same process.
			mBinder = (ProximityService.ProximityBinder) service;
			mBinder.setFindMeString(context.getString(R.string.find_me));
			onServiceBinded();
			DLog.e(TAG, "onServiceConnected(A)");
			if (mBinder.isConnected()) {
				DLog.e(TAG, "mServiceConnection(B)");
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			DLog.e(TAG, "onServiceDisconnected(A)");
			// Common nRF Logger API
			Logger.i(mLogSession, "Activity disconnected from the service");
			// Clearing the binder makes isConnected false and turns the send methods into no-ops
			// until the service binds again.
			mBinder = null;
			mLogSession = null;
			onServiceUnbinded();
		}
	};

	/********************** ble event **************************/
	public void onDeviceNotSupported() {
		DLog.e(TAG, "onDeviceNotSupported");
	}

	public void onBondingRequired() {
		DLog.e(TAG, "onBondingRequired");
	}

	public void onBonded() {
		DLog.e(TAG, "onBonded");
	}

	/**
	 * Called when the server device has been connected
	 */
	public void onDeviceConnected() {
		// The flag is set before the posted task saves the device address to preferences.
		mDeviceConnected = true;
		DLog.e(TAG, "onDeviceConnected");
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (connectedDevice != null) {
					setDeviceAddress(connectedDevice.getAddress());
				}

				DLog.e(TAG, "onDeviceConnected");
			}
		});
	}

	/**
	 * Called when the services of the device have been discovered
	 */
	public void onServiceDiscovered() {
		DLog.e(TAG, "onServiceDiscovered(A)");

		if (listener != null) {
			listener.onServiceDiscover(true);

			DLog.e(TAG, "onServiceDiscovered(B)");
		}

		// Rebinding uses flag 0, so it binds only if the service is still running.
		if (mBinder == null) {
			DLog.e(TAG, "onServiceDiscovered(C)");
			final Intent service = new Intent(context, ProximityService.class);

			context.bindService(service, mServiceConnection, 0);
		}
	}

	/**
	 * Called when client device has been disconnected from the server device
	 */
	public void onDeviceDisconnected() {
		DLog.e(TAG, "onDeviceDisconnected");
		mDeviceConnected = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				DLog.e(TAG, "onDeviceDisconnected");
			}
		});

		// If the service was not bound, unbindService throws IllegalArgumentException; it is
		// caught, and the address and device fields are then left as they were.
		try {
			Logger.v(mLogSession, "Unbinding from the service...");
			context.unbindService(mServiceConnection);
			Logger.i(mLogSession, "Activity unbinded from the service");
			onServiceUnbinded();

			mLogSession = null;
			deviceToConnect = null;
			connectedDevice = null;
		} catch (IllegalArgumentException e) {
			// the service was not bound
		}
	}

	public void onLinklossOccur() {
		// Only clears the connected flag; the binder and device fields stay as they are.
		mDeviceConnected = false;
		DLog.e(TAG, "onLinklossOccur");
		handler.post(new Runnable() {
			public void run() {

			}
		});
	}

	/**
	 * Called when a battery level broadcast has been received
	 */
	public void onBatteryValueReceived(final int value) {
		// Posted so the listener hears the level on handler's thread.
		handler.post(new Runnable() {
			public void run() {
				DLog.e(TAG, "onBatteryValueReceived(A):" + value);
				if (listener != null) {
					DLog.e(TAG, "onBatteryValueReceived(A):" + value);
					listener.onBatteryLevelUpdate(value);
				}
			}
		});
	}

	public void onAlertValueReceived(final int value) {
		handler.post(new Runnable() {
			public void run() {
				DLog.e(TAG, "onAlertValueReceived:" + value);
				// Alert level 2 starts the repeating find-me alert; any other value stops it.
				if (value == 2) {
					startNotification();
				} else
					stopNotification();
			}
		});
	}

	/**
	 * Called when an error occurred
	 * 
	 * @param message
	 *            the error error message
	 * @param errorCode
	 *            error code
	 */
	public void onError(String message, final int errorCode) {
		// Marks the device as disconnected without unbinding or touching the binder.
		mDeviceConnected = false;
		DLog.e(TAG, "onError");
		DebugLogger.e("DeviceManager", "Error occured: " + message + ",  error code: " + errorCode);
	}

	/**
	 * Called when pairing with the server device has failed
	 */
	public void onPairError() {
	}

	public void onServiceBinded() {
		DLog.e(TAG, "onServiceBinded");
	}

	public void onServiceUnbinded() {
		DLog.e(TAG, "onServiceUnbinded");
	}

	public boolean hasDeviceInfoService() {
		// False without a bound service.
		if (mBinder != null) {
			return mBinder.hasDeviceInfoService();
		}
		return false;
	}

	public void getDeviceInfo() {
		// Needs a bound service; mBinder is used without a null check.
		mBinder.getDeviceInfo();
	}

	public void sendEndCall() {
		// Fixed 20-byte frame sent through the telephone write path, not through sendCommand.
		byte data[] = { 0x49, 0x4e, 0x43, 0x4f, 0x4d, 0x49, 0x4e, 0x47, 0x20,
				0x43, 0x41, 0x4c, 0x4c, 0x20, 0x45, 0x4e, 0x44, 0x20, 0x20, 0x20 };
		DLog.e(TAG, "data:" + AndUtils.stringFromBytes(data));
		if (mBinder != null)
			mBinder.sendTelephone(data);
	}

	public void performNotification() {
		DLog.e(TAG, "performNotification");
		CharSequence txt = "Find Me";
		// The dialog appears once until dismissed, while the notification is re-posted on each
		// repeat under id 1, so it replaces the earlier one rather than stacking.
		showDialog(txt);

		int notificationId = 1;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Smart Gear").setContentText("Find Me!")
				.setSound(RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_ALARM));

		Intent resultIntent = new Intent(context, FirstTimeActivity.class);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(FirstTimeActivity.class);

		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		// FLAG_UPDATE_CURRENT reuses any existing pending intent, updating its extras instead of
		// creating a second one.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(notificationId, builder.getNotification());
	}

	private void showDialog(CharSequence text) {
		// A dialog already on screen is left alone, so repeats do not stack dialogs.
		if (mDialog == null) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setMessage(text).setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// OK dismisses the dialog, stops the repeat and clears mDialog
									// so the next alert can open a new dialog.
									mDialog.dismiss();
									stopNotification();
									mDialog = null;
								}
							});
			mDialog = builder.create();
			// A system-error window lets the dialog appear from a non-activity Context over other
			// apps; Android allows this only with the system-alert-window permission.
			mDialog.getWindow()
					.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
			mDialog.show();
		}
	}

	public void startNotification() {
		// Removing before posting keeps a single repeating loop even when the alert arrives
		// several times.
		notificationHandler.removeCallbacks(notificationRunnable);
		notificationHandler.post(notificationRunnable);
	}

	public void stopNotification() {
		notificationHandler.removeCallbacks(notificationRunnable);
	}

	public Runnable notificationRunnable = new Runnable() {

		@Override
		public void run() {
			// Repeats every 5 s until stopNotification removes it.
			performNotification();
			notificationHandler.postDelayed(this, 5000);
		}

	};

	private void setDeviceAddress(String address) {
		SharedPreferences pref = context.getSharedPreferences("MyPreferences",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();

		edit.putString("deviceAddress", address);
		// commit writes synchronously, so the address is saved before the method returns.
		edit.commit();
	}

	private BluetoothDevice getBluetoothDevice(String address) {
		// getRemoteDevice builds a device object for the address without scanning.
		return mBluetoothAdapter.getRemoteDevice(address);
	}
}
