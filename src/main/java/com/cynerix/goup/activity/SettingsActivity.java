/*
 * Shows the settings screen: it applies a rounded asset font to the profile and sleep text views
 * and wires previous and next navigation buttons. It also starts and binds the BLE service while a
 * synchronizing dialog is up, and registers a receiver for bond and adapter state changes. The
 * connection callbacks set the shared service reference and give the service a handler that only
 * logs the message codes it receives. onCreate binds and registers and onDestroy unbinds and
 * unregisters, so those calls stay paired. onActivityResult resolves a selected device from its
 * address and reports whether Bluetooth was turned on.
 */
package com.cynerix.goup.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

public class SettingsActivity extends Activity {
	
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_SELECT_DEVICE = 1;
	/**
	 * Static, so the device picked in onActivityResult is shared by every instance of this
	 * activity.
	 */
	private static BluetoothDevice device;
	/**
	 * Static and shared like device; set when the bind completes and cleared to null on
	 * disconnect, so readers must allow for null.
	 */
	private static BLEService service = null;

	private static BluetoothAdapter btAdapter;
	private static final int STATE_OFF = 10;
	
	private static final int STATE_READY = 10;
	private static final int BLE_PROFILE_CONNECTED = 20;
	private static final int BLE_PROFILE_DISCONNECTED = 21;
	
	TextView  syncDateTextView, syncTimeTextView ,genderTextView, ageTextView, weightTextView, heightTextView,
	timeToBedTextView, wakeUpTextView, windowTextView, sleepHourTextView, stepsTextView, distanceUnitTextView , weightUnitTextView;
	Button  selectButton, previousButton , nextButton;
	Context context;
	Typeface roundedFont;

	
	
	/**
	 * Reads the Integer tag set in setUpButtons: 1 opens UserActivity, -1 closes this screen, and
	 * any other tag does nothing; a view with no tag would fail on unboxing.
	 */
	private View.OnClickListener navigationButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int tag = (Integer) v.getTag();
			switch (tag) {
			case 1:
				Intent userActivityIntent = new Intent(context, UserActivity.class);
				startActivity(userActivityIntent);
				break;
			case -1:
			finish();
			}
			
			
		}
	};
	
    private ServiceConnection serviceConnection = new ServiceConnection() {


	@Override
	public void onServiceConnected(ComponentName className,
			IBinder rawBinder) {

		// The cast assumes the binder is BLEService's LocalBinder, which holds when the service
		// runs in this process.
		service = ((BLEService.LocalBinder) rawBinder).getService();
		DLog.e("", "onServiceConnected mService= " + service);
		// Registered here because the handler can only be attached once a service instance exists.
		service.setActivityHandler(handler);
		// Bound: the synchronizing dialog shown in onCreate is done.
		UIUtils.hideDialog();

	}

	@Override
	public void onServiceDisconnected(ComponentName classname) {

		service = null;

	}

};
/**
 * Maps the service's message codes 1 to 5 to log lines; unknown codes go to the default Handler
 * behaviour.
 */
private Handler handler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			DLog.e("", "BLE_CONNECT_MSG");
			break;
		case 2:
			DLog.e("", "BLE_DISCONNECT_MSG");
			break;
		case 5:
			DLog.e("", "BLE_WRITE_MSG");
			break;
		case 4:
			DLog.e("", "BLE_VALUE_MSG");
			break;
		case 3:
			DLog.e("", "BLE_READY_MSG");
			break;

		default:
			super.handleMessage(msg);
			break;
		}

	}
};
private BroadcastReceiver deviceStateListener = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// -1 is returned when the intent carries no bond-state extra.
			int bond = intent.getIntExtra(
					BluetoothDevice.EXTRA_BOND_STATE, -1);
			DLog.e("", "BluetoothDevice.ACTION_BOND_STATE_CHANGED");
		}
		if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			// BluetoothAdapter.ERROR is the fallback when no state extra is present.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
					BluetoothAdapter.ERROR);
			DLog.e("", "BluetoothAdapter.ACTION_STATE_CHANGED"+ "state is"+ state);
		}
	}
};
private void setUpTextViews() {
		// The font is loaded once here and shared by each text view set up below; findViewById
		// needs setContentView to have run first.
		roundedFont =  Typeface.createFromAsset(getAssets(), "fonts/ARLRDBD_0.TTF");
		
	distanceUnitTextView = (TextView) findViewById(R.id.distanceUnitTextView);
	distanceUnitTextView.setTypeface(roundedFont);
	
	syncDateTextView = (TextView) findViewById(R.id.syncDateTextView);
	syncDateTextView.setTypeface(roundedFont);

	syncTimeTextView = (TextView) findViewById(R.id.syncTimeTextView);
	syncTimeTextView.setTypeface(roundedFont);

	genderTextView = (TextView) findViewById(R.id.genderTextView);
	genderTextView.setTypeface(roundedFont);
	
	ageTextView = (TextView) findViewById(R.id.ageTextView);
	ageTextView.setTypeface(roundedFont);
	
	weightTextView = (TextView) findViewById(R.id.weightTextView);
	weightTextView.setTypeface(roundedFont);
	
	
	heightTextView = (TextView) findViewById(R.id.heightTextView);
	heightTextView.setTypeface(roundedFont);
	
	
	timeToBedTextView = (TextView) findViewById(R.id.timeToBedTextView);
	timeToBedTextView.setTypeface(roundedFont);
	
	wakeUpTextView = (TextView) findViewById(R.id.wakeUpTextView);
	wakeUpTextView.setTypeface(roundedFont);
	

	windowTextView = (TextView) findViewById(R.id.windowTextView);
	windowTextView.setTypeface(roundedFont);
	

	
	sleepHourTextView = (TextView) findViewById(R.id.sleepHourTextView);
	sleepHourTextView.setTypeface(roundedFont);
	
	stepsTextView = (TextView) findViewById(R.id.stepsTextView);
	stepsTextView.setTypeface(roundedFont);
	
}
	private void setUpButtons() {
		selectButton = (Button) findViewById(R.id.selectButton);
		// Hidden but still laid out, so the navigation buttons keep their positions.
		selectButton.setVisibility(View.INVISIBLE);

		previousButton = (Button) findViewById(R.id.previousButton);
		previousButton.setVisibility(View.VISIBLE);

		nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setVisibility(View.VISIBLE);
       
		// These tags are the values the navigation listener switches on.
		previousButton.setTag(-1);
		nextButton.setTag(1);

		previousButton.setOnClickListener(navigationButtonClickListener);
		nextButton.setOnClickListener(navigationButtonClickListener);
	}

	private void setUpBleService() {
		Intent bindIntent = new Intent(context, BLEService.class);
		// Starting the service before binding keeps it running after onDestroy unbinds, until it
		// is stopped.
		startService(bindIntent);
		bindService(bindIntent, this.serviceConnection,	Context.BIND_AUTO_CREATE);
		IntentFilter deviceStateFilter = new IntentFilter();
		deviceStateFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		deviceStateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Registered on the activity context so onDestroy can unregister the same receiver object.
		context.registerReceiver(deviceStateListener, deviceStateFilter);

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before setUpBleService, which builds its intent and registers the receiver
		// through it.
		context =  this;
		setContentView(R.layout.sc_settings);
		setUpTextViews();
		setUpButtons();
		
		// Shown while the service binds; onServiceConnected hides it.
		UIUtils.showDialog(this, R.string.synchronizing);
		setUpBleService();
		
		
	}
	@Override
	public void onResume() {
		super.onResume();
		
	}	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the bind and the registration made in setUpBleService.
		unbindService(this.serviceConnection);
		context.unregisterReceiver(deviceStateListener);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_SELECT_DEVICE:
			if (resultCode == Activity.RESULT_OK && data != null) {
				// The address arrives as a string under the EXTRA_DEVICE key; getRemoteDevice
				// rejects a malformed address with an exception.
				String deviceAddress = data
						.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
				device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
						deviceAddress);

				DLog.e("", "... onActivityResult" +
						"device.address==" + device + "mserviceValue" + service);
            }
			break;
		// Request code 100 is accepted silently so it does not reach the default log.
		case 100:
			break;
		case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(context, "Bluetooth has turned on ",
						Toast.LENGTH_SHORT).show();
               
			} else {
				// User did not enable Bluetooth or an error occurred
				DLog.e("", "BT not enabled");
				Toast.makeText(context, "Problem in BT Turning ON ",
	                      Toast.LENGTH_SHORT).show();
				
			}
			break;
		default:
			DLog.e("", "wrong requst Code");
			break;
		}
	}
	
}
