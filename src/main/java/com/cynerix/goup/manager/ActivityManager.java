/*
 * Stores a user's daily and hourly activity totals in the local SQLite database, reads them back
 * as totals, averages and chart series, and converts them to and from the byte packets exchanged
 * with the device. parse turns a daily packet into an activity row and returns its ID, which
 * parseDetailData needs in order to attach hourly detail rows; getBytes builds the reverse byte
 * stream from stored rows. The read methods scope their queries to Session's current user, and
 * range queries take the start date inclusive and the end date exclusive. getInstance lazily
 * creates one shared instance, and setUp must supply a Context before any method that opens the
 * database.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.ActivityHourlyInfo;
import com.cynerix.goup.model.ActivityInfo;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ActivityManager {
    public static final String TAG = "ActivityManager";

    private static ActivityManager instance;
    private List<HostLocationListener> listeners;
    /**
     * Read from Session once, in the constructor, and used by the date-range methods; parse and
     * getBytes read Session's time zone directly instead.
     */
    protected TimeZone timeZone;

    private Context context;

    /**
     * Clamps a range end to today's normalized date when it lies in the future, so a week or month
     * that is still running is divided by the days up to today rather than by its full length.
     */
    private Date replaceByTodayIfNeeded(Date endDate)
    {
        Date todayDate = AndUtils.getNormalizedDate(new Date(), timeZone);
        if (todayDate.compareTo(endDate) < 0) {
            endDate = todayDate;
        }

        return endDate;
    }

    /**
     * Synchronized so that two threads calling it at the same time cannot each create an instance.
     */
    public static synchronized ActivityManager getInstance() {
        if (null == instance) {
            instance = new ActivityManager();
        }
        return instance;
    }

    public ActivityManager() {
        this.listeners = new ArrayList<HostLocationListener>();
        // Session must already be set up, because its time zone is copied here and never
        // refreshed.
        this.timeZone = Session.getInstance().appTimeZone;
    }

    /**
     * Only the first Context is kept; later calls are ignored. Every database method passes this
     * field to GoUpDB, so it must be set first.
     */
    public void setUp(Context context) {
        if (this.context == null) {
            this.context = context;
        }
    }

    /**
     * Upserts the single activity row keyed by date and user, and returns its activity_id. It
     * returns -1 when the insert fails, because exceptions are caught and the ID keeps its initial
     * value.
     */
    private int addActivityEntry(Date date, int step, int distance, int calories, long activeTime, long noActiveTime, int userID) {
        SQLiteDatabase database = GoUpDB.getInstance(context).getWritableDatabase();
        String sDate = AndUtils.stringFromDate(date);

        int activityID = -1;

        String sQuery = "SELECT activity_id FROM activity WHERE date='" + sDate + "' AND user_id=" + userID;
        Cursor cursor = database.rawQuery(sQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                activityID = cursor.getInt(0);
            }

            cursor.close();
        }

        // An existing row for this date and user is overwritten with the new totals, not added to,
        // so a repeated packet for the same day replaces the earlier one.
        if (activityID != -1) {
            String sqlStatement = "UPDATE activity SET date='" + sDate + "', step=" + step + ", distance=" + distance
                    + ", calories=" + calories + ", active_time=" + activeTime + ", no_active_time=" + noActiveTime
                    + " WHERE activity_id=" + activityID;
            try {
                database.execSQL(sqlStatement);
            } catch (Exception e) {

            }
        }
        else {
            String sqlStatement = "INSERT into activity (date, step, distance, calories, active_time, no_active_time, user_id)"
                    + " values ('" + sDate + "', " + step + ", " + distance + ", " + calories + ", " + activeTime
                    + ", " + noActiveTime + ", " + userID + ")";
            try {
                database.execSQL(sqlStatement);

                // Reads back the rowid that SQLite assigned to the insert just run on this
                // connection, so the new ID can be passed on to detail rows.
                sQuery = "SELECT last_insert_rowid()";
                cursor = database.rawQuery(sQuery, null);
                if (cursor != null && cursor.moveToFirst()) {
                    activityID = cursor.getInt(0);
                }
                cursor.close();
            } catch (Exception e) {

            }
        }

        return activityID;
    }

    /**
     * Upserts one hourly row keyed by activity ID and hour. As in addActivityEntry, new values
     * replace old ones, and failures are swallowed, leaving no row.
     */
    private void addActivityDetailEntry(int activityID, int step, int distance, int calories, int hour) {
        int activityDetailID = -1;
        SQLiteDatabase database = GoUpDB.getInstance(context).getWritableDatabase();
        String sQuery = String.format("SELECT activity_id FROM activity_detail WHERE activity_id=%d AND hour=%d", activityID, hour);
        Cursor cursor = database.rawQuery(sQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                activityDetailID = cursor.getInt(0);
            }

            cursor.close();
        }

        if (activityDetailID != -1) {
            String sqlStatement = String.format("UPDATE activity_detail SET step=%d, distance=%d, calories=%d WHERE activity_id=%d AND hour=%d",
                    step, distance, calories, activityID, hour);

            try {
                database.execSQL(sqlStatement);
            } catch (Exception e) {

            }
        }
        else {
            String sqlStatement = String.format("INSERT OR REPLACE INTO activity_detail (activity_id, step, distance, calories, hour)" +
                            " values(%d, %d, %d, %d, %d)", activityID, step, distance, calories, hour);
            try {
                database.execSQL(sqlStatement);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Returns the most recent stored date for the current user, ordered as the stored date text
     * sorts, or null when there is no user or no rows.
     */
    public Date getLastDate() {
        SQLiteDatabase database = GoUpDB.getInstance(this.context).getWritableDatabase();
        Date lastDate = null;

        User user = Session.getInstance().user;
        if (user != null) {
            String sQuery = "SELECT date FROM activity WHERE user_id =" + user.userID + " ORDER BY date DESC LIMIT 1";
            Cursor cursor = database.rawQuery(sQuery, null);
            if (cursor.moveToNext()) {
                String sLastDate = cursor.getString(0);
                lastDate = AndUtils.dateFromString(sLastDate);
            }
            cursor.close();
        }

        return lastDate;
    }

    /**
     * Sums the steps of the days in [fromDate, toDate) and divides by the number of days in that
     * span, not by the number of rows. Days with no row therefore count as zero: 14000 steps over
     * a 7-day span averages 2000.
     */
    private int getAverageSteps(Date fromDate, Date toDate) {
        float averageSteps = 0;

        User user = Session.getInstance().user;
        if (user != null) {
            String sFromDate = AndUtils.stringFromDate(fromDate);
            String sToDate = AndUtils.stringFromDate(toDate);

            SQLiteDatabase database = GoUpDB.getInstance(this.context).getWritableDatabase();
            String sQuery = "SELECT step FROM activity WHERE date >= '" + sFromDate + "' and date < '" + sToDate + "' and ";
            sQuery += "user_id = " + user.userID;
            Cursor cursor = database.rawQuery(sQuery, null);
            while (cursor.moveToNext()) {
                averageSteps += cursor.getInt(0);
            }

            int totalDays = AndUtils.daysBetween(fromDate, toDate);
            // A one-day span needs no division, and a zero or negative span would divide by
            // nothing useful, so both keep the raw sum.
            if ((totalDays > 0) && (totalDays != 1)) {
                averageSteps /= totalDays;
            }

            cursor.close();
        }

        // Adding 0.5 before the int cast rounds non-negative values to the nearest integer: 1999.6
        // becomes 2000.
        return (int) (averageSteps + 0.5);
    }

    /**
     * Same averaging as getAverageSteps, applied to all five columns, and each rounded result is
     * then expressed as a percentage of the user's goal. Without a user or settings every field
     * stays zero.
     */
    private ActivityInfo getActivityInfo(Date fromDate, Date toDate) {
        float averageSteps = 0;
        float averageDistance = 0;
        float averageCalories = 0;
        double averageActiveTime = 0;
        double averageNoActiveTime = 0;

        int stepPercent = 0;
        int distancePercent = 0;
        int caloriesPercent = 0;

        User user = Session.getInstance().user;
        Settings settings = Session.getInstance().settings;

        int stepsGoal = 0;
        int distanceGoal = 0;
        int caloriesGoal = 0;

        if ((user != null) && (settings != null)) {
            String sFromDate = AndUtils.stringFromDate(fromDate);
            String sToDate = AndUtils.stringFromDate(toDate);

            SQLiteDatabase database = GoUpDB.getInstance(this.context).getWritableDatabase();
            String sQuery = "SELECT step, distance, active_time, calories, no_active_time FROM activity WHERE date >= '" + sFromDate + "' and date < '" + sToDate + "' and ";
            sQuery += "user_id = " + user.userID;
            Cursor cursor = database.rawQuery(sQuery, null);
            while (cursor.moveToNext()) {
                averageSteps += cursor.getInt(0);
                averageDistance += cursor.getInt(1);
                averageActiveTime += cursor.getLong(2);
                averageCalories += cursor.getInt(3);
                averageNoActiveTime += cursor.getLong(4);
            }

            int totalDays = AndUtils.daysBetween(fromDate, toDate);
            if ((totalDays > 0) && (totalDays != 1)) {
                averageSteps /= totalDays;
                averageDistance /= totalDays;
                averageCalories /= totalDays;
                averageActiveTime /= totalDays;
                averageNoActiveTime /= totalDays;
            }

            cursor.close();

            stepsGoal = settings.goalSteps;
            caloriesGoal = settings.goalCalories;

            distanceGoal = settings.goalDistance;
            // Goals are kept in the unit the user chose. For a mile setting, the goal is divided
            // by 100, converted by AndUtils, and multiplied by 1000, so it can be compared with
            // the stored distance.
            if (settings.distanceUnit == Settings.DistanceUnit.MILE) {
                distanceGoal = (int) (1000 * AndUtils.mileConvertToKm(distanceGoal * 1.0f / 100));
            }
        }

        int steps = (int) (averageSteps + 0.5);
        int distance = (int) (averageDistance + 0.5);
        long activeTime = (long) (averageActiveTime + 0.5);
        int calories = (int) (averageCalories + 0.5);
        long noActiveTime = (long) (averageNoActiveTime + 0.5);

        // The percentages use integer division and are not capped: 7500 steps against a 10000 goal
        // gives 75, and 12000 gives 120. A zero goal leaves the percentage at 0 instead of
        // dividing by zero.
        if (stepsGoal != 0) {
            stepPercent = steps * 100 / stepsGoal;
        }
        if (caloriesGoal != 0) {
            caloriesPercent = calories * 100 / caloriesGoal;
        }
        if (distanceGoal != 0) {
            distancePercent = distance * 100 / distanceGoal;
        }

        ActivityInfo info = new ActivityInfo(stepPercent, caloriesPercent, distancePercent,
                steps, distance, activeTime, calories, noActiveTime);

        return info;
    }

    /**
     * Averages totalDays days starting at aDate's normalized day. Only a 7-day span is clamped to
     * today, so a one-day query for a future date stays as it is and simply finds no rows.
     */
    public ActivityInfo getDailyActivityInfo(Date aDate, int totalDays) {
        Date fromDate = AndUtils.getNormalizedDate(aDate, timeZone);
        Date toDate = AndUtils.getDateOffsetDay(fromDate, totalDays, timeZone);
        if (totalDays == 7) {
            toDate = replaceByTodayIfNeeded(toDate);
        }

        ActivityInfo info = getActivityInfo(fromDate, toDate);
        return info;
    }

    /**
     * Starts at the normalized month of aDate and always clamps to today, so the current month is
     * averaged only over its elapsed days.
     */
    public ActivityInfo getMonthlyActivityInfo(Date aDate, int totalMonth) {
        Date fromDate = AndUtils.getNormalizedMonth(aDate, timeZone);
        Date toDate = AndUtils.getDateOffsetMonth(fromDate, totalMonth, timeZone);
        toDate = replaceByTodayIfNeeded(toDate);

        ActivityInfo info = getActivityInfo(fromDate, toDate);
        return info;
    }

    /**
     * Builds one value per day, each being that single day's step total, starting at aDate and
     * moving forward a day at a time.
     */
    public List<Float> getDailyActivityValues(Date aDate, int totalDays) {
        List<Float> values = new ArrayList<>();

        for (int i = 0; i < totalDays; i++) {
            aDate = AndUtils.getNormalizedDate(aDate, timeZone);
            ActivityInfo info = getDailyActivityInfo(aDate, 1);
            values.add(Float.valueOf(info.steps));
            aDate = AndUtils.getDateOffsetDay(aDate, 1, timeZone);
        }

        return values;
    }

    /**
     * Each entry is the average daily steps of a 7-day block, not the weekly sum. Blocks reaching
     * past today are averaged only up to today.
     */
    public List<Float> getWeeklyActivityValues(Date aDate, int totalWeeks) {
        List<Float> values = new ArrayList<>();

        for (int i = 0; i < totalWeeks; i++) {
            aDate = AndUtils.getNormalizedDate(aDate, timeZone);
            ActivityInfo info = getDailyActivityInfo(aDate, 7);
            values.add(Float.valueOf(info.steps));
            aDate = AndUtils.getDateOffsetDay(aDate, 7, timeZone);
        }

        return values;
    }

    /**
     * Each entry is the average daily steps of one calendar month, starting from aDate's month.
     */
    public List<Float> getMonthlyActivityValues(Date aDate, int totalMonths) {
        List<Float> values = new ArrayList<>();

        for (int i = 0; i < totalMonths; i++) {
            aDate = AndUtils.getNormalizedMonth(aDate, timeZone);
            ActivityInfo info = getMonthlyActivityInfo(aDate, 1);
            values.add(Float.valueOf(info.steps));
            aDate = AndUtils.getDateOffsetMonth(aDate, 1, timeZone);
        }

        return values;
    }

    /**
     * Runs one query per hour from 0 to totalHours - 1 and adds 0 for hours without a detail row,
     * so the list length equals totalHours. It returns an empty list when no user is set.
     */
    public List<Float> getCurrentDayActivityValues(Date aDate, int totalHours) {
        List<Float> values = new ArrayList<>();

        User user = Session.getInstance().user;
        if (user != null) {
            Date normalizedDate = AndUtils.getNormalizedDate(aDate, timeZone);
            String sDate = AndUtils.stringFromDate(normalizedDate);

            for (int i = 0; i < totalHours; i++) {
                SQLiteDatabase database = GoUpDB.getInstance(this.context).getWritableDatabase();
                String cmd = "SELECT activity_detail.step FROM activity, activity_detail " +
                        "WHERE activity.activity_id = activity_detail.activity_id and " +
                        "activity.date = '" + sDate + "' and activity_detail.hour = " + i + " and user_id = " + user.userID;
                Cursor cursor = database.rawQuery(cmd, null);
                if (cursor.moveToFirst()) {
                    values.add(Float.valueOf(cursor.getInt(0)));
                }
                else {
                    values.add(Float.valueOf(0));
                }
                cursor.close();
            }
        }

        return values;
    }

    /**
     * Always returns 24 entries, one per hour, when a user is set (zeros where no detail row
     * exists), and an empty list otherwise. getBytes relies on this order, where index equals
     * hour.
     */
    public List<ActivityHourlyInfo> getActivityHourlyValues(Date aDate) {
        List<ActivityHourlyInfo> values = new ArrayList<>();

        User user = Session.getInstance().user;
        if (user != null) {
            Date normalizedDate = AndUtils.getNormalizedDate(aDate, timeZone);
            String sDate = AndUtils.stringFromDate(normalizedDate);

            for (int i = 0; i < 24; i++) {
                SQLiteDatabase database = GoUpDB.getInstance(this.context).getWritableDatabase();
                String cmd = "SELECT activity_detail.step, activity_detail.distance, activity_detail.calories FROM activity, activity_detail " +
                        "WHERE activity.activity_id = activity_detail.activity_id and " +
                        "activity.date = '" + sDate + "' and activity_detail.hour = " + i + " and user_id = " + user.userID;
                Cursor cursor = database.rawQuery(cmd, null);
                if (cursor.moveToFirst()) {
                    int step = cursor.getInt(0);
                    int distance = cursor.getInt(1);
                    int calories = cursor.getInt(2);
                    ActivityHourlyInfo hourlyInfo = new ActivityHourlyInfo(step, distance, calories, i);
                    values.add(hourlyInfo);
                }
                else {
                    values.add(new ActivityHourlyInfo(0, 0, 0, i));
                }
                cursor.close();
            }
        }

        return values;
    }

    //0 -> 2: date; 3 -> 5: step; 6 -> 8: distance; 9 -> 11: calories; 12: sleep count; 13 -> 16: active/no active time
    public int parse(byte[] data) {
        int activityID = -1;

        User user = Session.getInstance().user;
        DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
        // Packets shorter than 20 bytes, or received when no user is set, return -1 without being
        // stored.
        if (user != null && data.length >= 20) {
            int day = data[0] & 0xFF;
            int month = data[1] & 0xFF;
            // The byte holds the year minus 2000, so a value of 24 becomes 2024.
            int year = (data[2] & 0xFF) + 2000;

            // Multi-byte fields are little-endian: bytes 0x10, 0x27, 0x00 at indexes 3 to 5 give
            // 0x002710, which is 10000 steps.
            int step = (data[5] & 0xFF) << 16 | (data[4] & 0xFF) << 8 | (data[3] & 0xFF);
            int distance	= (data[8] & 0xFF) << 16 | (data[7] & 0xFF) << 8 | (data[6] & 0xFF);
            int calories = (data[11] & 0xFF) << 16 | (data[10] & 0xFF) << 8 | (data[9] & 0xFF);
            byte numOfSleep = data[12];
            int activeHour = (data[14] & 0xFF);
            int activeMin = (data[13] & 0xFF);
            int noActiveHour = (data[15] & 0xFF);
            int noActiveMin = (data[16] & 0xFF);

            // Records dated before July 2013, or with a day above 31, are rejected with -1 and not
            // stored.
            if ((year < 2013) || ((year == 2013) && (month < 7))) {
                return -1;
            }

            if (day > 31) {
                return -1;
            }

            // A record dated 1 January of a year no later than the device's reset year is also
            // dropped.
            if (deviceInfo != null && (year <= deviceInfo.getResetYear()) && month == 1 && day == 1) {
                return -1;
            }

            Date aDate = AndUtils.getDateByInt(year, month, day, Session.getInstance().appTimeZone);
            // Converted to seconds, with the same unit as getBytes reads back: 1 hour 30 minutes
            // gives 3600 + 1800 = 5400.
            long activeTime = activeHour * 60 * 60 + activeMin * 60;
            long noActiveTime = noActiveHour * 60 * 60 + noActiveMin * 60;

            // The returned ID, or -1 if the write failed, is what callers pass to parseDetailData
            // for this day's hourly packets.
            activityID = this.addActivityEntry(aDate, step, distance, calories, activeTime, noActiveTime, user.userID);
        }

        return activityID;
    }

    //0 -> 1: step; 2 -> 5: distance; 6 -> 7: calories; 8: hour; 9 -> 17: the same fields for a second hour
    public void parseDetailData(byte[] data, int activityID) {
        // Each 20-byte packet carries two hourly records of 9 bytes each, at offsets 0 and 9.
        // Bytes 18 and 19 are not read. Shorter packets are ignored.
        if (data.length < 20) {
            return;
        }
        // The hourly step and calorie fields are 16-bit and the distance is 32-bit, all
        // little-endian, so one hour can hold at most 65535 steps.
        int step = (data[1] & 0xFF) << 8 | (data[0] & 0xFF);
        int distance = (data[5] & 0xFF) << 24 | (data[4] & 0xFF) << 16 | (data[3] & 0xFF) << 8 | (data[2] & 0xFF);
        int calories = (data[7] & 0xFF) << 8 | (data[6] & 0xFF);
        int hour = (data[8] & 0xFF);
        this.addActivityDetailEntry(activityID, step, distance, calories, hour);

        step = (data[10] & 0xFF) << 8 | (data[9] & 0xFF);
        distance = (data[14] & 0xFF) << 24 | (data[13] & 0xFF) << 16 | (data[12] & 0xFF) << 8 | (data[11] & 0xFF);
        calories = (data[16] & 0xFF) << 8 | (data[15] & 0xFF);
        hour = (data[17] & 0xFF);
        this.addActivityDetailEntry(activityID, step, distance, calories, hour);
    }

    /**
     * Removes every hourly row of one day. clearActivityData uses it before deleting the day rows
     * themselves.
     */
    public void clearActivityDetail(int activityID) {
        SQLiteDatabase database = GoUpDB.getInstance(this.context).getWritableDatabase();
        String sqlStatement = String.format("DELETE FROM activity_detail WHERE activity_id=%d", activityID);

        try {
            database.execSQL(sqlStatement);
        } catch (Exception e) {
        }
    }

    /**
     * Deletes detail rows first, while their activity IDs can still be looked up, and then the
     * user's activity rows. user must not be null.
     */
    public void clearActivityData(User user) {
        SQLiteDatabase database = GoUpDB.getInstance(this.context).getWritableDatabase();

        String sQuery = String.format("SELECT activity_id FROM activity WHERE user_id=%d", user.userID);
        Cursor cursor = database.rawQuery(sQuery, null);
        while (cursor.moveToNext()) {
            int activityID = cursor.getInt(0);
            this.clearActivityDetail(activityID);
        }
        cursor.close();

        String sqlStatement = String.format("DELETE FROM activity WHERE user_id=%d", user.userID);
        try {
            database.execSQL(sqlStatement);
        } catch (Exception e) {
        }
    }

    /**
     * Returns an empty array when the day has no activity row. Otherwise it returns a 20-byte
     * daily header in the layout parse reads, followed by 24 hourly records packed two per 20-byte
     * chunk in the layout parseDetailData reads.
     */
    public byte[] getBytes(Date date) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        boolean hasActivity = hasActivity(date);
        if (hasActivity) {
            ActivityInfo info = getDailyActivityInfo(date, 1);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Setting the time zone after the time keeps the same instant, but the fields read
            // below are computed in the app's time zone.
            calendar.setTimeZone(Session.getInstance().appTimeZone);

            int year = calendar.get(Calendar.YEAR) - 2000;
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);

            int step = info.steps;
            int distance = info.distance;
            int calories = info.calories;
            int[] activeTimes = AndUtils.timesFromTimeInterval(info.activeTime);
            int[] noActiveTimes = AndUtils.timesFromTimeInterval(info.noActiveTime);
            int activeHour = activeTimes[0];
            int activeMin = activeTimes[1];
            int noActiveHour = noActiveTimes[0];
            int noActiveMin = noActiveTimes[1];

            // The header mirrors parse: day, month, year minus 2000, then three-byte little-endian
            // steps, distance and calories.
            outputStream.write((byte) day);
            outputStream.write((byte) month);
            outputStream.write((byte) year);
            outputStream.write((byte) (step & 0x000000FF));
            outputStream.write((byte) ((step >> 8) & 0x000000FF));
            outputStream.write((byte) ((step >> 16) & 0x000000FF));
            outputStream.write((byte) (distance & 0x000000FF));
            outputStream.write((byte) ((distance >> 8) & 0x000000FF));
            outputStream.write((byte) ((distance >> 16) & 0x000000FF));
            outputStream.write((byte) (calories & 0x000000FF));
            outputStream.write((byte) ((calories >> 8) & 0x000000FF));
            outputStream.write((byte) ((calories >> 16) & 0x000000FF));
            // Bytes 12 to 16 follow, with minutes before hours for active and inactive time, the
            // order parse reads them in. Bytes 17 to 19 are fixed values that fill the header out
            // to 20 bytes.
            outputStream.write((byte) 12);
            outputStream.write((byte) activeMin);
            outputStream.write((byte) activeHour);
            outputStream.write((byte) noActiveMin);
            outputStream.write((byte) noActiveHour);
            outputStream.write((byte) 0);
            outputStream.write((byte) 0);
            outputStream.write((byte) -6);

            List<ActivityHourlyInfo> hourlyInfos = getActivityHourlyValues(date);
            for (int i = 0; i < 24; i++) {
                int stepValue = 0;
                int distanceValue = 0;
                int caloriesValue = 0;
                // The size check keeps 24 records in the output even if fewer hourly entries come
                // back, filling the gap with zeros.
                if (i < hourlyInfos.size()) {
                    stepValue = hourlyInfos.get(i).steps;
                    distanceValue = hourlyInfos.get(i).distance;
                    caloriesValue = hourlyInfos.get(i).calories;
                }

                outputStream.write((byte) (stepValue & 0x000000FF));
                outputStream.write((byte) ((stepValue >> 8) & 0x000000FF));
                outputStream.write((byte) (distanceValue & 0x000000FF));
                outputStream.write((byte) ((distanceValue >> 8) & 0x000000FF));
                outputStream.write((byte) ((distanceValue >> 16) & 0x000000FF));
                outputStream.write((byte) ((distanceValue >> 24) & 0x000000FF));
                outputStream.write((byte) (caloriesValue & 0x000000FF));
                outputStream.write((byte) ((caloriesValue >> 8) & 0x000000FF));
                outputStream.write((byte) (i & 0x000000FF));

                // After every odd hour, two more bytes close a 20-byte chunk (9 + 9 + 2). The cast
                // applies before the + 1, so hours 1 and 23 write 1 and 12. The full stream is 20
                // + 12 × 20 = 260 bytes.
                if (i % 2 == 1) {
                    outputStream.write((byte) (i / 2) + 1);
                    outputStream.write((byte) -6);
                }
            }
        }

        return outputStream.toByteArray();
    }

    /**
     * Mirror of getLastDate: returns the earliest stored date for the current user, or null when
     * there is no user or no rows.
     */
    public Date getFirstDate() {
        SQLiteDatabase database = GoUpDB.getInstance(this.context).getWritableDatabase();
        Date firstDate = null;

        User user = Session.getInstance().user;
        if (user != null) {
            String sQuery = "SELECT date FROM activity WHERE user_id =" + user.userID + " ORDER BY date ASC LIMIT 1";
            Cursor cursor = database.rawQuery(sQuery, null);
            if (cursor.moveToNext()) {
                String sFirstDate = cursor.getString(0);
                firstDate = AndUtils.dateFromString(sFirstDate);
            }
            cursor.close();
        }

        return firstDate;
    }

    /**
     * True only when the current user has at least one activity row within aDate's normalized day.
     * getBytes uses it to decide between an empty result and a full packet.
     */
    public boolean hasActivity(Date aDate) {
        boolean hasActivity = false;

        Date fromDate = AndUtils.getNormalizedDate(aDate, timeZone);
        Date toDate = AndUtils.getDateOffsetDay(fromDate, 1, timeZone);

        User user = Session.getInstance().user;
        if (user != null) {
            String sFromDate = AndUtils.stringFromDate(fromDate);
            String sToDate = AndUtils.stringFromDate(toDate);

            SQLiteDatabase database = GoUpDB.getInstance(this.context).getWritableDatabase();
            String sQuery = "SELECT step, distance, active_time, calories, no_active_time FROM activity WHERE date >= '" + sFromDate + "' and date < '" + sToDate + "' and ";
            sQuery += "user_id = " + user.userID;
            Cursor cursor = database.rawQuery(sQuery, null);
            if (cursor.moveToNext()) {
                hasActivity = true;
            }

            cursor.close();
        }

        return hasActivity;
    }
}
