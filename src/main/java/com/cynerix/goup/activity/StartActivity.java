/*
 * Asks for the app's runtime permissions one group at a time, then starts the app proper.
 * checkAppPermission fills permissionList with the groups still missing and resets
 * permissionIndex. onCreate either requests the first missing group or, if none are missing, posts
 * goNext. Each onRequestPermissionsResult moves permissionIndex forward and requests the next
 * group, or calls goNext after the last one. goNext sets up and loads the Session, starts the
 * call-monitor and weather services, and opens FirstTimeActivity.
 */
package com.cynerix.goup.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.service.CallMonitorService;
import com.cynerix.goup.service.WeatherService;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.List;

public class StartActivity extends Activity {

	private int permissionIndex = 0;
	private List<String[]> permissionList;

	private void showDeviceInfo() {
		// Writes the screen's display metrics to the log at error level.
		Log.e(TAG,""+getResources().getDisplayMetrics());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DLog.e(TAG, "onCreate(A)");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.sc_start);

		showDeviceInfo();

		DLog.e(TAG, "onCreate(B)");

		// checkAppPermission rebuilds permissionList with only the groups still missing and resets
		// permissionIndex to 0, so it must run before permissionList.get(permissionIndex) below.
		if(!checkAppPermission()){
			// The answer comes back in onRequestPermissionsResult, which walks the rest of
			// permissionList.
			addAppPermission(permissionList.get(permissionIndex), 0);
		} else {
			// Posting runs goNext on a later main-thread message, after onCreate has returned,
			// rather than starting another activity from inside onCreate.
			Handler handle = new Handler();
			handle.post(new Runnable() {
				@Override
				public void run() {
					goNext();
				}
			});
		}
	}

	private void goNext() {
		Context context = getApplicationContext();
		Session.getInstance().setUp(context);

		// setUp must run first, because it gives the Session the application context before
		// loadUser is called.
		Session.getInstance().loadUser();

		// start services
		context.startService(new Intent(context, CallMonitorService.class));
		context.startService(new Intent(context, WeatherService.class));

		Intent intent = new Intent(this, FirstTimeActivity.class);
		// Request code 1 is not checked anywhere in this class.
		startActivityForResult(intent, 1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// permissions are requested one group at a time with request code 0
		if (requestCode == 0) {
			// Denied groups still advance the index, because grantResults is never inspected.
			permissionIndex++;
			Log.e("ok",String.valueOf(permissionIndex));
			// For example, with three missing groups the third callback leaves permissionIndex at
			// 3, which is not below the size of 3, so goNext runs.
			if(permissionList.size() > permissionIndex) {
				addAppPermission(permissionList.get(permissionIndex), 0);
			} else {
				goNext();
			}
		}
	}

	private boolean checkAppPermission() {
		permissionList = new ArrayList<>();
		permissionIndex = 0;

		String[] writeExternal = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
		String[] location = {android.Manifest.permission.ACCESS_FINE_LOCATION,android.Manifest.permission.ACCESS_COARSE_LOCATION};
		String[] calendar = {android.Manifest.permission.WRITE_CALENDAR};
		String[] phone = {android.Manifest.permission.READ_PHONE_STATE};
		String[] camera = {android.Manifest.permission.CAMERA};
		String[] sms = {android.Manifest.permission.READ_SMS, android.Manifest.permission.RECEIVE_SMS, android.Manifest.permission.RECEIVE_MMS};
		String[] contacts = {android.Manifest.permission.READ_CONTACTS};

		permissionList.add(writeExternal);
		permissionList.add(location);
		permissionList.add(calendar);
		permissionList.add(phone);
		permissionList.add(camera);
		permissionList.add(sms);
		permissionList.add(contacts);

		List<String[]> permGrantedList = new ArrayList<>();

		// Only the first entry of each group is checked, so location counts as granted once
		// ACCESS_FINE_LOCATION is granted.
		for(int i=0; i<permissionList.size();i++) {
			if(checkSelfPermission(permissionList.get(i)[0]) == PackageManager.PERMISSION_GRANTED) {
				permGrantedList.add(permissionList.get(i));
			}
		}

		if(permGrantedList.size() > 0) {
			for(int i = 0; i < permGrantedList.size(); i++) {
				String[] arrayitem = permGrantedList.get(i);
				// remove(Object) compares arrays with equals, which for arrays is identity; this
				// works because permGrantedList holds the same array references.
				permissionList.remove(arrayitem);
			}
		}

		return permissionList.size() == 0;
	}

	private void addAppPermission(String[] permission, int requestCode) {
		// If the group's first permission is already granted, no request is made, so no result
		// callback follows for that group.
		if(checkSelfPermission(permission[0]) != PackageManager.PERMISSION_GRANTED) {
			// The requestCode argument is ignored; code 0 is always used, which is the only code
			// onRequestPermissionsResult acts on.
			requestPermissions(permission, 0);
		}
	}

	/**
	 * Reads the colon-separated list of enabled notification-listener components from secure
	 * settings, and returns true if any of them belongs to this package; an empty or missing list
	 * returns false.
	 */
	private boolean isEnabled() {
		String pkgName = getPackageName();
		final String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
		if (!TextUtils.isEmpty(flat)) {
			final String[] names = flat.split(":");
			for (int i = 0; i < names.length; i++) {
				final ComponentName cn = ComponentName.unflattenFromString(names[i]);
				if (cn != null) {
					if (TextUtils.equals(pkgName, cn.getPackageName())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	// G: variables
	public static final String TAG = "StartActivity";

	private static int PERMISSIONS_REQUEST_ACCESS_ALL = 1;
	public static int OVERLAY_PERMISSION_REQ_CODE = 1234;
}
