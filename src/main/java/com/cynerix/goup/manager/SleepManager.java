/*
 * Stores and reads per-user sleep sessions in the local sleep table. It parses session summaries
 * and minute-by-minute state packets received as byte arrays, totals stored sessions into daily,
 * weekly and monthly figures, rebuilds per-minute state lists, and encodes a day's sessions back
 * into 20-byte packets. Parsing happens in two stateful steps: parseData inserts or updates a
 * session row with an empty record and keeps the expected packet count, sample interval and minute
 * span in instance fields. parseDetailData then expands each detail packet's samples into a
 * comma-separated record and writes it to that row once the last expected packet arrives. Reads
 * select rows whose end_time lies in a half-open [from, to) window for the session user, with day
 * and month boundaries normalized in the time zone captured at construction.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.SleepInfo;
import com.cynerix.goup.model.SleepRecord;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Holds the Context and the parsing state shared between parseData and parseDetailData, so a
 * single instance must see one session's packets in order, with no other session's packets
 * interleaved.
 */
public class SleepManager {
    public static final String TAG = "SleepManager";
    /**
     * Read once from Session in the constructor, so a later change to the app time zone does not
     * affect boundaries computed by an existing instance.
     */
    protected TimeZone timeZone;
    private static SleepManager instance;
    private Context context;
    /**
     * Accumulates the comma-separated minute states for the session being parsed; replaced when a
     * packet with id 2 arrives.
     */
    private StringBuffer tempString;
    /**
     * Number of detail packets announced by the summary; the last detail packet id is this value
     * plus one.
     */
    private int tempDetailDataLength;
    /**
     * Minutes each detail sample stands for; every valid sample is repeated this many times in the
     * record.
     */
    private int tempInputDataInterval;
    /**
     * Minutes between the session's start and end; parseDetailData stops appending once this many
     * entries exist.
     */
    private int tempNoOfMinutes;
    private int tempNoOfMinutesAdded;
    /**
     * Lazily creates the shared instance; synchronized so two threads cannot each create one.
     */
    synchronized public static SleepManager getInstance() {
        if (instance == null) {
            instance = new SleepManager();
        }
        return instance;
    }

    public SleepManager() {
        timeZone = Session.getInstance().appTimeZone;
    }

    /**
     * Clamps an end boundary to the start of the current day, so a window reaching into the future
     * ends today. For example, a week starting five days ago would end two days from now, so it
     * ends today instead.
     */
    private Date replaceByTodayIfNeeded(Date toDate) {
        Date today = AndUtils.getNormalizedDate(new Date(), timeZone);
        if (today.compareTo(toDate) < 0) {
            return today;
        } else {
            return toDate;
        }
    }

    /**
     * Only the first non-null Context is kept; later calls are ignored, so every database access
     * uses that first context.
     */
    public void setUp(Context context) {
        if (this.context == null) {
            this.context =  context;
        }
    }

    // sums sleep information for the period between two dates, averaged per day
    private SleepInfo getSleepInfo(Date fromDate, Date toDate) {
        // Totals every matching session and divides the totals by the number of days in the
        // window; the returned start is the first row's start_time and the returned end is the
        // last row's end_time.
        Date sleepInfoFromDate=null;
        Date sleepInfoToDate=null;
        long sleepTime=0;
        long deepSleepTime=0;
        long lightSleepTime=0;
        long wakeUpTime=0;
        long sleepTarget=0;
        User user = Session.getInstance().user;
        if (user != null) {
            String strFromDate = AndUtils.stringFromDate(fromDate);
            String strToDate = AndUtils.stringFromDate(toDate);
            SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
            String query = "SELECT sleep_time, deep_sleep_time, light_sleep_time, wake_up_time, sleep_target, start_time, end_time FROM sleep WHERE end_time >= '" + strFromDate + "' and end_time < '" + strToDate + "' and ";
            query += "user_id = " + user.userID;
            Cursor cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                sleepTime += cursor.getLong(0);
                deepSleepTime += cursor.getLong(1);
                lightSleepTime += cursor.getLong(2);
                wakeUpTime += cursor.getLong(3);
                sleepTarget += cursor.getLong(4);
                String sleepFromDateStr = cursor.getString(5);
                String sleepToDateStr = cursor.getString(6);
                Date sleepFromDate = AndUtils.dateFromString(sleepFromDateStr);
                sleepInfoToDate = AndUtils.dateFromString(sleepToDateStr);
                if (sleepInfoFromDate == null) {
                    sleepInfoFromDate = sleepFromDate;
                }
            }
            // With no user, or no rows, every total stays zero and both dates stay null.
            int noDays = AndUtils.daysBetween(fromDate, toDate);
            // Averaging only happens for a positive day count, so a zero-day window returns raw
            // totals. For example, three sessions totalling 25200 seconds over 7 days give 3600
            // seconds per day.
            if (noDays>0){
                sleepTime=sleepTime/noDays;
                deepSleepTime=deepSleepTime/noDays;
                lightSleepTime=lightSleepTime/noDays;
                wakeUpTime = wakeUpTime/noDays;
                sleepTarget=sleepTarget/noDays;
            }
            cursor.close();
        }
        SleepInfo sleepInfo = new SleepInfo(sleepTime, deepSleepTime, lightSleepTime, wakeUpTime, sleepTarget, sleepInfoFromDate, sleepInfoToDate);
        return sleepInfo;
    }
    // get the sleep information of the record at the given index within the period
    private SleepInfo getSleepInfoByIndex(Date fromDate, Date toDate,int index) {
        // Returns the values of the single row at position index in cursor order, or zeros and
        // null dates when fewer rows exist; nothing is summed or averaged.
        Date sleepInfoFromDate=null;
        Date sleepInfoToDate=null;
        long sleepTime=0;
        long deepSleepTime=0;
        long lightSleepTime=0;
        long wakeUpTime=0;
        long sleepTarget=0;
        User user = Session.getInstance().user;
        if (user != null) {
            String strFromDate = AndUtils.stringFromDate(fromDate);
            String strToDate = AndUtils.stringFromDate(toDate);
            SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
            // The WHERE clause matches getCurrentDaySleepRecord(Date, int), so getBytes can pair
            // both results by the same index as long as both queries return rows in the same
            // order.
            String query = "SELECT sleep_time, deep_sleep_time, light_sleep_time, wake_up_time, sleep_target, start_time, end_time FROM sleep WHERE end_time >= '" + strFromDate + "' and end_time < '" + strToDate + "' and ";
            query += "user_id = " + user.userID;
            Cursor cursor = db.rawQuery(query, null);
            int count=0;
            while (cursor.moveToNext()) {
                if (index==count){
                sleepTime = cursor.getLong(0);
                deepSleepTime = cursor.getLong(1);
                lightSleepTime = cursor.getLong(2);
                wakeUpTime = cursor.getLong(3);
                sleepTarget = cursor.getLong(4);
                String sleepFromDateStr = cursor.getString(5);
                String sleepToDateStr = cursor.getString(6);
                sleepInfoFromDate = AndUtils.dateFromString(sleepFromDateStr);
                sleepInfoToDate = AndUtils.dateFromString(sleepToDateStr);
                    DLog.e("","sleepTime:"+sleepTime +" deepSleepTime:"+deepSleepTime+ " lightSleepTime"+ lightSleepTime);
                break;
                }
                count++;
            }
            cursor.close();
        }
        SleepInfo sleepInfo = new SleepInfo(sleepTime, deepSleepTime, lightSleepTime, wakeUpTime, sleepTarget, sleepInfoFromDate, sleepInfoToDate);
        return sleepInfo;
    }

    private List<Float> getSleepValues(Date fromDate, long time, int count) {
        List<Float> sleepValues = new ArrayList<>();
        Date startDate = fromDate;
        for (int index = 0; index < count; index++) {
            Date pastFromDate = AndUtils.getNormalizedDate(startDate, timeZone);
            SleepInfo sleepInfo = getDailySleepInfo(pastFromDate, 7);
            sleepValues.add(sleepInfo.sleepTime * 1.0f);
            startDate = AndUtils.getDateOffsetDay(pastFromDate, 7, timeZone);
        }
        return sleepValues;
    }

    /**
     * Returns the end_time of the user's most recent session, or null when there is no user or no
     * stored session.
     */
    public Date getLastDate() {
        Date lastDate = null;
        User user = Session.getInstance().user;
        if (user != null) {
            String query = "SELECT end_time FROM sleep WHERE user_id =" + user.userID + " ORDER BY end_time DESC LIMIT 1";
            SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            while(cursor.moveToNext()) {
                String sleepToDateStr = cursor.getString(0);
                lastDate = AndUtils.dateFromString(sleepToDateStr);
                break;
            }
            cursor.close();
        }
        return lastDate;
    }

    /**
     * Compares deep plus light sleep, not the stored total sleep time, with a target, using
     * integer division so the result is truncated. Devices that support a sleep target use the
     * averaged stored target; otherwise the goal from settings is used. For example, 27000 seconds
     * against a 28800-second target gives 2700000 / 28800 = 93.
     */
    public float getGoalPercentage(Date fromDate, int step) {
        SleepInfo sleepInfo = getDailySleepInfo(fromDate, step);
        long value = sleepInfo.deepSleepTime + sleepInfo.lightSleepTime;
        int percentage = 0;
        DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
        // A device that supports a target but has a zero stored target yields 0 rather than
        // falling back to the settings goal.
        if (deviceInfo != null && deviceInfo.supportSleepTarget()) {
            if (sleepInfo.sleepTarget > 0) {
                percentage = ((int)value * 100) / (int)sleepInfo.sleepTarget;
            }
        } else {
            Settings settings = Session.getInstance().settings;
            if (settings != null && settings.goalSleep > 0) {
                percentage = ((int)value * 100) / (int)settings.goalSleep;
            }
        }
        return percentage;
    }

    /**
     * Starts at the first day of fromDate's month and spans step months, clipped to today, so the
     * current month is averaged only over the days up to today.
     */
    public SleepInfo getMonthlySleepInfo(Date fromDate, int step) {
        Date normalizedFromDate = AndUtils.getNormalizedMonth(fromDate, timeZone);
        Date toDate = AndUtils.getDateOffsetMonth(normalizedFromDate, step, timeZone);
        toDate = replaceByTodayIfNeeded(toDate);
        return getSleepInfo(normalizedFromDate, toDate);
    }

    /**
     * Only a 7-day step is clipped to today; any other step keeps its full span even when it ends
     * in the future.
     */
    public SleepInfo getDailySleepInfo(Date fromDate, int step) {
        Date normalizedFromDate = AndUtils.getNormalizedDate(fromDate, timeZone);
        Date toDate = AndUtils.getDateOffsetDay(normalizedFromDate, step, timeZone);
        if (step == 7) {
            toDate = replaceByTodayIfNeeded(toDate);
        }
        return getSleepInfo(normalizedFromDate, toDate);
    }
    /**
     * Selects sessions ending within fromDate's day and returns the one at index, for callers that
     * step through a day's sessions one by one.
     */
    public SleepInfo getDailySleepInfoByIndex(Date fromDate, int index) {
        Date normalizedFromDate = AndUtils.getNormalizedDate(fromDate, timeZone);
        Date toDate = AndUtils.getDateOffsetDay(normalizedFromDate, 1, timeZone);
        return getSleepInfoByIndex(normalizedFromDate,toDate,index);
    }

    /**
     * Produces count consecutive one-day averages starting at fromDate, each converted from
     * seconds to hours. For example, 28800 seconds gives 8.0.
     */
    public List<Float> getDailySleepValues(Date fromDate, int count) {
        List<Float> sleepValues =new ArrayList<>();
        Date startDate = fromDate;
        for (int index = 0; index < count; index++) {
            Date pastFromDate = AndUtils.getNormalizedDate(startDate, timeZone);
            SleepInfo sleepInfo = getDailySleepInfo(pastFromDate, 1);
            sleepValues.add(sleepInfo.sleepTime * 1.0f / 60 / 60);
            startDate = AndUtils.getDateOffsetDay(pastFromDate, 1, timeZone);
        }
        return sleepValues;
    }


    /**
     * Same as the daily series but in 7-day steps, with each week's total divided by its day
     * count, so each value is an average per day in hours, not a weekly sum.
     */
    public List<Float> getWeeklySleepValues(Date fromDate, int count) {
        List<Float> sleepValues =new ArrayList<>();
        Date startDate = fromDate;
        for (int index = 0; index < count; index++) {
            Date pastFromDate = AndUtils.getNormalizedDate(startDate, timeZone);
            SleepInfo sleepInfo = getDailySleepInfo(pastFromDate, 7);
            sleepValues.add(sleepInfo.sleepTime * 1.0f / 60 / 60);
            startDate = AndUtils.getDateOffsetDay(pastFromDate, 7, timeZone);
        }
        return sleepValues;
    }

    /**
     * Each month is normalized to its first day before the query, so any day inside a month gives
     * that whole month's average.
     */
    public List<Float> getMonthlySleepValues(Date fromDate, int count) {
        List<Float> sleepValues = new ArrayList<>();
        Date startDate = fromDate;
        for (int index = 0; index < count; index++) {
            Date pastFromDate = AndUtils.getNormalizedMonth(startDate, timeZone);
            SleepInfo sleepInfo = getMonthlySleepInfo(pastFromDate, 1);
            sleepValues.add(sleepInfo.sleepTime * 1.0f / 60 / 60);
            startDate = AndUtils.getDateOffsetMonth(pastFromDate, 1, timeZone);
        }
        return sleepValues;
    }
    /**
     * Rebuilds the per-minute states of the session at position index among sessions ending on
     * fromDate's day. When no such session exists, the result starts at the day's start and has no
     * values.
     */
    public SleepRecord getCurrentDaySleepRecord(Date fromDate,int index) {
        List<Integer> values = new ArrayList<>();
        Date today = AndUtils.getNormalizedDate(fromDate, timeZone);
        Date tomorrow = AndUtils.getDateOffsetDay(today, 1, timeZone);
        Date fromDateRes = today;
        Date toDateRes = tomorrow;
        User user = Session.getInstance().user;
        if (user != null) {
            String strFromDate = AndUtils.stringFromDate(today);
            String strToDate = AndUtils.stringFromDate(tomorrow);
            SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
            String query = "SELECT start_time, record, end_time FROM sleep WHERE end_time >= '" + strFromDate + "' and end_time < '" + strToDate + "' and ";
            query += "user_id = " + user.userID;
            Cursor cursor = db.rawQuery(query, null);
            int i = 0;
            while (cursor.moveToNext()) {
                // Only the row at the requested position is decoded; other rows just advance the
                // counter.
                if (i==index){
                String sleepFromDateStr = cursor.getString(0);
                String recordStr = cursor.getString(1);
                String sleepToDateStr = cursor.getString(2);
                Date sleepFromDate = AndUtils.dateFromString(sleepFromDateStr);
                fromDateRes = sleepFromDate;
                Date sleepToDate = AndUtils.dateFromString(sleepToDateStr);
                toDateRes = sleepToDate;
                try {
                    // Record codes map 0 to deep, 1 to light and 2 to wake; any other number
                    // becomes UNKNOWN. A null record or a non-numeric item throws, and the catch
                    // keeps whatever was added before the failure. An empty record, as parseData
                    // stores it, splits into one empty item, so parseInt fails at once.
                    String[] strings = recordStr.split(",");
                    DLog.e(TAG, "strings length:" + strings.length + ", content : " + recordStr);
                    for (int index_string = 0; index_string < strings.length; index_string++) {
                        String item = strings[index_string];
                        SleepRecord.State state = SleepRecord.State.UNKNOWN;
                        int activityType = Integer.parseInt(item);
                        switch (activityType) {
                            case 0:
                                state = SleepRecord.State.DEEP_SLEEP;
                                break;
                            case 1:
                                state = SleepRecord.State.LIGHT_SLEEP;
                                break;
                            case 2:
                                state = SleepRecord.State.WAKE_UP;
                                break;
                        }
                        values.add(state.ordinal());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The session length is measured in whole minutes, with seconds truncated by the
                // integer division.
                long difference = toDateRes.getTime() - fromDateRes.getTime();
                long diffMinutes = TimeUnit.MILLISECONDS.toSeconds(difference) / 60;
                // pad the remaining minutes with the last state
                long filled = diffMinutes - values.size();
                // Repeats the last state, or UNKNOWN if nothing parsed, until the list covers the
                // session's minutes. Padding stops once the list holds 1440 entries, but parsed
                // values beyond that count are not trimmed. For example, a 90-minute session with
                // 60 parsed values gets 30 copies of the 60th value.
                for (int slot = 0; slot < filled; slot++) {
                    if (values.size() > 0) {
                        values.add(values.get(values.size() - 1));
                    } else {
                        values.add(SleepRecord.State.UNKNOWN.ordinal());
                    }
                    if (values.size()>=1440){
                        break;
                    }
                }
                }
                i++;
            }
            cursor.close();
        }

        SleepRecord sleepRecord = new SleepRecord(fromDateRes, values);
        return sleepRecord;
    }

    /**
     * Joins every session ending on fromDate's day into one minute list that starts at the first
     * row's start_time, filling gaps between sessions with UNKNOWN.
     */
    public SleepRecord getCurrentDaySleepRecord(Date fromDate) {
        List<Integer> values = new ArrayList<>();
        Date today = AndUtils.getNormalizedDate(fromDate, timeZone);
        Date tomorrow = AndUtils.getDateOffsetDay(today, 1, timeZone);
        Date fromDateRes = today;
        User user = Session.getInstance().user;
        if (user != null) {
            String strFromDate = AndUtils.stringFromDate(today);
            String strToDate = AndUtils.stringFromDate(tomorrow);
            SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
            String query = "SELECT start_time, record, end_time FROM sleep WHERE end_time >= '" + strFromDate + "' and end_time < '" + strToDate + "' and ";
            query += "user_id = " + user.userID;
            Cursor cursor = db.rawQuery(query, null);
            int i = 0;
            // Holds the end of the last session already covered; it is set from the first row and
            // moves forward only when a gap is filled.
            Date backupToDate = fromDateRes;
            while (cursor.moveToNext()) {

                String sleepFromDateStr = cursor.getString(0);
                String recordStr = cursor.getString(1);
                String sleepToDateStr = cursor.getString(2);
                Date sleepFromDate = AndUtils.dateFromString(sleepFromDateStr);
                Date sleepToDate = AndUtils.dateFromString(sleepToDateStr);
                // The first row fixes both the list's start time and the initial coverage end.
                if (i==0){
                    fromDateRes = sleepFromDate;
                    backupToDate=sleepToDate;
                }
                try {
                    String[] strings = recordStr.split(",");
                    // fill the gap between two records with unknown states
                    if (backupToDate.compareTo(sleepFromDate) < 0) {
                        // For example, with sessions 01:00–02:00 and 03:00–04:00, each having 60
                        // values, the second row adds 60 UNKNOWN entries for 02:00–03:00 before
                        // its own 60 values, giving 180.
                        long differenceInTime = sleepFromDate.getTime() - backupToDate.getTime();
                        long addDefault = TimeUnit.MILLISECONDS.toSeconds(differenceInTime) / 60;
                        for (int index = 0; index < addDefault; index++) {
                            values.add(SleepRecord.State.UNKNOWN.ordinal());
                        }
                        backupToDate = sleepToDate;
                    }

                    for (int index = 0; index < strings.length; index++) {
                        String item = strings[index];
                        SleepRecord.State state = SleepRecord.State.UNKNOWN;
                        int activityType = Integer.parseInt(item);
                        switch (activityType) {
                            case 0:
                                state = SleepRecord.State.DEEP_SLEEP;
                                break;
                            case 1:
                                state = SleepRecord.State.LIGHT_SLEEP;
                                break;
                            case 2:
                                state = SleepRecord.State.WAKE_UP;
                                break;
                        }
                        values.add(state.ordinal());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Unlike the indexed version, this length runs from the first session's start to
                // the current row's end. The padding below therefore covers the whole span seen so
                // far; in the example above that span is 180 minutes and no padding is needed.
                long difference = sleepToDate.getTime() - fromDateRes.getTime();
                long diffMinutes = TimeUnit.MILLISECONDS.toSeconds(difference) / 60;
                // pad the remaining minutes with the last state
                long filled = diffMinutes - values.size();
                // Padding is checked after each row, so a short record is padded with its own last
                // state before the next row's values are added.
                for (int slot = 0; slot < filled; slot++) {
                    if (values.size() > 0) {
                        values.add(values.get(values.size() - 1));
                    } else {
                        values.add(SleepRecord.State.UNKNOWN.ordinal());
                    }
                    if (values.size() >= 1440) {
                        break;
                    }
                }
                i++;
            }
            cursor.close();
        }

        SleepRecord sleepRecord = new SleepRecord(fromDateRes, values);
        return sleepRecord;
    }
    /**
     * Counts sessions ending within fromDate's day using the same window as the indexed readers,
     * so getBytes loops over exactly those positions.
     */
    public int getNoOfSleepRecords(Date fromDate) {
        int count=0;
        User user = Session.getInstance().user;
        if (user != null) {
            Date normalizedFromDate = AndUtils.getNormalizedDate(fromDate, timeZone);
            Date toDate = AndUtils.getDateOffsetDay(normalizedFromDate, 1, timeZone);
            String strFromDate = AndUtils.stringFromDate(normalizedFromDate);
            String strToDate = AndUtils.stringFromDate(toDate);
            SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
            String query = "SELECT start_time FROM sleep WHERE end_time >= '" + strFromDate + "' and end_time < '" + strToDate + "' and ";
            query += "user_id = " + user.userID;
            Cursor cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                count++;
            }
            cursor.close();
        }
        return count;
    }

    // parse data from band, to store in db
    public int parseData(byte[] data) {
        // Returns the stored row id, or -1 when there is no user, the array is shorter than 40
        // bytes, the start minute is above 60, or the start date is January 1 of a year no later
        // than the device's reset year.
        int id = -1;
        User user = Session.getInstance().user;
        DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
        if (user != null) {
            if(data.length >= 40) {
                // date
                int startMinute = data[0] & 0xff;
                // The date fields are single unsigned bytes in minute, hour, day, month, year
                // order, with the year stored as an offset from 2000.
                int startHour = data[1] & 0xff;
                int startDay = data[2] & 0xff;
                int startMonth = data[3] & 0xff;
                int startYear = (data[4] & 0xff) + 2000;

                int endMinute = data[5] & 0xff;
                int endHour = data[6] & 0xff;
                int endDay = data[7] & 0xff;
                int endMonth = data[8] & 0xff;
                int endYear = (data[9] & 0xff) + 2000;

                int noOfPackets = data[10] & 0xff;

                // The packet count is little-endian over bytes 11 and 12. For example, 0x2C and
                // 0x01 give 300.
                int noOfData = (data[12] & 0xff) << 8 | (data[11] & 0xff);
                int noOfDailyData = (data[13] & 0xff);

                // The duration fields from byte 20 onwards are minute-then-hour byte pairs.
                int sleepHour = data[21] & 0xff;
                int sleepMin = data[20] & 0xff;

                int deepHour = data[23] & 0xff;
                int deepMin = data[22] & 0xff;

                int lightHour = data[25] & 0xff;
                int lightMin = data[24] & 0xff;

                int wakeupHour = data[27] & 0xff;
                int wakeupMin = data[26] & 0xff;

                int targetHour = data[29] & 0xff;
                int targetMin = data[28] & 0xff;

                if (startMinute > 60) {
                    return -1;
                }
                if(deviceInfo != null){
                    if((startYear <= deviceInfo.getResetYear()) &&
                            (startMonth == 1) &&
                            (startDay == 1)){
                        return  -1;
                    }
                }

                // These fields must be set before any parseDetailData call for this session, since
                // they size and stop the record it builds.
                tempDetailDataLength = noOfData;
                tempInputDataInterval = noOfDailyData;
                // calculate  epoch time
                TimeZone timeZone = Session.getInstance().appTimeZone;
                // Uses the Session time zone read at call time rather than the field fixed at
                // construction.
                Date fromDate = AndUtils.getDateByInt(startYear, startMonth, startDay, startHour, startMinute, 0, timeZone);
                Date toDate= AndUtils.getDateByInt(endYear, endMonth, endDay, endHour, endMinute, 0, timeZone);
                // A negative value, when the end is before the start, makes parseDetailData return
                // at once, so the record stays empty.
                tempNoOfMinutes =(int) ((toDate.getTime() - fromDate.getTime())/1000/60);
                tempNoOfMinutesAdded =0;
                // save to db
                long sleepTime = sleepMin * 60 + sleepHour * 60 * 60;
                // Each duration becomes seconds as hours × 3600 + minutes × 60. For example, 7 h
                // 30 min gives 27000.
                long deepSleepTime = deepMin * 60 + deepHour * 60 * 60;
                long lightSleepTime = lightMin * 60 + lightHour * 60 * 60;
                long wakeUpTime = wakeupMin * 60 + wakeupHour * 60 * 60;
                long target = targetMin * 60 + targetHour * 60 * 60;
                // The record starts empty and is filled later by parseDetailData with the id this
                // method returns.
                String record = "";
                int userID = user.userID;
                id = addSleepEntry(fromDate, toDate, noOfPackets, noOfData, noOfDailyData,
                        sleepTime, deepSleepTime, lightSleepTime, wakeUpTime, target, record, userID);
            }
        }
        return id;
    }

    /**
     * Expects 20-byte packets with the packet id at byte 18 and up to 16 samples in bytes 0 to 15.
     * Once the expected minute count is reached, further packets return at once without touching
     * the buffer or the database.
     */
    public void parseDetailData(byte[] data,int sleepId){
        int input_interval=tempInputDataInterval;
        if (tempNoOfMinutesAdded>= tempNoOfMinutes)
            return;
        if(data.length >= 20) {
            // check which packet
            int packetID = data[18] & 0xff;
            // Packet 2 always starts a new buffer, discarding any earlier partial record.
            if (packetID == 2) {
                // the first data packet
                // create tempString.
                tempString= new StringBuffer();
                // 16 datas
                int isEnd=0;

                // Samples other than 0, 1 or 2 are skipped, so filler bytes add nothing. Each
                // valid sample is written interval times. For example, with interval 5 and a
                // 12-minute span, the first two samples add 5 entries each and the third adds 2
                // before stopping.
                for (int i = 0; i < 16 && isEnd == 0; i++) {
                    int sType = data[i];
                    // there is 3 values (0/1/2), add."," then add values.
                    // packet data will be fill when don't have enough data.
                    if (sType == 0 || sType == 1 || sType == 2) {
                        // The first entry is written without a leading comma, and the inner loop
                        // then starts at 1 so the sample still appears interval times in total.
                        if (tempString.length()==0){
                            tempString.append(sType);
                            tempNoOfMinutesAdded++;
                            if (tempNoOfMinutesAdded>= tempNoOfMinutes){
                                break;
                            }
                            for (int index = 1; index < input_interval; index++) {
                                tempString.append("," + sType);
                                tempNoOfMinutesAdded++;
                                if (tempNoOfMinutesAdded>= tempNoOfMinutes){
                                    isEnd=1;
                                    break;
                                }
                            }
                        }
                        else{
                            for (int index = 0; index < input_interval; index++) {
                                tempString.append("," + sType);
                                tempNoOfMinutesAdded++;
                                if (tempNoOfMinutesAdded>= tempNoOfMinutes){
                                    isEnd=1;
                                    break;
                                }
                            }
                        }
                    }
                }

            } else if (packetID <= tempDetailDataLength + 1) {
                // Later packets append only when packet 2 has already created the buffer;
                // otherwise they are dropped.
                int isEnd = 0;
                if (tempString !=null){
                for (int i = 0; i < 16 && isEnd == 0; i++) {
                    int sType = data[i];
                    if (sType == 0 || sType == 1 || sType == 2) {
                        for (int index = 0; index < input_interval; index++) {
                            tempString.append("," + sType);
                            tempNoOfMinutesAdded++;
                            if (tempNoOfMinutesAdded>= tempNoOfMinutes){
                                isEnd=1;
                                break;
                            }
                        }
                    }
                }
                }
            }

            // The buffer is written to the row when the packet id reaches the last expected id,
            // which is the detail count plus one because detail ids start at 2. A packet with a
            // larger id also triggers the write.
            if (packetID >= tempDetailDataLength + 1) {
                // tempString is done.
                // when enough packet need to update sleep record.
                if (tempString!=null){
                    updateSleepRecord(sleepId, tempString.toString());
                }

            }
        }
    }


    /**
     * Overwrites only the record column of one row; any database exception is discarded, leaving
     * the row unchanged.
     */
    private void updateSleepRecord(int sleepId, String record) {
        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
        String updateSQL = String.format("UPDATE sleep set record = '%s' WHERE sleep_id = %d", record, sleepId);
        try {
            db.execSQL(updateSQL);
        } catch(Exception ex) {

        }
    }

    /**
     * A row with the same start_time and user counts as the same session: its fields are
     * overwritten and its id kept. Otherwise a new row is inserted and its id read back.
     */
    private int addSleepEntry(Date fromDate, Date toDate, int noOfPackets, int noOfData, int noOfDailyData,
                              long sleepTime, long deepSleepTime, long lightSleepTime, long wakeUpTime, long target,
                              String record, int userID) {
        int id = -1;
        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
        String strFromDate = AndUtils.stringFromDate(fromDate);
        String strToDate = AndUtils.stringFromDate(toDate);
        // check duplicate
        String query = "SELECT sleep_id FROM sleep WHERE start_time='" + strFromDate + "' AND user_id=" + userID;
        // When several rows share this start time, the first one the cursor returns is updated.
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            if(cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }
            cursor.close();
        }

        if (id != -1) {
            String updateSQL = String.format("UPDATE sleep SET start_time='%s', end_time='%s', sequence_no=%d, no_of_data=%d, no_of_daily=%d, sleep_time=%d, deep_sleep_time=%d, light_sleep_time=%d, wake_up_time=%d, sleep_target=%d, record='%s' WHERE sleep_id=%d", strFromDate, strToDate, noOfPackets, noOfData, noOfDailyData, sleepTime, deepSleepTime, lightSleepTime, wakeUpTime, target, record, id);
            try {
                db.execSQL(updateSQL);
            } catch(Exception ex) {

            }
        } else {
            String insertSQL = String.format("INSERT INTO sleep (start_time, end_time, sequence_no, no_of_data, no_of_daily, sleep_time, deep_sleep_time, light_sleep_time, wake_up_time, sleep_target, record, user_id) values ('%s', '%s', %d, %d, %d, %d, %d, %d, %d, %d, '%s', %d)", strFromDate, strToDate, noOfPackets, noOfData, noOfDailyData, sleepTime, deepSleepTime, lightSleepTime, wakeUpTime, target, record, userID);
            try {
                db.execSQL(insertSQL);
                // last_insert_rowid reports the rowid of this connection's most recent insert,
                // which is the row just added.
                query = "SELECT last_insert_rowid()";
                cursor = db.rawQuery(query, null);
                if (cursor != null) {
                    if(cursor.moveToFirst()) {
                        id = cursor.getInt(0);
                    }
                }
                // If the insert throws, the catch skips the lookup and -1 is returned.
                cursor.close();
            } catch(Exception ex) {

            }
        }
        return id;
    }

    /**
     * Removes every stored session for the given user; the user must be non-null, and database
     * errors are discarded.
     */
    public void clearSleepData(User user) {
        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
        String deleteSQL = String.format("DELETE FROM sleep WHERE user_id = %d", user.userID);

        try {
            db.execSQL(deleteSQL);
        } catch (Exception ex) {

        }
    }
    /**
     * Encodes each session ending on fromDate's day as a header packet, a summary packet and one
     * or more state packets, each 20 bytes. The header and summary together follow the 40-byte
     * layout parseData reads, and the state packets follow the layout parseDetailData reads.
     */
    public byte[] getBytes(Date fromDate){
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        // create sleep data in bytes:
        int noOfSleepRecords = getNoOfSleepRecords(fromDate);
        // write each sleep record of the day.
        for (int index=0;index<noOfSleepRecords;index++) {
            // Both lookups use the same index, so the summary and the minute list must come from
            // the same row.
            SleepInfo sleepInfo = getDailySleepInfoByIndex(fromDate,index);
            SleepRecord dailyRecord = getCurrentDaySleepRecord(fromDate, index);
            // Five bytes each for start and end: minute, hour, day, month and year.
            int[] timeArray = AndUtils.timeArrayByDate(sleepInfo.startTime, Session.getInstance().appTimeZone);
            //Início do sono
            s.write(timeArray[AndUtils.MINUTE]);
            // ByteArrayOutputStream.write(int) keeps only the low 8 bits of each value.
            s.write(timeArray[AndUtils.HOUR]);
            s.write(timeArray[AndUtils.DAY]);
            s.write(timeArray[AndUtils.MONTH]);
            s.write(timeArray[AndUtils.YEAR]);
            //Término do sono
            timeArray = AndUtils.timeArrayByDate(sleepInfo.endTime, Session.getInstance().appTimeZone);
            s.write(timeArray[AndUtils.MINUTE]);
            s.write(timeArray[AndUtils.HOUR]);
            s.write(timeArray[AndUtils.DAY]);
            s.write(timeArray[AndUtils.MONTH]);
            s.write(timeArray[AndUtils.YEAR]);
            //Sequencia (não usa, deixar 0)
            s.write(0);
            // leitura *5 recordes;
            List<Integer> sampledValues = new ArrayList<>();
            // Keeps every fifth minute, indices 0, 5, 10 and so on, which matches the interval of
            // 5 written below.
            for (int slot = 0; slot < dailyRecord.values.size(); slot++) {
                if (slot % 5 == 0) {
                    sampledValues.add(dailyRecord.values.get(slot));
                }
            }
            //Número de leituras
            int noDailyData = sampledValues.size();
            // Rounds the sample count up to whole 16-sample packets. For example, 96 samples need
            // 6 packets and 100 need 7.
            if (noDailyData % 16 == 0) {
                noDailyData = noDailyData / 16;
            } else {
                noDailyData = noDailyData / 16 + 1;
            }
            // The count is written low byte first, matching the little-endian read in parseData.
            s.write(noDailyData);
            s.write((noDailyData) >> 8);
            //Número Diário *5;
            s.write(5);
            // bytes 14-18 reservados
            byte reserved[] = new byte[5];
            // Together with the 0xfc that follows, this fills the header to 20 bytes, placing the
            // summary at bytes 20 to 39 of the 40 parseData expects.
            s.write(reserved, 0, reserved.length);
            //Índice do pacote 0xFC;
            s.write(0xfc);
            //Tempo de sono total
            int[] sleepTime = AndUtils.timesFromTimeInterval(sleepInfo.sleepTime);
            // Element 0 is written as the hour byte and element 1 as the minute byte.
            int sleepTimeHour = sleepTime[0];
            int sleepTimeMinute = sleepTime[1];

            //Tempo de sono profundo
            int[] sleepTimeDeep = AndUtils.timesFromTimeInterval(sleepInfo.deepSleepTime);
            int sleepTimeDeepHour = sleepTimeDeep[0];
            int sleepTimeDeepMinute = sleepTimeDeep[1];

            //Tempo de sono leve
            int[] sleepTimeLight = AndUtils.timesFromTimeInterval(sleepInfo.lightSleepTime);
            int sleepTimeLightHour = sleepTimeLight[0];
            int sleepTimeLightMinute = sleepTimeLight[1];

            //Tempo de acordado
            int[] wakeUp = AndUtils.timesFromTimeInterval(sleepInfo.wakeUpTime);
            int wakeupHour = wakeUp[0];
            int wakeupMinute = wakeUp[1];

            //Tempo de meta
            int[] sleepTimeTarget = AndUtils.timesFromTimeInterval(sleepInfo.sleepTarget);
            int sleepTimeTargetHour = sleepTimeTarget[0];
            int sleepTimeTargetMinute = sleepTimeTarget[1];


            // Minute precedes hour in each pair, the same order parseData reads from byte 20.
            s.write(sleepTimeMinute);
            s.write(sleepTimeHour);
            s.write(sleepTimeDeepMinute);
            s.write(sleepTimeDeepHour);
            s.write(sleepTimeLightMinute);
            s.write(sleepTimeLightHour);
            s.write(wakeupMinute);
            s.write(wakeupHour);
            s.write(sleepTimeTargetMinute);
            s.write(sleepTimeTargetHour);
            byte reservedItems[] = new byte[8];
            s.write(reservedItems, 0, reservedItems.length);
            // index
            s.write(1);
            // 0xfc
            s.write(0xfc);
            // Each loop builds one state packet: 16 state bytes, then four trailing bytes. The id
            // written at byte 18 is row plus one, so the first state packet carries 2, which makes
            // parseDetailData start a new buffer.
            int it = 0;
            int row = 0;
            while (it < sampledValues.size()) {
                for (int slot = 0; slot < 16; slot++) {
                    if (it < sampledValues.size()) {
                        Integer item = sampledValues.get(it);
                        // UNKNOWN has no code of its own and is written as 2, so a decoded record
                        // shows those minutes as wake.
                        SleepRecord.State state = SleepRecord.State.values()[item];
                        int stateVal = 0;
                        switch (state) {
                            case UNKNOWN:
                            case WAKE_UP:
                                stateVal = 2;
                                break;
                            case LIGHT_SLEEP:
                                stateVal = 1;
                                break;
                            case DEEP_SLEEP:
                                stateVal = 0;
                                break;
                        }
                        s.write(stateVal);
                        it++;

                    } else {
                        // Slots after the last sample are filled with 0x1a, which parseDetailData
                        // skips because it is not 0, 1 or 2.
                        s.write(0x1a);
                    }
                }
                // The counter is incremented before the id is written, so ids run 2, 3, 4 and so
                // on.
                row++;
                s.write(0x1a);
                s.write((row+1) >> 8);
                s.write(row+1);
                // 0xfc
                s.write(0xfc);
            }
        }
        // Returns an empty array when the day has no sessions or there is no user.
        return  s.toByteArray();
    }
}
