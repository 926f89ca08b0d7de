/*
 * Shows a list of RunInfo records as rows with date, distance, speed, exercise time, start time
 * and step count. getView inflates run_list_row only when no recycled view is passed in. It looks
 * up the row's TextViews once and keeps them in a TagView holder stored as the view's tag, so
 * recycled rows reuse that holder. Distance unit and clock format are read from
 * Session.getInstance().settings on every bind. The row at selectedPosition gets the "on"
 * background and white text.
 */
package com.cynerix.goup.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.RunInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.util.AndUtils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class RunListAdapter extends BaseAdapter 
{
	private Context context;
	private List<RunInfo> runList;
	private Settings settings;
	/**
	 * -1 matches no position, since list positions start at 0, so no row is highlighted until
	 * setSelectedPosition is called.
	 */
	private int selectedPosition = -1;
	
	/**
	 * Static, so every instance shares it, and each constructor call replaces it with an inflater
	 * bound to the newest context.
	 */
	private static LayoutInflater inflater = null;

	/**
	 * This constructor leaves settings null.
	 */
	public RunListAdapter(Context context, List<RunInfo> runList) 
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.runList = runList;
	}

	public RunListAdapter(Context context, List<RunInfo> runList, Settings settings) 
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.runList = runList;
		// A null argument is replaced by a default Settings, so the field is never null after this
		// constructor.
		this.settings = settings == null?new Settings():settings;
	}
	
	/**
	 * Only stores the index. A row shows the highlight the next time getView binds it, so the list
	 * has to redraw afterwards.
	 */
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}
	
	@Override
	public int getCount() 
	{
		return runList.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return runList.get(position);
	}

	/**
	 * Like getItem, this throws IndexOutOfBoundsException for a position outside the list.
	 */
	public int getSteps(int position)
	{
		RunInfo info = (RunInfo) this.getItem(position);
		return info.steps;
	}
	
	public RunInfo getRunInfo(int position)
	{
		return (RunInfo) this.getItem(position);
	}
	
	@Override
	public long getItemId(int position) 
	{
		// The id is the position itself, so ids shift when the list changes.
		return position;
	}   

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// Labels are read from resources on every bind, so they follow the current locale's
		// strings.
		final String meter_in_upper = context.getResources().getString(R.string.meter_in_upper);
		final String KM_per_HR = context.getResources().getString(R.string.KM_per_HR);
		final String MI_per_HR = context.getResources().getString(R.string.MI_per_HR);
		final String mile_in_upper = context.getResources().getString(R.string.mile_in_upper);
		final String START_TIME = context.getResources().getString(R.string.START_TIME);
		final String DATE = context.getResources().getString(R.string.DATE);
		final String STEPS = context.getResources().getString(R.string.STEPS);
		final String EXERCISE_TIME = context.getResources().getString(R.string.EXERCISE_TIME);
		// These defaults (kilometres and 12-hour clock) are used when the session has no settings.
		Settings.DistanceUnit distanceUnit = Settings.DistanceUnit.KM;
		Settings.TimeFormat timeFormat = Settings.TimeFormat.FORMAT_12;
		
		Session session = Session.getInstance();
		Settings settings = session.settings;
		if (settings != null) 
		{
			distanceUnit = settings.distanceUnit;
			timeFormat = settings.timeFormat;
		}
		View vi;
		TagView holder;
		if (convertView == null) 
		{
			// Inflated with no parent; a fresh row gets its title fonts here and its value fonts
			// in the TagView constructor.
			vi = inflater.inflate(R.layout.run_list_row, null);
			
			TextView speedTitleTextView = (TextView) vi.findViewById(R.id.speedTitleTextView);
			TextView distanceTitleTextView = (TextView) vi.findViewById(R.id.distanceTitleTextView);
			TextView symbol_0 = (TextView) vi.findViewById(R.id.symbol_0);
			TextView symbol_1 = (TextView) vi.findViewById(R.id.symbol_1);
			Typeface font = null;
			// English gets the bundled Gotham font. Any other language gets the default bold face
			// at 13, which setTextSize(float) treats as scaled pixels.
			if (AndUtils.isEnLanguage()) 
			{
				font = Typeface.createFromAsset(context.getAssets(), "fonts/Gotham-Medium.ttf");
				speedTitleTextView.setTypeface(font);
				distanceTitleTextView.setTypeface(font);	
				symbol_0.setTypeface(font);	
				symbol_1.setTypeface(font);	
			}
			else 
			{
				speedTitleTextView.setTypeface(null, Typeface.BOLD);
				distanceTitleTextView.setTypeface(null, Typeface.BOLD);
				symbol_0.setTypeface(null, Typeface.BOLD);
				symbol_1.setTypeface(null, Typeface.BOLD);
				
				speedTitleTextView.setTextSize(13);
				distanceTitleTextView.setTextSize(13);
				symbol_0.setTextSize(13);
				symbol_1.setTextSize(13);
			}
			
			TextView dateTextView = (TextView) vi.findViewById(R.id.dateTextView);
			TextView distanceTextView = (TextView) vi.findViewById(R.id.distanceTextView);
			TextView exerciseTimeTextView = (TextView) vi.findViewById(R.id.exerciseTimeTextView);
			TextView startTimeTextView = (TextView) vi.findViewById(R.id.startTimeTextView);
			TextView speedTextView = (TextView) vi.findViewById(R.id.speedTextView);
			TextView stepsTextView = (TextView) vi.findViewById(R.id.stepsTextView);
			
			// row_number keeps the position of the first bind only; later rebinds of this recycled
			// view do not update it.
			holder = new TagView(context, dateTextView, distanceTextView, exerciseTimeTextView, startTimeTextView, speedTextView, stepsTextView, position);
			vi.setTag(holder);
		}
		else 
		{
			// A recycled view already carries its holder and fonts, so only the data and colours
			// below are rebound.
			holder = (TagView) convertView.getTag();
			vi = convertView;
		}
		
		RunInfo runInfo = runList.get(position);
		
		// Locale.US keeps ASCII digits and the fixed yyyy-MM-dd order whatever the device locale
		// is.
		SimpleDateFormat formatDateByYyyyMmDd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String dateText = DATE + " : " + formatDateByYyyyMmDd.format(runInfo.startTime);
		holder.date.setText(dateText);
		
		// nf prints whole numbers with grouping (12345.6 becomes "12,346"), and dnf always prints
		// two decimals (3.5 becomes "3.50").
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		NumberFormat dnf = NumberFormat.getInstance(Locale.US);
		dnf.setMaximumFractionDigits(2);
		dnf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(0);
		nf.setMinimumFractionDigits(0);
		//SI mode
		if (distanceUnit == Settings.DistanceUnit.KM) 
		{
			//meters
			holder.distance.setText(nf.format(runInfo.distance) + " " + meter_in_upper);
			//km/h
			holder.speed.setText(dnf.format(runInfo.speed) + " " + KM_per_HR);
		}
		//English mode
		else 
		{
			//mile
			float mile = AndUtils.mConvertToMile(runInfo.distance);
			//mile/hour
			float mileHour = AndUtils.kmConvertToMile(runInfo.speed);
			// In this branch both values go through dnf, so distance prints with two decimals. The
			// metric branch prints whole units.
			holder.distance.setText(dnf.format(mile) + " " + mile_in_upper);
			holder.speed.setText(dnf.format(mileHour) + " " + MI_per_HR);
		}
		
		// The returned array is read as [hours, minutes, seconds].
		int[] exerciseTimes = AndUtils.timesFromTimeInterval(runInfo.exerciseTime);
		int hr, min, sec;
		hr = exerciseTimes[0];
		min = exerciseTimes[1];
		sec = exerciseTimes[2];
		
		// %2d pads the hour with a space and %02d zero-pads the rest, so 1, 5, 9 becomes "
		// 1:05:09". EXERCISE_TIME becomes part of the pattern, so any % in it is read as a
		// specifier.
		String exerciseTimeText = String.format(EXERCISE_TIME + " : %2d:%02d:%02d",hr,min,sec);
		holder.exerciseTime.setText(exerciseTimeText);
		
		// 12-hour output looks like "7:05PM" and 24-hour output like "19:05".
		SimpleDateFormat inFormat  = new SimpleDateFormat("h:mma", Locale.US);
		if (timeFormat == Settings.TimeFormat.FORMAT_24) 
		{
			inFormat = new SimpleDateFormat("H:mm", Locale.US);
		}
		
		holder.startTime.setText(START_TIME + " : " + inFormat.format(runInfo.startTime));
		
		// Steps use nf, so 12345 shows as "12,345".
		holder.steps.setText(STEPS + " : " + nf.format(runInfo.steps));
		// Both branches set the background and the four text colours on every bind, so a recycled
		// row never keeps another row's highlight. Distance and speed colours are left as the
		// layout sets them.
		if (position == selectedPosition) {
			vi.setBackground(context.getResources().getDrawable(R.drawable.list_cell_on));
			holder.date.setTextColor(context.getResources().getColor(R.color.white));
			holder.startTime.setTextColor(context.getResources().getColor(R.color.white));
			holder.exerciseTime.setTextColor(context.getResources().getColor(R.color.white));
			holder.steps.setTextColor(context.getResources().getColor(R.color.white));
		}
		else {
			vi.setBackground(context.getResources().getDrawable(R.drawable.list_cell_off));
			holder.date.setTextColor(context.getResources().getColor(R.color.timex_dark_gray2));
			holder.startTime.setTextColor(context.getResources().getColor(R.color.timex_dark_gray2));
			holder.exerciseTime.setTextColor(context.getResources().getColor(R.color.timex_dark_gray2));
			holder.steps.setTextColor(context.getResources().getColor(R.color.timex_dark_gray2));
		}
		return vi;
	}

	/**
	 * Holds one row's value TextViews. Its constructor applies the language-dependent font once
	 * per inflated row.
	 */
	public class TagView 
	{
		Context tagContext;
		TextView date;
		TextView distance;
		TextView exerciseTime;
		TextView startTime;
		TextView speed;
		TextView steps;
		int row_number;

		public TagView(Context context, TextView date, TextView distance, TextView exerciseTime, TextView startTime, TextView speed, TextView steps, int row_number) 
		{
			this.date = date;
			this.distance = distance;
			this.exerciseTime = exerciseTime;
			this.startTime = startTime;
			this.row_number = row_number;
			this.speed = speed;
			this.steps = steps;
			this.tagContext = context;
			Typeface font = null;
			if (AndUtils.isEnLanguage()) 
			{
				// createFromAsset runs for each new holder, so every inflated row loads the font
				// asset again.
				font = Typeface.createFromAsset(tagContext.getAssets(), "fonts/Gotham-Medium.ttf");
				this.date.setTypeface(font);
				this.distance.setTypeface(font);
				this.exerciseTime.setTypeface(font);
				this.startTime.setTypeface(font);
				this.steps.setTypeface(font);
				this.speed.setTypeface(font);
			}
			else 
			{
				this.date.setTypeface(null, Typeface.BOLD);
				this.distance.setTypeface(null, Typeface.BOLD);
				this.exerciseTime.setTypeface(null, Typeface.BOLD);
				this.startTime.setTypeface(null, Typeface.BOLD);
				this.steps.setTypeface(null, Typeface.BOLD);
				this.speed.setTypeface(null, Typeface.BOLD);
				
				this.date.setTextSize(13);
				this.distance.setTextSize(13);
				this.exerciseTime.setTextSize(13);
				this.startTime.setTextSize(13);
				this.steps.setTextSize(13);
				this.speed.setTextSize(13);
			}
		}
	}
}
