/*
 * Static helpers for an Android app: display-unit and body-measure conversions, date arithmetic in
 * an explicit time zone, clock-style formatting of second counts, byte and text encoding, picture
 * file paths, and a few health estimates. The only state is the shared US-ASCII encoder and the
 * index constants, so no instance and no call order are needed. Some helpers build on others. The
 * 12-hour formatter falls back to the 24-hour one, and bytesFromString packs through toByteArray.
 * getAppDateFromSystemDate and dateFromAge rebuild dates through getDateByInt, and the external
 * picture paths are named after getAppName.
 */
package com.cynerix.goup.util;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.WindowManager;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;

public class AndUtils {
    /**
     * Single encoder shared by every isPureAscii call; it is created once when the class loads.
     */
    static CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
    public static final String TAG = "AndUtils";

    /**
     * Positions of the fields in the array returned by timeArrayByDate, so callers can write
     * arr[HOUR] rather than arr[3].
     */
    public static final int YEAR = 0;
    public static final int MONTH = 1;
    public static final int DAY = 2;
    public static final int HOUR = 3;
    public static final int MINUTE = 4;
    public static final int SECOND = 5;

    public static boolean isIntNumber(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static float convertDpToPixels(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is the scale from dp to pixels. At 320 dpi it is 2, so 10 dp gives 20
        // px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    public static boolean isEnLanguage() {
        return (Locale.getDefault().getDisplayLanguage() + "").equalsIgnoreCase("English");
    }
    public static boolean isChinese() {
        return (Locale.getDefault().getDisplayLanguage() + "").equalsIgnoreCase("中文");
    }
    public static float convertPixelsToSp(float px, Context context) {
        // Uses scaledDensity rather than densityDpi, so the user's font-size setting affects the
        // result, unlike the dp conversions.
        float sp = px / context.getResources().getDisplayMetrics().scaledDensity;
        return sp;
    }

    public static float convertSpToPixels(float sp, Context context) {
        float px = sp * context.getResources().getDisplayMetrics().scaledDensity;
        return px;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting also counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public static String stringFromFileSize(float fileSize) {
        // Each step divides by 1024. The threshold is 1023, not 1024, so 1023 bytes is shown as
        // "1.0KB". For example, 1500 becomes 1.46 and prints "1.5KB". Anything of 1023 GB or more
        // stays in GB.
        if (fileSize < 1023)
            return String.format("%dbytes", (int) fileSize);
        fileSize = fileSize / 1024;
        if (fileSize < 1023)
            return String.format("%1.1fKB", fileSize);
        fileSize = fileSize / 1024;
        if (fileSize < 1023)
            return String.format("%1.1fMB", fileSize);
        fileSize = fileSize / 1024;
        return String.format("%1.1fGB", fileSize);
    }

    public static String md5(String input) {
        String md5 = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            digest.update(input.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            // OR with 0x100 keeps a leading zero, then drop the extra digit
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString((0xFF & messageDigest[i]) | 0x100).substring(1, 3));
            md5 = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

    public static double getScreenInches(Context context) {
        double inches = 0.0;
        try {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display d = wm.getDefaultDisplay();
            d.getMetrics(dm);
            // Pixels divided by dots per inch give the physical width and height in inches. The
            // diagonal then follows by Pythagoras.
            float width = dm.widthPixels / dm.xdpi;
            float height = dm.heightPixels / dm.ydpi;
            inches = Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2));
        } catch (Exception e) {
        }
        return inches;
    }

    public static String getHttpContent(String url) {
        String response = null;
        AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
        HttpUriRequest request = new HttpGet(url);

        HttpParams parameters = new BasicHttpParams();
        // Both the socket read and the connection attempt give up after 5 seconds.
        HttpConnectionParams.setSoTimeout(parameters, 5000);
        HttpConnectionParams.setConnectionTimeout(parameters, 5000);
        request.setParams(parameters);
        try {
            HttpResponse httpResponse = httpClient.execute(request);

            HttpEntity resEntity = httpResponse.getEntity();
            if (resEntity != null)
                response = EntityUtils.toString(resEntity);
        } catch (IOException e) {
            // On an IOException the result stays null, the same as when the response has no
            // entity.
            Log.e("getHttpContent", "connect failed");

        }
        // The client is closed after both success and IOException, because the catch does not
        // return early.
        httpClient.close();
        return response;
    }

    public static Date parseDate(String dateString) {
        Date date = new Date();
        // The pattern has no zone set, so the text is read in the device's default time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date = df.parse(dateString);
        } catch (ParseException e) {
        }
        return date;
    }

    public static Date dateFromString(String time) {
        Date date = new Date();
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // Reads the text as GMT. It pairs with stringFromDate, which writes the same pattern in
        // GMT, so the two round-trip down to the millisecond.
        utc.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            date = utc.parse(time);
        } catch (ParseException e) {
        }
        return date;
    }

    public static String stringFromDate(Date date) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        utc.setTimeZone(TimeZone.getTimeZone("GMT"));
        String str = utc.format(date);
        return str;
    }

    /**
     * Returns the instant of midnight that starts the date's day as seen in the given zone, not in
     * the device zone.
     */
    public static Date getNormalizedDate(Date date, TimeZone timeZone) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(timeZone);
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
    public static Date getNormalizedWeek(Date date, TimeZone timeZone) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(timeZone);
        c.setTime(date);
        // 1 is Calendar.SUNDAY. The calendar keeps its week, so which Sunday comes back depends on
        // the default locale's first day of the week: it can be the one before or the one after
        // the date.
        c.set(Calendar.DAY_OF_WEEK, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date getNormalizedMonth(Date date, TimeZone timeZone) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(timeZone);
        c.setTime(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date getDateOffsetDay(Date date, int offsetDay, TimeZone timeZone) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(timeZone);
        c.setTime(date);
        // Adding in the given zone moves by calendar days. The wall-clock time is kept even across
        // a daylight-saving change.
        c.add(Calendar.DAY_OF_MONTH, offsetDay);
        return c.getTime();
    }

    public static Date getDateOffsetMonth(Date date, int offsetMonth, TimeZone timeZone) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(timeZone);
        c.setTime(date);
        // Calendar.add clamps to the end of a short month. Adding one month to the 31st of a month
        // lands on the last day of the following month.
        c.add(Calendar.MONTH, offsetMonth);
        return c.getTime();
    }

    public static Date getDateOffsetMinute(Date date, int offsetMinute, TimeZone timeZone) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(timeZone);
        c.setTime(date);
        c.add(Calendar.MINUTE, offsetMinute);
        return c.getTime();
    }

    /**
     * monthOfYear is 1-based and is converted to Calendar's 0-based index below. Every field down
     * to the millisecond is set, so nothing from the current time remains.
     */
    public static Date getDateByInt(int year, int monthOfYear, int dayOfMonth, TimeZone timezone) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(timezone);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, monthOfYear - 1);
        c.set(Calendar.DATE, dayOfMonth);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date date = c.getTime();
        return date;
    }

    /**
     * Same as the date-only overload, but the time of day is supplied; milliseconds are still
     * cleared.
     */
    public static Date getDateByInt(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute, int second, TimeZone timezone) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(timezone);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, monthOfYear - 1);
        c.set(Calendar.DATE, dayOfMonth);
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, 0);
        Date date = c.getTime();
        return date;
    }

    public static int[] timeArrayByDate(Date date, TimeZone timeZone) {
        Calendar c = Calendar.getInstance();
        // The zone is set after the instant, and the calendar recomputes its fields for the new
        // zone. The get calls therefore read the wall clock in timeZone.
        c.setTime(date);
        c.setTimeZone(timeZone);
        return new int[]{
                c.get(Calendar.YEAR) - 2000,
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND)
        };
    }

    /**
     * timeInterval is seconds since midnight. In 12-hour mode 48600 s gives hours 13, so it prints
     * "01:30 PM". Hour 12 stays as 12 with PM. Hours below 12, including 0, keep their value with
     * AM. Other formats fall through to the 24-hour text.
     */
    public static String stringFromTimeInterval(long timeInterval, Settings.TimeFormat timeFormat) {
        String str;
        if (timeFormat == Settings.TimeFormat.FORMAT_12) {
            int hours, minutes, seconds;
            int intInterval = (int) timeInterval;
            seconds = intInterval % 60;
            minutes = (intInterval / 60) % 60;
            hours = (intInterval / 3600);
            String special = "AM";
            if (hours > 12) {
                hours -= 12;
                special = "PM";
            } else if (hours == 12)
                special = "PM";
            str = String.format("%02d:%02d", hours, minutes);
            str += " " + special;
        } else {
            str = stringFromTimeInterval(timeInterval);
        }
        return str;
    }

    /**
     * Like the 12-hour branch above, but the hour is space-padded and the PM text comes from a
     * string resource. Before noon the suffix is empty, so the text ends with a space.
     */
    public static String stringFromTimeIntervalNoPad(Context c, long timeInterval, Settings.TimeFormat timeFormat) {
        String str;
        if (timeFormat == Settings.TimeFormat.FORMAT_12) {
            int hours, minutes, seconds;
            int intInterval = (int) timeInterval;
            seconds = intInterval % 60;
            minutes = (intInterval / 60) % 60;
            hours = (intInterval / 3600);
            String special = "";
            if (hours > 12) {
                hours -= 12;
                special = c.getResources().getString(R.string.pm);
            } else if (hours == 12)
                special = c.getResources().getString(R.string.pm);
            str = String.format("%2d:%02d", hours, minutes);
            str += " " + special;
        } else {
            str = stringFromTimeInterval(timeInterval);
        }
        return str;
    }


    /**
     * %2d pads the hour with a space rather than a zero: 3725 s prints " 1:02".
     */
    public static String stringFromTimeIntervalNoPad(long timeInterval) {
        String str;
        int hours, minutes, seconds;
        int intInterval = (int) timeInterval;
        seconds = intInterval % 60;
        minutes = (intInterval / 60) % 60;
        hours = (intInterval / 3600);
        str = String.format("%2d:%02d", hours, minutes);
        return str;
    }

    /**
     * 3725 s is 1 h 2 min 5 s and prints "01:02". Seconds are dropped, and hours do not wrap at
     * 24, so 90000 prints "25:00". The long is cast to int first.
     */
    public static String stringFromTimeInterval(long timeInterval) {
        String str;
        int hours, minutes, seconds;
        int intInterval = (int) timeInterval;
        seconds = intInterval % 60;
        minutes = (intInterval / 60) % 60;
        hours = (intInterval / 3600);
        str = String.format("%02d:%02d", hours, minutes);
        return str;
    }


    /**
     * 3725 s prints "01:02:05".
     */
    public static String stringFromTimeIntervalWithSec(long timeInterval) {
        String str;
        int hours, minutes, seconds;
        int intInterval = (int) timeInterval;
        seconds = intInterval % 60;
        minutes = (intInterval / 60) % 60;
        hours = (intInterval / 3600);
        str = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        return str;
    }
    /**
     * 3725 s prints " 1:02:05", with the hour space-padded.
     */
    public static String stringFromTimeIntervalWithSecNoPad(long timeInterval) {
        String str;
        int hours, minutes, seconds;
        int intInterval = (int) timeInterval;
        seconds = intInterval % 60;
        minutes = (intInterval / 60) % 60;
        hours = (intInterval / 3600);
        str = String.format("%2d:%02d:%02d", hours, minutes, seconds);
        return str;
    }


    /**
     * Returns {hours, minutes, seconds}. For example, 3725 gives {1, 2, 5}.
     */
    public static int[] timesFromTimeInterval(long timeInterval) {
        int hours, minutes, seconds;
        int intInterval = (int) timeInterval;
        seconds = intInterval % 60;
        minutes = (intInterval / 60) % 60;
        hours = (intInterval / 3600);
        int[] times = new int[3];
        times[0] = hours;
        times[1] = minutes;
        times[2] = seconds;
        return times;
    }

    public static float dirtyAChartEngineFixBottom(Context context, float bottom) {
        // The exact float comparison works because 1.5 is exactly representable. At that density
        // the bottom margin is scaled by 24/28, so 28 becomes 24. Other densities return it
        // unchanged.
        if (context.getResources().getDisplayMetrics().density == 1.5) {
            bottom = bottom * 24 / 28;
        }
        return bottom;
    }

    public static boolean isMainThread() {
        // True only when the calling thread's looper is the main looper. Threads without a looper
        // get null and therefore false.
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            // The match must cover the whole sequence, not just part of it.
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public static String stringFromBytes(byte[] message) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < message.length; i++) {
            // %02x on a Byte prints its unsigned two-digit form, so -1 appears as "ff". Each byte
            // is followed by a space, so the text has a trailing space.
            result.append(String.format("%02x ", message[i]));
        }
        return result.toString();
    }

    /**
     * Adds to the caller's list in place and returns that same list, for chaining.
     */
    public static List<Byte> appendBytes(List<Byte> bList, byte[] bs) {
        for (int i = 0; i < bs.length; i++) {
            bList.add(bs[i]);
        }
        return bList;
    }

    public static int getAge(Date date) {
        Calendar today = Calendar.getInstance();
        Calendar birthDate = Calendar.getInstance();
        birthDate.setTime(date);
        // A date after now is rejected with an exception.
        if (birthDate.after(today)) {
            throw new IllegalArgumentException("Can't be born in the future");
        }
        // Starts from the difference in calendar years and subtracts one if this year's birthday
        // is judged not yet reached. The tests are: birth month after the current month; or the
        // birth day of year more than 3 days after today's; or the same month with a later day of
        // month. For example, with a birthday later this month, the last test takes one year off.
        int age = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
        if (((birthDate.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR) > 3) ||
                (birthDate.get(Calendar.MONTH) > today.get(Calendar.MONTH )))){
            age--;
        } else if ((birthDate.get(Calendar.MONTH) == today.get(Calendar.MONTH )) && (birthDate.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    public static byte[] toByteArray(List<Byte> bList) {
        // Boxes the list into a Byte[] and unboxes it through ArrayUtils; the order is kept.
        return ArrayUtils.toPrimitive(bList.toArray(new Byte[bList.size()]));
    }

    public static String getAppName(Context context) {
        Resources appR = context.getResources();
        // Looks the name up by the resource name "app_name" in the app's own package. If no such
        // resource exists, the identifier is 0 and getText throws Resources.NotFoundException.
        CharSequence txt = appR.getText(appR.getIdentifier("app_name", "string", context.getPackageName()));
        return txt.toString();
    }

    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        // Copies in 1 KB chunks until read returns -1; an existing dst is overwritten.
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    public static void deleteExternalPathFromUserId(Context context, int userId) {
        deleteExternalPathByString(context, "" + userId);
    }

    public static void deleteExternalPathByString(Context context, String str) {
        // This is the same folder that getPictureExternalPathByString creates. The picture is
        // deleted first, because File.delete on a directory only succeeds once it is empty.
        File root = new File(Environment.getExternalStorageDirectory() + File.separator + getAppName(context) + "_temp");
        File file = new File(root + "/" + str + ".jpg");
        if (file.exists()) file.delete();
        if (root.exists()) root.delete();
    }

    public static File getPhotoExternalPathFromUserId(Context context, int userId) {
        return getPictureExternalPathByString(context, "" + userId);
    }

    public static File getPictureExternalPathByString(Context context, String str) {
        // Only the last folder is created (mkdir, not mkdirs). The returned .jpg file itself is
        // not created.
        File root = new File(Environment.getExternalStorageDirectory() + File.separator + getAppName(context) + "_temp");
        if (!root.exists()) {
            root.mkdir();
        }
        return new File(root + "/" + str + ".jpg");
    }

    public static File getPhotoPathFromUserId(Context context, int userId) {
        return getPicturePathByString(context, "" + userId);
    }

    public static File getPicturePathByString(Context context, String string) {
        // Lives in the app's private data directory rather than on external storage, so no storage
        // permission is involved.
        File root = new File(context.getApplicationInfo().dataDir + "/user_images");
        if (!root.exists()) {
            root.mkdir();
        }
        return new File(root + "/" + string + ".jpg");
    }

    public static float getBmi(float weight, float height) {
        // Height is divided by 100 before squaring, so it is taken in centimetres. For example, 70
        // kg at 175 cm gives 70 / 1.75² ≈ 22.86.
        return (float) (weight * 1f / Math.pow(height * 1f / 100, 2d));
    }

    public static long getExerciseTime(float age, com.cynerix.goup.model.User.Gender gender, int trans) {
        // The trans argument is reassigned here, so the result depends only on age and gender.
        // Example: a male aged 30 gets 5 steps, so 900 + 5·300 = 2400 s. A female aged 23 or
        // younger gets the 900 s base.
        trans = (gender == com.cynerix.goup.model.User.Gender.FEMALE) ? (int) age - 23 : (int) age  - 25;
        trans = Math.max(trans, 0);
        long invTime = 15 * 60;
        for (int i = 0; i < trans; i++) {
            invTime += 5 * 60;
        }
        return invTime;
    }

    public static float getCalories(int age, com.cynerix.goup.model.User.Gender gender, float weight, float height) {
        float bmr = 0;
        if (gender == User.Gender.FEMALE) {
            bmr = (float) (655.0 + (9.56 * weight) + (1.85 * height) - (4.68 * age));
        } else {
            bmr = (float) (66f + (13.75f * weight) + (5.0f * height) - (6.76 * age));
        }
        // Worked case, male, weight 70, height 175, age 30: bmr = 66 + 962.5 + 875 − 202.8 =
        // 1700.7. Then 1700.7 × 35.2 / 24 ≈ 2494.4.
        float calories = (float)((bmr * 35.2) / 24.0);
        return calories;
    }

    public static int cmConvertToInchByRound(float cm, int round) {
        // round is a BigDecimal rounding-mode constant. For example, 180 cm is 70.87 in, which
        // ROUND_HALF_UP turns into 71.
        BigDecimal b = new BigDecimal(cm * (0.39370078f));
        return b.setScale(0, round).intValue();
    }

    public static String cmConvertToFeet(float cm) {
        float totalInch = cm * (0.39370078f);
        // The cast applies before the division, so feet is the truncated inch count divided by 12.
        // Inches are truncated, not rounded: 180 cm (70.87 in) gives "5 ft 10 in".
        int ft = (int) (totalInch) / 12;
        int inch = (int) (totalInch % 12);
        return ft + " ft " + inch + " in";
    }
    public static String ftLongStringFromInch(float inch,Context c){
        // inch is already a length in inches. For example, 70.9 gives 5 feet and 10 inches, both
        // truncated.
        int ft = (int) (inch) / 12;
        int n = (int) (inch % 12);
        return ft + " "+c.getResources().getText(R.string.ft)+" " + n + " "+c.getResources().getText(R.string.in);
    }

    public static String cmConvertToFeet(float cm, Context c) {
        float totalInch = cm * (0.39370078f);
        int ft = (int) (totalInch) / 12;
        int inch = (int) (totalInch % 12);
        // Same split as the plain version, but the unit words come from string resources.
        return ft + " "+c.getResources().getText(R.string.ft)+" " + inch + " "+c.getResources().getText(R.string.in);
    }

    public static String cmConvertToFeetInUpper(float cm) {
        float totalInch = cm * (0.39370078f);
        int ft = (int) (totalInch) / 12;
        int inch = (int) (totalInch % 12);
        // Note the two spaces between the feet and the inch parts.
        return ft + " FT  " + inch + " IN";
    }


    public static String cmConvertToFeetInUpper(Context context, float cm) {
        float totalInch = cm * (0.39370078f);
        int ft = (int) (totalInch) / 12;
        int inch = (int) (totalInch % 12);
        // Uses the upper-case FT and IN string resources, with the same two-space gap as the plain
        // upper-case version.
        return ft + " "+context.getResources().getString(R.string.FT)+"  " + inch + " "+context.getResources().getString(R.string.IN);
    }

    public static int ftinConvertToCM(int ft, int inch) {
        float totalInch = ft * 12f + inch;
        // Scale 0 with ROUND_HALF_UP rounds to whole centimetres: 5 ft 10 in is 70 in,
        // 177.8 cm, returned as 178.
        BigDecimal b = new BigDecimal(totalInch / 0.39370078f);
        return b.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
    }

    public static float cmConvertToInch(float cm) {
        return cm * (0.39370078f);
    }

    public static float inchConvertToCM(float inch) {
        return inch / 0.39370078f;
    }

    public static float kgConvertToLb(float kg) {
        return kg * 2.2046225f;
    }

    public static float lbConvertToKG(float lb) {
        return lb / 2.2046225f;
    }


    public static float paceFromSpeed(float speed) {
        // For speed 12 this gives 60/12 × 10 = 50. Zero or negative speed gives 0 instead of
        // dividing.
        return (speed > 0 ? (1f * 60 / (1f * speed)) * 10 : 0);
    }

    public static float speedFromPace(float pace) {
        // This has no factor of 10, so speedFromPace(paceFromSpeed(s)) yields s/10. A non-positive
        // pace gives 0.
        return (pace > 0 ? (60f / pace) : 0);
    }

    public static float mileConvertToKm(float mile) {
        return mile * 1.609344f;
    }

    public static float mileConvertToM(float mile) {
        // Divides by the km-to-mile factor rather than multiplying by 1.609344, so 1 mile ≈
        // 1609.34 m.
        return mile / 0.6213712f * 1000;
    }

    public static float kmConvertToMile(float km) {
        return km * 0.6213712f;
    }

    public static float mConvertToMile(float m) {
        return m * 1f / 1000 * 0.6213712f;
    }

    public static String dateStringFromCustomFormat(Date date, TimeZone tz) {
        // Only the AM/PM marker is formatted here, in the US locale and the given zone, so the
        // comparison with "pm" does not depend on language.
        SimpleDateFormat df = new SimpleDateFormat("a", Locale.US);
        df.setTimeZone(tz);
        String timeResult = "";
        // Afternoon times get the marker, as in "1:05 PM". Morning times get none, as in "9:05".
        // In a Chinese default locale the device locale's marker text is used instead.
        if (df.format(date).toLowerCase().equals("pm")) {
            SimpleDateFormat format = new SimpleDateFormat("h:mm a", Locale.US);
            if(isChinese()) format = new SimpleDateFormat("h:mm a");
            format.setTimeZone(tz);
            timeResult = format.format(date);
        } else {
            SimpleDateFormat format = new SimpleDateFormat("h:mm", Locale.US);
            if(isChinese()) format = new SimpleDateFormat("h:mm");
            format.setTimeZone(tz);
            timeResult = format.format(date);
        }
        return timeResult;
    }

    public static int daysBetween(Date date1, Date date2) {
        DateTime start = new DateTime(date1.getTime());
        // Both instants use Joda's default zone. The count is whole days, truncated, and negative
        // when date2 is before date1.
        DateTime end = new DateTime(date2.getTime());
        return Days.daysBetween(start, end).getDays();
    }

    public static String stringByAddingPercentEscapesUsingEncoding(String input, String encoding) throws UnsupportedEncodingException {
        byte[] bytes = input.getBytes(encoding);
        StringBuilder sb = new StringBuilder(bytes.length);
        for (int i = 0; i < bytes.length; ++i) {
            // Converts the signed byte to 0–255 so that UTF-8 continuation bytes compare above
            // 127.
            int def = (bytes[i] < 0) ? (bytes[i] + 256) : bytes[i];
            // The escaped set is control characters, space and bytes ≥127, plus " % < > [ \ ] ^ `
            // { | }. Reserved URL characters such as / ? & = # are kept as they are. For example,
            // "a b" becomes "a%20b", and "é" in UTF-8 becomes "%C3%A9".
            if (def <= 32 ||
                    def >= 127 || def == 34 || def == 37 || def == 60 || def == 62 || def == 91 || def == 92 || def == 93 || def == 94 || def == 96 || def == 123 || def == 124 || def == 125)
                sb.append(String.format("%%%02X", def));
            else
                sb.append((char) bytes[i]);
        }
        return sb.toString();
    }

    public static float getPositiveNumberFromString(String str) {
        // Keeps only digits and dots, so the sign is lost: "-3.5 kg" gives 3.5. Text with more
        // than one dot, such as "1.2.3", makes parseFloat throw NumberFormatException. Text with
        // no digits gives 0.
        str = str.replaceAll("[^\\d.]", "");
        float t = 0;
        if (str.trim().length() > 0) {
            t = Float.parseFloat(str);
        }
        return t;
    }

    public static String getNameFromContactNumber(Context context, String number) {
        // A null or empty number is replaced by a placeholder text, which is also what comes back
        // if no contact matches.
        if (number == null || number.length() <= 0) number = "Unknown Number";
        if (context == null) {
            DLog.e("phone", "context is null :" + number);
            return number;
        }
        DLog.e("phone", "contactNumber 0 :" + number);
        String contactName = null;
        // Without contact permission no lookup is made, and the number itself is returned.
        if (Permissions.hasContactPermission(context)) {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor cursor = context.getContentResolver().query(uri, new String[]{
                            ContactsContract.PhoneLookup.DISPLAY_NAME
                    },
                    null,
                    null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                // Takes the first match only.
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
            DLog.e("phone", "contactNumber 1 :" + number);
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        if (contactName == null)
            contactName = number;
        return contactName;
    }

    public static Date getAppDateFromSystemDate(Date date, TimeZone tz) {
        Calendar c = Calendar.getInstance();
        // Reads the wall-clock fields in the device's default zone and rebuilds the same fields in
        // tz. 10:00 on the device becomes 10:00 in tz, a different instant, and milliseconds are
        // dropped.
        c.setTime(date);
        return getDateByInt(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), tz);
    }

    public static boolean isPureAscii(String v) {
        return asciiEncoder.canEncode(v);
    }

    public static long intervalFromTimes(int hours, int minutes) {
        // 1 h 30 min gives 5400 s.
        return hours * 60 * 60 + minutes * 60;
    }


    public static byte[] bytesFromString(String s, int size) {
        int code;
        // The result is cut to size bytes and is not padded, so its length is min(size,
        // s.length()).
        int count = Math.min(size, s.length());
        List<Byte> bList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            code = s.charAt(i);
            DLog.e(TAG, "code:" + code);
            // printable ASCII is kept, anything else becomes '|'
            if (code >= 32 && code < 128)
                bList.add((byte) (code & 0xff));
            else
                bList.add((byte) '|');
        }

        return toByteArray(bList);
    }

    public static Date dateFromAge(int age) {
        Date today = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        // Midnight on January 1 of the year that is age years before the current one, in the
        // default zone.
        return AndUtils.getDateByInt(c.get(Calendar.YEAR) - age, 1, 1, TimeZone.getDefault());
    }

    public static int calculateRunStride(int runSetting) {
        // Piecewise on the setting: 170 → 170 − 100 + 12 = 82, 165 → 83, 164 → 164 − 98 + 18 = 84,
        // 128 → 48. Anything below 128 is fixed at 48.
        return runSetting < 128 ? 48 : (runSetting > 169 ? (runSetting - 100 + 12) : runSetting > 164 ? (runSetting - 100 + 18) : (runSetting - 98 + 18));
    }

    public static int calculateWalkStride(int walkSetting) {
        // The two upper branches compute the same value, so 165 → 65 and 170 → 70. 164 → 66, 128 →
        // 30, and anything below 128 gives 30.
        return walkSetting < 128 ? 30 : (walkSetting > 169 ? (walkSetting - 100) : walkSetting > 164 ? (walkSetting - 100) : walkSetting - 98);
    }

    public static long goalSleepFromAge(int age ){
        int hour = 8;
        if( age >= 5 && (age <=9 ) ){
            hour = 12;
        }
        else if( age >= 10 && (age <=12 ) ){
            hour = 10;
        }
        else if( age >= 13 && (age <=20 ) ){
            hour = 9;
        }
        else if( age >= 21 && (age <=30 ) ){
            hour = 8;
        }
        else if( age >= 31 && (age <=60 ) ){
            hour = 7;
        }
        else if( age > 60 ){
            hour = 6;
        }
        else
            hour = 6;
        // Returned in seconds: 8 hours is 28800.
        return ( hour * 60 * 60);
    }
    }
