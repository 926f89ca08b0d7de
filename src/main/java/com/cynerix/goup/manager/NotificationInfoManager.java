/*
 * Loads and saves a user's on/off flag for each notification type in the notification table of the
 * GoUp database. setUp must supply a context before either call. Each row stores a type's ordinal
 * with is_on set to 1 for on or 0 for off.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.NotificationInfo;
import com.cynerix.goup.model.NotificationInfo.NotificationType;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.DLog;

public class NotificationInfoManager {

	private Context context;

	private static NotificationInfoManager instance;

    public static final String TAG = "NotificationInfoManager";

	public static synchronized NotificationInfoManager getInstance() {
		if (instance == null) {
			instance = new NotificationInfoManager();
		}

		return instance;
	}
	
	/***************************
	 * Setup
	 ***************************/
	public void setUp(Context context) {
		// A null context is ignored, so any earlier context is kept; a non-null one replaces it.
		if (context != null)
		this.context = context;
	}
	
	public NotificationInfo loadNotificationInfo(User user){
		NotificationInfo notificationInfo = new NotificationInfo();

		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
		final String SELECTION = String.format(
				"SELECT type, is_on FROM notification WHERE user_id=%d", user.userID);

		Cursor cursor = db.rawQuery(SELECTION, null);

		while (cursor.moveToNext()) {
			int type = cursor.getInt(0);
			int isOn = cursor.getInt(1);
			// The stored type is used as an index into NotificationType.values(), so a stored 2
			// maps to the third constant. Only is_on equal to 1 counts as on.
			notificationInfo.setWithType(NotificationType.values()[type], isOn == 1);
		}
		cursor.close();
		
		return notificationInfo;
	}
	
	public void save(NotificationInfo notificationInfo, User user) {
        for (Integer key : notificationInfo.notifications.keySet()) {
			final int KEY = key.intValue();
            
            // Keys past the last ordinal are skipped: with three types, key 3 writes no row.
            if(KEY >= NotificationType.values().length){
                continue;
            }
            
            final int VALUE = notificationInfo.getWithType(NotificationType.values()[KEY]) == true ? 1 : 0;
			
			SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();

			final String INSERT = String.format(
					"INSERT OR REPLACE INTO notification"
					+ "(user_id, type, is_on) "
					+ "VALUES(%d, %d, %d)",
					user.userID, key, VALUE);

            DLog.e(TAG, INSERT);
            
			// A failing insert is logged, and the loop continues with the next key.
			try{
				db.execSQL(INSERT);
			} catch (Exception ex) {
				DLog.e(TAG, "INSERT failed");
			}
		}
	}
}
