/*
 * Runs as a started, unbound background service that listens for call state, incoming SMS and
 * Bluetooth power changes, and keeps a polling loop that tries to reconnect the saved device and
 * trigger timed data syncs. onCreate registers the listeners and the Bluetooth receiver, then
 * posts the first check. Each check reposts itself, so a single chain runs until onDestroy removes
 * it. The check and its discovery listener share state through the Session, DeviceManager and
 * ConnectionManager singletons, and the listener removes itself from DeviceManager after a
 * matching connection or a finished sync.
 */
package com.cynerix.goup.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Telephony;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cynerix.goup.listener.PhoneListener;
import com.cynerix.goup.listener.SMSListener;
import com.cynerix.goup.manager.ConnectionManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.util.DLog;

import java.util.Calendar;

public class CallMonitorService extends Service {
    /** The tag. */
    public static final String TAG = "CallMonitorService"; 

    /** The manager. */
    protected TelephonyManager telephonyManager;

    /** The phone detector. */
    protected PhoneListener phoneListener = new PhoneListener();

    /** The sms detector. */
    protected SMSListener smsListener = new SMSListener();

    /** Handler. */
    private Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public void onCreate() {
        DLog.e(TAG, "onCreate");
        super.onCreate();

        setUpTelephonyManager(getApplicationContext());

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        getApplicationContext().registerReceiver(mBluetoothAdapterReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	DLog.e(TAG, "onStartCommand " + intent);
        // START_STICKY asks the system to recreate the service after it is killed, in which case
        // the intent passed here can be null; it is only logged.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        DLog.e(TAG, "onDestroy");
        // Removing the pending check stops the self-reposting loop; the receivers are unregistered
        // on the application context because that is where they were registered.
        handler.removeCallbacks(checkConnectionRunnable);
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        getApplicationContext().unregisterReceiver(smsListener);
        getApplicationContext().unregisterReceiver(mBluetoothAdapterReceiver);
        super.onDestroy();
    }

	/**
     * 
     * Monitoring the phone call stats. Register with telephony manager.
     * 
     */
    protected void setUpTelephonyManager(Context context) {
    	phoneListener.setUp(context);
    	smsListener.setUp(context);
    	 DLog.e(TAG, "setUpTelephonyManager");
        this.telephonyManager = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
        // Only call-state changes are delivered to phoneListener; onDestroy switches them off with
        // LISTEN_NONE.
        this.telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        if (this.smsListener == null) {
            this.smsListener = new SMSListener();
        }

        IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        context.registerReceiver(this.smsListener, filter);
        
        // Posted without delay, so the first check runs on a later turn of the looper, after
        // onCreate has finished.
        handler.post(checkConnectionRunnable);


    }
    
    
    /**
     * The check connection runnable. */
    public Runnable checkConnectionRunnable = new Runnable() {
        // Reposting at the end of every run keeps the loop alive even when the guarded block is
        // skipped.
        public void run() {
           //check the connectionHost value.
        	Session.ConnectionHost connectionHost = Session.getInstance().connectionHost;
        	DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
        	DLog.e(TAG, "connectionHost:"+connectionHost);
        	
        	
        	BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    		DLog.e(TAG, "checkConnectionRunnable(A)");
    		boolean needSync = false;
    		// Only when the connection host is unknown, bluetooth is enabled and the saved device is not a Cracker.
    		if(connectionHost == Session.ConnectionHost.UNKNOWN && bluetoothAdapter != null && bluetoothAdapter.isEnabled() && deviceInfo != null && deviceInfo.getDeviceType() != DeviceInfo.DeviceType.CRACKER){
    			DLog.e(TAG, "checkConnectionRunnable(B)");
    			// If both managers report the device connected, nothing is done; if only
    			// DeviceManager does, it is just logged; otherwise a full discovery starts and the
    			// listener is attached to catch a matching device.
    			if(DeviceManager.getInstance().isConnected() && ConnectionManager.getInstance().isCurrentDeviceConnected()){
    				DLog.e(TAG, "OK");
    			}else if(DeviceManager.getInstance().isConnected()){
    				DLog.e(TAG, "not isConnected");
    				
    			}else{
    				
    				DeviceManager.getInstance().discoverAll();
    				DeviceManager.getInstance().setListener(deviceManagerListener);
    				DLog.e(TAG, "connectIfMatchCurrentUser");
    			}
    			Calendar rightNow = Calendar.getInstance();
        		int minutes = rightNow.get(Calendar.MINUTE);
    			int hour = rightNow.get(Calendar.HOUR_OF_DAY);
    			// Sync data at 8:00, 12:00, 16:00, 20:00 and at 0:20.
    			int[] hours_at_0 ={8,12,16,20};
    			int[] hours_at_20 ={0};

    			boolean zero_minutes = false;
    			// Example: at 16:00 the hour is in the list and zero_minutes is set; at 16:20 only
    			// hour 0 counts, so no flag is set; at 0:20 twenty_minutes is set.
    			if(minutes==0){
    				for(int i=0; i<hours_at_0.length;i++){
    	    			if(hour == hours_at_0[i]){
    	    				zero_minutes=true;
    	    			}
    	    		}
    				
    			}
    			boolean twenty_minutes = false;
    			if(minutes == 20){
    				for(int i=0; i<hours_at_20.length;i++){
    	    			if(hour == hours_at_20[i]){
    	    				twenty_minutes=true;
    	    			}
    	    		}
    			}
    			
    			if( zero_minutes ||  twenty_minutes){
    				needSync = true;
    			}else{
    				needSync=false;
    			}
    			
    			// A sync needs both a matching window and a connected current device; otherwise
    			// needSync is cleared so the shorter delay applies and a later poll in the same
    			// minute can still sync.
    			if(needSync && ConnectionManager.getInstance().isCurrentDeviceConnected()){
    				DeviceManager.getInstance().syncData();
    				DLog.e(TAG, "performSync");
    				DeviceManager.getInstance().setListener(deviceManagerListener);
    			}else{
    				needSync = false;
    			}
    		}
    		
    		
    		int delay = 0;
    		// Wait one minute after a sync, half a minute otherwise.
    		if(needSync){
				delay = 60000;
			}else{
				delay = 30000;
			}
            handler.postDelayed(checkConnectionRunnable, delay);
        }
    };
    
    private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {
		
		@Override
		public void onDeviceDiscover(boolean connected, BluetoothDevice device) {
			// Discoveries are handled only while no connection host is set; once
			// connectIfMatchCurrentUser reports a match, the listener is removed so later
			// discoveries are ignored.
			if(Session.getInstance().connectionHost == Session.ConnectionHost.UNKNOWN){
				DLog.e(TAG, "onDeviceDiscover"+ connected);
				if(ConnectionManager.getInstance().connectIfMatchCurrentUser()){
					DeviceManager.getInstance().setListener(null);
				}
			}
		}
		
		@Override
		public void onDataSync(boolean successful) {
			DLog.e(TAG, "onDataSync");
			// Cleared whether or not the sync succeeded, so a later check has to attach it again.
			DeviceManager.getInstance().setListener(null);
		}
	};
    	
	
	private final BroadcastReceiver mBluetoothAdapterReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
	            // A missing state extra defaults to ERROR, which matches no case and is ignored.
	            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
	            switch (state) {
	            case BluetoothAdapter.STATE_OFF:
	            	Log.e(TAG, "Bluetooth off"); 
	            	DeviceManager.getInstance().disconnectCurrentDevice();
	                break;
	            case BluetoothAdapter.STATE_TURNING_OFF:
	            	Log.e(TAG, "Turning Bluetooth off..."); 
	                break;
	            case BluetoothAdapter.STATE_ON:
	            	Log.e(TAG, "Bluetooth on"); 
	                // Removing the pending run first keeps a single polling chain, and a zero
	                // delay runs the check right away instead of after up to 60 seconds.
	                handler.removeCallbacks(checkConnectionRunnable);
    				handler.postDelayed(checkConnectionRunnable, 0);
	                break;
	            case BluetoothAdapter.STATE_TURNING_ON:
	            	Log.e(TAG, "Turning Bluetooth on..."); 
	                break;
	            }
	        }
	    }
	};

}
