/*
 * Keeps one process-wide session that holds the signed-in user's profile, settings, calibration,
 * device and notification records, and turns them into byte packets for a connected device. setUp
 * must run first: it stores the Context that every preference read and write uses, fixes the app
 * time zone and sets up the database and the managers. loadUser then reads the saved user id from
 * the "MyPreferences" store and fills the public fields, which toBle, getBytes and getConfigBytes
 * read when they encode. clearUserSession saves id 0 and reloads, which empties those fields.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.Calibration;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.NotificationInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.profile.ProfileFactory;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared state is held in public fields that callers read and write directly; nothing here
 * synchronizes access to them apart from getInstance.
 */
public class Session
{
    /**
     * Values for connectionHost; a new Session starts at UNKNOWN, and no other value is set in
     * this class.
     */
    public enum ConnectionHost
    {
        UNKNOWN,
        CALIBRATION_HOME,
        CALIBRATION_RESULT,
        SETTINGS,
        CRACKER_SETTINGS,
        RECORD,
        FIRST_TIME,
        HOME,
        ;
    }

    /**
     * Null until setUp runs; every SharedPreferences access goes through it, so calling those
     * methods earlier throws a NullPointerException.
     */
    Context context;
    public User user;
    public Settings settings;
    public Calibration calibration;
    /**
     * Fixed by setUpTimeZone from the id saved on first setup, so it does not follow later changes
     * to the device's default zone.
     */
    public TimeZone appTimeZone;
    public DeviceInfo deviceInfo;
    public NotificationInfo notificationInfo;
    public boolean shouldSync;
    /**
     * Becomes true only after every manager in setUp has been set up, so it stays false if one of
     * those calls throws.
     */
    public boolean hasSetUp = false;

    public ConnectionHost connectionHost;

    /**
     * Set when the object is built; nothing in this class updates it afterwards.
     */
    public Date lastTouchTime = new Date();
    public Session()
    {
        hasSetUp = false;
        connectionHost = ConnectionHost.UNKNOWN;
    }

    public static final String TAG = "Session";

    // Singleton
    private static Session instance = null;
    /**
     * Creates the instance lazily on first call; the method-level lock keeps two threads from each
     * creating one. The constructor is still public, so other instances can exist beside this one.
     */
    public static synchronized Session getInstance()
    {
        if(null == instance) {
            instance = new Session();
        }

        return instance;
    }

    /**
     * Guarded by context rather than hasSetUp, so a second call does nothing even if the first one
     * threw part-way through the manager setup.
     */
    public void setUp( Context context )
    {
        if( this.context == null )
        {
            this.context = context;
            // The time zone is read here, after context is stored, because setUpTimeZone reads
            // preferences through that field.
            setUpTimeZone();

            // The database is set up before the managers, which come after it in a fixed order.
            GoUpDB.getInstance( context ).setUp();
            ActivityManager.getInstance().setUp( context );
            SleepManager.getInstance().setUp( context );
            RunManager.getInstance().setUp( context );
            UserManager.getInstance().setUp( context );
            DeviceManager.getInstance().setUp( context );
            FtpManager.getInstance().setUp( context );
            DeviceInfoManager.getInstance().setUp( context );
            ConnectionManager.getInstance().setUp( context );
            NotificationInfoManager.getInstance().setUp( context );
            RegistrationManager.getInstance().setUp( context );
            hasSetUp = true;
        }
    }

    /**
     * Uses commit, so the id is written synchronously before loadUser reads it back, which
     * clearUserSession depends on.
     */
    public void setPreferenceUserID( int userID )
    {
        SharedPreferences preference = this.context.getSharedPreferences( "MyPreferences", Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt("userID", userID);
        editor.commit();
    }

    /**
     * A saved id of 0, which is also the default when none is stored, means no user and clears all
     * five fields. For any other id the fields are replaced only when the user, settings and
     * calibration all load; otherwise the earlier values remain.
     */
    public void loadUser()
    {
        DLog.e(TAG, "loadUser(A)");
        SharedPreferences preference = this.context.getSharedPreferences( "MyPreferences", Context.MODE_PRIVATE );
        int userID = preference.getInt( "userID", 0 );
        DLog.e(TAG, "loadUser userID:" + userID);
        if( userID != 0 )
        {
            DLog.e(TAG, "loadUser(B)");
            User user = UserManager.getInstance().loadUser( userID );
            if( user != null )
            {
                DLog.e(TAG, "loadUser(C)");
                Settings settings = SettingsManager.getInstance().loadSettings( user );
                Calibration calibration = SettingsManager.getInstance().loadCalibration( user );
                DeviceInfo deviceInfo = DeviceInfoManager.getInstance().loadDeviceInfo( user );
                NotificationInfo notificationInfo = NotificationInfoManager.getInstance().loadNotificationInfo( user );

                String id = "deviceInfo is null";
                if(deviceInfo != null)
                {
                    id = "deviceInfo is not null, id:" + deviceInfo.deviceID + ", not a cracker";
                    if (deviceInfo.getDeviceType() == DeviceInfo.DeviceType.CRACKER) {
                        id = "deviceInfo is not null, id:" + deviceInfo.deviceID + ", is a cracker";
                    }
                }
                DLog.e(TAG, id );

                // Device info and notification info may be null and are still copied, but without
                // both settings and calibration none of the five fields change.
                if( settings != null && calibration != null )
                {
                    DLog.e(TAG, "loadUser(D)");
                    this.user = user;
                    this.settings = settings;
                    this.calibration = calibration;
                    this.deviceInfo = deviceInfo;
                    this.notificationInfo = notificationInfo;
                }

                // Uses the fields rather than the locals, so when the new records were rejected
                // the profile is applied to the values kept from before.
                if( this.deviceInfo != null && this.user != null && this.settings != null )
                {
                    ProfileFactory.getInstance().factory( this.deviceInfo ).apply( this.user, this.settings );
                    DLog.e(TAG, "alarm on" + this.settings.alarmOn);
                }
            }
        }
        else
        {
            this.user = null;
            this.settings = null;
            this.calibration = null;
            this.deviceInfo = null;
            this.notificationInfo = null;
        }
    }

    /**
     * Builds one of three packets, chosen by count 0, 1 or 2. Each packet starts with the ASCII
     * bytes of "SET" and is 20 bytes long. Any other count, or a missing user or settings, returns
     * an empty array. Multi-byte numbers are sent low byte first.
     */
    public byte[] toBle(int count) {
        boolean canStoreLB = false;
        boolean supportInchLB = false;

        // The unit rules for height and weight come from the device record held by DeviceManager,
        // not from this session's deviceInfo; when it is null both flags stay false and the metric
        // ranges apply.
        DeviceInfo source = DeviceManager.getInstance().deviceInfo;
        if (source != null) {
            supportInchLB = source.supportInchLB();
            canStoreLB = source.canStoreLB();
        }
        //set settings
        List<Byte> d = new ArrayList<Byte>();
        if(this.user != null && this.settings != null )
        {
            if (count == 0) {
                try {
                    // US-ASCII is a charset every Java platform must support, so this catch is not
                    // expected to run.
                    byte[] preamble = "SET".getBytes("US-ASCII");
                    AndUtils.appendBytes(d, preamble);
                } catch (UnsupportedEncodingException e) {
                }

                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                // The year is sent as its offset from 2000 in one byte, and the month is shifted
                // from Calendar's zero-based value to 1 to 12.
                int year = cal.get(Calendar.YEAR) - 2000;
                int month = cal.get(Calendar.MONTH) + 1;
                int day = cal.get(Calendar.DAY_OF_MONTH);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                int second = cal.get(Calendar.SECOND);

                d.add((byte) year); //Time and date
                d.add((byte) month);
                d.add((byte) day);
                d.add((byte) hour);
                d.add((byte) minute);
                d.add((byte) second);
                // Enum ordinals are sent directly, so reordering the constants in Settings changes
                // what the device receives.
                d.add((byte) this.settings.timeFormat.ordinal());
                d.add((byte) this.settings.display);
                DLog.e(TAG, "toBle " + this.settings.distanceUnit);
                d.add((byte) this.settings.distanceUnit.ordinal());
                d.add((byte) ((this.user.gender == User.Gender.MALE) ? 1 : 0)); //Gender
                // Age is clamped to 5..99; for example, an age of 3 is sent as 5.
                d.add((byte) Math.min(Math.max(this.user.getAge(), 5), 99)); //age
                // When the device can store LB, the height is in cm if it supports inch/LB or the
                // unit is KM, otherwise in inches, clamped to 53..241. Otherwise the height is
                // always in cm, clamped to 91..241. Each value fits in one unsigned byte.
                d.add((byte) ((canStoreLB)
                        ? Math.min(Math.max(
                        supportInchLB ? (int) UserManager.getInstance().getHeightInCM(this.user) :
                                this.settings.distanceUnit == Settings.DistanceUnit.KM ? (int) UserManager.getInstance().getHeightInCM(this.user) :
                                        (int) UserManager.getInstance().getHeightInInch(this.user),
                        53), 241)
                        : Math.min(Math.max((int) UserManager.getInstance().getHeightInCM(this.user), 91), 241))); //Uint 91-241
                // The weight follows the same unit choice as height, clamped to 20..65535 or
                // 20..251, and is sent in two bytes. For example, 300 becomes 0x2C then 0x01.
                int weight;
                if (canStoreLB) {
                    weight = Math.min(Math.max(supportInchLB ? (int) UserManager.getInstance().getWeightInKG(this.user) :
                                    this.settings.distanceUnit == Settings.DistanceUnit.KM ? (int) UserManager.getInstance().getWeightInKG(this.user) :
                                            (int) UserManager.getInstance().getWeightInLB(this.user),
                            20), 65535);
                } else {
                    weight = Math.min(Math.max((int) UserManager.getInstance().getWeightInKG(this.user), 20), 251); //uint 20-251
                }
                d.add((byte) (weight & 255)); //Weight(L)
                d.add((byte) ((weight >> 8) & 255)); //Weight(H)
                d.add((byte) ((this.settings.idleTimeOn) ? 1 : 0));
                d.add((byte) 0);
                // Packet 0 ends with a zero byte and the 0xFF terminator, for 20 bytes in all.
                d.add((byte) 0xFF);
            } else if (count == 1) {
                try {
                    byte[] preamble = "SET".getBytes("US-ASCII");
                    AndUtils.appendBytes(d, preamble);
                } catch (UnsupportedEncodingException e) {
                }

                // A set bit means the feature is off or not automatic: bit 7 is set when sleepAuto
                // is not 1, bit 6 when the alarm is off and bit 5 when vibration is off, and bit 4
                // carries the low bit of the date format ordinal. For example, sleepAuto 1, alarm
                // on, vibration off and date format ordinal 1 give 0x30.
                d.add((byte) (
                        ((this.settings.sleepAuto == 1 ? 0 : 1) & 0x1) << 7
                                | ((this.settings.alarmOn ? 0 : 1) & 0x1) << 6
                                | ((this.settings.vibrationOn ? 0 : 1) & 0x1) << 5
                                | (this.settings.dateFormat.ordinal() & 0x1) << 4));
                // timesFromTimeInterval is read as hour in element 0 and minute in element 1; the
                // same pair layout is used for every time setting below.
                int[] intArray = AndUtils.timesFromTimeInterval( this.settings.timeToBed );
                int hour = intArray[0];
                int minute = intArray[1];
                d.add((byte) hour);
                d.add((byte) minute);
                intArray = AndUtils.timesFromTimeInterval( this.settings.wakeUpTime );
                hour = intArray[0];
                minute = intArray[1];
                d.add((byte) hour);
                d.add((byte) minute);
                // The window is divided by 60 and capped at 59; for example, 1800 is sent as 30
                // and 7200 as 59.
                d.add((byte) Math.min(Math.max(this.settings.window / 60, 0), 59)); //not more than one hour
                intArray = AndUtils.timesFromTimeInterval( this.settings.goalSleep );
                hour = intArray[0];
                minute = intArray[1];
                d.add((byte) hour);
                d.add((byte) minute);
                // Steps are clamped to 0..90000 and sent in three bytes, since 90000 does not fit
                // in two. For example, 90000 (0x015F90) is sent as 0x90, 0x5F, 0x01.
                int goalSteps = Math.min(Math.max(this.settings.goalSteps, 0), 90000);
                d.add((byte) (goalSteps & 255));
                d.add((byte) ((goalSteps >> 8) & 255));
                d.add((byte) ((goalSteps >> 16) & 255));
                // Calories are clamped to 0..9999 and sent in two bytes. For example, 9999 is sent
                // as 0x0F, 0x27.
                int goalCalories = Math.min(Math.max(this.settings.goalCalories, 0), 9999);
                d.add((byte) (goalCalories & 255)); //Goal Calories(L)
                d.add((byte) ((goalCalories >> 8) & 255)); //Goal Calories(H)
                intArray = AndUtils.timesFromTimeInterval( this.settings.idleTime );
                hour = intArray[0];
                minute = intArray[1];
                d.add((byte) hour);
                d.add((byte) minute);
                // A 1 here marks packet 1 before the terminator, matching the 2 written for packet
                // 2.
                d.add((byte) (1));
                d.add((byte) 0xFF);
            } else if (count == 2) {
                try {
                    byte[] preamble = "SET".getBytes("US-ASCII");
                    AndUtils.appendBytes( d, preamble );
                } catch (UnsupportedEncodingException e) {
                }

                d.add((byte) ((this.settings.hourlyAlertOn) ? 1 : 0));
                int[] intArray = AndUtils.timesFromTimeInterval( this.settings.phoneAlertStartTime );
                int startHour1 = intArray[0];
                int startMinute1 = intArray[1];
                intArray = AndUtils.timesFromTimeInterval( this.settings.phoneAlertEndTime );
                int endHour1 = intArray[0];
                int endMinute1 = intArray[1];
                d.add((byte) startHour1); //Phone alert start time
                d.add((byte) startMinute1);
                d.add((byte) endHour1); //Phone alert end time
                d.add((byte) endMinute1);
                // Unlike packet 0, this packet always sends height in inches and weight in LB,
                // whatever the device flags say; the height is cast straight to one byte without
                // clamping.
                d.add((byte) UserManager.getInstance().getHeightInInch(this.user)); //Height in inch
                int weightLB = (int) UserManager.getInstance().getWeightInLB(this.user);
                d.add((byte) (weightLB & 255)); //Weight in LB(L)
                d.add((byte) ((weightLB >> 8) & 255)); //Weight in LB(H)
                d.add((byte) ((this.settings.location.ordinal()) & 255));
                d.add((byte) (1));
                int goalDistance;
                // With KM the stored goal is sent as is. Otherwise it is read as hundredths of a
                // mile, so 500 means 5.00 miles, converted through AndUtils.mileConvertToKm and
                // multiplied by 1000. Only the low 16 bits are sent.
                if (this.settings.distanceUnit == Settings.DistanceUnit.KM) {
                    goalDistance = this.settings.goalDistance;
                } else {
                    float goalDistanceInMile = this.settings.goalDistance / 100.0f;
                    DLog.e(TAG, "goalDistanceInMile:" + goalDistanceInMile);
                    goalDistance = (int) (AndUtils.mileConvertToKm(goalDistanceInMile)*1000.0f);
                    DLog.e(TAG, "goalDistance:" + goalDistance);
                }
                d.add((byte) (goalDistance & 255)); //Goal Distance(L)
                d.add((byte) ((goalDistance >> 8) & 255)); //Goal Distance(H)
                // Fills byte positions 15 to 17 of the packet with zeros, counted from 0 including
                // the "SET" prefix.
                for (int v = 15; v < 18; ++v) {
                    d.add((byte) 0);
                }

                d.add((byte) 2);
                d.add((byte) 0xFF);
            }
        }

        return AndUtils.toByteArray(d);
    }

    public void loadDeviceInfo(){
        if(this.user != null){
            this.deviceInfo = DeviceInfoManager.getInstance().loadDeviceInfo(this.user);
        }
    }

    public void clearUserSession()
    {
        Session.getInstance().setPreferenceUserID( 0 );
        Session.getInstance().loadUser();
    }

    private void setUpTimeZone()
    {
        SharedPreferences preference = this.context.getSharedPreferences( "MyPreferences", Context.MODE_PRIVATE );
        String timeZoneID = preference.getString( "timeZoneID", null );
        if( timeZoneID == null )
        {
            DLog.e(TAG, "timeZoneID:" + timeZoneID);
            timeZoneID = TimeZone.getDefault().getID();
            SharedPreferences.Editor editor = preference.edit();
            editor.putString("timeZoneID", timeZoneID);
            editor.commit();
        }

        this.appTimeZone = TimeZone.getTimeZone(timeZoneID);
        DLog.e( TAG, "timeZone:" + this.appTimeZone );
    }

    /**
     * Encodes the same three setting groups as toBle in one buffer, without the "SET" prefix and
     * with each group ended by 0xEE 0xEE. The buffer starts with the current date and time, which
     * is written whether or not a user is loaded. Both branches produce 60 bytes: 6 for the date
     * and time, then groups of 14, 20 and 20. ByteArrayOutputStream.write(int) keeps only the low
     * 8 bits, which is how the shifted writes split values into bytes.
     */
    public byte[] getBytes() {
        ByteArrayOutputStream s = new ByteArrayOutputStream();

        boolean canStoreLB = false;
        boolean supportInchLB = false;
        DeviceInfo source = DeviceManager.getInstance().deviceInfo;
        if (source != null) {
            supportInchLB = source.supportInchLB();
            canStoreLB = source.canStoreLB();
        }

        //set the date and time to current
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int year = cal.get(Calendar.YEAR) - 2000;
        int month = cal.get(Calendar.MONTH) + 1; //0 fo jan, so added 1
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);

        s.write(year); //last two char 2017->17, year = 17
        s.write(month); //01 - Jan., month = 1
        s.write(day); //today's day of month
        s.write(hour); //24 HR 13 = 1PM
        s.write(minute); //minutes
        s.write(second);

        //set settings
        if (this.user == null || this.settings == null) {
            //Write empty settings bytes for count 0
            byte[] emptySettings = new byte[12];
            s.write(emptySettings, 0, emptySettings.length);
            s.write(0xEE);
            s.write(0xEE);

            //Write empty settings bytes for count 1
            byte[] emptySettings1 = new byte[17];
            s.write(emptySettings1, 0, emptySettings1.length);
            s.write(1);
            s.write(0xEE);
            s.write(0xEE);

            //Write empty settings bytes for count 2
            byte[] emptySettings2 = new byte[17];
            s.write(emptySettings2, 0, emptySettings2.length);
            s.write(2);
            s.write(0xEE);
            s.write(0xEE);
        } else {
            //Write settings bytes for count 0
            s.write(this.settings.timeFormat.ordinal());
            s.write(this.settings.display);
            DLog.e(TAG, "toBle " + this.settings.distanceUnit);
            s.write(this.settings.distanceUnit.ordinal());
            s.write((this.user.gender == User.Gender.MALE) ? 1 : 0);
            s.write(Math.min(Math.max(this.user.getAge(), 5), 99)); //age
            // Height and weight use the same device-dependent unit choice and clamping as packet 0
            // of toBle.
            s.write((canStoreLB)
                    ? Math.min(Math.max(
                    supportInchLB ? (int) UserManager.getInstance().getHeightInCM(this.user) :
                            this.settings.distanceUnit == Settings.DistanceUnit.KM ? (int) UserManager.getInstance().getHeightInCM(this.user) :
                                    (int) UserManager.getInstance().getHeightInInch(this.user),
                    53), 241)
                    : Math.min(Math.max((int) UserManager.getInstance().getHeightInCM(this.user), 91), 241)); //Uint 91-241
            int weight;
            if (canStoreLB) {
                weight = Math.min(Math.max(supportInchLB ? (int) UserManager.getInstance().getWeightInKG(this.user) :
                                this.settings.distanceUnit == Settings.DistanceUnit.KM ? (int) UserManager.getInstance().getWeightInKG(this.user) :
                                        (int) UserManager.getInstance().getWeightInLB(this.user),
                        20), 65535);
            } else {
                weight = Math.min(Math.max((int) UserManager.getInstance().getWeightInKG(this.user), 20), 251); //uint 20-251
            }
            s.write(weight);
            s.write(weight >> 8);
            s.write(((this.settings.idleTimeOn) ? 1 : 0));
            s.write(0);
            s.write(0);
            s.write(0);
            s.write(0xEE);
            s.write(0xEE);

            //Write settings bytes for count 1
            s.write(
                    (((this.settings.sleepAuto == 1 ? 0 : 1) & 0x1) << 7
                            | (((this.settings.alarmOn ? 0 : 1) & 0x1) << 6)
                            | (((this.settings.vibrationOn ? 0 : 1) & 0x1) << 5)
                            | ((this.settings.dateFormat.ordinal() & 0x1) << 4)));
            int[] intArray = AndUtils.timesFromTimeInterval( this.settings.timeToBed );
            hour = intArray[0];
            minute = intArray[1];
            s.write(hour);
            s.write(minute);
            intArray = AndUtils.timesFromTimeInterval( this.settings.wakeUpTime );
            hour = intArray[0];
            minute = intArray[1];
            s.write(hour);
            s.write(minute);
            s.write(Math.min(Math.max(this.settings.window / 60, 0), 59)); //not more than one hour
            intArray = AndUtils.timesFromTimeInterval( this.settings.goalSleep );
            hour = intArray[0];
            minute = intArray[1];
            s.write(hour);
            s.write(minute);
            int goalSteps = Math.min(Math.max(this.settings.goalSteps, 0), 90000);
            s.write(goalSteps);
            s.write(goalSteps >> 8);
            s.write(goalSteps >> 16);
            int goalCalories = Math.min(Math.max(this.settings.goalCalories, 0), 9999);
            s.write(goalCalories); //Goal Calories(L)
            s.write(goalCalories >> 8); //Goal Calories(H)
            intArray = AndUtils.timesFromTimeInterval( this.settings.idleTime );
            hour = intArray[0];
            minute = intArray[1];
            s.write(hour);
            s.write(minute);
            s.write(0);
            s.write(0);
            s.write(1);
            s.write(0xEE);
            s.write(0xEE);

            //Write settings bytes for count 2
            s.write((this.settings.hourlyAlertOn) ? 1 : 0);
            intArray = AndUtils.timesFromTimeInterval( this.settings.phoneAlertStartTime );
            int startHour1 = intArray[0];
            int startMinute1 = intArray[1];
            intArray = AndUtils.timesFromTimeInterval( this.settings.phoneAlertEndTime );
            int endHour1 = intArray[0];
            int endMinute1 = intArray[1];
            s.write(startHour1); //Phone alert start time
            s.write(startMinute1);
            s.write(endHour1); //Phone alert end time
            s.write(endMinute1);
            s.write((int) UserManager.getInstance().getHeightInInch(this.user)); //Height in inch
            int weightLB = (int) UserManager.getInstance().getWeightInLB(this.user);
            s.write(weightLB); //Weight in LB(L)
            s.write(weightLB >> 8); //Weight in LB(H)
            s.write((this.settings.location.ordinal()) & 255);

            byte[] emptySettings = new byte[8];
            s.write(emptySettings, 0, emptySettings.length);

            s.write(2);
            s.write(0xEE);
            s.write(0xEE);
        }

        return s.toByteArray();
    }

    /**
     * Produces a 40-byte identity block: the name padded to 20 bytes, the model padded to 7, one
     * version byte, 10 serial bytes and two trailing zeros. Fields that cannot be filled are sent
     * as zeros, so the length stays the same.
     */
    public byte[] getConfigBytes()
    {
        ByteArrayOutputStream s = new ByteArrayOutputStream();

        String idName = "";
        if( this.user != null )
        {
            // With a user the name is "first last"; without one it stays empty and all 20 bytes
            // are zero padding.
            idName = this.user.firstName + " " + this.user.lastName;
        }

        byte[] idNameData = new byte[0];
        try {
            idNameData = idName.getBytes( "US-ASCII" );
        } catch (UnsupportedEncodingException e) {
        }

        // Names longer than 20 bytes are cut off, and shorter ones are padded with zero bytes up
        // to 20.
        int len = Math.min( 20, idNameData.length );
        s.write( idNameData, 0, len );

        byte[] paddedNameBytes = new byte[20 - len];
        s.write( paddedNameBytes, 0, paddedNameBytes.length );

        String modelNo = "";
        byte[] modelData = new byte[0];
        try
        {
            if( this.deviceInfo != null )
            {
                modelNo = this.deviceInfo.model;
            }

            // A leading 'M' is dropped before encoding. For example, "M1234" becomes "1234",
            // followed by three zero bytes to reach 7.
            if( modelNo.length() > 0 && modelNo.charAt(0) == 'M' )
            {
                modelNo = modelNo.substring( 1 );
            }

            modelData = modelNo.getBytes("US-ASCII");
        }
        catch( UnsupportedEncodingException e )
        {
        }

        len = Math.min( 7, modelData.length );
        s.write( modelData, 0, len );

        byte[] paddedModelBytes = new byte[7 - len];
        s.write( paddedModelBytes, 0, paddedModelBytes.length );

        // Only the low 8 bits of the version are written; 0 is sent without device info.
        s.write( this.deviceInfo != null ? this.deviceInfo.version : 0 );

        boolean validSerial = true;
        if( this.deviceInfo != null && this.deviceInfo.serialNo != null )
        {
            // The serial is expected to be seven digit groups separated by dashes, with the fourth
            // split into three two-digit parts. Because find() is used, the match may start
            // anywhere in the string. The pattern always has 7 groups, so the result rests on
            // whether find() matches.
            String regex = "(\\d+)-(\\d+)-(\\d+)-(\\d\\d)(\\d\\d)(\\d\\d)-(\\d+)";
            String serial = this.deviceInfo.serialNo;

            Pattern compiledRegex = Pattern.compile( regex );
            Matcher matcher = compiledRegex.matcher( serial );
            if( matcher.find() == false || matcher.groupCount() != 7 )
            {
                validSerial = false;
            }
            else {
                int year, month, day, seq;
                int hour, minute, second;
                // A digit group too long for an int makes parseInt throw NumberFormatException,
                // which this method does not catch.
                year = Integer.parseInt( matcher.group( 1 ) );
                month = Integer.parseInt( matcher.group( 2 ) );
                day = Integer.parseInt( matcher.group( 3 ) );
                hour = Integer.parseInt( matcher.group( 4 ) );
                minute = Integer.parseInt( matcher.group( 5 ) );
                second = Integer.parseInt( matcher.group( 6 ) );
                seq = Integer.parseInt( matcher.group( 7 ) );

                // Ten bytes in all: month, day and sequence take two bytes each, low byte first,
                // and the rest take one. For example, "7-3-4-010203-300" gives 7, 3, 0, 4, 0, 1,
                // 2, 3, 0x2C, 0x01.
                s.write( year );
                s.write( month );
                s.write( (month >> 8) );
                s.write( day );
                s.write( (day >> 8) );
                s.write( hour );
                s.write( minute );
                s.write( second );
                s.write( seq );
                s.write( (seq >> 8 ) );
            }
        }
        else
        {
            validSerial = false;
        }

        // A missing or non-matching serial is replaced by ten zero bytes, the same length as a
        // parsed one.
        if( validSerial == false )
        {
            byte[] serialData = new byte[10];
            s.write( serialData, 0, serialData.length );
        }

        // Two closing zero bytes end the block.
        s.write( 0 );
        s.write( 0 );

        return s.toByteArray();
    }
}
