/*
 * Submits a user's registration as a URL-encoded form POST on a background thread and reports
 * success to one listener on the main thread. Each call to register starts a new UploadTask. The
 * task builds the form fields and posts them to the goup.registration.url system property, or to a
 * built-in default. The reply counts as success only if its body contains "Thank You". The outcome
 * arrives through RegistrationManagerListener.onRegistration.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.DLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class RegistrationManager {

	private Context context;

	private static RegistrationManager instance;

	public static final String TAG = "RegistrationManager";
	
	private RegistrationManagerListener listener;
	
	public static synchronized RegistrationManager getInstance() {
		if (instance == null) {
			instance = new RegistrationManager();
		}

		return instance;
	}
	
	/**
	 * Only the first context is kept; later calls are ignored, even when they pass a different
	 * context.
	 */
	public void setUp(Context context) {
		if (this.context == null)
			this.context = context;
	}
	
	/**
	 * Argument order matters, because doInBackground casts the params back by position to User,
	 * DeviceInfo and String.
	 */
	public void register(User user, DeviceInfo deviceInfo, String nationalTV) {
		new UploadTask().execute(user, deviceInfo, nationalTV);
	}
	
	public void setListener(RegistrationManagerListener listener){
		this.listener = listener;
	}

    /**
     * Params are untyped Objects; the result pairs the user with the success flag.
     */
    private class UploadTask extends AsyncTask<Object, Object, Pair<User, Boolean>>{

        /**
         * Returns false on any IOException, including a network failure, because the catch leaves
         * result unchanged.
         */
        private boolean run(User user, DeviceInfo deviceInfo, String nationalTV){
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(System.getProperty("goup.registration.url", "http://app.bronto.com/public/webform/process/"));

            boolean result = false;

            try {
                // The 2 is only the initial capacity; the list grows as fields are added.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                // User fields and nationalTV are sent only when non-null and non-empty, so blank
                // values leave their keys out of the form.
                if(user.lastName != null && user.lastName.length() > 0){
                    nameValuePairs.add(new BasicNameValuePair("58416[63360]", user.lastName));
                }

                if(user.firstName != null && user.firstName.length() > 0){
                    nameValuePairs.add(new BasicNameValuePair("58415[63359]", user.firstName));
                }

                if(user.email != null && user.email.length() > 0){
                    nameValuePairs.add(new BasicNameValuePair("58404", user.email));
                }

                if(nationalTV != null && nationalTV.length() > 0){
                    nameValuePairs.add(new BasicNameValuePair("58418[63060]", nationalTV));
                }

                // These fixed fields are sent with every submission, whatever the user.
                nameValuePairs.add(new BasicNameValuePair("fid", "YOUR_FORM_ID"));
                nameValuePairs.add(new BasicNameValuePair("sid", "YOUR_SITE_ID"));
                nameValuePairs.add(new BasicNameValuePair("67748[226670]", "1"));
                nameValuePairs.add(new BasicNameValuePair("58420[152557]", "1"));
                nameValuePairs.add(new BasicNameValuePair("58421[348661]", "true"));
                nameValuePairs.add(new BasicNameValuePair("84309[63853]", "M019"));
                nameValuePairs.add(new BasicNameValuePair("85942[584497]", "1"));

                for (NameValuePair nv : nameValuePairs) {
                    DLog.e(TAG, "name:"+nv.getName()+" value:"+nv.getValue());
                }

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity(); // Response body

                String responseText = "";
                // A reply with no body leaves responseText empty, which counts as failure.
                if(entity != null){
                    responseText = EntityUtils.toString(entity);
                }

                DLog.e(TAG, "response"+responseText);

                String subString = "Thank You";
                // Success is a case-sensitive substring match on the body; the HTTP status is not
                // checked.
                result = responseText.contains(subString);

            } catch (IOException e) {
            }
            return result;
        }

		@Override
		protected Pair<User, Boolean> doInBackground(Object... params) {
			User user = (User) params[0];

			boolean result = run(user,(DeviceInfo)params[1], (String)params[2]);
			Pair<User, Boolean> pair = Pair.create(user, result);

			return pair;
		}
		
		@Override
        protected void onPostExecute(Pair<User, Boolean> pair) {
			Boolean result = pair.second;
			if (listener != null)
				listener.onRegistration(result);
        }
    }
}
