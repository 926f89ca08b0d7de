/*
 * Serves the app's SQLite file as a singleton SQLiteOpenHelper. When the file cannot be opened
 * read-write, getWritableDatabase copies a prebuilt file from the assets into the databases folder
 * before opening it. getInstance builds the helper with version 1, and onCreate and onUpgrade only
 * log. Schema changes therefore come from setUp, which reads a version kept in SharedPreferences,
 * runs the CREATE and ALTER steps from 13 up to 17 in order, and writes back the version reached.
 * clearDatabase empties the user data tables.
 */
package com.cynerix.goup.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.cynerix.goup.util.DLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GoUpDB extends SQLiteOpenHelper {
    /**
     * Static and set by every constructor call, so all instances share the folder computed by the
     * last one built.
     */
    private static String DB_PATH;

    // Name der Datenbankdatei
    private static String DB_NAME = "goUp.sqlite";
    private static GoUpDB instance;
    private SQLiteDatabase myDataBase;
    private Context myContext;

    public static final String TAG = "GoUpDB";

    /**
     * Per instance, so once setUp completes it does nothing more for the singleton's lifetime.
     */
    private boolean hasSetUp = false;
    
    /**
     * The schema version that a newly copied database is taken to have; setUp stores it when no
     * file existed.
     */
    private static final int CURRENT_VERSION = 17;

    /**
     * Default Constructor
     *
     * @param context Context
     * @param name    Datenbankname
     * @param factory CursorFactory
     * @param version Version der Datenbank
     */
    public GoUpDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);

        if (Build.VERSION.SDK_INT >= 4.2) {
            DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        } else {
            DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
        }

        DLog.e(TAG, DB_PATH + "");

        this.myContext = context;
    }
    
    /**
     * Adds goal_distance and height_unit to settings; each ALTER is tried on its own, and true
     * comes back only when the height_unit step succeeds, whatever happened to the first.
     */
    private boolean upgradeFrom1To12() {
    	SQLiteDatabase database = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String sql = "ALTER TABLE settings ADD COLUMN goal_distance INTEGER NOT NULL DEFAULT 1000";
    	DLog.e(TAG, sql);
    	try {
    		database.execSQL(sql);
    		DLog.e(TAG, "INSERT upgradeFrom1To12 goal_distance success");
    	} catch (Exception e) {
    		DLog.e(TAG, "INSERT upgradeFrom1To12 goal_distance failed");
    	}
    	
    	sql = "ALTER TABLE settings ADD COLUMN height_unit INTEGER NOT NULL DEFAULT 0";
    	DLog.e(TAG, sql);
    	try {
    		database.execSQL(sql);
    		DLog.e(TAG, "INSERT upgradeFrom1To12 height_unit success");
    		return true;
    	} catch (Exception e) {
    		DLog.e(TAG, "INSERT upgradeFrom1To12 height_unit failed");
    	}
    	
    	return false;
    }
    
    /**
     * Creates the cloud table keyed by user_id; returns false if execSQL throws, for example when
     * the table already exists, leaving the caller's version unchanged.
     */
    private boolean upgradeFrom13To15() {
    	SQLiteDatabase database = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String sql = "CREATE TABLE 'cloud' ('last_upload_time' DATETIME, 'last_download_time' DATETIME, 'user_id' INTEGER PRIMARY KEY  NOT NULL  UNIQUE )";
    	DLog.e(TAG, sql);
    	try {
    		database.execSQL(sql);
    		DLog.e(TAG, "INSERT upgradeFrom13To15 success");
    		return true;
    	} catch (Exception e) {
    		DLog.e(TAG, "INSERT upgradeFrom13To15 failed");
    	}
    	
    	return false;
    }
    
    /**
     * Adds ble_version to device; on failure setUp stays at version 15, which is stored, so the
     * step runs again on the next setUp.
     */
    private boolean upgradeFrom15To16() {
    	SQLiteDatabase database = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String sql = "ALTER TABLE device ADD COLUMN ble_version VARCHAR";
    	DLog.e(TAG, sql);
    	try {
    		database.execSQL(sql);
    		DLog.e(TAG, "INSERT upgradeFrom15To16 success");
    		return true;
    	} catch (Exception e) {
    		DLog.e(TAG, "INSERT upgradeFrom15To16 failed");
    	}
    	
    	return false;
    }
    
    /**
     * Creates notification with a composite key, so each user has at most one row per type.
     */
    private boolean upgradeFrom16To17() {
    	SQLiteDatabase database = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String sql = "CREATE  TABLE 'notification' ('user_id' INTEGER NOT NULL , 'type' INTEGER NOT NULL , 'is_on' INTEGER NOT NULL , PRIMARY KEY ('user_id', 'type'))";
    	DLog.e(TAG, sql);
    	try {
    		database.execSQL(sql);
    		DLog.e(TAG, "INSERT upgradeFrom16To17 success");
    		return true;
    	} catch (Exception e) {
    		DLog.e(TAG, "INSERT upgradeFrom16To17 failed");
    	}
    	
    	return false;
    }
    
    /**
     * call this method to initialize database.
     */
    public void setUp() {
    	if (!hasSetUp) {    		
    		// Whether the file exists is read before any upgrade step opens, and so possibly
    		// creates, the database.
    		File file = new File(getDatabasePath());
    		boolean exists = file.exists();
    		
    		SharedPreferences preferences = myContext.getSharedPreferences("MyPreferences", 0);
    		int goUpDBVersion = preferences.getInt("goUpDBVersion", 0);
    		
    		// A stored 0 means no version was ever written. An existing file is then treated as
    		// version 13, while no file means the asset copy made on first open is taken as
    		// already current.
    		if (goUpDBVersion == 0) {
    			if (exists) {
    				goUpDBVersion = 13;
    			} else {
    				goUpDBVersion = CURRENT_VERSION;
    			}
    		}
    		
    		// Steps run in ascending order, and each advances the version only if it succeeded, so
    		// a failure stops the chain there. Example: stored 0 with a file present gives 13,
    		// then 15, 16 and 17; only 13, 15 and 16 start a step.
    		if (goUpDBVersion == 13) {
    			if (upgradeFrom13To15()) {
    				goUpDBVersion = 15;
    			}
    		}
    		
    		DLog.e(TAG, "version:" + goUpDBVersion);
    		
    		if (goUpDBVersion == 15) {
    			if (upgradeFrom15To16()) {
    				goUpDBVersion = 16;
    			}
    		}
    		
    		if (goUpDBVersion == 16) {
    			if (upgradeFrom16To17()) {
    				goUpDBVersion = 17;
    			}
    		}
    		
    		// The reached version is saved with commit, so a chain that stopped early resumes from
    		// that version next time.
    		SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("goUpDBVersion", goUpDBVersion);
			editor.commit();
			
			hasSetUp = true;
    	}
    }

    /**
     * Synchronized lazy singleton; the context from the first call is kept and later contexts are
     * ignored.
     */
    public static synchronized GoUpDB getInstance(Context context) {
        if (instance == null) {
            instance = new GoUpDB(context, DB_NAME, null, 1);
        }
        return instance;
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = null;

        if (!checkDatabase()) {
            try {
                copyDatabase();
                db = super.getWritableDatabase();
            } catch (Exception ex) {
                db = null;
            }
        } else {
            db = super.getWritableDatabase();
        }

        return db;
    }

    /**
     * returns the full path of the database file.
     *
     * @return String
     */
    private String getDatabasePath() {
        return DB_PATH + DB_NAME;
    }

    /**
     * Opens the database through the helper first, then overwrites the file with the asset copy; a
     * copy failure becomes an Error rather than an IOException.
     */
    public void createDatabase() throws IOException {
        boolean dbExist = checkDatabase();

        if (!dbExist) {
            this.getReadableDatabase();
            try {
                copyDatabase();
            } catch (IOException ioException) {
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * check if a database already exists
     *
     * @return boolean to indicate if exist
     */
    private boolean checkDatabase() {
        // Any SQLiteException, such as a missing or unreadable file, counts as absent; a handle
        // that did open is closed at once, so the check leaves nothing open.
        SQLiteDatabase checkDB = null;

        try {
            checkDB = SQLiteDatabase.openDatabase(getDatabasePath(), null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException sqLiteException) {
        }

        if (checkDB != null) {
            checkDB.close();
        }

        return checkDB != null;
    }

    /**
     * copy the database into the new location
     *
     * @throws IOException if there is an Error with the streams
     */
    private void copyDatabase() throws IOException {
        // mkdir creates only the last folder level; the loop copies in 1 KB chunks and stops when
        // read returns -1 at end of stream.
        InputStream myInput = myContext.getAssets().open(DB_NAME);
        File file = new File(DB_PATH);

        if (!file.exists()) {
            file.mkdir();
        }

        String outFileName = getDatabasePath();
        OutputStream myOutput = new FileOutputStream(outFileName);

        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    /**
     * open the database
     *
     * @throws SQLException if there is an Error opening the DB
     */
    public void openDataBase() throws SQLException {
        String myPath = getDatabasePath();
        DLog.e(TAG, "openDataBase " + myPath);
        // Keeps a second handle in myDataBase, apart from the helper's own; close releases it
        // before the helper's.
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    }

    @Override
    public synchronized void close() {
        if (myDataBase != null) {
            myDataBase.close();
        }

        super.close();
    }

    // Methods below are needed, but not used

    @Override
    public void onCreate(SQLiteDatabase db) {
    	// Only logs, so a database first opened through the helper gets no tables here; migrations
    	// live in setUp.
    	DLog.e(TAG, "onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	DLog.e(TAG, "onUpgrade");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
    	DLog.e(TAG, "onOpen");
    }
    
    public void clearDatabase() {
    	// Deletes all rows from six tables in turn, each in its own try, so one failure is logged
    	// and the rest still run; the device, cloud and notification tables are left untouched.
    	SQLiteDatabase db = getWritableDatabase();
    	
    	String sql = String.format("DELETE FROM activity");
    	DLog.e("", sql + "");
    	try {
    		db.execSQL(sql);
			DLog.e("", "DELETE activity success");
		} catch (Exception e) {
			DLog.e("", "DELETE failed");
		}


		sql = String.format("DELETE FROM activity_detail");
		DLog.e("", sql + "");
		try {
			db.execSQL(sql);
			DLog.e("", "DELETE FROM activity_detail success");
		} catch (Exception e) {
			DLog.e("", "DELETE failed");
		}

		sql = String.format("DELETE FROM run");
		DLog.e("", sql + "");
		try {
			db.execSQL(sql);
			DLog.e("", "DELETE FROM run success");
		} catch (Exception e) {
			DLog.e("", "DELETE failed");
		}
		

		sql = String.format("DELETE FROM sleep");
		DLog.e("", sql + "");
		try {
			db.execSQL(sql);
			DLog.e("", "DELETE FROM sleep success");
		} catch (Exception e) {
			DLog.e("", "DELETE failed");
		}
		

		sql = String.format("DELETE FROM settings");
		DLog.e("", sql + "");
		try {
			db.execSQL(sql);
			DLog.e("", "DELETE FROM settings success");
		} catch (Exception e) {
			DLog.e("", "DELETE failed");
		}

		sql = String.format("DELETE FROM user");
		DLog.e("", sql + "");
		try {
			db.execSQL(sql);
			DLog.e("", "DELETE FROM user success");
		} catch (Exception e) {
			DLog.e("", "DELETE failed");
		}
    }
}
