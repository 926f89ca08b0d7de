package com.cynerix.goup.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.activity.TabActivity.StartFragment;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.dialogfragment.DeviceListDialogFragment;
import com.cynerix.goup.dialogfragment.DeviceListDialogFragment.DeviceListDialogFragmentListener;
import com.cynerix.goup.manager.ConnectionManager;
import com.cynerix.goup.manager.DeviceInfoManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.Session.ConnectionHost;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.Permissions;
import com.cynerix.goup.util.UIUtils;

import java.util.Date;
import java.util.List;

public class FirstTimeActivity extends Activity {

	public static final String TAG = "FirstTimeActivity";
	
	private static BluetoothDevice device;
	private static BLEService service;

	private static BluetoothAdapter btAdapter;

	private static final int REQUEST_SELECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int BLE_PROFILE_CONNECTED = 20;
	private static final int BLE_PROFILE_DISCONNECTED = 21;
	private static final int STATE_OFF = 10;
	private static final int STATE_READY = 10;

	protected Context context;
	Button enterButton;
	
	private Handler handler = new Handler();

    /**
     * Request code used both for the runtime location-permission request and for the app-settings
     * screen opened when that permission is denied.
     */
    private static int PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 1;
    

	////////////////////////////////////////////////////[ Discover Device List State  ]/////////////////////////////////////////////////////////
	private boolean needConnect = false;
	// ///////////////////////////////////////////////////////////[ Setup device manager ]///////////////////////////////////////////////////

	public Runnable deviceDetectRunnable = new Runnable(){

		// Polls DeviceManager's discovered list; while it is empty the runnable reposts itself
		// 3000 ms later, so it repeats until a listener callback or onPause removes it. Once at
		// least one device is listed, it hides progress, stops discovery and asks whether to
		// connect; "yes" opens the device list, whose choice arrives in
		// deviceListDialogFragmentListener.
		@Override
		public void run() {
						
			if(DeviceManager.getInstance().getDeviceList().size() > 0){
				
				UIUtils.hideDialog();
				DeviceManager.getInstance().stopDiscover();
				
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.new_device_found);
                builder.setMessage(R.string.ask_connect_new_device);
                builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
						DeviceListDialogFragment dialogFragment = new DeviceListDialogFragment();
						dialogFragment.addListener(deviceListDialogFragmentListener);
						dialogFragment.show(getFragmentManager(), "");
                    }
                });
                // "No" only dismisses the prompt; discovery was already stopped and the poll is
                // not reposted, so the flow ends until the button is pressed again.
                builder.setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
			}
			else{
				DLog.e(TAG, "device not found, postDelay 3000");
				handler.postDelayed(this,3000);
			}
		}
	};

	/**
	 * Counts data-link retries after onDeviceTimeout and is reset on each press of the enter
	 * button. Timeouts with retry 0 and 1 relink; the third timeout, with retry 2, shows the sync
	 * failure alert.
	 */
	private int retry = 0;
	
	/**
	 * Set by a pair error or link loss and cleared on the next enter press. While set, it blocks
	 * auto-connect on discovery, the data link after service discovery, repeat pair-error alerts
	 * and the disconnect alert.
	 */
	private boolean hasPairError = false;
	
	/**
	 * Receives DeviceManager callbacks only after the enter click registers it.
	 */
	private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {

		@Override
		public void onDeviceDiscover(boolean found, BluetoothDevice device) {
			DLog.e(TAG,"onDeviceDiscover"+found);
			
			if(found){
				
				if(!hasPairError){
					
					// A match with the current user connects at once and cancels polling. Without
					// a match the poll keeps running and later offers the manual device list
					// instead.
					if(ConnectionManager.getInstance().connectIfMatchCurrentUser()){
						handler.removeCallbacks(deviceDetectRunnable);
					}
				}
				
			}
			else{
				// Discovery ended with nothing found: polling is cancelled so the "new device"
				// prompt cannot appear over the error alert.
				handler.removeCallbacks(deviceDetectRunnable);
				UIUtils.hideDialog();
				UIUtils.showAlert(R.string.error, R.string.device_not_found, FirstTimeActivity.this.context);
			}
		}

		@Override
		public void onDeviceConnect(boolean connected, BluetoothDevice device) {

			if(!connected){
				handler.removeCallbacks(deviceDetectRunnable);
				UIUtils.hideDialog();
				UIUtils.showAlert(R.string.error, R.string.connect_failed, FirstTimeActivity.this.context);
			}

			
			DLog.e(TAG,"onDeviceConnect"+connected);
		}

		@Override
		public void onServiceDiscover(boolean success) {
			
			// Polling and progress are cleared before the success check so both outcomes stop
			// discovery UI.
			handler.removeCallbacks(deviceDetectRunnable);
			UIUtils.hideDialog();
			
			if(!success){
				UIUtils.showAlert(R.string.error, R.string.connect_failed, FirstTimeActivity.this.context);
			}
			else if(!hasPairError && Session.getInstance().connectionHost == ConnectionHost.FIRST_TIME){
				UIUtils.showDialog(FirstTimeActivity.this.context, R.string.linking);
				
				DeviceManager.getInstance().makeDataLink();
			}
			
			DLog.e(TAG,"onDeviceConnect"+success);
			
		}

		@Override
		public void onDeviceLink(boolean linked, BluetoothDevice device) {

			UIUtils.hideDialog();
			
			if (linked) {
				if (Session.getInstance().connectionHost == ConnectionHost.FIRST_TIME) {
					// A successful link from this screen hands off to performNext, which resolves
					// the user from the linked device.
					performNext();
                }
			}
			else{
				UIUtils.showAlert(R.string.error, R.string.link_failed, FirstTimeActivity.this.context);
			}
			
			DLog.e(TAG,"onDeviceLink"+linked);	
			
			// Reset after every link result, success or failure, so later link or service
			// callbacks from DeviceManager no longer trigger performNext or makeDataLink here.
			Session.getInstance().connectionHost = ConnectionHost.UNKNOWN;
		}

		@Override
		public void onAllSettingsGet(boolean success) {

			DLog.e(TAG,"onAllSettingsGet"+success);					
		}

		@Override
		public void onDeviceDisconnected() {

			// needConnect is true only when the enter click disconnected a different device; that
			// disconnect lands here and starts the same discovery path as having no device.
			// Clearing it afterwards limits this to the first disconnect.
			if(needConnect){
				handler.postDelayed(deviceDetectRunnable, 3000);
				
				DeviceManager.getInstance().discoverAll();
				UIUtils.showDialog(FirstTimeActivity.this.context, R.string.discovering);
			}
			else{
				if(!hasPairError){
					UIUtils.showAlert(R.string.error, R.string.device_disconnected, FirstTimeActivity.this.context);
					UIUtils.hideDialog();
				}
			}
					
			needConnect = false;
		}

		@Override
		public void onDevicePairError() {
			// Guard ensures one pair-error alert per attempt even if the callback repeats.
			if(!hasPairError){
				UIUtils.showAlert(R.string.error, R.string.pair_error, FirstTimeActivity.this.context);
				UIUtils.hideDialog();
				
				hasPairError = true;
			}
		}

		@Override
		public void onLinklossOccur() {

			
			// Link loss shows nothing itself; it only sets the flag that suppresses later connect
			// steps and alerts.
			hasPairError = true;
		}

		@Override
		public void onDeviceTimeout() {

			UIUtils.hideDialog();
			// Progress is hidden first, then the link is retried with a fresh "linking" dialog
			// while retries remain.
			if(retry < 2){
				UIUtils.showDialog(FirstTimeActivity.this.context, R.string.linking);
				DeviceManager.getInstance().makeDataLink();
				retry++;
			}
			else
				UIUtils.showAlert(R.string.error, R.string.sync_data_failed, FirstTimeActivity.this.context);
		}

	};

	private DeviceListDialogFragmentListener deviceListDialogFragmentListener = new DeviceListDialogFragmentListener() {

		@Override
		public void onDeviceSelected(int index) {

			List<BluetoothDevice> deviceList = DeviceManager.getInstance()
					.getDeviceList();

			// Index past the current list, for example after the list changed, is ignored without
			// feedback.
			if (index < deviceList.size()) {
				
				// The user session is cleared before connecting so that performNext derives the
				// user from the chosen device's stored info.
				Session.getInstance().clearUserSession();
				
				BluetoothDevice device = deviceList.get(index);
				DeviceManager.getInstance().connectDevice(device);
				UIUtils.showDialog(FirstTimeActivity.this.context,
						R.string.connecting);
			}
		}
	};

	private void setUpButtons() {

		this.enterButton = (Button)findViewById(R.id.iHaveButton);
		enterButton.setOnClickListener(enterButtonOnClickListener);
		
		Button noDeviceButton = (Button) findViewById(R.id.iDontHaveButton);
		// Skips device setup entirely and opens TabActivity on the home fragment.
		noDeviceButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				
				Intent intent = new Intent(context, TabActivity.class);
				intent.putExtra("startFragment", StartFragment.HOME.ordinal());
				startActivity(intent);
			}
		});
	}

	private View.OnClickListener enterButtonOnClickListener = new OnClickListener() {

		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {

			// Both Bluetooth and permission are required. Otherwise the missing permission is
			// requested first, and only with permission already granted is the "turn on Bluetooth"
			// alert shown.
			if (DeviceManager.getInstance().isBluetoothEnabled() &&
					Permissions.hasBluetoothPermission(context)) {
				retry = 0;
				
				Session.getInstance().connectionHost = ConnectionHost.FIRST_TIME;
				DeviceManager.getInstance().setListener(
						deviceManagerListener);

				boolean isConnected = ConnectionManager.getInstance().isCurrentDeviceConnected();

				// Cleared before choosing a path so an error from an earlier attempt does not
				// suppress this one.
				hasPairError = false;
				
				DLog.e(TAG,"isConnected:"+DeviceManager.getInstance().isConnected());
				DLog.e(TAG,"isCurrentDeviceConnected:"+ConnectionManager.getInstance().isCurrentDeviceConnected());
				
				// Three paths. If the current user's device is connected, it links directly. If a
				// different device is connected, it disconnects and resumes in
				// onDeviceDisconnected. If none is connected, it discovers and polls.
				if (!isConnected) {
					
					if (DeviceManager.getInstance().isConnected()) {

						
						DeviceManager.getInstance().disconnectCurrentDevice();
						needConnect = true;
					}
					else {
						// Poll is scheduled before discovery starts; its first check runs 3000 ms
						// later.
						handler.postDelayed(deviceDetectRunnable, 3000);

						DeviceManager.getInstance().discoverAll();
						UIUtils.showDialog(FirstTimeActivity.this.context,
								R.string.discovering);
					}
				} else {
					
					DeviceManager.getInstance().makeDataLink();
					UIUtils.showDialog(FirstTimeActivity.this.context,
							R.string.connecting);
				}
			}else{

                if(!Permissions.hasBluetoothPermission(context)) {
                    DLog.e(TAG, "requestPermissions");
                    // Location permission is needed for scanning; the result arrives in onRequestPermissionsResult
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
                }else {
                    UIUtils.showAlert(R.string.error, R.string.turn_on_bluetooth_alert, context);
                }
			}
		}
	};

	private void setUpTextViews() {

		Context context = getApplicationContext();
		PackageManager manager = context.getPackageManager();
		String packageName = context.getPackageName();

		// Fallback text shown if the package lookup throws.
		String versionName = "not available";
		try {
			PackageInfo info = manager.getPackageInfo(packageName, 0);
			versionName = info.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		Typeface tf = Typeface.createFromAsset(context.getAssets(),
				"fonts/Gotham-Medium.ttf");

		TextView textView = (TextView) findViewById(R.id.versionTextView);
		// The VER string is joined with ".:%s" before formatting, so VER "Ver" and version "1.2"
		// display as "Ver.:1.2".
		String versionText = String.format(getResources().getText(R.string.VER)+".:%s", versionName);
		textView.setText(versionText);
		textView.setTypeface(tf);
	}

	// -------------------------------------------------------------------------------------------------

	// /////////////////////////////////////////////////////////////////////[
	// Events ]/////////////////////////////////////////////////////////////////////
	
	public void performNext() {
		
		DLog.e(TAG, "performNext(A)");
		
		// Sign-up stays the default unless the full chain resolves: a connected device, stored
		// DeviceInfo for its address, and a loadable User for that userID. A break anywhere falls
		// through to SignUpActivity.
		boolean needSignUp = true;
		
		BluetoothDevice currentDevice = DeviceManager.getInstance().connectedDevice;
		
		if (currentDevice != null) {
			
			DLog.e(TAG, "performNext(B)"+currentDevice.getAddress());

			String address = currentDevice.getAddress();
			
			DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(address);
			
			if (deviceInfo != null) {
				
				DLog.e(TAG, "performNext(C)"+deviceInfo.userID);
				
				User user = UserManager.getInstance().loadUser(deviceInfo.userID);
				
				if(user != null){
					DLog.e(TAG, "performNext(D)");
					// The user id is written to preferences before Session.loadUser is called,
					// then the session's shouldSync flag is raised before home opens.
					Session.getInstance().setPreferenceUserID(user.userID);
					
					Session.getInstance().loadUser();
			
					Session.getInstance().shouldSync = true;
					
					// launch home activity
					Intent intent = new Intent(this, TabActivity.class);
					intent.putExtra("startFragment", StartFragment.HOME.ordinal());
					startActivity(intent);
					
					needSignUp = false;
				}

			}
		}
		
		if(needSignUp){
			Intent intent = new Intent(this, SignUpActivity.class);
			// NO_HISTORY keeps the sign-up screen out of the back stack once the user leaves it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			// 103: sign-up request code
			startActivityForResult(intent, 103);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Activity context, not application context, because the dialogs and alerts shown from
		// callbacks need a window.
		context = FirstTimeActivity.this;
		
		DLog.e(TAG, "MODEL: "+Build.MODEL);
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// Applies only when the device model string is exactly "Nexus 5" and the GPS provider is
		// off; the alert does not block the rest of setup.
		if (Build.MODEL.equals("Nexus 5") && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog gpsAlert = new AlertDialog.Builder(context).setMessage(R.string.msg_check_gps)
                    .setPositiveButton(R.string.ok, null).create();
            gpsAlert.show();
			
		}
		
		setContentView(R.layout.sc_first_time);
		setUpButtons();
		setUpTextViews();
	}
	

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {

		DLog.e(TAG,"onPause(A)");
		
		// Cancelling the poll here stops it from showing the "new device" prompt while the
		// activity is paused; the DeviceManager listener stays registered.
		UIUtils.hideDialog();
		handler.removeCallbacks(deviceDetectRunnable);
		
		super.onPause();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes 100 and 103 (sign-up) only fall through or log; no result data is used for
		// them.
		switch (requestCode) {
		case 100:
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(context, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();
				
			} else {
				// User did not enable Bluetooth or an error occurred
				Log.d(TAG, "BT not enabled");
				Toast.makeText(context, "Problem in BT Turning ON ",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case REQUEST_SELECT_DEVICE:
			// When the device chooser Activity returns

			if (resultCode == Activity.RESULT_OK && data != null) {
				String deviceAddress = data
						.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
			}
			break;

		case 103:
			DLog.e(TAG,"REQUEST_CODE_SIGN_UP");
			break;		
		default:
			Log.e(TAG, "wrong requst Code");
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
				
		// Normal dispatch runs first, then the session records the time of each touch on this
		// screen.
		Session.getInstance().lastTouchTime = new Date();
		
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DLog.e(TAG, "onRequestPermissionsResult");
        // On grant, the enter click is replayed with the same button so the flow continues without
        // another tap. On denial, the app-settings screen opens with a toast prompting the user to
        // grant the permission.
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION) {
            if (Permissions.hasBluetoothPermission(context)) {
                enterButtonOnClickListener.onClick(enterButton);
            } else {
                DLog.e(TAG, "Permission denied");
                startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + this.getPackageName())),
                        PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
                Toast.makeText(this, "Please grant location permission",
                        Toast.LENGTH_LONG).show();
            }
        }
	}

}
