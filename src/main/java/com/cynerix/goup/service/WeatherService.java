/*
 * Looks up the current weather for the host's coordinates and passes a device weather code and a
 * temperature to DeviceManager.sendWeather. A fetch starts when a bound client calls
 * LocalBinder.update, when a LOCATION_UPDATED local broadcast arrives, or when the per-minute
 * runnable finds minute 0. Each fetch runs off the main thread as two HTTP queries: coordinates to
 * a woeid, then the woeid to the current condition in Celsius. The result is handed back on the
 * main thread. onCreate also starts HostLocationManager and sets up the Session that the fetch
 * reads.
 */
package com.cynerix.goup.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.HostLocationManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import no.nordicsemi.android.nrftoolbox.proximity.ProximityService;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherService extends Service {
	public static final String TAG = "WeatherService";
	private final IBinder localBinder = new LocalBinder();
	public ProximityService.ProximityBinder binder;
	Handler handler;
	 public WeatherService() {
	        // Do nothing
		 
	    }
	 
	//extended the binder with an "update" function
    public class LocalBinder extends Binder {
    	/**
    	 * A new task is created each time because an AsyncTask instance can be executed only once.
    	 */
    	public void update() { 
    	DLog.e(TAG, "update");
    	new GetWeatherTask().execute();
    	}
  }


	public void setUp(Context context) {
		Session.getInstance().setUp(context);
		Session.getInstance().loadUser();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return localBinder;
	}

	@Override
	public void onCreate() {
		DLog.e(TAG, "onCreate");
		super.onCreate();
		handler = new Handler();
		// The first minute check runs one second after creation and then reposts itself every 60
		// seconds until onDestroy removes it.
		handler.postDelayed(getWeatherRunnable, 1 * 1000);
		// The location manager is given the application context before start is called.
		HostLocationManager.getInstance().setApplicationContext(getApplicationContext());
		HostLocationManager.getInstance().start();
		
		LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("no.national.goup.manager.hostlocationmanager.LOCATION_UPDATED"));
		// Session setup runs synchronously here; the runnable and broadcasts are delivered only
		// after onCreate returns, so they see the loaded user.
		setUp(getApplicationContext());
	}

	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DLog.e(TAG, "onReceive");
			new GetWeatherTask().execute();
		}
	};
	
	@Override
	public void onDestroy() {
		handler.removeCallbacks(getWeatherRunnable);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
		DLog.e(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DLog.e(TAG, "onStartCommand");
		return START_STICKY;
	}

	/**
	 * The get weather and time runnable.
	 */
	public Runnable getWeatherRunnable = new Runnable() {
		public void run() {
			Calendar rightNow = Calendar.getInstance();
			int minutes = rightNow.get(Calendar.MINUTE);
			int hour = rightNow.get(Calendar.HOUR_OF_DAY);
			DLog.e(TAG, "hour:" + hour);
			DLog.e(TAG, "minutes:" + minutes);
			// Fetch the weather on the hour.
			if (minutes == 0) {
				new GetWeatherTask().execute();
			}
			// Rescheduling 60 seconds after each run means minute 0 is normally seen once per
			// hour, giving one timed fetch per hour.
			handler.postDelayed(this, 60 * 1000);
		}
	};
	
	private class GetWeatherTask extends AsyncTask<Void, Void, List<Integer> > {

		@Override
		protected List<Integer> doInBackground(Void... params) {
			List<Integer> result = new ArrayList<Integer>();
			// x goes first in the query text; for example, x=59.9 and y=10.75 give
			// "(59.900000,10.750000)".
			double x = HostLocationManager.getInstance().getX();
			double y = HostLocationManager.getInstance().getY();
			DLog.e(TAG,"x:"+x+"y:"+y);
			String urlQueryPart = "select woeid from geo.places where text='(%f,%f)'&format=json";
			// Locale.US forces a decimal point, since some locales would format 59.9 as
			// "59,900000" and change the query text.
			urlQueryPart = String.format(Locale.US, urlQueryPart, x, y);
			try {
				urlQueryPart = AndUtils.stringByAddingPercentEscapesUsingEncoding(
						urlQueryPart, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// The endpoint can be overridden with the goup.weather.url system property, and the
			// escaped query becomes the q parameter; if escaping throws, the unescaped text is
			// sent.
			String url = System.getProperty("goup.weather.url", "http://query.yahooapis.com/v1/public/yql") + "?q=" + urlQueryPart;
			
			DLog.e(TAG, "url:"+url);
			String jsonResponse = AndUtils.getHttpContent(url);
			DLog.e(TAG, "result:"+jsonResponse);
			Integer woeid = null;
			if (jsonResponse != null) {
				try {
					// In org.json, getJSONObject and getString throw JSONException for a missing
					// key rather than returning null, so an absent level ends in the catch and
					// woeid stays null.
					JSONObject jsonObject = new JSONObject(jsonResponse);
					JSONObject query = jsonObject.getJSONObject("query");
					if (query != null) {
						JSONObject results = query.getJSONObject("results");
						if (results != null) {
							JSONObject place = results.getJSONObject("place");
							if (place != null) {
								String woeidString = place.getString("woeid");
								if (woeidString != null) {
									woeid = Integer.parseInt(woeidString);
								}
							}
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			
			// The condition query runs only after a successful woeid lookup; u='c' asks for
			// Celsius.
			if (woeid != null) {
				urlQueryPart = "select item.condition from weather.forecast where woeid=%d AND u='c'&format=json";
				urlQueryPart = String.format(urlQueryPart, woeid);
				try {
					urlQueryPart = AndUtils.stringByAddingPercentEscapesUsingEncoding(
							urlQueryPart, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				url = System.getProperty("goup.weather.url", "http://query.yahooapis.com/v1/public/yql") + "?q=" + urlQueryPart;
				
				jsonResponse = AndUtils.getHttpContent(url);
				if (jsonResponse != null) {
					try {
						JSONObject jsonObject = new JSONObject(jsonResponse);
						JSONObject query = jsonObject.getJSONObject("query");
						if (query != null) {
							JSONObject results = query.getJSONObject("results");
							if (results != null) {
								JSONObject channel = results.getJSONObject("channel");
								if (channel != null) {
									JSONObject item = channel.getJSONObject("item");
									if (item != null) {
										JSONObject condition = item.getJSONObject("condition");
										if (condition != null) {
											String code = condition.getString("code");
											String temperature = condition.getString("temp");
					
											int weatherCode = weatherCodeFromYahooCode(Integer.parseInt(code));
											int temp = Integer.parseInt(temperature);

											DeviceInfo deviceInfo =  Session.getInstance().deviceInfo;
											// When the session device info reports hasWeatherBug,
											// negative temperatures are sent as 0: -5 becomes 0,
											// while 12 stays 12.
											if(deviceInfo!=null &&deviceInfo.hasWeatherBug()){
												temp = Math.max(0, temp);
											}
											
											DLog.e(TAG, "code:"+weatherCode+" temperature:"+temp);
											// Index 0 holds the weather code and index 1 the
											// temperature, the order onPostExecute reads.
											result.add(weatherCode);
											result.add(temp);
											
								
										}
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			return result;
		}
	    
		@Override
		protected void onPostExecute(List<Integer> result) {
			// Any failed lookup or parse leaves the list empty, so nothing is sent; only a full
			// pair reaches DeviceManager.
			if (result != null && result.size()>=2) {
				int code = result.get(0);
				int temp = result.get(1);
				DeviceManager.getInstance().sendWeather(code, temp);
				DLog.e(TAG, "code:"+code+" temp:"+temp);
				
			}
		}
		

		/**
		 * Codes 0 to 48 index a fixed 49-entry table directly, and any other value, such as 49 or
		 * -1, yields 0.
		 */
		private int weatherCodeFromYahooCode(int yahooCode) {
			int[] weatherCodeArr = new int[49];
			weatherCodeArr[0] = 8;
			weatherCodeArr[1] = 3;
			weatherCodeArr[2] = 3;
			weatherCodeArr[3] = 3;
			weatherCodeArr[4] = 3;
			weatherCodeArr[5] = 4;
			weatherCodeArr[6] = 4;
			weatherCodeArr[7] = 4;
			weatherCodeArr[8] = 4;
			weatherCodeArr[9] = 4;
			weatherCodeArr[10] = 4;
			weatherCodeArr[11] = 4;
			weatherCodeArr[12] = 4;
			weatherCodeArr[13] = 7;
			weatherCodeArr[14] = 7;
			weatherCodeArr[15] = 7;
			weatherCodeArr[16] = 7;
			weatherCodeArr[17] = 7;
			weatherCodeArr[18] = 7;
			weatherCodeArr[19] = 6;
			weatherCodeArr[20] = 5;
			weatherCodeArr[21] = 6;
			weatherCodeArr[22] = 6;
			weatherCodeArr[23] = 6;
			weatherCodeArr[24] = 6;
			weatherCodeArr[25] = 2;
			weatherCodeArr[26] = 2;
			weatherCodeArr[27] = 2;
			weatherCodeArr[28] = 2;
			weatherCodeArr[29] = 2;
			weatherCodeArr[30] = 2;
			weatherCodeArr[31] = 0;
			weatherCodeArr[32] = 0;
			weatherCodeArr[33] = 1;
			weatherCodeArr[34] = 1;
			weatherCodeArr[35] = 4;
			weatherCodeArr[36] = 0;
			weatherCodeArr[37] = 3;
			weatherCodeArr[38] = 3;
			weatherCodeArr[39] = 3;
			weatherCodeArr[40] = 4;
			weatherCodeArr[41] = 7;
			weatherCodeArr[42] = 7;
			weatherCodeArr[43] = 7;
			weatherCodeArr[44] = 1;
			weatherCodeArr[45] = 3;
			weatherCodeArr[46] = 7;
			weatherCodeArr[47] = 3;
			weatherCodeArr[48] = 0;

			if (yahooCode >= 0 && yahooCode < 49) {
				return weatherCodeArr[yahooCode];
			}

			return 0;
		}

	}
	
}
