/*
 * Runs a one-time sync with a BLE wearable through BLEService and stores the records it returns.
 * onResume starts and binds the service and listens for adapter and bond changes. Once a device is
 * picked, startBLE connects and starts a one-second watchdog. Each reply reaches mHandler, which
 * passes it to handleAfterReadComm; keyed on the service's current command code, that method
 * parses the packet, files finished records in MainData and sends the next request: link (1), then
 * run (3), daily (5) and sleep (7) data. sync_ok then disconnects and serializes MainData to a
 * file, while sync_fail only disconnects.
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
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEData_Daily;
import com.cynerix.goup.ble.BLEData_Run;
import com.cynerix.goup.ble.BLEData_Sleep;
import com.cynerix.goup.ble.BLEService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.InvalidClassException;
import java.util.HashMap;
import java.util.Map;

public class LoadValue extends Activity {
	private static final int REQUEST_SELECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;

	public static final String TAG = "MainActivity";
	/**
	 * 10 is the value of both BluetoothAdapter.STATE_OFF and BluetoothDevice.BOND_NONE, so the
	 * receiver below tests both broadcasts against it.
	 */
	private static final int STATE_OFF = 10;
	private static final int BLE_PROFILE_CONNECTED = 20;
	private static final int BLE_PROFILE_DISCONNECTED = 21;
	/**
	 * Static record builders, filled packet by packet in handleAfterReadComm and replaced by a
	 * fresh object once a finished record is pushed to MainData, so a half-built record lives as
	 * long as the class, not the activity.
	 */
	private static BLEData_Run ble_run_data = new BLEData_Run();
	private static BLEData_Sleep ble_sleep_data = new BLEData_Sleep();
	private static BLEData_Daily ble_daily_data = new BLEData_Daily();
	private static Context mContext = null;
	/**
	 * Set by the handler and the receiver to BLE_PROFILE_CONNECTED, BLE_PROFILE_DISCONNECTED or
	 * STATE_READY.
	 */
	public static int mState = BLE_PROFILE_DISCONNECTED;
	private static BLEService mService = null;
	private static BluetoothDevice mDevice = null;
	private static BluetoothAdapter mBtAdapter = null;
	private ViewFlipper mViewFlipper;

	private GestureDetector mGestureDetector;

	private int screen_sequence = 1;
	private static final int STATE_READY= 10;
	private float scale_width = 1;
	private float scale_height = 1;
	
	private int top_bar_height=0;
	
	private Matrix bg_matrix=new Matrix();
	
	private int night_cen_percent=0;
	private int sleep_goal=0;
	private int fell_asleep=0;
	private int awake_for=0;
	private int wake_up=0;
	
	private int day_cen_percent=0;
	
	private byte motion_time_hour=0;
	private byte motion_time_minute=0;
	
	private byte longest_motion_hour=0;
	private byte longest_motion_minute=0;
	
	private byte longest_rest_hour=0;
	private byte longest_rest_minute=0;
	
	
	private int total_burn=0;
	private int motion_burn=0;
	private int resting_burn=0;
	public ProgressBar progressBar;
	public TextView statusTextView;
	/**
	 * Counts stored records for the progress bar; startCon resets it to 0.
	 */
	public int progress = 0;

	/**
	 * Last packet from the service; handleAfterReadComm reads fixed offsets 0 to 19, with byte 19
	 * giving the packet type and bytes 17 and 18 its index within a record.
	 */
	byte comm_data[] = new byte[20];
    /**
     * retry_count counts watchdog ticks since the last reply and retry_times counts timeouts;
     * startBLE clears both.
     */
    private byte retry_count = 0;
	private byte retry_times = 0; 
	private BroadcastReceiver deviceStateListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				final BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

				Log.d(TAG,"BluetoothDevice.ACTION_BOND_STATE_CHANGED");
				// Only a bond change of the device being synced matters; when it falls to
				// BOND_NONE the device reference is dropped.
				if (btDevice.equals(mDevice)) {
					if (bondState == STATE_OFF) {
						runOnUiThread(new Runnable() {
							public void run() {
								mDevice = null;
							}
						});
					}
				}
			}

			// When the adapter turns off, the device is dropped and the state marked disconnected.
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				Log.d(TAG,"BluetoothAdapter.ACTION_STATE_CHANGEDstate is"+state);
				runOnUiThread(new Runnable() {
					public void run() {
						if (state == STATE_OFF) {
							mDevice = null;
							mState = BLE_PROFILE_DISCONNECTED;
						}
					}
				});
			}
		}
	};


	/**
	 * Creates the progress bar and status label that report sync progress.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.blank);
	    progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);

	    // The bar runs from 0 to 20; sync_ok sets it to 20 whatever count progress reached.
	    progressBar.setMax(20);
	    progressBar.setMinimumHeight(200);
        statusTextView = new TextView(this);
        statusTextView.setText("synconizing......");
        statusTextView.setTextColor(0);
        
	}


	protected void onResume() {
		super.onResume();
		// initialize BLE
		mContext = getApplicationContext();
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		// check Bluetooth is available
		if (mBtAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		// initialize BLE service
		BT_init();

	}

	private void BT_init() {
		Log.d(TAG, "init() mService= " + mService);
		// Starting as well as binding keeps the service running independently of this binding.
		Intent startService = new Intent(this, BLEService.class);
		startService(startService);

		Intent bindIntent = new Intent(this, BLEService.class);
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);


		registerReceiver(deviceStateListener, filter);
	}

	

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		// The service reports connection events and packets through mHandler, so no reply is
		// handled before this callback has run.
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			mService = ((BLEService.LocalBinder) rawBinder).getService();
			Log.d(TAG, "onServiceConnected mService= " + mService);
			mService.setActivityHandler(mHandler);
		}

		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};




	/**
	 * Message codes from the service: 1 connected, 2 disconnected, 3 ready, 4 data packet, 5 a
	 * point where the link command may be sent.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				Log.d(TAG, "mHandler.HRP_CONNECT_MSG");
				runOnUiThread(new Runnable() {
					public void run() {
						mState = BLE_PROFILE_CONNECTED;		
					}
				});
			
				break;

			case 2:
				Log.d(TAG, "mHandler.HRP_DISCONNECT_MSG");
				runOnUiThread(new Runnable() {
					public void run() {
						mState = BLE_PROFILE_DISCONNECTED;				
					}
				});
				
				
				break;

			case 3:
				Log.d(TAG, "mHandler.HRP_READY_MSG");
				runOnUiThread(new Runnable() {
					public void run() {
						mState = STATE_READY;
						  // Notifications on the read characteristic are enabled one second after
						  // the ready message; device replies then come in as code 4 messages.
						  new Handler().postDelayed(new Runnable(){
			           		    public void run() {
			           		    	mService.setBLENotification(mDevice, BLEService.NORMAL_COMM_SERVICE_UUID, BLEService.NORMAL_READ_CHAR_UUID, true);
			           		    }
			           		}, 1000);
					}
				});
				break;

			case 4:
				final Bundle data = msg.getData();
				final String uuidval = data.getString("com.cynerix.ble.BLEService.uuidval");
				final byte [] battval = data.getByteArray("com.cynerix.ble.BLEService.battval");
				// The bundle's normcomm array replaces comm_data; when it is null nothing is
				// parsed.
				comm_data = data.getByteArray("com.cynerix.ble.BLEService.normcomm");

		
				runOnUiThread(new Runnable() {
					public void run() {
						if(comm_data != null){
							handleAfterReadComm();
						}
					}
				});
				
				break;

			case 5:
				// Sends the link command only while the service reports code 12, passing 1, the
				// code under which handleAfterReadComm expects the link reply.
				if(mService.Get_sendCommand() == 12){
					mService.sendData_Normal_Comm(mDevice, BLECommand.Link_Command_Write,1);
					retry_count = 0;	
				}									
				break;			
				
			default:
				super.handleMessage(msg);
			}

		}
	};
	
	private Handler sync_handler = new Handler();
	/**
	 * Watchdog run every second while a sync is active; a reply resets retry_count, so the count
	 * grows only while the device is silent.
	 */
	Runnable run_ic_sync = new Runnable(){

		 public void run(){	
			 retry_count++;
			 // After 33 silent ticks (count passes 32) it counts one timeout: the first and second
			 // timeouts resend the request for the current command code, the third (retry_times
			 // reaches 3) fails the sync, so a silent device fails after about 99 seconds.
			 if(retry_count > 32){
				 retry_count = 0;   
				 retry_times++;
				 if(retry_times > 2){
					 sync_fail();
					 return;
				 }else{
					 if(mService.Get_sendCommand() == 12){ //notification disconnect
						 mService.setBLENotification(mDevice, BLEService.NORMAL_COMM_SERVICE_UUID, BLEService.NORMAL_READ_CHAR_UUID, true);
					 }else if(mService.Get_sendCommand() == 1){ //link command
						 mService.sendData_Normal_Comm(mDevice, BLECommand.Link_Command_Write,1);
					 }else if(mService.Get_sendCommand() == 3){ //run count
						 mService.sendData_Normal_Comm(mDevice, BLECommand.Get_All_Run_Data_Write,3);
					 }else if(mService.Get_sendCommand() == 5){ //daily count
						 mService.sendData_Normal_Comm(mDevice, BLECommand.Get_All_Daily_Data_Write,5);
					 }else if(mService.Get_sendCommand() == 7){ //sleep count
					     mService.sendData_Normal_Comm(mDevice, BLECommand.Get_All_Sleep_Data_Write,7);    
					 }else if(mService.Get_sendCommand() == 10){ //end connect
					    mService.sendData_Normal_Comm(mDevice, BLECommand.End_Connect_BLE_Write,10);       
					}
				 }	 	 
			 }
			 // Reschedules itself until closeBLE removes it; the failure branch returns before
			 // this line, which also stops it.
			 sync_handler.postDelayed(this, 1000); 
		 }
    };
    
/**
 * Parses comm_data according to the command last sent, which the service reports through
 * Get_sendCommand, and issues the next request so the stages follow in order.
 */
private void handleAfterReadComm(){
	
		boolean command_correct = true;

		// Any reply counts as life for the watchdog.
		retry_count = 0;
		switch(mService.Get_sendCommand()){
			case 1:
			    
				command_correct = true;			
				// The link reply is accepted when its first two bytes match Link_Command_Read;
				// only then does the run data request go out with code 3.
				for(int i=0;i<2;i++){
					if(comm_data[i] != BLECommand.Link_Command_Read[i]){
						command_correct = false;
					}
				}
				if(command_correct){
					mService.sendData_Normal_Comm(mDevice, BLECommand.Get_All_Run_Data_Write, 3);					
				}else{
					Toast.makeText(getApplicationContext(), "Link Command Fail", Toast.LENGTH_SHORT).show();
				}
				
			break;

			case 2:
				if(comm_data[18] == 0xEE){
					byte status = comm_data[19];
				}
			break;
			
			case 3:
				// (byte)0xFB is -5, the signed value a byte holding 0xFB reads as.
				if(comm_data[19] == (byte)0xFB){ //run data           
					// Until the service's flag is set, the packet is compared with the empty-run
					// pattern; any differing byte sets the flag, while an exact match of all 20
					// bytes ends the sync as failed.
					if(!mService.Get_sendCheckNoneData()){
							for(int i=0;i< 20;i++){	
								if(comm_data[i] != BLECommand.Get_None_Run_Data_Read[i]){
                                 mService.Set_sendCheckNoneData();
								 break;
							}
						}	
							if(!mService.Get_sendCheckNoneData()){
						       sync_fail();
						       return;
						    }
					  }				
					       // Byte 18 numbers the three packets of one run record, 0 to 2; each
					       // advances the service's sequence.
					       if(comm_data[18] == 0){
							   mService.Inc_sendSequence();					
							   ble_run_data.Set_Data_1st_Packet(comm_data);
						   }else if(comm_data[18] == 1){
							   mService.Inc_sendSequence();
							   ble_run_data.Set_Data_2nd_Packet(comm_data);
							   Log.d("HEY!!!!!!"," Exercise got "+ble_run_data.Get_start_date_day()+"_"+ble_run_data.Get_calories());
							   progressBar.setProgress(progress++);
							   statusTextView.setText("Collecting Exercise Data......");
						   }else if(comm_data[18] == 2){
							   mService.Inc_sendSequence();
							   ble_run_data.Set_Data_3rd_Packet(comm_data);
							   // The third packet completes the record, which is stored under its
							   // id and replaced by a new builder.
							   MainData.pushRun(ble_run_data);
							   ble_run_data = new BLEData_Run();										   
	                       }
				}else if(comm_data[19] == (byte)0xFF){//daily data
					mService.sendData_Normal_Comm(mDevice, BLECommand.Get_All_Daily_Data_Write, 5);
				}	    
			break;
			
			 case 5:
				 // A daily record's totals are its first packet (0/0 in bytes 17 and 18), stored as
				 // soon as it arrives; the hourly packets after it only advance the sequence.
				 if(comm_data[19] == (byte)0xFA){//daily data         
				 if(!mService.Get_sendCheckNoneData()){
						for(int i=0;i< 20;i++){	
						// Bytes 5 to 7 are left out of the comparison with the empty-daily
						// pattern, so a packet matching it everywhere else still counts as empty.
						if(i != 5 && i != 6 && i != 7){
							if(comm_data[i] != BLECommand.Get_None_Date_Data_Read[i]){
	                        mService.Set_sendCheckNoneData();
							break;
						}}
					
				    }					
							if(!mService.Get_sendCheckNoneData()){
						       sync_fail();
						       return;
						    }
				  }
				             mService.Inc_sendSequence();
						     if(comm_data[17] == 0 && comm_data[18] == 0){
						     ble_daily_data.Set_Data_1st_Packet(comm_data);
						     Log.d("HEY!!!!!!","Daily got "+ble_daily_data.Get_start_date_day()+"_"+ble_daily_data.Get_step());
						     progressBar.setProgress(progress++);
						     statusTextView.setText("Collecting Daily Data......");
						     MainData.pushDaily(ble_daily_data);
						     ble_daily_data = new BLEData_Daily();
						     }
							 
				  }else if(comm_data[19] == (byte)0xFF){ //sleep data
					// End of daily data leads on to the sleep data request with code 7.
					mService.sendData_Normal_Comm(mDevice, BLECommand.Get_All_Sleep_Data_Write, 7);
				 } 
				
			break;						
					
               case 7:
                       if(comm_data[19] == (byte)0xFC){//sleep data
                   
                    	if(!mService.Get_sendCheckNoneData()){
                    		for(int i=0;i< 20;i++){	
                    		if(i != 5 && i != 6 && i != 7){
                    			if(comm_data[i] != BLECommand.Get_None_Sleep_Data_Read[i]){
		                        mService.Set_sendCheckNoneData();
								break;
							  }}
						
					        }
								
							if(!mService.Get_sendCheckNoneData()){
							   sync_fail();
							   return;
							}
					    }
                    		
						// Sleep records take two packets, numbered by byte 18 with byte 17 zero;
						// the second completes and stores the record.
						if(comm_data[17] == 0 && comm_data[18] == 0){
							     mService.Inc_sendSequence();
								 ble_sleep_data.Set_Data_1st_Packet(comm_data);
								 progressBar.setProgress(progress++);
							 }else if(comm_data[17] == 0 && comm_data[18] == 1){
							     mService.Inc_sendSequence();
								 ble_sleep_data.Set_Data_2nd_Packet(comm_data);
								 Log.d("HEY!!!!!!","slept got" +ble_sleep_data.Get_start_date_day()+"_"+ble_sleep_data.Get_you_slept_time_hour());
								 progressBar.setProgress(progress++);
								 MainData.pushSleep(ble_sleep_data);
								 ble_sleep_data = new BLEData_Sleep();
								 statusTextView.setText("Calulating Data......");
							 }else{
								     mService.Inc_sendSequence();
							 }
                    	
						
                       }else if(comm_data[19] == (byte)0xFF){
                       	 //sync ok						 							                         
	                         sync_ok();                                                           
                       }					
						
			break;						
					                 
                  // The end-connect reply is checked on its first three bytes; a match finishes
                  // the sync, a mismatch fails it.
                  case 10:	//Disconnect BLE	
					  command_correct = true;			
						for(int i=0;i<3;i++){
							if(comm_data[i] != BLECommand.End_Connect_BLE_Read[i]){
								command_correct = false;
							}
						}
						if(command_correct){					
						   sync_ok();						
						}else{
						  sync_fail();
					    }
						break;		
			}
	
}

/**
 * Disconnects and stops the watchdog before saving; a save IOException is only printed, so the
 * user has already been told the sync finished.
 */
private void sync_ok(){
	Toast toast = Toast.makeText(getApplicationContext(), "Sync Finish", Toast.LENGTH_SHORT);
	toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, top_bar_height);
	toast.show();
    statusTextView.setText("Sync OK");
    statusTextView.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.VISIBLE);
    progressBar.setProgress(20);
	closeBLE();
	try {
		goSave();
	} catch (IOException e) {
		e.printStackTrace();
	}
}

/**
 * Button handler that saves MainData without syncing.
 */
public void saveSth(View current){
	try {
		goSave();
	} catch (IOException e) {
		e.printStackTrace();
	}
}

public void loadSth(View current){
	Log.d("fick","fu");
	try {
		goLoad();
	} catch (Exception e) {
		e.printStackTrace();
	}
}


/**
 * Overwrites data.txt in the public Downloads folder with a SaveObject holding MainData's three
 * maps, written by Java serialization.
 */
public void goSave() throws IOException{
	File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	File file = new File(path, "data.txt");
	FileOutputStream fos = new FileOutputStream((file));
	ObjectOutputStream out = new ObjectOutputStream(fos);
	SaveObject saveObject = new SaveObject();
	saveObject.SLEEP = MainData.SLEEP;
	saveObject.DAILY = MainData.DAILY;
	saveObject.RUN = MainData.RUN;
	out.writeObject(saveObject);
	Log.d("OK","Got it");
	out.close();
}

/**
 * Reads data.txt back, accepting only classes allowed by isSaveDataClass, and logs each sleep
 * record's id and start day; nothing is put back into MainData.
 */
public void goLoad() throws IOException, ClassNotFoundException{
	File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	File file = new File(path, "data.txt");
	FileInputStream fis = new FileInputStream(file);
	ObjectInputStream in = new ObjectInputStream(fis) {
		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			// resolveClass runs for every class descriptor in the stream, so a class outside the
			// allowed set stops reading before it is instantiated.
			if (!isSaveDataClass(desc.getName())) {
				throw new InvalidClassException(desc.getName(), "Unexpected class in saved data");
			}
			return super.resolveClass(desc);
		}
	};
	SaveObject saveObject = (SaveObject) in.readObject();
	in.close();
	
	HashMap<String, BLEData_Sleep> sleepMap = saveObject.SLEEP;
	for (Map.Entry<String, BLEData_Sleep> entry : sleepMap.entrySet()) {
		  Log.d("OKOKOKOKOKOKOKOKOKOOKOK","THIS IS got "  + entry.getValue().id);
		  Log.d("OKOKOKOKOKOKOKOKOKOOKOK","THIS IS got "  + String.valueOf(entry.getValue().Get_start_date_day()));
		}
	
	return;
}

/**
 * Strips array prefixes and the L...; wrapper from a descriptor name, then checks it. Example:
 * "[Ljava.lang.String;" becomes "java.lang.String" and passes; "[B" becomes "B", a primitive
 * element type, which passes by its length of 1.
 */
private static boolean isSaveDataClass(String name) {
	String n = name;
	while (n.startsWith("[")) {
		n = n.substring(1);
	}
	if (n.length() == 1) {
		return true;
	}
	if (n.startsWith("L") && n.endsWith(";")) {
		n = n.substring(1, n.length() - 1);
	}
	// Number is listed because it is the serializable superclass of the boxed numeric types.
	return n.startsWith("com.cynerix.goup.")
			|| n.equals("java.util.HashMap")
			|| n.equals("java.lang.String")
			|| n.equals("java.lang.Number")
			|| n.equals("java.lang.Integer")
			|| n.equals("java.lang.Long")
			|| n.equals("java.lang.Short")
			|| n.equals("java.lang.Byte")
			|| n.equals("java.lang.Float")
			|| n.equals("java.lang.Double")
			|| n.equals("java.lang.Boolean")
			|| n.equals("java.lang.Character");
}


/**
 * Button handler that resets progress, shows the status views and asks the user to turn Bluetooth
 * on if it is off.
 */
public void startCon(View current){	
	progress = 0;
	
	statusTextView.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.VISIBLE);
	
	if (!mBtAdapter.isEnabled()) {
		
		Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG)
				.show();
		Intent enableIntent = new Intent(
				BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	}	
	
		return;
}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Only disconnects; records already in MainData stay there but are not saved.
	 */
	private void sync_fail(){
		Toast toast = Toast.makeText(getApplicationContext(),"Sync Fail. Please retry", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, top_bar_height);
		toast.show();
		closeBLE();	
	}
	
	/**
	 * Notifications are turned off before disconnecting; the watchdog is removed even when the
	 * service is not bound.
	 */
	private void closeBLE(){
		if (mService != null) {	
			mService.setBLENotification(mDevice, BLEService.NORMAL_COMM_SERVICE_UUID, BLEService.NORMAL_READ_CHAR_UUID, false);
			mService.disconnect(mDevice);
		}
		sync_handler.removeCallbacks(run_ic_sync);		
		
	}
		
	/**
	 * Needs a bound service and a chosen device; the watchdog's first tick comes one second after
	 * connect is called.
	 */
	private void startBLE(){
		retry_count = 0;
		retry_times = 0;		
		mService.connect(mDevice,false);   				
		sync_handler.postDelayed(run_ic_sync, 1000);    													     			
	}
	
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		
		case 100:						
			break;
		case REQUEST_SELECT_DEVICE:{
			if (resultCode == Activity.RESULT_OK && data != null) {
				String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
                // The device picker returns an address, which is turned into a device before the
                // sync starts.
                mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
				Log.d(TAG, "... onActivityResultdevice.address==" + mDevice + "mserviceValue" + mService);	
				startBLE();      
			}
			break;
		}
		
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();
			} else {
				// User did not enable Bluetooth or an error occurred
				Log.d(TAG, "BT not enabled");
				Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_SHORT).show();
				// Without Bluetooth the activity cannot sync, so it closes.
				finish();
			}
			break;
		default:
			Log.e(TAG, "wrong requst Code");
			break;
		}
	}


}
