/*
 * Keeps user profiles in the SQLite user table. A single shared instance gets an Android Context
 * once through setUp, opens the GoUpDB database on each call, and lists, checks, inserts, loads,
 * updates and deletes rows, mapping columns to and from User objects. setUp must run before any
 * query, because every method passes the stored context to GoUpDB.getInstance. Gender is stored as
 * its enum ordinal and the birth date as text through AndUtils. The height and weight getters
 * convert the raw stored number using the unit chosen in the user's Settings, read through
 * SettingsManager.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserManager {
	public static final String TAG = "UserManager";
	private Context context;
	/**
	 * Created lazily by getInstance, which is synchronized so that concurrent first calls still
	 * share one object.
	 */
	private static UserManager instance;
	
	public static synchronized UserManager getInstance() {
		if(instance == null)
			instance = new UserManager();
		
		return instance;
	}
	
	public void setUp(Context context) {
		// Only the first context given is kept; later calls, even with a different context, change
		// nothing.
		if(this.context != null) return;
		
		this.context = context;
	}
	
	/**
	 * Returns every user_id in the order the query yields them; an empty table gives an empty
	 * list, never null.
	 */
	public List<Integer> getAllUserIDs() {
		List<Integer> userIDs = new ArrayList<Integer>();
		
		SQLiteDatabase database = GoUpDB.getInstance(context).getWritableDatabase();
		
		String sqlCmd = "SELECT user_id FROM user";
		
		Cursor cursor = database.rawQuery(sqlCmd, null);
		
		while(cursor.moveToNext()) {
			userIDs.add(cursor.getInt(0));
		}
		cursor.close();
		
		return userIDs;
	}
	
	public boolean isUserExist(String email) {
		DLog.e("", "isUserExist(A)");
		SQLiteDatabase database = GoUpDB.getInstance(context).getWritableDatabase();
		String sql = "SELECT email FROM user WHERE email = ?";
		boolean bIsUserExist = false;
		
		// String.valueOf turns a null email into the text "null", so a null argument is matched as
		// that literal string rather than as SQL NULL.
		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(email) });
		// Any matching row means the email exists; several rows with the same email give the same
		// true result.
		if(cursor.moveToNext()) {
			DLog.e("", "isUserExist(B)");			
			bIsUserExist = true;
		}else{
			bIsUserExist = false;
		}
		cursor.close();
		
		DLog.e("", "isUserExist(C) " + bIsUserExist);
		return bIsUserExist;	
	}
	
	public int addUser(User user) {
		String firstName = user.firstName;
		String lastName = user.lastName;
		
		// Gender is stored as its ordinal, so MALE is 0 and FEMALE is 1; reordering the Gender
		// enum would change the meaning of saved rows.
		int gender = user.gender.ordinal();
		
		String dob = AndUtils.stringFromDate(user.dateOfBirth);
		String email = user.email;
		String password = user.password;
		int weight = user.weight;
		int height = user.height;
		// Age is computed from the birth date at insert time and stored next to it; picture_path
		// always starts empty here.
		int age = AndUtils.getAge(user.dateOfBirth);
		String picturePath = "";
		
		SQLiteDatabase database = GoUpDB.getInstance(context).getWritableDatabase();
		String sql = "INSERT INTO user (first_name, last_name, gender, date_of_birth, email, password, weight, height, age, picture_path) "
				+"values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		DLog.e(TAG, sql);
		int newID = -1;
		
		try {
			database.execSQL(sql, new Object[] { firstName, lastName, gender, dob, email, password, weight, height, age, picturePath });
			
			// last_insert_rowid is read on the same database object right after the insert, giving
			// the rowid of the row just added.
			sql = "SELECT last_insert_rowid()";
			Cursor cursor = database.rawQuery(sql, null);
			if(cursor != null && cursor.moveToFirst()) {
				newID = cursor.getInt(0);
				DLog.e("", "" + newID);
			}
			
			DLog.e(TAG, "INSERT success newID:" + newID);
			cursor.close();
		} catch(Exception e) {
			DLog.e(TAG, "INSERT failed");
		}
		
		return newID;
	}
	
	public void deleteUser(int userID) {
		SQLiteDatabase database = GoUpDB.getInstance(context).getWritableDatabase();
		
		// Rows in settings and calibration for this user are removed before the user row itself;
		// userID is an int formatted with %d, so it enters the SQL as a plain number.
		String sql = String.format("DELETE FROM settings WHERE user_id = %d", userID);
		database.execSQL(sql);
		
		sql = String.format("DELETE FROM calibration WHERE user_id = %d", userID);
		database.execSQL(sql);
		
		sql = String.format("DELETE FROM user WHERE user_id = %d", userID);
		database.execSQL(sql);
	}
	
	public User loadUser(int userID) {
		User user = null;
		
		SQLiteDatabase database = GoUpDB.getInstance(context).getWritableDatabase();
		String sql = String.format("SELECT first_name, last_name, email, date_of_birth, weight, height, password, " +
				"age, gender, picture_path FROM user WHERE user_id = %d", userID);
		DLog.e(TAG, sql);
		
		Cursor cursor = database.rawQuery(sql, null);
		
		// Only the first matching row is read; when no row matches, null is returned.
		if(cursor.moveToNext()) {
			// Index i walks the columns in the order the SELECT lists them, so the column list and
			// these reads must always change together.
			int i = 0;
			String firstName = cursor.getString(i++);
			String lastName = cursor.getString(i++);
			String email = cursor.getString(i++);
			String dobString = cursor.getString(i++);
			int weight = cursor.getInt(i++);
			int height = cursor.getInt(i++);
			String password = cursor.getString(i++);
			int age = cursor.getInt(i++);
			int genderIdx = cursor.getInt(i++);
			String picturePath = cursor.getString(i++);
			
			Date dob = AndUtils.dateFromString(dobString);
			
			// A stored ordinal not below the number of Gender values falls back to MALE; for
			// example, 5 gives MALE.
			User.Gender gender = User.Gender.MALE;
			if(genderIdx < User.Gender.values().length)
				gender = User.Gender.values()[genderIdx];
			
			// The stored age column is passed as the constructor's deviceAge argument.
			user = new User(firstName, lastName, email, password, dob, age, weight, height, gender, picturePath);
			user.userID = userID;
			
			DLog.e(TAG, "loadUser success");
		} else {
			DLog.e(TAG, "loadUser failed");
		}
		cursor.close();
		
		return user;
	}
	
	public void save(User user) {
		String firstName = user.firstName;
		String lastName = user.lastName;
		int gender = user.gender.ordinal();
		String dob = AndUtils.stringFromDate(user.dateOfBirth);
		String email = user.email;
		String password = user.password;
		int weight = user.weight;
		int height = user.height;
		// Age is recomputed from dateOfBirth on every save, so the stored column follows the
		// current date rather than the value loaded earlier.
		int age = user.getAge();
		String picturePath = user.picturePath;
		
		SQLiteDatabase database = GoUpDB.getInstance(context).getWritableDatabase();
		// The row is chosen by user.userID; when no row has that id, the update changes nothing
		// and still logs success.
		String sql = "UPDATE user SET first_name=?, last_name=?, email=?, date_of_birth=?, weight=?, height=?, " +
				"password=?, age=?, gender=?, picture_path=? WHERE user_id=?";
		
		try {
			database.execSQL(sql, new Object[] { firstName, lastName, email, dob, weight, height, password,
					age, gender, picturePath, user.userID });
			DLog.e(TAG, "save success");
		} catch(Exception e) {
			DLog.e(TAG, "save failed");
		}
	}
	
	/**
	 * user.height is taken to be in the unit set in the user's settings. It is converted only when
	 * that unit is INCH and is returned unchanged when no settings load.
	 */
	public float getHeightInCM(User user) {
		float height = user.height;
		Settings settings = SettingsManager.getInstance().loadSettings(user);
		if(settings != null && settings.heightUnit == Settings.HeightUnit.INCH)
			height = AndUtils.inchConvertToCM(height);
		
		return height;
	}
	
	/**
	 * Converts only when the settings say CM, so a height already in inches, or one with no
	 * settings, is returned as stored.
	 */
	public float getHeightInInch(User user) {
		float height = user.height;
		Settings settings = SettingsManager.getInstance().loadSettings(user);
		if(settings != null && settings.heightUnit == Settings.HeightUnit.CM)
			height = AndUtils.cmConvertToInch(height);
		
		return height;
	}
	
	/**
	 * user.weight is taken to be in the settings' weight unit. It is converted only when that unit
	 * is KG and otherwise returned as stored.
	 */
	public float getWeightInLB(User user) {
		float weight = user.weight;
		Settings settings = SettingsManager.getInstance().loadSettings(user);
		if(settings != null && settings.weightUnit == Settings.WeightUnit.KG)
			weight = AndUtils.kgConvertToLb(weight);
		
		return weight;
	}
	
	/**
	 * Converts only from LB; with KG or missing settings, the stored weight is returned as a
	 * float.
	 */
	public float getWeightInKG(User user) {
		float weight = user.weight;
		Settings settings = SettingsManager.getInstance().loadSettings(user);
		if(settings != null && settings.weightUnit == Settings.WeightUnit.LB)
			weight = AndUtils.lbConvertToKG(weight);
		
		return weight;
	}
}
