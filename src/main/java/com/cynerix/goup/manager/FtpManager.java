/*
 * Uploads a user's data to an FTP server in the background and remembers, per user, the last day
 * uploaded in the cloud table. startUpload runs an UploadTask that logs in and makes sure the ESN
 * folder and its subfolders exist. It then sends the settings and config files, followed by one
 * activity, sleep and running file per day from the last upload date through today. Each finished
 * day is published as progress, which records that day as the new last upload date and notifies
 * the listener. At the end a toast and onFinish report success or failure.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Pair;
import android.widget.Toast;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;

public class FtpManager {
	public static final String TAG = "FtpManager";
	
	private Context context;
	/**
	 * Also set through setListener; every callback checks it for null, so leaving it unset is
	 * allowed.
	 */
	public FtpManagerListener listener;
	
	private static FtpManager instance;
	public static synchronized FtpManager getInstance() {
		if (instance == null) {
			instance = new FtpManager();
		}
		return instance;
	}
	
	/**
	 * Unlike the other managers, each call replaces the stored context; the context is used for
	 * the cache directory, the database and toast messages.
	 */
	public void setUp(Context context) {
		this.context = context;
 	}
	
	/**
	 * Builds a fresh task on every call, because an AsyncTask can only be executed once; the
	 * argument order must match the casts in doInBackground.
	 */
	public void startUpload(User user, DeviceInfo deviceInfo, Date lastUploadDate) {
		UploadTask task = new UploadTask();
		task.execute(user, deviceInfo, lastUploadDate);
	}
	
	public void setListener(FtpManagerListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Returns null when the cloud table has no row for this user; otherwise it parses the first
	 * row's last_upload_time.
	 */
	public Date getLastUploadDateByUser(User user) {
		Date date = null;
		String sql = String.format("SELECT last_upload_time FROM cloud WHERE user_id = %d", user.userID);
		
		SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase();
		
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToNext()) {
			String dateString = cursor.getString(0);
			date = AndUtils.dateFromString(dateString);
		} 
		cursor.close();
		
		return date;
	}
	
	/**
	 * Counts the user's cloud rows to choose between INSERT and UPDATE, then runs the chosen
	 * statement; failures are only logged.
	 */
	public void updateLastUploadDateByUser(User user, Date date) {
		String dateString = AndUtils.stringFromDate(date);
		String sql = String.format("SELECT COUNT(user_id) FROM cloud WHERE user_id = %d", user.userID);
		
		SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase();
		
		Cursor cursor = db.rawQuery(sql, null);
		
		int row = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				row = cursor.getInt(0);
			}
			cursor.close();
		}
		
		// A new row gets an empty last_download_time, while an existing row keeps its download
		// time and only its upload time changes.
		if (row == 0) {
			sql = String.format("INSERT INTO cloud (last_upload_time, last_download_time, user_id) VALUES ('%s', '', %d) ", 
					dateString, user.userID);
		} else {
			sql = String.format("UPDATE cloud SET last_upload_time = '%s' WHERE user_id = %d",
					dateString, user.userID);
		}
		DLog.e(TAG, sql);
		try {
			db.execSQL(sql);
			DLog.e(TAG, "UPDATE or INSERT success");
		} catch (Exception e) {
			DLog.e(TAG, "UPDATE or INSERT failed");
		}
	}
	
	/**
	 * Returns the user together with a success flag; progress values are the percentage, the user
	 * and the day just sent, in that order.
	 */
	private class UploadTask extends AsyncTask<Object, Object, Pair<User, Boolean>> {
		@Override
		protected void onPreExecute() {
			if (FtpManager.this.listener != null) {
				FtpManager.this.listener.onStart();
			}			
		}
		
		@Override
		protected Pair<User, Boolean> doInBackground(Object... params) {
			User user = (User) params[0];
			boolean success = run(user, (DeviceInfo) params[1], (Date) params[2]);
			Pair<User, Boolean> result = Pair.create(user, success);
			return result;
		}
		
		/**
		 * Names the remote file after the day, using an eight-digit year-month-day pattern in the
		 * app time zone plus .txt, then delegates to the byte-upload overload.
		 */
		private void ftpFile(FTPClient ftpClient, String remoteDirectory, byte[] bytes, Date date) throws IOException {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
			simpleDateFormat.setTimeZone(Session.getInstance().appTimeZone);
			String dateString = simpleDateFormat.format(date);
			
			DLog.e(TAG, "dateString +" + dateString);
			ftpFile(ftpClient, remoteDirectory, dateString + ".txt", bytes);
		}
		
		/**
		 * Changes into remoteDirectory, stages the bytes in a temp file and stores them under the
		 * given name in passive mode. The settings and config calls pass a full path here as the
		 * name.
		 */
		private void ftpFile(FTPClient ftpClient, String remoteDirectory, String remoteFileWithoutExtension, byte[] bytes) throws IOException {
            ftpClient.changeWorkingDirectory(remoteDirectory);
            
            DLog.e(TAG, "run(D) length:" + bytes.length);
	        // The bytes are written to a temp file in the cache directory and streamed back from
	        // it; the file is deleted after the transfer, with deleteOnExit as a fallback.
	        File tempFile = File.createTempFile("prefix", "extension",context.getCacheDir());   
	        tempFile.deleteOnExit();
	        FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
	        fileOutputStream.write(bytes);
	        fileOutputStream.close();
	         
	        DLog.e(TAG, "run(E) " + tempFile.getAbsoluteFile() + " size:" + tempFile.length());
            BufferedInputStream buffIn = new BufferedInputStream(new FileInputStream(tempFile));
            ftpClient.enterLocalPassiveMode();
            // Any remote file with that name is removed first; storeFile then writes the new
            // content under the same name.
            ftpClient.deleteFile(remoteFileWithoutExtension);
            boolean stored = ftpClient.storeFile(remoteFileWithoutExtension, buffIn);
            DLog.e(TAG, "run(G)");
            buffIn.close();
            tempFile.delete();
            // A refused store becomes an IOException, which ends the whole run in run's catch and
            // makes it return false.
            if (!stored) {
            	throw new IOException("store refused");
            }
		}
		
		/**
		 * Connects and logs in, then builds the folder tree under the ESN folder, which is named
		 * from the device serial number. It uploads both config files and loops day by day from
		 * lastUploadDate through today. It returns true only if every step finished without an
		 * IOException.
		 */
		private boolean run(User user, DeviceInfo deviceInfo, Date lastUploadDate) {
			FTPClient ftpClient = new FTPClient();
            ftpClient.configure(new FTPClientConfig());
             
            DLog.e(TAG, "run(A)");
            String server = System.getProperty("goup.ftp.server", "ftp.example");
            String username = "<FTP_USERNAME>";
            String password = "<FTP_PASSWORD>";
            String path = "/web/HRMSystem";
            try {
            	DLog.e(TAG, "run(B)");
                ftpClient.connect(server, Integer.getInteger("goup.ftp.port", 21));
                DLog.e(TAG, "run(C)");
                ftpClient.login(username, password);
                DLog.e(TAG, "Connected to server.");
                ftpClient.changeWorkingDirectory(path);
                
                String esn = "ESN" + deviceInfo.serialNo;
                String esnPath = path + "/" + esn;
                String sleepPath = esnPath + "/" + "HRMSleep";
                String runPath = esnPath + "/" + "HRMRun";
                String dailyPath = esnPath + "/" + "HRMDaily";
                String configPath = esnPath + "/" + "Config";
                String configFilePath = configPath + "/" + "HRMConfig.txt";
                String settingsFilePath = configPath + "/" + "HRMSettings.txt";
                
                // The ESN folder is made before its four subfolders, which sit inside it; the
                // subfolders are only created here, since ftpFile changes into each one itself.
                if (!ftpClient.changeWorkingDirectory(esnPath)) {
                	ftpClient.makeDirectory(esnPath);
                	ftpClient.changeWorkingDirectory(esnPath);
                }
                
                if (!ftpClient.changeWorkingDirectory(configPath)) {
                	ftpClient.makeDirectory(configPath);
                }
                
                if (!ftpClient.changeWorkingDirectory(dailyPath)) {
                	ftpClient.makeDirectory(dailyPath);
                }
                
                if (!ftpClient.changeWorkingDirectory(sleepPath)) {
                	ftpClient.makeDirectory(sleepPath);
                }
                
                if (!ftpClient.changeWorkingDirectory(runPath)) {
                	ftpClient.makeDirectory(runPath);
                }
                                    
                // Binary mode keeps the uploaded bytes from being altered by line-ending
                // translation.
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                
                // Settings file
                {
                	byte[] bytes = Session.getInstance().getBytes();
                	ftpFile(ftpClient, configPath, settingsFilePath, bytes);
                }

                // Device config
                {
                	byte[] bytes = Session.getInstance().getConfigBytes();
                	ftpFile(ftpClient, configPath, configFilePath, bytes);
                }
                
                // Sleep, Running, Activity files
                Date normalizedLastDate = AndUtils.getNormalizedDate(lastUploadDate, Session.getInstance().appTimeZone);
                Date normalizedNow = AndUtils.getNormalizedDate(new Date(), Session.getInstance().appTimeZone);                
                // Total span used for the progress percentage; both ends are first normalized in
                // the app time zone.
                int noOfDaysToUpload = AndUtils.daysBetween(normalizedLastDate, normalizedNow);
                // The loop includes today: it runs while the day is before or equal to the
                // normalized now, and advances one calendar day per pass.
                while (normalizedLastDate.before(normalizedNow) || normalizedLastDate.equals(normalizedNow)) {
                	DLog.e(TAG, "lastUploadDate " + normalizedLastDate);
                	DLog.e(TAG, "today " + normalizedNow);
	            	
					// Activity
					{
						byte[] bytes = ActivityManager.getInstance().getBytes(normalizedLastDate);
						// An empty array means there is nothing to send for that day, so no file
						// is created.
						if (bytes.length > 0) {
							ftpFile(ftpClient, dailyPath, bytes, normalizedLastDate);
						}
					}
					
					// Sleep
					{
						byte[] bytes = SleepManager.getInstance().getBytes(normalizedLastDate);
						if (bytes.length > 0) {
							ftpFile(ftpClient, sleepPath, bytes, normalizedLastDate);
						}
					}
					
					// Running
					{
						byte[] bytes = RunManager.getInstance().getBytes(normalizedLastDate);
						if (bytes.length > 0) {
							ftpFile(ftpClient, runPath, bytes, normalizedLastDate);
						}
					}
                    
                    // Measured before the day advances, so the first pass reports 0 percent; for
                    // example, with noOfDaysToUpload 4 and remainingDays 1, finishedDays is 3,
                    // percentage is 0.75 and percentageInt is 75.
                    int remainingDays = AndUtils.daysBetween(normalizedLastDate, normalizedNow);
                    int finishedDays = noOfDaysToUpload - remainingDays;
                    
                    DLog.e(TAG, 
                    		"remainingDays:" + remainingDays +
                    		" finishedDays:" + finishedDays +
                    		"noOfDaysToUpload:" + noOfDaysToUpload);
                    
					// With a zero span, when the last upload was today, no progress is published,
					// so the stored last upload date is not updated either.
					if (noOfDaysToUpload > 0) {
						float percentage = (finishedDays * 1.0f)/ noOfDaysToUpload ;
						int percentageInt = (int) (percentage*100);
						DLog.e(TAG, "percentage:" + percentage);
						DLog.e(TAG, "percentageInt:" + percentageInt);
						publishProgress(percentageInt, user, normalizedLastDate);
					}
                	
                	// The calendar is set to the app time zone so that the one-day step follows
                	// that zone.
                	Calendar calendar = Calendar.getInstance();
                	calendar.setTime(normalizedLastDate);
                	calendar.setTimeZone(Session.getInstance().appTimeZone);
                	calendar.add(Calendar.DATE, 1);
                	normalizedLastDate = calendar.getTime();
				}
                
                ftpClient.logout();
                ftpClient.disconnect();
                return true;
            } catch (IOException e) {
            	DLog.e(TAG, "Connection failure");
            }
            return false;
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			Integer percentage = (Integer) values[0];
			User user = (User) values[1];
			Date date = (Date) values[2];
			
			FtpManager.this.updateLastUploadDateByUser(user, date);
			if (FtpManager.this.listener != null) {
				DLog.e(TAG, "" + percentage);
				FtpManager.this.listener.onUpload(percentage);
			}
		}
		
		@Override
		protected void onPostExecute(Pair<User, Boolean> result) {
			User user = result.first;
			Boolean success = result.second;
			String message = "";
			if (success) {
				message = context.getString(R.string.upload_complete);
			} else {
				message = context.getString(R.string.upload_failure);
			}
			Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			
			if (FtpManager.this.listener != null) {
				FtpManager.this.listener.onFinish(success);
			}
		}
	}
}
