/*
 * Keeps the device's last known latitude and longitude in one process-wide instance and passes
 * each change on. After setApplicationContext supplies a context, start registers a listener for
 * network-provider updates. Each fix goes to setXY, which stores the coordinates, calls every
 * registered HostLocationListener and then sends a local broadcast carrying both values. Callers
 * read the stored pair with getX and getY, which stay NaN until the first fix arrives.
 */
package com.cynerix.goup.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.List;

/**
 *  Manager that tracks the device location via the network provider.
 */
public class HostLocationManager {

	public static final String TAG = "HostLocationManager";
    /**
     * Action of the broadcast sent on every update; receivers read the doubles from the "latitude"
     * and "longitude" extras.
     */
    public static final String LOCATION_UPDATED = "no.national.goup.manager.hostlocationmanager.LOCATION_UPDATED";
    
	/**
	 * x holds latitude and y holds longitude, as passed by setXY; NaN means no fix has arrived
	 * yet.
	 */
	private double x = Double.NaN;
	private double y = Double.NaN;

	private Context context;

	private static HostLocationManager instance;

	LocationListener gpsLocationListener = new MyLocationListener();
	LocationListener networkLocationListener = new NetworkLocationListener();

    /**
     * Called synchronously from setXY, before the broadcast goes out.
     */
    private List<HostLocationListener> listeners = new ArrayList<HostLocationListener>();

	/**
	 * Created lazily on first call; synchronized so that concurrent first calls still produce a
	 * single instance.
	 */
	public static synchronized HostLocationManager getInstance() {
		if (instance == null) {
			instance = new HostLocationManager();
		}

		return instance;
	}

	/**
	 * setApplicationContext must run first, because context is dereferenced at once. Updates are
	 * requested only when the device has GPS or network location hardware and the network provider
	 * is enabled. With a minimum time and distance of 0, every fix the provider delivers is
	 * forwarded.
	 */
	@SuppressLint({"NewApi", "MissingPermission"})
	public void start(){
		PackageManager pm = context.getPackageManager();
		boolean hasGps = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
		Log.e(TAG,"hasGps?:"+hasGps);

		boolean hasNetwork = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);
		Log.e(TAG,"hasNetwork?:"+hasNetwork);

		if(hasGps || hasNetwork){
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	        
	        if(locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
	        	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkLocationListener);
	        }
	    }
        
	}
	
    private void sendMessage(double x, double y) {
        Intent intent = new Intent(LOCATION_UPDATED);
        intent.putExtra("latitude",x);
        intent.putExtra("longitude",y);

    	// LocalBroadcastManager delivers only to receivers inside this app's process.
    	LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    	DLog.e(TAG, "sendMessage");
    }
    public void setApplicationContext(Context context) {
		this.context = context;
	}

    /**
     * Listeners run before the broadcast, so during their callbacks getX and getY already return
     * the new values.
     */
    public void setXY(double x, double y){
		this.x = x;
		this.y = y;

        for (HostLocationListener listener : listeners) {
            listener.onLocationUpdated();
        }

        sendMessage(x,y);
    }

    public double getX(){
    	return this.x;
    }
    
    public double getY(){
    	return this.y;
    }

    private final class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
            DLog.e(TAG, " onGPSLocationChanged:"+loc.getProvider() + " la:"+loc.getLatitude()+" lo:"+loc.getLongitude());

            // Goes through the singleton, which is the same object as the enclosing instance when
            // it was created by getInstance.
            HostLocationManager.getInstance().setXY(loc.getLatitude(), loc.getLongitude());
        }

        @Override
        public void onProviderDisabled(String provider) {
            DLog.e(TAG, "onProviderDisabled:"+provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            DLog.e(TAG, "onGPSProviderEnabled:"+provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            DLog.e(TAG, " onGPSStatusChanged");
        }

    }

	/**
	 * Registered by start; sends each network fix to setXY.
	 */
	private final class NetworkLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location loc) {
			DLog.e(TAG, " onNetworkLocationChanged:"+loc.getProvider() + " la:"+loc.getLatitude()+" lo:"+loc.getLongitude());

			HostLocationManager.getInstance().setXY(loc.getLatitude(), loc.getLongitude());
		}

		@Override
		public void onProviderDisabled(String provider) {
			DLog.e(TAG, "onNetworkProviderDisabled:"+provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			DLog.e(TAG, "onNetworkProviderEnabled:"+provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			DLog.e(TAG, " onNetworkStatusChanged");
		}

	}
}
