/*
 * Stores the user's runs in the run table and turns them back into summaries, per-minute speed
 * records and device-style byte packets. parseData decodes a 60-byte summary packet into a run
 * row, either updating the row with the same start time or inserting a new one. It also sets the
 * temp fields that parseDetailData or parseDetailData104 then use to build that run's
 * comma-separated speed record, so parseData must come first for each run. The read methods filter
 * by the Session user and a normalized day or month range. getRunInfo and getRunInfoByIndex add
 * goal percentages from Settings, and getBytes re-encodes a day's runs in the layout parseData
 * reads.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.RunInfo;
import com.cynerix.goup.model.RunRecord;
import com.cynerix.goup.model.Settings;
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
 * Used as a lazily created singleton; setUp must supply a Context before any database method runs,
 * because each one passes that context to GoUpDB.getInstance.
 */
public class RunManager {

	public static final String TAG = RunManager.class.getSimpleName();

	/*
	 * for saving detail data temporary
	 */
	private int tempNoOfMinutes, tempNoOfMinutesAdded, tempAverageSpeed;
	/**
	 * Collects parseDetailData104 output across packets; it is created when the first minute of a
	 * run is written and cleared once the record is stored.
	 */
	private StringBuilder tempString;

	private static RunManager instance;
	private Context context;
	/**
	 * Captured once when the singleton is built. parseData and getBytes instead read Session's
	 * zone at call time.
	 */
	protected TimeZone timeZone = Session.getInstance().appTimeZone;

	public synchronized static RunManager getInstance() {
		if (instance == null) {
			instance = new RunManager();
		}
		return instance;
	}

	/**
	 * Returns today's normalized date if the given date lies after it, otherwise the given date.
	 */
	private Date replaceByTodayIfNeeded(Date date) {
		Date today = AndUtils.getNormalizedDate(new Date(), timeZone);
		if (today.compareTo(date) < 0) {
			return today;
		}
		return date;
	}

	/**
	 * Sums every run whose start_time lies in [fromDate, toDate) and turns distance, time,
	 * calories and steps into per-day averages. Returns all zeros and null times when there is no
	 * user or no row.
	 */
	private RunInfo getRunInfo(Date fromDate, Date toDate) {
		Date startTime = null;
		Date endTime = null;
		int distance = 0, calories = 0, steps = 0;
		float pace = 0, speed = 0;
		long exerciseTime = 0;
		int exerciseGoalPercentage = 0, distanceGoalPercentage = 0;
		User user = Session.getInstance().user;
		// get composite results
		if (user != null) {
			String from;
			String to;

			from = AndUtils.stringFromDate(fromDate);
			to = AndUtils.stringFromDate(toDate);

			GoUpDB db = GoUpDB.getInstance(context);
			SQLiteDatabase sqlLiteDB = db.getWritableDatabase();

			String query = String
					.format("SELECT start_time, end_time, average_speed, distance, exercise_time, calories, step FROM run WHERE ");
			query += "start_time >= '" + from + "' and start_time < '" + to + "' and ";
			query += "user_id = " + user.userID;
			Cursor c = sqlLiteDB.rawQuery(query, null);
			// Speed is a distance-weighted harmonic mean: total distance divided by the sum of
			// distance/speed. For 1000 at speed 50 and 3000 at speed 100, totalSpeed = 20 + 30 =
			// 50 and speed = 4000 / 50 = 80. Runs with speed 0 are left out.
			double totalSpeed = 0, totalSpeedCount = 0, totalDistanceForSpeed = 0;
			Date tempDate = null;
			while (c.moveToNext()) {
				Date date = AndUtils.dateFromString(c.getString(0));
				if (startTime == null) {
					startTime = date;
				}
				endTime = AndUtils.dateFromString(c.getString(1));
				int speedTmp = c.getInt(2);
				double distanceTmp = 1.0 * c.getInt(3);
				distance += distanceTmp;
				exerciseTime += c.getLong(4);
				calories += c.getInt(5);
				steps += c.getInt(6);
				if (speedTmp > 0) {
					totalDistanceForSpeed += distanceTmp;
					totalSpeed += distanceTmp / speedTmp;
					totalSpeedCount += speedTmp;
				}
				if (tempDate == null) {
					tempDate = AndUtils.getNormalizedDate(date, timeZone);
				}
				else {
					Date normalizeDate = AndUtils.getNormalizedDate(date, timeZone);
					if (tempDate.equals(normalizeDate)) {
						continue;
					}
					else {
						tempDate = normalizeDate;
					}
				}
			}
			// Averages over the days in the range; rounding adds 0.5, so 250 calories over 7 days
			// gives 35.7 + 0.5 → 36. exerciseTime uses integer division and truncates. If
			// daysBetween is not positive, the totals are kept.
			int noOfDays = AndUtils.daysBetween(fromDate, toDate);
			if (noOfDays > 0) {
				exerciseTime /= noOfDays;
				calories = (int) (1.0 * calories / noOfDays + 0.5);
				distance = (int) (1.0 * distance / noOfDays + 0.5);
				steps = (int) (1.0 * steps / noOfDays + 0.5);
			}
			if (totalSpeed > 0) {
				speed = (float) (totalDistanceForSpeed / totalSpeed);
			}
			else {
				speed = (float) totalSpeedCount;
			}

			pace = AndUtils.paceFromSpeed(speed);
			// speed is saved (average) as number*10
			speed *= 10;
			c.close();
		}
		Settings settings = Session.getInstance().settings;
		if (settings != null) {
			long goalExerciseTime = settings.goalExerciseTime;
			int goalDistance = settings.goalDistance;
			// Percentages truncate toward zero and can exceed 100. A goal of 0 leaves the
			// percentage at 0 instead of dividing by zero.
			if (goalExerciseTime > 0) {
				exerciseGoalPercentage = (int) (100.0f * exerciseTime / goalExerciseTime);
			}
			if (settings.distanceUnit == Settings.DistanceUnit.MILE) {
				// In the mile branch the goal is divided by 100 and the distance by 1000 before
				// kmConvertToMile. In the other branch both are compared raw: distance 2500
				// against goal 5000 gives 50.
				float goal = goalDistance / 100.0f;
				float currentDistance = AndUtils.kmConvertToMile(distance / 1000.0f);
				if (goal > 0) {
					distanceGoalPercentage = (int) (100 * (currentDistance / goal));
				}
			}
			else {
				if (goalDistance > 0) {
					distanceGoalPercentage = (int) (100.0f * distance / goalDistance);
				}
			}
		}

		RunInfo runInfo = new RunInfo(startTime, endTime, pace, distance, exerciseTime, calories, steps,
				speed, exerciseGoalPercentage, distanceGoalPercentage);
		return runInfo;
	}

	/**
	 * Upserts one run keyed by start time and user and returns its run_id. Returns -1 only when no
	 * row matched and the insert or the id lookup failed. A failed update still returns the
	 * existing id.
	 */
	private int addRunEntry(Date startDate, Date endDate, int runNo, long exerciseTime, long restTime, int step,
			int distance, int calories, int averageSpeed, int maxSpeed, int userID) {
		GoUpDB con = GoUpDB.getInstance(context);
		SQLiteDatabase db = con.getWritableDatabase();
		int ret = -1;
		String start_time = AndUtils.stringFromDate(startDate), end_time = AndUtils.stringFromDate(endDate);

		Cursor c = db.rawQuery("SELECT run_id FROM run WHERE start_time='" + start_time + "' AND user_id=" + userID,
				null);
		/*
		 * if there is already a run with the same start_time, overwrite that entry, otherwise
		 * insert new
		 */
		if (c != null) {
			if (c.moveToFirst()) {
				ret = c.getInt(0);
			}
			c.close();
		}
		if (ret != -1) {
			String query = String
					.format("UPDATE run SET start_time='%s', end_time='%s', run_no=%d, exercise_time=%d, rest_time=%d, step=%d, distance=%d, calories=%d, average_speed=%d, max_speed=%d WHERE run_id=%d",
							start_time, end_time, runNo, exerciseTime, restTime, step, distance, calories,
							averageSpeed, maxSpeed, ret);
			try {
				db.execSQL(query);
			}
			catch (Exception e) {
			}
		}
		else {
			String query = String
					.format("INSERT INTO run (start_time, end_time, run_no, exercise_time, rest_time, step, distance, calories, average_speed, max_speed, user_id) values ('%s', '%s', %d, %d, %d, %d, %d, %d, %d, %d, %d)",
							start_time, end_time, runNo, exerciseTime, restTime, step, distance, calories,
							averageSpeed, maxSpeed, userID);
			try {
				db.execSQL(query);
				// last_insert_rowid is read on the same connection right after the insert, so it
				// yields the new row's run_id.
				c = db.rawQuery("SELECT last_insert_rowid()", null);
				if (c != null && c.moveToFirst()) {
					ret = c.getInt(0);
				}
				c.close();
			}
			catch (Exception e) {
			}
		}
		return ret;
	}

	/**
	 * Replaces the record column of one run with the comma-separated per-minute speeds built by
	 * the detail parsers. Errors are swallowed.
	 */
	private void updateRunRecord(int runID, String record) {
		GoUpDB con = GoUpDB.getInstance(context);
		SQLiteDatabase db = con.getWritableDatabase();
		String query = String.format("UPDATE run set record = '%s' WHERE run_id = %d", record, runID);
		try {
			db.execSQL(query);
		}
		catch (Exception e) {
		}
	}

	/**
	 * Only the first context is kept; later calls do nothing.
	 */
	public void setUp(Context context) {
		if (this.context == null) {
			this.context = context;
		}
	}

	/**
	 * Returns the latest end_time among the user's runs, or null when there is no user or no run.
	 */
	public Date getLastDate() {
		Date date = null;
		User user = Session.getInstance().user;
		if (user != null) {

			GoUpDB db = GoUpDB.getInstance(context);
			SQLiteDatabase sqlLiteDB = db.getWritableDatabase();
			String query = "SELECT end_time FROM run WHERE user_id =" + user.userID
					+ " ORDER BY end_time DESC LIMIT 1";
			Cursor c = sqlLiteDB.rawQuery(query, null);
			while (c.moveToNext()) {
				date = AndUtils.dateFromString(c.getString(0));
				break;
			}
			c.close();
		}
		return date;
	}

	/**
	 * The range starts at the first of startDate's month and spans offset months. Its end is
	 * pulled back to today, so a current month is averaged only over the days up to today.
	 */
	public RunInfo getMonthlyRunInfo(Date startDate, int offset) {
		startDate = AndUtils.getNormalizedMonth(startDate, timeZone);
		Date endDate = AndUtils.getDateOffsetMonth(startDate, offset, timeZone);
		endDate = replaceByTodayIfNeeded(endDate);
		return getRunInfo(startDate, endDate);
	}

	/**
	 * Only a 7-day range is clamped to today, so a week still in progress is averaged over the
	 * elapsed days. Other durations keep their full length as the divisor.
	 */
	public RunInfo getDailyRunInfo(Date startDate, int duration) {
		startDate = AndUtils.getNormalizedDate(startDate, timeZone);
		Date endDate = AndUtils.getDateOffsetDay(startDate, duration, timeZone);
		if (duration == 7) {
			endDate = replaceByTodayIfNeeded(endDate);
		}
		return getRunInfo(startDate, endDate);
	}

	/**
	 * Produces one pace per consecutive day, starting at fromDate's day.
	 */
	public List<Float> getDailyRunValues(Date fromDate, int noOfItems) {
		float value = 0;
		List<Float> ret = new ArrayList<Float>();
		int index = 0;
		while (index < noOfItems) {
			fromDate = AndUtils.getNormalizedDate(fromDate, timeZone);
			Date toDate = fromDate;
			RunInfo info = getDailyRunInfo(toDate, 1);
			value = info.pace;
			ret.add(value);
			fromDate = AndUtils.getDateOffsetDay(fromDate, 1, timeZone);
			index++;
		}
		return ret;
	}

	/**
	 * Produces one pace per consecutive 7-day window, each averaged through getDailyRunInfo with
	 * duration 7.
	 */
	public List<Float> getWeeklyRunValues(Date fromDate, int noOfItems) {
		float value = 0;
		List<Float> ret = new ArrayList<Float>();
		int index = 0;
		while (index < noOfItems) {
			fromDate = AndUtils.getNormalizedDate(fromDate, timeZone);
			Date toDate = fromDate;
			RunInfo info = getDailyRunInfo(toDate, 7);
			value = info.pace;
			ret.add(value);
			fromDate = AndUtils.getDateOffsetDay(fromDate, 7, timeZone);
			index++;
		}
		return ret;
	}

	/**
	 * Produces one pace per consecutive calendar month, starting at fromDate's month.
	 */
	public List<Float> getMonthlyRunValues(Date fromDate, int noOfItems) {
		float value = 0;
		List<Float> ret = new ArrayList<Float>();
		int index = 0;
		while (index < noOfItems) {
			fromDate = AndUtils.getNormalizedMonth(fromDate, timeZone);
			Date toDate = fromDate;
			RunInfo info = getMonthlyRunInfo(toDate, 1);
			value = info.pace;
			ret.add(value);
			fromDate = AndUtils.getDateOffsetMonth(fromDate, 1, timeZone);
			index++;
		}
		return ret;
	}

	/**
	 * Returns the index-th run of the day, counted in the order the unordered query returns rows.
	 * If index is beyond the runs, startTime stays at the normalized date and both lists are
	 * empty.
	 */
	public RunRecord getCurrentDayRunRecord(Date date, int index) {
		List<Float> paceValues = new ArrayList<Float>();
		List<Float> speedValues = new ArrayList<Float>();
		date = AndUtils.getNormalizedDate(date, timeZone);
		Date startTime = date;
		User user = Session.getInstance().user;
		if (user != null) {
			String from;
			String to;

			Date nextDate = AndUtils.getDateOffsetDay(date, 1, timeZone);
			from = AndUtils.stringFromDate(date);
			to = AndUtils.stringFromDate(nextDate);

			GoUpDB db = GoUpDB.getInstance(context);
			SQLiteDatabase sqlLiteDB = db.getWritableDatabase();

			String query = String.format("SELECT start_time, record FROM run WHERE ");
			query += "start_time >= '" + from + "' and start_time < '" + to + "' and ";
			query += "user_id = " + user.userID;
			Cursor c = sqlLiteDB.rawQuery(query, null);
			int i = 0;
			while (c.moveToNext()) {
				if (i == index) {
					String str = c.getString(0);
					String record = c.getString(1);
					startTime = AndUtils.dateFromString(str);
					// A value that fails to parse ends the loop; values already added are kept.
					if (record != null) {
						try {
							String[] strs = record.split(",");
							for (int j = 0; j < strs.length; j++) {
								// saved as number * 10
								float f = Integer.parseInt(strs[j]);
								float pace = AndUtils.paceFromSpeed(f);
								f = (1.0f * f) / 10;
								speedValues.add(f);
								paceValues.add(pace);
							}
						}
						catch (Exception e) {
						}
					}
				}
				i++;
			}
			c.close();
		}
		RunRecord runRecord = new RunRecord(startTime, paceValues, speedValues);
		return runRecord;
	}

	/**
	 * Concatenates the speed records of every run that starts on the given day. Pace gets zero
	 * entries for idle minutes between runs; speed gets none, so the two lists can differ in
	 * length.
	 */
	public RunRecord getCurrentDayRunRecord(Date date) {
		List<Float> paceValues = new ArrayList<Float>();
		List<Float> speedValues = new ArrayList<Float>();
		date = AndUtils.getNormalizedDate(date, timeZone);
		Date startTime = date;
		Date previousEndTime = date;
		User user = Session.getInstance().user;
		if (user != null) {
			String from;
			String to;

			Date nextDate = AndUtils.getDateOffsetDay(date, 1, timeZone);
			from = AndUtils.stringFromDate(date);
			to = AndUtils.stringFromDate(nextDate);

			GoUpDB db = GoUpDB.getInstance(context);
			SQLiteDatabase sqlLiteDB = db.getWritableDatabase();

			// The third column is still end_time; the extra word only aliases it.
			String query = String.format("SELECT start_time, record, end_time record FROM run WHERE ");
			query += "start_time >= '" + from + "' and start_time < '" + to + "' and ";
			query += "user_id = " + user.userID;
			Cursor c = sqlLiteDB.rawQuery(query, null);

			int i = 0;
			while (c.moveToNext()) {
				String str = c.getString(0);
				String record = c.getString(1);
				String endTimeS = c.getString(2);
				Date start = AndUtils.dateFromString(str);
				Date endTime = AndUtils.dateFromString(endTimeS);
				// The first run seeds startTime and previousEndTime with its own times, so no gap
				// is added before it.
				if (i == 0) {
					startTime = start;
					previousEndTime = endTime;
				}
				if (record != null) {
					try {
						String[] strs = record.split(",");
						if (previousEndTime.compareTo(start) < 0) {
							// fill the gap between runs with one zero per minute
							long diff = start.getTime() - previousEndTime.getTime();
							// Whole minutes only: if one run ends at 10:00:00 and the next starts
							// at 10:05:30, the difference is 330 s, which gives 5 zero entries.
							long minutes = TimeUnit.MILLISECONDS.toSeconds(diff) / 60;
							for (int j = 0; j < minutes; j++) {
								Float f = 0.0f;
								paceValues.add(f);
							}
							previousEndTime = endTime;
						}
						for (int j = 0; j < strs.length; j++) {
							// saved as number * 10
							float f = Integer.parseInt(strs[j]);
							float pace = AndUtils.paceFromSpeed(f);
							f = (1.0f * f) / 10;
							speedValues.add(f);
							paceValues.add(pace);
						}
					}
					catch (Exception e) {
					}
				}
				i++;
			}
			c.close();
		}
		RunRecord runRecord = new RunRecord(startTime, paceValues, speedValues);
		return runRecord;
	}

	/**
	 * Counts the user's runs that start on the given day; getBytes uses this as the number of runs
	 * to encode.
	 */
	public int getNoOfRunRecords(Date date) {
		int count = 0;
		User user = Session.getInstance().user;
		if (user != null) {
			date = AndUtils.getNormalizedDate(date, timeZone);
			Date nextDate = AndUtils.getDateOffsetDay(date, 1, timeZone);
			String from = AndUtils.stringFromDate(date);
			String to = AndUtils.stringFromDate(nextDate);

			GoUpDB db = GoUpDB.getInstance(context);
			SQLiteDatabase sqlLiteDB = db.getWritableDatabase();

			String query = String.format("SELECT start_time FROM run WHERE ");
			query += "start_time >= '" + from + "' and start_time < '" + to + "' and ";
			query += "user_id = " + user.userID;
			Cursor c = sqlLiteDB.rawQuery(query, null);
			while (c.moveToNext()) {
				count++;
			}
			c.close();
		}
		return count;
	}

	/**
	 * Covers only the single day containing startDate and picks one run by index within it.
	 */
	public RunInfo getDailyRunInfoByIndex(Date startDate, int index) {
		startDate = AndUtils.getNormalizedDate(startDate, timeZone);
		Date endDate = AndUtils.getDateOffsetDay(startDate, 1, timeZone);
		return getRunInfoByIndex(startDate, endDate, index);
	}

	/**
	 * Returns the stored run_id, or -1 when there is no user, the packet is shorter than 60 bytes,
	 * the start second is above 60, or the start date is 1 January of a year not after the
	 * device's reset year. Times are byte fields, with the year offset from 2000. Steps, distance
	 * and calories are 4-byte little-endian values; the speeds are 2-byte little-endian.
	 */
	public int parseData(byte[] bytes) {
		int ret = -1;
		User user = Session.getInstance().user;
		DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
		if (user != null) {
			if (bytes.length >= 60) {
				int start_second = bytes[0] & 0xFF;
				int start_minute = bytes[1] & 0xFF;
				int start_hour = bytes[2] & 0xFF;
				int start_day = bytes[3] & 0xFF;
				int start_month = bytes[4] & 0xFF;
				int start_year = (bytes[5] & 0xFF) + 2000;

				int end_second = bytes[6] & 0xFF;
				int end_minute = bytes[7] & 0xFF;
				int end_hour = bytes[8] & 0xFF;
				int end_day = bytes[9] & 0xFF;
				int end_month = bytes[10] & 0xFF;
				int end_year = (bytes[11] & 0xFF) + 2000;

				int run_no = bytes[15] & 0xFF;
				// exercise time
				int exercise_hour = bytes[20] & 0xFF;
				int exercise_minute = bytes[21] & 0xFF;
				int exercise_second = bytes[22] & 0xFF;
				int exercise_millisecond = ((bytes[23] & 0xFF) / 10);
				// exercise_hour is reused as total minutes: 1 h 25 min 30 s gives 85 minutes and
				// exerciseTime = 85·60 + 30 = 5130 seconds.
				exercise_hour = exercise_hour * 60 + exercise_minute;
				long exerciseTime = exercise_hour * 60 + exercise_second;

				// rest time
				int rest_hour = bytes[24] & 0xFF;
				int rest_minute = bytes[25] & 0xFF;
				int rest_second = bytes[26] & 0xFF;
				int rest_millisecond = ((bytes[27] & 0xFF) / 10);
				// Rest time becomes seconds: 0 h 2 min 15 s gives 135.
				rest_hour = rest_hour * 60 * 60 + rest_minute * 60;
				int restTime = rest_hour + rest_second;

				int step = 0;
				int distance = 0;
				int calories = 0;
				int averageSpeed = 0;
				int maxSpeed = 0;

				step = ((bytes[32] & 0xFF) << 24 | (bytes[31] & 0xFF) << 16 | (bytes[30] & 0xFF) << 8 | bytes[29] & 0xFF);
				distance = ((bytes[36] & 0xFF) << 24 | (bytes[35] & 0xFF) << 16 | (bytes[34] & 0xFF) << 8 | bytes[33] & 0xFF);

				calories = ((bytes[43] & 0xFF) << 24 | (bytes[42] & 0xFF) << 16 | (bytes[41] & 0xFF) << 8 | bytes[40] & 0xFF);

				averageSpeed = bytes[44] & 0xFF | (bytes[45] & 0xFF) << 8;
				maxSpeed = bytes[46] & 0xFF | (bytes[47] & 0xFF) << 8;

				if (start_second > 60) {
					return ret;
				}
				else if (deviceInfo != null && (start_year <= deviceInfo.getResetYear() && start_month == 1 && start_day == 1)) {
					return ret;
				}
				else
				{
					TimeZone timeZone = Session.getInstance().appTimeZone;
					Date startTime = AndUtils.getDateByInt(start_year, start_month, start_day, start_hour, start_minute,
							start_second, timeZone);
					Date endTime = AndUtils.getDateByInt(end_year, end_month, end_day, end_hour, end_minute, end_second,
							timeZone);
					// exercise_hour already holds the total number of minutes
					tempNoOfMinutes = exercise_hour;
					tempNoOfMinutesAdded = 0;
					tempAverageSpeed = averageSpeed;
					ret = addRunEntry(startTime, endTime, run_no, exerciseTime, restTime, step, distance, calories,
							averageSpeed, maxSpeed, user.userID);
				}

			}
		}
		return ret;
	}

	/**
	 * Handles a detail packet of at least 40 bytes in which each speed byte stands for 15 minutes.
	 * Bytes 0–15 come first, then bytes 20–35, so one packet covers up to 480 minutes. It stops
	 * once tempNoOfMinutes values exist; with 40 minutes, bytes 0 and 1 give 15 each and byte 2
	 * gives 10. The record is written on every call.
	 */
	public void parseDetailData(byte[] detailData, int runID) {
		StringBuilder stringBuilder = new StringBuilder();
		if (detailData.length >= 40) {
			int speed = 0;
			for (int i = 0; i < 16; i++) {
				speed = detailData[i] & 0xFF;
				// In the first block the filler byte is replaced by the run's average speed from
				// parseData.
				if (speed == 0x1A) {
					speed = tempAverageSpeed;
				}
				boolean shouldBreak = false;
				if (tempNoOfMinutesAdded >= tempNoOfMinutes) {
					break;
				}

				for (int j = 0; j < 15; j++) {

					// The comma is decided by the shared counter, not the local builder, so only a
					// run's very first value has no leading comma.
					if (tempNoOfMinutesAdded == 0) {
						stringBuilder.append(speed);
					}
					else {
						stringBuilder.append("," + speed);
					}
					tempNoOfMinutesAdded++;
					if (tempNoOfMinutesAdded >= tempNoOfMinutes) {
						shouldBreak = true;
						break;
					}
				}
				if (shouldBreak) {
					break;
				}
			}
			if (tempNoOfMinutesAdded < tempNoOfMinutes) {
				for (int i = 20; i < 36; i++) {
					// a filler byte keeps the previous speed
					if (detailData[i] != 0x1A) {
						speed = detailData[i] & 0xFF;
					}
					boolean shouldBreak = false;
					for (int j = 0; j < 15; j++) {

						if (tempNoOfMinutesAdded == 0) {
							stringBuilder.append(speed);
						}
						else {
							stringBuilder.append("," + speed);
						}
						tempNoOfMinutesAdded++;
						if (tempNoOfMinutesAdded >= tempNoOfMinutes) {
							shouldBreak = true;
							break;
						}
					}
					if (shouldBreak) {
						break;
					}
				}
			}
			updateRunRecord(runID, stringBuilder.toString());
		}

	}

	/**
	 * Lists the user's runs newest first, up to count of them; a count of 0 or less gives an empty
	 * list. Pace, calories and goal percentages are left at 0. Speed is the stored average divided
	 * by 10.
	 */
	public List<RunInfo> getRunList(int count) {
		List<RunInfo> ret = new ArrayList<RunInfo>();
		User user = Session.getInstance().user;
		if (user != null) {
			GoUpDB db = GoUpDB.getInstance(context);
			SQLiteDatabase sqlLiteDB = db.getWritableDatabase();

			String query = "SELECT start_time, end_time, average_speed, distance, exercise_time, calories, step FROM run WHERE ";
			query += "user_id = " + user.userID + " ORDER BY start_time DESC";
			Cursor cursor = sqlLiteDB.rawQuery(query, null);
			int index = 0;
			while (cursor.moveToNext()) {
				if(index < count) {
					Date start = AndUtils.dateFromString(cursor.getString(0));
					Date end = AndUtils.dateFromString(cursor.getString(1));
					float pace = 0.0f;
					int distance = (int) (1.0 * cursor.getInt(3));
					long exerciseTime = cursor.getLong(4);
					int calories = 0;
					int steps = cursor.getInt(6);					
					float speed = (1.0f * cursor.getLong(2)) / 10.0f;
					int exerciseGoalPercentage = 0;
					int distanceGoalPercentage = 0;
					RunInfo runInfo = new RunInfo(start, end, pace, distance, exerciseTime, calories, steps, speed,
						exerciseGoalPercentage, distanceGoalPercentage);
					ret.add(runInfo);
				}
				index++;
			}
			cursor.close();
		}
		return ret;
	}

	/**
	 * Uses the same filter as getRunInfo but takes a single row: the index-th one. There is no
	 * per-day division, so the values are that run's own totals.
	 */
	private RunInfo getRunInfoByIndex(Date fromDate, Date toDate, int index) {
		Date startTime = null;
		Date endTime = null;
		int distance = 0, calories = 0, steps = 0;
		float pace = 0, speed = 0;
		long exerciseTime = 0;
		int exerciseGoalPercentage = 0, distanceGoalPercentage = 0;
		User user = Session.getInstance().user;
		// get the run at the given index
		if (user != null) {
			String from;
			String to;

			from = AndUtils.stringFromDate(fromDate);
			to = AndUtils.stringFromDate(toDate);

			GoUpDB db = GoUpDB.getInstance(context);
			SQLiteDatabase sqlLiteDB = db.getWritableDatabase();

			String query = String
					.format("SELECT start_time, end_time, average_speed, distance, exercise_time, calories, step FROM run WHERE ");
			query += "start_time >= '" + from + "' and start_time < '" + to + "' and ";
			query += "user_id = " + user.userID;
			Cursor c = sqlLiteDB.rawQuery(query, null);
			double totalSpeed = 0, totalSpeedCount = 0, totalDistanceForSpeed = 0;
			int i = 0;
			while (c.moveToNext()) {
				if (i != index) {
					i++;
					continue;
				}
				Date date = AndUtils.dateFromString(c.getString(0));
				startTime = date;
				endTime = AndUtils.dateFromString(c.getString(1));
				int speedTmp = c.getInt(2);
				double distanceTmp = 1.0 * c.getInt(3);
				distance += distanceTmp;
				exerciseTime += c.getLong(4);
				calories += c.getInt(5);
				steps += c.getInt(6);
				if (speedTmp > 0) {
					totalDistanceForSpeed += distanceTmp;
					totalSpeed += distanceTmp / speedTmp;
					totalSpeedCount += speedTmp;
				}
				break;
			}
			if (totalSpeed > 0) {
				speed = (float) (totalDistanceForSpeed / totalSpeed);
			}
			else {
				speed = (float) totalSpeedCount;
			}

			pace = AndUtils.paceFromSpeed(speed);
			// speed is saved (average) as number*10
			speed *= 10;
			c.close();
		}
		Settings settings = Session.getInstance().settings;
		if (settings != null) {
			long goalExerciseTime = settings.goalExerciseTime;
			int goalDistance = settings.goalDistance;
			if (goalExerciseTime > 0) {
				exerciseGoalPercentage = (int) (100.0f * exerciseTime / goalExerciseTime);
			}
			if (settings.distanceUnit == Settings.DistanceUnit.MILE) {
				float goal = goalDistance / 100.0f;
				float currentDistance = AndUtils.kmConvertToMile(distance / 1000.0f);
				if (goal > 0) {
					distanceGoalPercentage = (int) (100 * (currentDistance / goal));
				}
			}
			else {
				if (goalDistance > 0) {
					distanceGoalPercentage = (int) (100.0f * distance / goalDistance);
				}
			}
		}

		RunInfo runInfo = new RunInfo(startTime, endTime, pace, distance, exerciseTime, calories, steps,
				speed, exerciseGoalPercentage, distanceGoalPercentage);
		return runInfo;
	}

	/**
	 * Handles a packet of at least 20 bytes in which each of bytes 0–15 is one minute. Values
	 * accumulate in tempString across packets, and the record is stored only when the minute count
	 * is reached. With 20 minutes, the first packet adds 16 values and the second adds 4, then
	 * writes.
	 */
	public void parseDetailData104(byte[] detailData, int runID) {
		StringBuilder stringBuilder = new StringBuilder();
		if (detailData.length >= 20) {
			int speed = 0;
			for (int i = 0; i < 16; i++) {
				speed = detailData[i] & 0xFF;
				if (speed == 0x1A) {
					speed = tempAverageSpeed;
				}
				boolean shouldBreak = false;
				if (tempNoOfMinutesAdded >= tempNoOfMinutes) {
					break;
				}

				for (int j = 0; j < 1; j++) {
					if (tempNoOfMinutesAdded == 0) {
						// The first minute of a run creates tempString. A packet that arrives when
						// no tempString exists is parsed but its values are dropped.
						stringBuilder.append("" + speed);
						tempString = new StringBuilder();
					}
					else {
						stringBuilder.append("," + speed);
					}
					tempNoOfMinutesAdded++;
					if (tempNoOfMinutesAdded >= tempNoOfMinutes) {
						shouldBreak = true;
						break;
					}
				}
				if (shouldBreak) {
					break;
				}
			}
			if (tempString != null) {
				tempString.append(stringBuilder);
				if (tempNoOfMinutesAdded >= tempNoOfMinutes) {
					updateRunRecord(runID, tempString.toString());
					tempString = null;
				}
			}
		}

	}

	/**
	 * Deletes every run of the given user and only logs the outcome. The user must not be null.
	 */
	public void clearRunData(User user) {
		GoUpDB con = GoUpDB.getInstance(context);
		SQLiteDatabase db = con.getWritableDatabase();
		String query = String.format("DELETE FROM run WHERE user_id = %d", user.userID);
		try {
			db.execSQL(query);
			DLog.e("", "DELETE success");
		}
		catch (Exception e) {
			DLog.e("", "DELETE failed");
		}
	}

	/**
	 * Rebuilds, for each run of the day, the 60-byte summary that parseData reads, followed by
	 * 20-byte detail frames. Summary and detail are fetched by the same index, which relies on
	 * both queries returning the day's rows in the same order.
	 */
	public byte[] getBytes(Date date) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int length = getNoOfRunRecords(date);
		for (int i = 0; i < length; i++) {
			RunInfo runInfo = getDailyRunInfoByIndex(date, i);
			RunRecord record = getCurrentDayRunRecord(date, i);
			int[] times = AndUtils.timeArrayByDate(runInfo.startTime, Session.getInstance().appTimeZone);
			int start_year = times[AndUtils.YEAR];
			int start_month = times[AndUtils.MONTH];
			int start_day = times[AndUtils.DAY];
			int start_hour = times[AndUtils.HOUR];
			int start_minute = times[AndUtils.MINUTE];
			int start_second = times[AndUtils.SECOND];
			// ByteArrayOutputStream.write keeps only the low 8 bits, so each field takes one byte
			// and multi-byte values are produced by shifting.
			bos.write(start_second);
			bos.write(start_minute);
			bos.write(start_hour);
			bos.write(start_day);
			bos.write(start_month);
			bos.write(start_year);

			times = AndUtils.timeArrayByDate(runInfo.endTime, Session.getInstance().appTimeZone);
			int end_year = times[AndUtils.YEAR];
			int end_month = times[AndUtils.MONTH];
			int end_day = times[AndUtils.DAY];
			int end_hour = times[AndUtils.HOUR];
			int end_minute = times[AndUtils.MINUTE];
			int end_second = times[AndUtils.SECOND];
			bos.write(end_second);
			bos.write(end_minute);
			bos.write(end_hour);
			bos.write(end_day);
			bos.write(end_month);
			bos.write(end_year);

			// Fills bytes 12–18, including byte 15, which parseData reads as the run number. Byte
			// 19 is the frame end marker.
			byte[] padding = new byte[7];
			bos.write(padding, 0, padding.length);
			bos.write(0xFB);

			int[] exerciseTimes = AndUtils.timesFromTimeInterval(runInfo.exerciseTime);
			int exercise_hour = exerciseTimes[0];
			int exercise_minute = exerciseTimes[1];
			int exercise_second = exerciseTimes[2];
			bos.write(exercise_hour);
			bos.write(exercise_minute);
			bos.write(exercise_second);
			int exercise_millisecond = 0;
			bos.write(exercise_millisecond);

			// Bytes 24–28: the rest time parseData reads from 24–27 is sent as zero.
			bos.write(0);
			bos.write(0);
			bos.write(0);
			bos.write(0);
			bos.write(0);

			int step = 0;
			int distance = 0;
			int calories = 0;
			int averageSpeed = (int) (AndUtils.speedFromPace(runInfo.pace) * 10);

			step = runInfo.steps;
			bos.write(step);
			bos.write(step >> 8);
			bos.write(step >> 16);
			bos.write(step >> 24);

			distance = runInfo.distance;
			bos.write(distance);
			bos.write(distance >> 8);
			bos.write(distance >> 16);
			bos.write(distance >> 24);

			// Each 20-byte frame ends with a counter byte and 0xFB. The counter runs 0, 1 and 2
			// through the summary, and the detail frames continue from 3.
			bos.write(0);
			bos.write(1);
			bos.write(0xFB);

			calories = runInfo.calories;
			bos.write(calories);
			bos.write(calories >> 8);
			bos.write(calories >> 16);
			bos.write(calories >> 24);

			bos.write(averageSpeed);
			bos.write(averageSpeed >> 8);

			// max speed
			bos.write(0);
			bos.write(0);

			// One speed byte per recorded minute, 16 per frame. The frame count is rounded up: 40
			// values give (40 + 15) / 16 = 3 frames, the last padded with 26, which is 0x1A, the
			// value the parsers treat as filler.
			int lengthRecord = record.speedKmPerMinutes.size();
			bos.write((lengthRecord + 15) / 16);
			bos.write(1);
			byte[] reserved = new byte[8];
			bos.write(reserved, 0, reserved.length);
			bos.write(2);
			bos.write(0xFB);

			int count = 0;
			for (int k = 0; k < lengthRecord;) {
				for (int j = 0; j < 16; j++) {
					if (k < lengthRecord) {
						// The speed values were divided by 10 when read, so multiplying by 10
						// returns them to the stored form.
						int speed = (int) (record.speedKmPerMinutes.get(k) * 10);
						bos.write(speed);
						k++;
					}
					else {
						bos.write(26);
					}
				}
				count++;
				bos.write(0);
				bos.write(0);
				bos.write(count + 2);
				bos.write(0xFB);
			}
		}
		return bos.toByteArray();

	}
}
