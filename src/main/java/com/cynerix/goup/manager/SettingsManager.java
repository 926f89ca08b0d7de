/*
 * Turns settings packets received as byte arrays into the shared Session's Settings, User and
 * Calibration objects, and keeps per-user rows in the settings and calibration tables.
 * parseAllSettingsData reads fixed byte offsets, joins little-endian multi-byte fields and
 * converts hour/minute pairs to seconds before storing the result in Session; parseStride does the
 * same for stride bytes and then writes them through save(Calibration, User). addSettings and
 * addCalibration insert a user's rows, loadSettings and loadCalibration read them back, and the
 * save overloads rewrite them with UPDATE ... WHERE user_id, which changes nothing until an insert
 * has created the row. Enum fields are stored as ordinals, so reordering enum constants changes
 * what existing rows mean.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.Calibration;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.Date;

public class SettingsManager {
    public static final String TAG = "SettingsManager";

    private static SettingsManager instance = null;

    /**
     * Creates the single shared instance lazily on first call; synchronized so two threads calling
     * at the same time cannot each build one.
     */
    public synchronized static SettingsManager getInstance() {
        if (instance == null) {
            instance = new SettingsManager();
        }

        return instance;
    }

    /**
     * Handed to GoUpDB.getInstance by every database method here.
     */
    private Context context;

    public void parseData(byte[] data) {
        Settings settings = Session.getInstance().settings;

        if (settings != null) {
            int length = data.length;
        }

    }


    /**
     * Works in two stages: bytes 0 to 39 are read when at least 40 bytes arrive, and bytes 40 to
     * 51 only when at least 60 arrive. Every multi-byte field is little-endian, with the low byte
     * at the lower index.
     */
    public void parseAllSettingsData(byte[] data) {
        DeviceInfo deviceInfo = DeviceManager.getInstance().deviceInfo;

        // Both stay false when no DeviceInfo is known, which skips the unit choice near the end of
        // stage one and the inch/lb height and weight in stage two.
        boolean canStoreLB = false;
        boolean supportInchLB = false;
        if (deviceInfo != null) {
            supportInchLB = deviceInfo.supportInchLB();
            canStoreLB = deviceInfo.canStoreLB();
        }

        int length = data.length;
        DLog.e("", "parseAllSettingsData(A)"+length);
        DLog.e("", "parseAllSettingsData(A1)"+AndUtils.stringFromBytes(data));

        // Arrays shorter than 40 bytes leave Session untouched.
        if(length >= 40){
            DLog.e("", "parseAllSettingsData(B)");

            byte userBirthYear = data[0];
            byte userBirthMonth = data[1];
            byte userBirthDay = data[2];

            // Masking with 0xff turns the signed Java byte into 0 to 255, so a raw byte of -1 is
            // read as 255 and not -1.
            int unitSetting = data[6] & 0xff;
            int lcdOn = data[7] & 0xff;
            int distanceUnit = data[8] & 0xff;
            int userGender = data[9] & 0xff;
            int userAge = data[10] & 0xff;
            int userHeight = data[11] & 0xff;

            // Two-byte weight, low byte first: data[12]=0x2C and data[13]=0x01 give 0x012C = 300.
            int userWeight = ( (data[13] & 0xff ) << 8 ) | ( data[12] & 0xff );
            int idleOn = data[14] & 0xff;

            // Byte 20 packs several one-bit flags
            int automaticSleep = data[20] & 0xff;
            int etAlarmYN = data[20] & 0xff;
            // The shift runs before the mask because >> binds tighter than &. For byte 0xC0 (1100
            // 0000) this gives automaticSleep 1, etAlarmYN 1, etAlarmActionCtrl 0 and
            // dateFormatBit 0.
            automaticSleep = automaticSleep >> 7 & 0x01;
            etAlarmYN = etAlarmYN >> 6 & 0x01;
            int etAlarmActionCtrl = data[20] & 0xff;
            etAlarmActionCtrl = etAlarmActionCtrl >> 5 & 0x01;
            int dateFormatBit = data[20] & 0xff;
            dateFormatBit = dateFormatBit >> 4 & 0x01;

            int timeToBedStart = data[21] & 0xff;
            int timeToBedStop  = data[22] & 0xff;
            int wakeupTimeStart = data[23] & 0xff;
            int wakeupTimeStop = data[24] & 0xff;
            int sleepAlgorithmWindow = data[25] & 0xff;
            int sleepGoal1 = data[26] & 0xff;
            int sleepGoal2 = data[27] & 0xff;

            // Three-byte step goal: bytes 28, 29, 30 = 0x10, 0x27, 0x00 give 0x2710 = 10000.
            int dailyGoalSteps = ( (data[30] & 0xff) << 16 ) + ( (data[29] & 0xff) << 8 ) + ( data[28] & 0xff);
            int dailyGoalCalories = ( (data[32] & 0xff) << 8 ) + ( data[31] & 0xff);
            int idleTimeHour = data[33] & 0xff;
            int idleTimeMinute = data[34] & 0xff;
            DLog.e(TAG, "sleep auto : " + automaticSleep);
            DLog.e(TAG, "goal steps : " + dailyGoalSteps);
            DLog.e(TAG, "window : " + sleepAlgorithmWindow);

            // When Session holds no objects yet, new ones are filled instead and handed to Session
            // at the end of this block.
            Settings settings = Session.getInstance().settings;
            User user = Session.getInstance().user;
            if (settings == null) {
                settings = new Settings();
            }
            if (user == null) {
                user = new User();
            }

            settings.display = lcdOn;

            // The lower bound always holds after masking; a code past the last DistanceUnit
            // constant leaves distanceUnit as it was.
            if (distanceUnit >=0 && distanceUnit < Settings.DistanceUnit.values().length) {
                settings.distanceUnit = Settings.DistanceUnit.values()[distanceUnit];
            }

            // Only 0 means FEMALE; every other code, including unknown ones, becomes MALE.
            if(userGender == 0)
            {
                user.gender = User.Gender.FEMALE;
            }
            else
            {
                user.gender = User.Gender.MALE;
            }
            user.deviceAge = userAge;
            user.height = userHeight;
            user.weight = userWeight;

            // The flag is inverted: a device bit of 0 stores sleepAuto 1, and a bit of 1 stores 0.
            if(automaticSleep == 0) {
                settings.sleepAuto = 1;
            }else{
                settings.sleepAuto = 0;
            }
            // Hour and minute bytes become seconds since midnight: 22 and 30 give (22*60+30)*60 =
            // 81000. The window byte is simply multiplied by 60, so 30 becomes 1800.
            settings.timeToBed = (((timeToBedStart * 60) + timeToBedStop) * 60);
            settings.wakeUpTime = (((wakeupTimeStart * 60) + wakeupTimeStop) * 60);
            settings.window =  (sleepAlgorithmWindow * 60);
            settings.goalSleep = (((sleepGoal1 * 60) + sleepGoal2) * 60);
            settings.goalSteps = dailyGoalSteps;
            settings.goalCalories = dailyGoalCalories;
            settings.idleTime = ((idleTimeHour * 60) + idleTimeMinute) * 60;
            settings.display = lcdOn;
            // alarmOn and vibrationOn are true when their bit is 0, while idleTimeOn is true only
            // when byte 14 is exactly 1.
            settings.alarmOn = (etAlarmYN == 0);
            settings.idleTimeOn = (idleOn == 1);
            settings.vibrationOn = (etAlarmActionCtrl == 0);

            // Unlike distanceUnit, an out-of-range code here does not keep the old value but falls
            // back to FORMAT_12.
            if(unitSetting >= 0 && unitSetting < Settings.TimeFormat.values().length){
                settings.timeFormat = Settings.TimeFormat.values()[unitSetting];
            }else{
                settings.timeFormat = Settings.TimeFormat.FORMAT_12;
            }

            // dateFormatBit can only be 0 or 1, so the fallback is taken only if DateFormat has
            // fewer than two constants.
            if(dateFormatBit >= 0 && dateFormatBit < Settings.DateFormat.values().length){
                settings.dateFormat = Settings.DateFormat.values()[dateFormatBit];
            }else{
                settings.dateFormat = Settings.DateFormat.FORMAT_MMDD;
            }

            // Only for devices that report canStoreLB: KM picks Unit.UK and any other distance
            // unit picks Unit.US.
            if (canStoreLB) {
                if (settings.distanceUnit == Settings.DistanceUnit.KM) {
                    settings.setUnit(Settings.Unit.UK);
                } else {
                    settings.setUnit(Settings.Unit.US);
                }
            }

            settings.print();
            Session.getInstance().settings = settings;
            Session.getInstance().user = user;


        }

        // Any array of 60 or more bytes has already passed the 40-byte stage, so Session.settings
        // and Session.user were set just above and are read back here.
        if(length >= 60)
        {
            Settings settings = Session.getInstance().settings;
            User user = Session.getInstance().user;

            int stopNotificationOn = data[40] & 0xff;
            // Only a byte of exactly 1 turns the hourly alert on.
            settings.hourlyAlertOn = (stopNotificationOn == 1);

            int stopNotificationStartTimeHour = data[41] & 0xff;
            int stopNotificationStartTimeMinute = data[42] & 0xff;
            int stopNotificationEndTimeHour = data[43] & 0xff;
            int stopNotificationEndTimeMinute = data[44] & 0xff;
            // Both times are stored as seconds since midnight: 08:00 becomes (8*60+0)*60 = 28800.
            settings.phoneAlertStartTime = ((stopNotificationStartTimeHour * 60) + stopNotificationStartTimeMinute) * 60;
            settings.phoneAlertEndTime = ((stopNotificationEndTimeHour * 60) + stopNotificationEndTimeMinute) * 60;
            DLog.e(TAG, "hourlyAlertOn:" + settings.hourlyAlertOn);
            DLog.e(TAG, "startTimeHour:" + stopNotificationStartTimeHour);
            DLog.e(TAG, "startTimeMin:" +  stopNotificationStartTimeMinute);
            DLog.e(TAG, "endTimeHour:" +  stopNotificationEndTimeHour);
            DLog.e(TAG, "endTimeMin:" +  stopNotificationEndTimeMinute);

            if (supportInchLB) {
                // 身高、體重
                int userHeight = data[45] & 0xff;
                int userWeight = ((data[47] & 0xff) << 8) | (data[46] & 0xff);

                // The inch and lb values replace the height and weight from bytes 11 to 13 only
                // when the matching unit setting is INCH or LB; otherwise the metric values from
                // stage one stay.
                if (settings.heightUnit == Settings.HeightUnit.INCH) {
                    user.height = userHeight;
                }
                if (settings.weightUnit == Settings.WeightUnit.LB) {
                    user.weight = userWeight;
                }
            }

            // A location code past the last Settings.Location constant leaves settings.location
            // unchanged.
            int location = data[48]&0xff;
            if(location >= 0 && location < Settings.Location.values().length)
                settings.location = Settings.Location.values()[location];

            // Two-byte distance goal from bytes 50 (low) and 51 (high); byte 49 is not read.
            int goalDistance = ((data[51] & 0xff) << 8) | (data[50] & 0xff);
            DLog.e(TAG, "goalDistance(A)" + goalDistance);
            // With KM the raw value is stored unchanged. Otherwise it is divided by 1000, passed
            // through kmConvertToMile and multiplied by 100. The int cast truncates, so a
            // conversion result of 3.107 is stored as 310.
            if (settings.distanceUnit == Settings.DistanceUnit.KM) {
                settings.goalDistance = goalDistance;
                DLog.e(TAG, "goalDistance(B)" + settings.goalDistance);
            } else {
                // 需要轉換
                float miles = AndUtils.kmConvertToMile(goalDistance / 1000.0f);
                settings.goalDistance = (int)(miles * 100);
                DLog.e(TAG, "goalDistance(C)" + settings.goalDistance);
            }

            Session.getInstance().settings = settings;
            Session.getInstance().user = user;
        }

    }

    /**
     * Inserts a new settings row for user.userID. last_sync_time is always written as an empty
     * string, and enums go in as their ordinals. SQL errors are caught and only logged, so the
     * caller is not told whether the insert worked.
     */
    public void addSettings(Settings settings, User user) {
        int timeFormatInt = settings.timeFormat.ordinal();
        int distanceUnitInt = settings.distanceUnit.ordinal();
        int weightUnitInt = settings.weightUnit.ordinal();
        long timeToBed = settings.timeToBed;
        long wakeUpTime = settings.wakeUpTime;
        long goalSleep = settings.goalSleep;
        int goalSteps = settings.goalSteps;
        int goalCalories = settings.goalCalories;
        int window = settings.window;
        int sleepAuto = settings.sleepAuto;
        int display = settings.display;
        int alarmOn = settings.alarmOn ? 1 : 0;
        long idleTime = settings.idleTime;
        int idleOn = settings.idleTimeOn ? 1 : 0;
        int vibrateOn = settings.vibrationOn ? 1 : 0;
        int dateFormatInt = settings.dateFormat.ordinal();
        long goalExerciseTime = settings.goalExerciseTime;
        int goalDistance = settings.goalDistance;
        int hourlyAlertOn = settings.hourlyAlertOn ? 1:0;
        long phoneAlertStartTime = settings.phoneAlertStartTime;
        long phoneAlertEndTime = settings.phoneAlertEndTime;
        int heightUnitInt = settings.heightUnit.ordinal();
        int locationInt = settings.location.ordinal();

        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();

        // The column list, the 25 placeholders and the argument list must stay in the same order;
        // a shift would store every later value in the wrong column.
        String sql = String.format("INSERT INTO settings (user_id, time_format, distance_unit, weight_unit, last_sync_time, time_to_bed, wake_up_time, goal_sleep, goal_steps, goal_calories, window, sleep_auto, display, alarm_on, idle_time, idle_time_on, goal_exercise_time, vibration_on, date_format, goal_distance, hourly_alert_on, phone_alert_start_time, phone_alert_end_time, height_unit, location) values (%d, %d, %d, %d, '%s', %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d)",
                                             user.userID, timeFormatInt, distanceUnitInt, weightUnitInt, "", timeToBed, wakeUpTime, goalSleep, goalSteps, goalCalories, window, sleepAuto, display, alarmOn, idleTime, idleOn, goalExerciseTime, vibrateOn, dateFormatInt, goalDistance, hourlyAlertOn, phoneAlertStartTime, phoneAlertEndTime, heightUnitInt, locationInt);
        DLog.e("", ""+sql);
        try {
            db.execSQL(sql);
            DLog.e("", "INSERT settings success");
        } catch (Exception e) {
            DLog.e("", "INSERT settings failed");
        }

    }

    /**
     * Creates the user's calibration row with both strides set to 0, which save(Calibration, User)
     * later updates. Errors are logged and swallowed.
     */
    public void addCalibration(User user) {
        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();

        String sql = String.format("INSERT INTO calibration (user_id, walk_stride, run_stride) values (%d, 0, 0)", user.userID);
        DLog.e("", ""+sql);
        try {
            db.execSQL(sql);
            DLog.e("", "INSERT calibration success");
        } catch (Exception e) {
            DLog.e("", "INSERT calibration failed");
        }

    }

    /**
     * Returns null when the table has no row for user.userID; when it has several, only the first
     * one the cursor returns is used.
     */
    public Settings loadSettings(User user) {
        DLog.e(TAG, "loadSettings(A)");

        Settings settings = null;

        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();

        String sql = String.format("SELECT time_format, distance_unit, weight_unit, last_sync_time, time_to_bed, wake_up_time, goal_sleep, goal_steps, goal_calories, window, sleep_auto, display, alarm_on, idle_time, idle_time_on, goal_exercise_time, vibration_on, date_format, goal_distance, hourly_alert_on, phone_alert_start_time, phone_alert_end_time, height_unit, location FROM settings WHERE user_id = %d", user.userID);
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToNext()) {
            DLog.e(TAG, "loadSettings(B)");

            // column advances once per read in SELECT-list order, so adding a column means adding
            // its read at the matching position, or every later field is read from the wrong
            // column.
            int column = 0;
            int timeFormatInt = cursor.getInt(column++);
            int distanceUnitInt = cursor.getInt(column++);
            int weightUnitInt = cursor.getInt(column++);
            String lastSyncTimeStr = cursor.getString(column++);
            long timeToBed = cursor.getLong(column++);
            long wakeUpTime = cursor.getLong(column++);
            long goalSleep = cursor.getLong(column++);
            int goalSteps = cursor.getInt(column++);
            int goalCalories = cursor.getInt(column++);
            int window = cursor.getInt(column++);
            int sleepAuto = cursor.getInt(column++);
            int display = cursor.getInt(column++);
            boolean alarmOn = (cursor.getInt(column++) == 1);
            long idleTime = cursor.getLong(column++);
            boolean idleTimeOn = (cursor.getInt(column++) == 1);
            long goalExerciseTime = cursor.getLong(column++);
            boolean vibrationOn = (cursor.getInt(column++) == 1);
            int dateFormatInt = cursor.getInt(column++);
            int goalDistance = cursor.getInt(column++);
            boolean hourlyAlertOn = (cursor.getInt(column++)==1);
            long phoneAlertStartTime = cursor.getLong(column++);
            long phoneAlertEndTime = cursor.getLong(column++);
            int heightUnitInt = cursor.getInt(column++);
            int locationInt = cursor.getInt(column++);
            DLog.e(TAG, "distanceUnitInt:"+distanceUnitInt);

            Date lastSyncDate = null;
            // The empty string written by addSettings, or by save when lastSyncDate is null, maps
            // back to a null date.
            if (lastSyncTimeStr != null && !lastSyncTimeStr.equals("")) {
                lastSyncDate = AndUtils.dateFromString(lastSyncTimeStr);
            }

            // Each stored ordinal is checked only against the constant count; a value at or past
            // it keeps the default named on the line before.
            Settings.TimeFormat timeFormat = Settings.TimeFormat.FORMAT_12;
            if (timeFormatInt < Settings.TimeFormat.values().length) {
                timeFormat = Settings.TimeFormat.values()[timeFormatInt];
            }
            Settings.DistanceUnit distanceUnit = Settings.DistanceUnit.KM;
            if (distanceUnitInt < Settings.DistanceUnit.values().length) {
                distanceUnit = Settings.DistanceUnit.values()[distanceUnitInt];
            }
            DLog.e(TAG, "distanceUnit:"+distanceUnit);
            Settings.WeightUnit weightUnit = Settings.WeightUnit.KG;
            if (weightUnitInt < Settings.WeightUnit.values().length) {
                weightUnit = Settings.WeightUnit.values()[weightUnitInt];
            }
            Settings.DateFormat dateFormat = Settings.DateFormat.FORMAT_MMDD;
            if(dateFormatInt < Settings.DateFormat.values().length) {
                dateFormat = Settings.DateFormat.values()[dateFormatInt];
            }
            Settings.HeightUnit heightUnit = Settings.HeightUnit.CM;
            if(heightUnitInt < Settings.HeightUnit.values().length){
                heightUnit = Settings.HeightUnit.values()[heightUnitInt];
            }
            Settings.Location location = Settings.Location.LEFT_HAND;
            if(locationInt < Settings.Location.values().length){
                location = Settings.Location.values()[locationInt];
            }

            // The order of the constructor arguments differs from the column order, for example
            // heightUnit moves up to fourth place.
            settings = new Settings(timeFormat, distanceUnit, weightUnit, heightUnit, lastSyncDate, timeToBed, wakeUpTime, goalSleep, goalSteps, goalCalories, window, sleepAuto, display, idleTime, alarmOn, idleTimeOn, vibrationOn, dateFormat, goalExerciseTime, goalDistance, hourlyAlertOn, phoneAlertStartTime, phoneAlertEndTime, location);
        }
        // Closed whether or not a row was found.
        cursor.close();

        return settings;
    }

    /**
     * Returns null when no calibration row exists for the user, as well as the first row's strides
     * otherwise.
     */
    public Calibration loadCalibration(User user) {
        Calibration calibration = null;

        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();

        String sql = String.format("SELECT walk_stride, run_stride FROM calibration WHERE user_id = %d", user.userID);
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToNext()) {
            int column = 0;
            int walkStride = cursor.getInt(column++);
            int runStride = cursor.getInt(column++);

            calibration = new Calibration(walkStride, runStride);
        }
        cursor.close();

        return calibration;
    }

    /**
     * Rewrites every column of the user's settings row. A null lastSyncDate is written as an empty
     * string, which loadSettings reads back as null. If no row exists the UPDATE matches nothing
     * and no error is raised.
     */
    public void save(Settings settings, User user) {
        int timeFormatInt = settings.timeFormat.ordinal();
        int distanceUnitInt = settings.distanceUnit.ordinal();
        int weightUnitInt = settings.weightUnit.ordinal();
        Date lastSyncDate = settings.lastSyncDate;
        String lastSyncTimeStr = "";
        if (lastSyncDate != null) {
            lastSyncTimeStr = AndUtils.stringFromDate(lastSyncDate);
        }
        long timeToBed = settings.timeToBed;
        long wakeUpTime = settings.wakeUpTime;
        long goalSleep = settings.goalSleep;
        int goalSteps = settings.goalSteps;
        int goalCalories = settings.goalCalories;
        long window = settings.window;
        int sleepAuto = settings.sleepAuto;
        int display = settings.display;
        int alarmOn = settings.alarmOn ? 1 : 0;
        long idleTime = settings.idleTime;
        int idleTimeOn = settings.idleTimeOn ? 1 : 0;
        long goalExerciseTime = settings.goalExerciseTime;
        int vibrationOn = settings.vibrationOn ? 1 : 0;
        int dateFormatInt = settings.dateFormat.ordinal();
        int goalDistance = settings.goalDistance;
        int heightUnitInt = settings.heightUnit.ordinal();
        int hourlyAlertOn = settings.hourlyAlertOn?1:0;
        long phoneAlertStartTime = settings.phoneAlertStartTime;
        long phoneAlertEndTime = settings.phoneAlertEndTime;
        int locationInt = settings.location.ordinal();

        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();

        String sql = String.format("UPDATE settings SET time_format=%d, distance_unit=%d, weight_unit=%d, last_sync_time='%s', time_to_bed=%d, wake_up_time=%d, goal_sleep=%d, goal_steps=%d, goal_calories=%d, window=%d, sleep_auto=%d, display=%d, alarm_on=%d, idle_time=%d, idle_time_on=%d, goal_exercise_time=%d, vibration_on=%d, date_format=%d, goal_distance=%d, hourly_alert_on=%d, phone_alert_start_time=%d, phone_alert_end_time=%d, height_unit=%d, location=%d WHERE user_id=%d",
                                    timeFormatInt, distanceUnitInt, weightUnitInt, lastSyncTimeStr, timeToBed, wakeUpTime, goalSleep, goalSteps, goalCalories, window, sleepAuto, display, alarmOn, idleTime, idleTimeOn, goalExerciseTime, vibrationOn, dateFormatInt, goalDistance, hourlyAlertOn, phoneAlertStartTime, phoneAlertEndTime, heightUnitInt, locationInt, user.userID);
        DLog.e(TAG, sql);
        try {
            db.execSQL(sql);
            DLog.e(TAG, "save success");
        } catch (Exception e) {
            DLog.e(TAG, "save failed");
        }
    }

    /**
     * Needs at least 20 bytes but reads only bytes 6 (walk stride) and 7 (run stride), each 0 to
     * 255. The Session's Calibration is changed in place and saved; when Session has no user or no
     * calibration, nothing is stored.
     */
    public void parseStride(byte[] data) {
        if (data.length >= 20) {
            int walkStride = data[6] & 0xff;
            int runStride = data[7] & 0xff;
            DLog.e(TAG, "parseStride:" + walkStride + " " + "runStride:" + runStride);

            User user = Session.getInstance().user;
            Calibration calibration = Session.getInstance().calibration;
            if (user != null && calibration != null) {
                calibration.walkStride = walkStride;
                calibration.runStride = runStride;
                save(calibration, user);
            }
        }
    }

    /**
     * Writes only the two stride columns of the user's row; errors are logged and swallowed.
     */
    public void save(Calibration calibration, User user) {
        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();

        String sql = String.format("UPDATE calibration SET walk_stride=%d, run_stride=%d WHERE user_id = %d",
                calibration.walkStride, calibration.runStride, user.userID);
        try {
            db.execSQL(sql);
            DLog.e(TAG, "save success");
        } catch (Exception e) {
            DLog.e(TAG, "save failed");
        }
    }

}
