/*
 * Shows one exercise screen: summary figures (start and end time, distance, pace, speed, calories,
 * steps, goal percentages) plus AChartEngine bar charts of pace or speed. The base GraphFragment
 * calls the set-up and update hooks overridden here. The setUp methods build renderers and
 * datasets holding one zero bar, and the update methods pull values from RunManager by state and
 * dateIndex, convert them in place to speed and/or miles, and repaint. The main chart serves
 * DAILY, WEEKLY and MONTHLY; the pop-up chart shows one CURRENT_DAY record per minute, with a
 * touch indicator naming the touched minute. Shared state links the steps: isPace, set by the
 * radio group, and the values lists; startTimeForIndicator, written by updateTextViews and read on
 * touch; and runRecord, stored by updatePopUpDataset and read by updatePopUpRenderer.
 */
package com.cynerix.goup.fragment;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.graph.CustomBarChart;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.RunInfo;
import com.cynerix.goup.model.RunRecord;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.Settings.DistanceUnit;
import com.cynerix.goup.model.Settings.TimeFormat;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.Point;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ExerciseFragment extends GraphFragment{
	
	
	private TextView startTimeTextView;
	private TextView endTimeTextView;
	private TextView averagePaceTextView;
	private TextView distanceTextView;
	private TextView exerciseTimeTextView;
	private TextView exerciseBurnTextView;
	private TextView speedTextView;
	private TextView stepsTextView;
	private TextView exerciseTimeGoalTextView;
	private TextView distanceGoalTextView;
	private TextView yLabelTextView;
	private TextView popUpYLabelTextView;
	private TextView popUpYLabelView;
	private RadioGroup paceRadioGroup;
	private RelativeLayout popUpGraphContentLayout;
	private RelativeLayout crackerElementLeftRelativeLayout;
	private RelativeLayout crackerElementRightRelativeLayout;
	private ImageView goalDistanceImage;
	private ImageView exerciseTimeImage;
	private TextView goalDistanceValue;
	private TextView exerciseTimeValue;
	private TextView goalDistanceName;
	private TextView exerciseTimeName;
	
	
	/**
	 * Per-minute values of the selected current-day record, replaced by runRecord.values in
	 * updatePopUpDataset and then converted in place; while empty, updatePopUpRenderer takes its
	 * empty-range branch.
	 */
	protected List<Float> popUpValues = new ArrayList<Float>();
		
	/**
	 * Number of series each dataset loop builds; every chart here uses a single series.
	 */
	private static final int SERIES_NR = 1;
	/**
	 * True shows pace, false shows speed; written only by radioListener and read by every label,
	 * conversion and color step.
	 */
	private Boolean isPace =true; 
		
	/**
	 * Last record loaded for the pop-up chart; updatePopUpRenderer builds its time labels from
	 * this record's startTime and skips them while it is null.
	 */
	protected RunRecord runRecord;
	/**
	 * Start time of the last RunInfo found by updateTextViews; it keeps its old value when no
	 * RunInfo is found, and the touch listener falls back to today's normalized date while it is
	 * null.
	 */
	private Date startTimeForIndicator;
	private TextView indicatorTextView;
	/**
	 * Time label view inflated once and attached to the pop-up layout only while a finger is down
	 * on a bar.
	 */
	private View indicator;
	private RelativeLayout layoutForPop;
	
	
	
	
	@Override
	protected void setUpDate() {
		
		// Starts on today's date as seen in the app's time zone, normalized through AndUtils.
		setUpDate(AndUtils.getNormalizedDate(AndUtils.getAppDateFromSystemDate(new Date(), timeZone), timeZone));

	}
	


	
	@Override
	protected void setUpRenderer() {
		// Builds the main chart renderer; the pop-up renderer below repeats most settings but
		// keeps its own margins and colors.
		renderer = new XYMultipleSeriesRenderer();
		
		float xAxisMargin = 60.75f;
		float margin = AndUtils.convertDpToPixels(xAxisMargin, context);
		float bottom = 24;
		bottom = AndUtils.convertDpToPixels(bottom, context);
		DLog.e("", "x:" + margin + " bottom:" + bottom);
			
		float beforeMargin = AndUtils.convertDpToPixels(15, context);
		// AChartEngine margins are top, left, bottom, right: 15dp, 60.75dp and 24dp converted to
		// pixels, and 0 on the right.
		renderer.setMargins(new int[] {(int)beforeMargin, (int)margin, (int)bottom, 0});
		
		XYSeriesRenderer r = new XYSeriesRenderer();
		
		r.setColor(Color.parseColor("#ff4657a6"));
		renderer.addSeriesRenderer(r);
		
		renderer.setChartTitle("");
		renderer.setBackgroundColor(Color.TRANSPARENT);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.addXTextLabel(0, "13:33");
		
		float textSize = 14;
		
		// Turns 14sp into pixels using the display metrics, so the label size follows the user's
		// font scale.
		textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, context.getResources().getDisplayMetrics());
		renderer.setLabelsTextSize(textSize);
		renderer.setBarSpacing(0.2);
		renderer.setXTitle("");
		renderer.setYTitle("");
		renderer.setShowGrid(true);

		
		renderer.setGridColor(Color.GRAY);
		renderer.addYTextLabel(0, "");
		// Zero generated x labels means only the text labels added through addXTextLabel are drawn
		// on the x axis.
		renderer.setXLabels(0);
		// Initial range of 0..100 on both axes; updateRenderer replaces it once values exist.
		renderer.setRange(new double[] { 0.0, 100.0,  0.0, 100.0 });
		renderer.setZoomEnabled(false, false);	
		renderer.setPanEnabled(false, false);
		renderer.setShowLegend(false);
					
		renderer.setYAxisColor(Color.TRANSPARENT);		
		renderer.setYLabelsColor(0, getResources().getColor(R.color.timex_dark_gray2));				
		float yLabelPadding = 20;
		yLabelPadding = AndUtils.convertDpToPixels(yLabelPadding, context);
		renderer.setYLabelsPadding(yLabelPadding);
		
		// Alpha 0x00 makes the margin area fully transparent, whatever the RGB part, so the layout
		// behind shows through.
		renderer.setMarginsColor(Color.argb(0x00, 0x01, 0x01, 0x01));
		renderer.setInScroll(true);
		
		
	}
	@Override
	protected void setUpDataset() {
		// One series with a single zero value, so the chart has data to draw before updateDataset
		// runs.
		dataset = new XYMultipleSeriesDataset();
		//1 series
		for(int i = 0; i < SERIES_NR; i++){
			CategorySeries category = new CategorySeries("");
			
			
			//1 value per series
			for(int j = 0; j < 1; j++){
				double initialValue = 0;
				category.add(initialValue);
			}
			// toXYSeries places the category values at x = 1, 2, 3 …, which is why updateRenderer
			// frames seven bars with the range 0.5..7.5.
			dataset.addSeries(category.toXYSeries());
		}		
	}

	@Override
	protected void setUpGraphView(){
		super.setUpGraphView();
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.graphContentLayout);	
		
		// Keeps the chart object in customBarChart so updateGraphView can set per-bar colors and
		// repaint through graphView.
		customBarChart = new CustomBarChart(dataset, renderer, BarChart.Type.DEFAULT);
		
		graphView = new GraphicalView(context,customBarChart);
		layout.addView(graphView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void setUpPopUpRenderer() {
		// The local renderer shadows the renderer field, so the main chart's renderer is
		// untouched; the result is stored in popUpRenderer at the end.
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		
		float xAxisMargin = 60.75f;
		float margin = AndUtils.convertDpToPixels(xAxisMargin, context);
		float right = 30;
		right = AndUtils.convertDpToPixels(right, context);
		
		// The bottom margin comes from AndUtils.dirtyAChartEngineFixBottom(context, 28) and is
		// then converted to pixels like the other margins.
		float bottomX = AndUtils.dirtyAChartEngineFixBottom(context, 28);
		float bottom = AndUtils.convertDpToPixels(bottomX, context);
		DLog.e("", "left:" + margin + " bottom:" + bottom);
					
		float before = AndUtils.convertDpToPixels(15, context);
		// Margins are 15dp top, 60.75dp left, the computed bottom and 30dp right, all in pixels.
		renderer.setMargins(new int[] {(int)before, (int)margin, (int)bottom, (int)right});
		
		XYSeriesRenderer r = new XYSeriesRenderer();
		
		r.setColor(Color.parseColor("#ffff0000"));
		renderer.addSeriesRenderer(r);
		
		
		renderer.setChartTitle("");
		renderer.setBackgroundColor(Color.TRANSPARENT);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.addXTextLabel(0, "13:33");
		
		float textSize = 14;
		
		textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, context.getResources().getDisplayMetrics());
		
		renderer.setLabelsTextSize(textSize);
		renderer.setBarSpacing(0.2);
		renderer.setXTitle("");
		renderer.setYTitle("");
		renderer.setShowGrid(true);
		renderer.setGridColor(Color.GRAY);
		renderer.setXLabels(0);
		renderer.addYTextLabel(0, "");
		renderer.setYAxisColor(Color.TRANSPARENT);
		renderer.setRange(new double[] { 0.0, 100.0,  0.0, 100.0 });
		renderer.setZoomEnabled(false, false);	
		renderer.setPanEnabled(false, false);
		renderer.setShowLegend(false);
		// White x labels, unlike the main renderer, which leaves the x label color unset.
		renderer.setXLabelsColor(Color.WHITE);
		renderer.setMarginsColor(Color.argb(0x00, 0x01, 0x01, 0x01));
		renderer.setYLabelsColor(0, getResources().getColor(R.color.timex_dark_gray2));	
		float yLabelPadding = 20;
		yLabelPadding = AndUtils.convertDpToPixels(yLabelPadding, context);
		renderer.setYLabelsPadding(yLabelPadding);
		
		this.popUpRenderer = renderer;
		
	}

	@Override
	protected void setUpPopUpDataset() {
		
		// Local dataset shadows the main dataset field; it is stored in popUpDataset at the end.
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		
		for(int i = 0; i < SERIES_NR; i++){
			CategorySeries category = new CategorySeries("");	
			for(int j = 0; j < 1; j++){
				double initialValue = 0;
				category.add(initialValue);
			}

			dataset.addSeries(category.toXYSeries());
		}	
			
		
		this.popUpDataset = dataset;
		
	}
	
	@Override
	protected void setUpPopUpGraphView() {
		
		super.setUpPopUpGraphView();
		
		layoutForPop = (RelativeLayout)findViewById(R.id.popUpGraphContentLayout);
		
		popUpGraphView = ChartFactory.getBarChartView(context, this.popUpDataset, this.popUpRenderer, BarChart.Type.DEFAULT);
		
		// customPopUpBarChart wraps the same dataset and renderer, so updatePopUpGraphView can
		// recolor its bars, and the GraphicalView built on it is the one given the listener and
		// layout.
		customPopUpBarChart = new CustomBarChart(this.popUpDataset, this.popUpRenderer, BarChart.Type.DEFAULT);
		popUpGraphView = new GraphicalView(context,customPopUpBarChart);
		
		// Inflated with no parent; graphTouchListener adds it to popUpGraphContentLayout and
		// removes it again.
		indicator = View.inflate(context, R.layout.graph_indicator, null);
		indicatorTextView = (TextView) indicator.findViewById(R.id.indicatorTextView);
		popUpGraphView.setOnTouchListener(graphTouchListener);
		
		layoutForPop.addView(popUpGraphView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Runs on every touch of the pop-up chart: it finds the bar under the finger, writes that
	 * bar's clock time into the indicator, and shows, moves or hides the indicator by event type.
	 */
	private View.OnTouchListener graphTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
		
			float x = event.getX();
			float y = event.getY();
        	Point clickPoint = new Point(x, y);	        
        	
        	// The format is 24-hour "HH:mm" by default and 12-hour "hh:mma" when settings ask for
        	// FORMAT_12; US locale is used except for Chinese, where the device locale applies.
        	SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", java.util.Locale.US);
        	
        	if (AndUtils.isChinese()) {
        		dateFormat = new SimpleDateFormat("HH:mm");
        	}
			
			Settings settings = Session.getInstance().settings;
			if (settings != null && settings.timeFormat == TimeFormat.FORMAT_12) {
				dateFormat = new SimpleDateFormat("hh:mma", java.util.Locale.US);
				if (AndUtils.isChinese())
				{
		    		dateFormat = new SimpleDateFormat("hh:mma");
		    	}
			}
			
			// Formats in the fragment's time zone, the same zone used to build the dates, so
			// labels match the summary times.
			dateFormat.setTimeZone(timeZone);
			
			Date date = startTimeForIndicator;
			Calendar calendar = Calendar.getInstance();
        	// Returns null when the touch is not over a bar; the label text then keeps its
        	// previous value, and DOWN and MOVE leave the indicator alone.
        	SeriesSelection seriesSelection = popUpGraphView.getCurrentSeriesAndPoint(clickPoint);            	
        	if (seriesSelection != null) {
        		if (date == null)
        			date = AndUtils.getNormalizedDate(AndUtils.getAppDateFromSystemDate(new Date(), timeZone), timeZone);
        		
        		int offset = seriesSelection.getPointIndex();
        		// Each bar is one minute after the start time: pointIndex 30 with a 07:00 start
        		// gives 07:30. The index is zero-based, so the first bar shows the start time
        		// itself.
        		calendar.setTimeInMillis(date.getTime() + offset * 60 * 1000);
        		date = calendar.getTime();
        		indicatorTextView.setText(dateFormat.format(date));
        	}
        	
			
			// CANCEL and UP both detach the indicator, DOWN attaches it only over a bar, and MOVE
			// only repositions it.
			if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                     popUpGraphContentLayout.removeView(indicator);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				
                     if (seriesSelection != null) {
                         popUpGraphContentLayout.addView(indicator);
                         
                         // Centers the indicator on the touch x by subtracting half its width;
                         // getWidth reads 0 until the view has been laid out once.
                         float indicatorWidth = indicator.getWidth();
                         indicator.setX(x - ((float)indicatorWidth / 2.0f));
                     }
                     
             } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            	 
            	if (seriesSelection != null) {
                     float indicatorWidth = indicator.getWidth();
                     indicator.setX(x - ((float)indicatorWidth / 2.0f));
                }
                         
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                     popUpGraphContentLayout.removeView(indicator);
            } 
            // Consuming every event keeps the MOVE and UP events that follow a DOWN coming to this
            // listener.
            return true;
		}
	};

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Assigns the inflated layout to view before setUp() and update() run the hooks below, and
		// returns that same view.
		view = inflater.inflate(R.layout.sc_exercise, container, false);
			
		setUp();
		update();
		
		
		return view;
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	
	//sets font automatically depending on device's language
	@Override
	protected void setUpTextViews() {
		startTimeTextView = (TextView) findViewById(R.id.startTimeTextView);
		endTimeTextView = (TextView) findViewById(R.id.endTimeTextView);
		averagePaceTextView = (TextView) findViewById(R.id.averagePaceTextView);
		distanceTextView =  (TextView) findViewById(R.id.distanceTextView);
		exerciseTimeTextView =  (TextView) findViewById(R.id.exerciseTimeTextView);
		exerciseBurnTextView = (TextView) findViewById(R.id.exerciseBurnTextView);
		speedTextView = (TextView) findViewById(R.id.speedTextView);
		stepsTextView =  (TextView) findViewById(R.id.stepsTextView);
		exerciseTimeGoalTextView =  (TextView) findViewById(R.id.exerciseTimeGoalTextView);
		distanceGoalTextView =  (TextView) findViewById(R.id.distanceGoalTextView);
		yLabelTextView = (TextView) findViewById(R.id.yLabelTextView);
		popUpYLabelTextView = (TextView) findViewById(R.id.popUpYLabelTextView);
		
		// English shows a font loaded from the app's assets, and every other language uses the
		// default typeface in bold.
		if (AndUtils.isEnLanguage())
		{
			Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Medium.ttf");
			
			startTimeTextView.setTypeface(font);
			endTimeTextView.setTypeface(font);
			averagePaceTextView.setTypeface(font);
			distanceTextView.setTypeface(font);
			exerciseTimeTextView.setTypeface(font);
			exerciseBurnTextView.setTypeface(font);
			speedTextView.setTypeface(font);
			stepsTextView.setTypeface(font);
			exerciseTimeGoalTextView.setTypeface(font);
			distanceGoalTextView.setTypeface(font);
			
			TextView unitDistanceTextView = (TextView) findViewById(R.id.unitDistanceTextView);
			unitDistanceTextView.setTypeface(font);
			TextView unitAvgPaceTextView = (TextView) findViewById(R.id.unitAvgPaceTextView);
			unitAvgPaceTextView.setTypeface(font);
			TextView unitAvgSpeedTextView = (TextView) findViewById(R.id.unitAvgSpeedTextView);
			unitAvgSpeedTextView.setTypeface(font);
			TextView unitKcalTextView = (TextView) findViewById(R.id.unitKcalTextView);
			unitKcalTextView.setTypeface(font);
			yLabelTextView.setTypeface(font);
			popUpYLabelTextView.setTypeface(font);
		}else
		{
			startTimeTextView.setTypeface(null, Typeface.BOLD);
			endTimeTextView.setTypeface(null, Typeface.BOLD);
			averagePaceTextView.setTypeface(null, Typeface.BOLD);
			distanceTextView.setTypeface(null, Typeface.BOLD);
			exerciseTimeTextView.setTypeface(null, Typeface.BOLD);
			exerciseBurnTextView.setTypeface(null, Typeface.BOLD);
			speedTextView.setTypeface(null, Typeface.BOLD);
			stepsTextView.setTypeface(null, Typeface.BOLD);
			exerciseTimeGoalTextView.setTypeface(null, Typeface.BOLD);
			distanceGoalTextView.setTypeface(null, Typeface.BOLD);
			
			TextView unitDistanceTextView = (TextView) findViewById(R.id.unitDistanceTextView);
			unitDistanceTextView.setTypeface(null, Typeface.BOLD);
			TextView unitAvgPaceTextView = (TextView) findViewById(R.id.unitAvgPaceTextView);
			unitAvgPaceTextView.setTypeface(null, Typeface.BOLD);
			TextView unitAvgSpeedTextView = (TextView) findViewById(R.id.unitAvgSpeedTextView);
			unitAvgSpeedTextView.setTypeface(null, Typeface.BOLD);
			TextView unitKcalTextView = (TextView) findViewById(R.id.unitKcalTextView);
			unitKcalTextView.setTypeface(null, Typeface.BOLD);
			yLabelTextView.setTypeface(null, Typeface.BOLD);
			popUpYLabelTextView.setTypeface(null, Typeface.BOLD);
		}
		
		//starts up with PACE selected.
		if(isPace){
			yLabelTextView.setText(getResources().getText(R.string.pace) + "\n" +
					getResources().getText(R.string.min_km_in_lower));
			popUpYLabelTextView.setText(getResources().getText(R.string.pace) + "\n" +
					getResources().getText(R.string.min_km_in_lower));
		}
		else{
			yLabelTextView.setText(getResources().getText(R.string.speed) + "\n" +
					getResources().getText(R.string.km_hr_in_lower));
			popUpYLabelTextView.setText(getResources().getText(R.string.speed) + "\n" +
					getResources().getText(R.string.km_hr_in_lower));
		}
	}

	
	@Override
	protected void updateTextViews() {
		// With no settings, kilometres and the 12-hour format are the defaults.
		Settings settings = Session.getInstance().settings;
		DistanceUnit distanceUnit = DistanceUnit.KM;
		TimeFormat timeFormat = TimeFormat.FORMAT_12;
		DLog.e("", "settings is null : " + (settings == null));
		if (settings != null) {
			distanceUnit = settings.distanceUnit;
			timeFormat = settings.timeFormat;
		}
		// Sets kilometre labels first, then overwrites them below when the unit is MILE, so the
		// mile case wins.
		if(isPace){
			yLabelTextView.setText(getResources().getText(R.string.pace) + "\n" +
					getResources().getText(R.string.min_km_in_lower));
			popUpYLabelTextView.setText(getResources().getText(R.string.pace) + "\n" +
					getResources().getText(R.string.min_km_in_lower));
		}	
		else{
			yLabelTextView.setText(getResources().getText(R.string.speed) + "\n" +
					getResources().getText(R.string.km_hr_in_lower));
			popUpYLabelTextView.setText(getResources().getText(R.string.speed) + "\n" +
					getResources().getText(R.string.km_hr_in_lower));
		}
		if(distanceUnit == DistanceUnit.MILE){
			if(isPace){
				yLabelTextView.setText(getResources().getText(R.string.pace) + "\n" +
						getResources().getText(R.string.min_mi_in_lower));
				popUpYLabelTextView.setText(getResources().getText(R.string.pace) + "\n" +
						getResources().getText(R.string.min_mi_in_lower));
			}		
			else{
				yLabelTextView.setText(getResources().getText(R.string.speed) + "\n" +
						getResources().getText(R.string.mi_hr_in_lower));
				popUpYLabelTextView.setText(getResources().getText(R.string.speed) + "\n" +
						getResources().getText(R.string.mi_hr_in_lower));			

			}
		}
		
		Date startTime = null;
		Date endTime = null;
		float averagePace = 0;
		int distance = 0;
		long exerciseTime = 0; // the time user spent exercising
		int burned = 0; // number of calories burned
		int steps=0;
		int goalExercisePercentage =0;
		int goalDistancePercentage =0;
		
		// With no selected date, no RunInfo is loaded, and every figure below shows zero,
		// "00:00"/"0:00" or N/A.
		if(beginSelectedDate != null){
			// false re-anchors contentLayout below graphLayout.
			moveCrackerElements(false);
			RunInfo runInfo  = null;
			if(state == State.MONTHLY){
				// MONTHLY reads one month, shifted dateIndex months from beginSelectedDate.
				Date beginDate = AndUtils.getDateOffsetMonth(beginSelectedDate, dateIndex, timeZone);
				runInfo = RunManager.getInstance().getMonthlyRunInfo(beginDate, 1);
			}
			else if(state == State.CURRENT_DAY){
				runInfo = RunManager.getInstance().getDailyRunInfoByIndex(beginSelectedDate, currentDayIndex);
				// When a day has more than one record, updateDate adds one extra index, and that
				// last index stands for the whole day: with 3 records, indices 0..2 are single
				// runs and index 3 loads getDailyRunInfo for the full day.
				if(currentDayIndex==noOfCurrentDayRecords-1 && noOfCurrentDayRecords > 1){
					runInfo = RunManager.getInstance().getDailyRunInfo(beginSelectedDate, 1);
				}

				showCrackerElements(isCracker);
				
			}
			else if(state == State.DAILY || state == State.WEEKLY){
				int days = 1;
				if(state == State.WEEKLY)
					days = 7;

				// The offset is in days: with WEEKLY and dateIndex 2, the window starts 14 days
				// from beginSelectedDate and spans 7 days.
				Date beginDate = AndUtils.getDateOffsetDay(beginSelectedDate, dateIndex * days, timeZone);
				runInfo = RunManager.getInstance().getDailyRunInfo(beginDate, days);
			}

			if(runInfo != null){
				startTime = runInfo.startTime;
				startTimeForIndicator = startTime;
				endTime = runInfo.endTime;
				averagePace = runInfo.pace;
				distance = runInfo.distance;
				exerciseTime = runInfo.exerciseTime;
				burned = runInfo.calories;
				steps = runInfo.steps;
				goalDistancePercentage =runInfo.goalDistancePercentage;
				goalExercisePercentage = runInfo.goalExercisePercentage;
			}
		}
		// Divides the stored distance by 1000 for the kilometre figure, so 2500 gives 2.5.
		float distanceKm = (distance * 1.0f / 1000.0f);
		float speed = 0;
		// speed = 1 / (averagePace / 60), so a pace of 6.0 gives 10.0. The guard leaves speed at 0
		// when pace is 0, so there is no division by zero.
		if (averagePace > 0)
			speed = 1.0f / (averagePace / 60.0f);
		
		//date formatter for time (eg: HH:mm)
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", java.util.Locale.US);
		if (AndUtils.isChinese())
		{
    		dateFormat = new SimpleDateFormat("HH:mm");
    	}
		dateFormat.setTimeZone(timeZone);
		// Clock times are shown only for CURRENT_DAY and DAILY. The 24-hour text is set first and
		// replaced by AndUtils.dateStringFromCustomFormat in 12-hour mode.
		if(state == State.CURRENT_DAY || state == State.DAILY){
			
			if(startTime != null){
				startTimeTextView.setText(dateFormat.format(startTime));
				if (timeFormat == TimeFormat.FORMAT_12)
					startTimeTextView.setText(AndUtils.dateStringFromCustomFormat(startTime, timeZone));
			}
			else{
				startTimeTextView.setText("00:00");
				if (timeFormat == TimeFormat.FORMAT_12)
					startTimeTextView.setText("0:00");
			}
			
			if(endTime != null){
				endTimeTextView.setText(dateFormat.format(endTime));
				if (timeFormat == TimeFormat.FORMAT_12)
					endTimeTextView.setText(AndUtils.dateStringFromCustomFormat(endTime, timeZone));
			}
			else{
				endTimeTextView.setText("00:00");
				if (timeFormat == TimeFormat.FORMAT_12)
					endTimeTextView.setText("0:00");
			}
		}
		else{
			startTimeTextView.setText("" + getResources().getText(R.string.na_in_upper));
			endTimeTextView.setText("" + getResources().getText(R.string.na_in_upper));
		}
		
		
		//number formatters for floats and ints
		NumberFormat formatter = NumberFormat.getInstance(java.util.Locale.US);
		// Exactly two decimals with FLOOR rounding, so 2.499 shows as "2.49" and values never
		// round up.
		formatter.setMaximumFractionDigits(2);
		formatter.setMinimumFractionDigits(2);
		formatter.setRoundingMode(RoundingMode.FLOOR);
		
		//set distance:
		distanceTextView.setText(formatter.format(new BigDecimal(Float.toString(distanceKm))));
		
		// Converts average pace with a factor of 3600, truncated: 6.0 gives 21600, which
		// stringFromTimeInterval formats.
		long pace = (int)(averagePace * 60 * 60);
		//convert to miles if necessary
		if(distanceUnit == DistanceUnit.MILE){
			distanceTextView.setText(formatter.format(new BigDecimal(Float.toString(AndUtils.kmConvertToMile(distanceKm)))));
			
			// Mile speed uses the miles in one kilometre divided by the pace in hours; with pace
			// 0, the earlier speed of 0 is kept.
			speed = averagePace > 0 ? AndUtils.kmConvertToMile(1.0f) / (averagePace / 60.0f) : speed;
			// Pace grows when the distance unit grows, so pace uses mileConvertToKm while distance
			// and speed use kmConvertToMile.
			pace = (long)AndUtils.mileConvertToKm(pace*1.0f);
		}
		//set speed:
		speedTextView.setText(formatter.format(new BigDecimal(Float.toString(speed))));
		
		//set WholeNumbers:
		//same number format as average speed, minus the decimals
		formatter.setMaximumFractionDigits(0);
		formatter.setMinimumFractionDigits(0);
		//set average pace:
		averagePaceTextView.setText(AndUtils.stringFromTimeInterval(pace));
		
		//set time spent in each exercise:
		exerciseTimeTextView.setText(AndUtils.stringFromTimeIntervalWithSecNoPad(exerciseTime));

		//set calories spent:
		exerciseBurnTextView.setText(formatter.format(burned));
		//set number of steps:
		stepsTextView.setText(formatter.format(steps));
		//set percentage of exercising time:
		exerciseTimeGoalTextView.setText(goalExercisePercentage + "%");
		distanceGoalTextView.setText(goalDistancePercentage + "%");
		// The goal circles are refreshed only while cracker mode is on; the percentage texts above
		// are set in every mode.
		if(isCracker){
			updateCrackerElements(goalExercisePercentage,goalDistancePercentage);
		}
		updateTitle();
	}

	@Override
	protected void updateDataset(){
		// Loads seven periods for the main chart. CURRENT_DAY keeps whatever values already holds,
		// since this chart is hidden in that state.
		Settings settings = Session.getInstance().settings;
		DistanceUnit distanceUnit = DistanceUnit.KM;
		if (settings != null) {
			distanceUnit = settings.distanceUnit;
		}
		switch (state) {
		
		case DAILY:
			values = RunManager.getInstance().getDailyRunValues(beginSelectedDate, 7);
			break;
		case WEEKLY:
			values = RunManager.getInstance().getWeeklyRunValues(beginSelectedDate, 7);
			break;
		case MONTHLY:
			values = RunManager.getInstance().getMonthlyRunValues(beginSelectedDate, 7);
			break;
		case CURRENT_DAY:
		default:
			break;
		}
		// Clears the dataset before refilling, so repeated updates replace bars instead of adding
		// series.
		dataset.clear();
		
		if(!isPace){
			
			// Speed conversion runs before the unit conversion, so the unit step then applies to
			// the quantity actually shown.
			for (int i = 0; i < values.size(); i++) {
				values.set(i, AndUtils.speedFromPace(values.get(i)));
			}
		}
		
		// As in updateTextViews, pace values use mileConvertToKm and speed values use
		// kmConvertToMile, because they scale in opposite directions.
		if(distanceUnit == DistanceUnit.MILE){
			
			if(isPace){
				for (int i = 0; i < values.size(); i++) {
					values.set(i, AndUtils.mileConvertToKm(values.get(i)));
				}				
			}
			else{
				for (int i = 0; i < values.size(); i++) {
					values.set(i, AndUtils.kmConvertToMile(values.get(i)));
				}		
			}

		}


		// Values are added in list order, so list index i becomes bar x = i + 1.
		for(int i = 0; i < SERIES_NR; i++){
			CategorySeries category = new CategorySeries("");

			for (int j = 0; j < values.size(); j++) {
				category.add(values.get(j));
			}

			dataset.addSeries(category.toXYSeries());
		}	

		graphStartAnimation(graphView);
	}
	
	
	@Override
	protected void updateRenderer(){
		// x 0.5..7.5 frames seven bars at x = 1..7 with half a unit either side, and y reaches one
		// above the tallest bar, so a max of 8.2 gives 9.2. An empty list keeps the previous
		// range.
		if(values.size() > 0){
			Float maxValue = Collections.max(values);
			DLog.e("", "maxValue:"+maxValue);
			double maxY = maxValue + 1;
			renderer.setRange(new double[] {0.5, 7.5,  0.0, maxY});
		}
	}

	@Override
	protected void updateGraphView() {
		// CURRENT_DAY hides the main chart and lets the pop-up chart and cracker panels take over;
		// other states recolor and repaint the bars and hide the pop-up chart and both panels.
		if(state == State.CURRENT_DAY) {
			graphLayout.setVisibility(View.INVISIBLE);
			showCrackerElements(isCracker);
		}
		else{
			customBarChart.setColors(makeColorList(values));
			
			graphView.repaint();
			popUpGraphLayout.setVisibility(View.INVISIBLE);
			
			crackerElementLeftRelativeLayout.setVisibility(View.INVISIBLE);
			crackerElementRightRelativeLayout.setVisibility(View.INVISIBLE);
			graphLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void updateGraphTextViews() {
		super.updateGraphTextViews();
		// The bounds check skips the text when dateIndex is at or past the end of values. Pace
		// text uses the bar value × 3600, and speed text copies what speedTextView already shows.
		if(values != null && dateIndex < values.size()){
			float speed = values.get(dateIndex);
			long pace = (long)(speed * 60 * 60);
			if(isPace)
				graphRightTextView.setText(getResources().getText(R.string.avg_pace) + ":" +
						AndUtils.stringFromTimeInterval(pace));
			else
				graphRightTextView.setText(getResources().getText(R.string.avg_speed) + ":" +
						speedTextView.getText());
		}
	}

	@Override
	protected void updatePopUpDataset() {
		Settings settings = Session.getInstance().settings;
		DistanceUnit distanceUnit = DistanceUnit.KM;
		if (settings != null) {
			distanceUnit = settings.distanceUnit;
		}
		// Only CURRENT_DAY refills the pop-up dataset; in other states it is left as it is, but
		// the animation call below still runs.
		if(state == State.CURRENT_DAY){
			popUpDataset.clear();


			// The extra last index set up by updateDate loads the whole day's record through the
			// date-only overload; any other index loads that single record.
			if(noOfCurrentDayRecords > 1 && currentDayIndex==noOfCurrentDayRecords-1){
				runRecord = RunManager.getInstance().getCurrentDayRunRecord(oneDayDate);
				popUpValues = runRecord.values;
				DLog.e("Testing sum", "on updatePopUpDataset, sum graph");
			}
			else{
				runRecord = RunManager.getInstance().getCurrentDayRunRecord(oneDayDate, currentDayIndex);
				popUpValues = runRecord.values;
			}
			// Same order as updateDataset: pace to speed first, then the unit conversion.
			if(!isPace){
				for (int i = 0; i < popUpValues.size(); i++) {
					popUpValues.set(i, AndUtils.speedFromPace(popUpValues.get(i)));
				}
			}
			
			if(distanceUnit == DistanceUnit.MILE){
				if(isPace){
					for (int i = 0; i < popUpValues.size(); i++) {
						popUpValues.set(i, AndUtils.mileConvertToKm(popUpValues.get(i)));
					}				
				}
				else{
					for (int i = 0; i < popUpValues.size(); i++) {
						popUpValues.set(i, AndUtils.kmConvertToMile(popUpValues.get(i)));
					}		
				}
			}
			
			
			for(int i = 0; i < SERIES_NR; i++){
				CategorySeries category = new CategorySeries("");
				for(int j = 0; j < popUpValues.size(); j++){
					category.add(popUpValues.get(j));
				}

				popUpDataset.addSeries(category.toXYSeries());
			}
		}

		graphStartAnimation(popUpGraphView);
	}

	@Override
	protected void updatePopUpRenderer() {
		// Builds x labels only when a record is loaded, then fits the y axis to the per-minute
		// values.
		if(popUpValues.size() > 0){
			
			if(runRecord!=null){
				int size = popUpValues.size();
				popUpRenderer.clearXTextLabels();
				// Defaults to 12-hour "h:mma", including when settings are null; FORMAT_24
				// switches to "H:mm". Chinese uses the device locale.
				SimpleDateFormat dateFormatForPopUp = new SimpleDateFormat("h:mma", java.util.Locale.US);
				if (AndUtils.isChinese())
				{
					dateFormatForPopUp = new SimpleDateFormat("h:mma");
				}
				Settings settings = Session.getInstance().settings;
				if (settings != null) {
					if (settings.timeFormat == TimeFormat.FORMAT_24) {
						dateFormatForPopUp = new SimpleDateFormat("H:mm", java.util.Locale.US);
						if (AndUtils.isChinese())
						{
							dateFormatForPopUp = new SimpleDateFormat("H:mm");
						}
					}
				}
		
				
				dateFormatForPopUp.setTimeZone(timeZone);
				
				//set x axis labels

				Date startDate = runRecord.startTime;

				// The end label is start plus one minute per value: 90 values starting 07:00 end
				// at 08:30.
				Date endDate = AndUtils.getDateOffsetMinute(startDate, size, timeZone);

				// With bars at x = 1..size, labels at 0.5 and size + 0.5 sit at the outer edges of
				// the first and last bar.
				popUpRenderer.addXTextLabel(0.5, dateFormatForPopUp.format(startDate));
				popUpRenderer.addXTextLabel(popUpValues.size() + 0.5, dateFormatForPopUp.format(endDate));
				int delta = 15;
				int i = delta;
				
				// Adds empty-text labels at x = 15, 30, 45 … while below size − 1; 50 values give
				// 15, 30 and 45.
				while((i) < size - 1){
					popUpRenderer.addXTextLabel(i, "");
					i += delta;
				}
			}
			

			//set y axis min/max
			Float f = Collections.max(popUpValues);
			
			DLog.e("", "popUpValues f:"+f);
			
			double max = f * 1f;
			
			f = Collections.min(popUpValues);
			
			// The y range runs from 90% of the smallest value to the largest, so values 4..10 give
			// 3.6..10; x spans 0..size + 1.
			double min = f * 0.90f;
			
			popUpRenderer.setRange(new double[] { 0.0, popUpValues.size()+1,  min, max });
			
		}
		else{
			popUpRenderer.clearXTextLabels();
			
			// With no values, the labels are cleared and the range collapses to x −0.5..2 and y
			// 0..0.
			popUpRenderer.setRange(new double[]{ -0.5, 2, 0, 0 });
		}
	}

	/**
	 * Returns one color per value, in order, so the color list always matches the bar count; every
	 * entry is timex_red.
	 */
	private List<Integer> makeColorList(List<Float> upValues) {
		List<Integer> colorList = new ArrayList<Integer>();
		float indicator = 12.0f;
		if(!isPace)
			indicator = AndUtils.speedFromPace(indicator);
		DLog.e("", "indicator = " + indicator + ", the bool is : " + isPace + ", i/2 : " + indicator/2);
		for(Float f : upValues){
			colorList.add(getResources().getColor(R.color.timex_red));
		}
		return colorList;
	}
	
	@Override
	protected void updatePopUpGraphView() {
		// The pop-up chart is shown and recolored only for CURRENT_DAY, and hidden in every other
		// state.
		if(state == State.CURRENT_DAY){		
			
			
			customPopUpBarChart.setColors(makeColorList(popUpValues));
			
			popUpGraphView.repaint();
			popUpGraphLayout.setVisibility(View.VISIBLE);
			showCrackerElements(isCracker);
		}
		else{
			popUpGraphLayout.setVisibility(View.INVISIBLE);
		}
	}
	@Override
	protected void updateDate() {
		super.updateDate();
		
		// A day with more than one record gets one extra index for the whole-day total, so 1
		// record stays 1 and 3 records become 4; the CURRENT_DAY checks on noOfCurrentDayRecords −
		// 1 rely on this.
		noOfCurrentDayRecords = RunManager.getInstance().getNoOfRunRecords(beginSelectedDate);
		if(noOfCurrentDayRecords > 1){
			noOfCurrentDayRecords = noOfCurrentDayRecords + 1;
		}
	}
	
	@Override
	protected void setLastDateToOneDayDate(){
		// Sets oneDayDate to today and stores the plain record count, without the extra whole-day
		// index that updateDate adds.
		oneDayDate = AndUtils.getNormalizedDate(AndUtils.getAppDateFromSystemDate(new Date(), timeZone), timeZone);
		if(oneDayDate!=null){
			noOfCurrentDayRecords = RunManager.getInstance().getNoOfRunRecords(oneDayDate);
		}
	}
	@Override
	protected void setupRadioButton() {
		paceRadioGroup = (RadioGroup) findViewById(R.id.radiogroup1);
		// Wires radioListener, which changes isPace and reruns update().
		paceRadioGroup.setOnCheckedChangeListener(radioListener );
		if (AndUtils.isEnLanguage())
		{
			Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Medium.ttf");
			RadioButton pace = (RadioButton) findViewById(R.id.pace);
			pace.setTypeface(font);
			RadioButton speed = (RadioButton) findViewById(R.id.speed);
			speed.setTypeface(font);
		}else
		{
			RadioButton pace = (RadioButton) findViewById(R.id.pace);
			pace.setTypeface(null, Typeface.BOLD);
			RadioButton speed = (RadioButton) findViewById(R.id.speed);
			speed.setTypeface(null, Typeface.BOLD);
		}
	}
	
	
	private RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Reads the group's checked id instead of the checkedId argument; any id other than
			// pace or speed is ignored.
			int selectedId = group.getCheckedRadioButtonId();
			switch (selectedId) {
			
			case R.id.pace:
				DLog.e("", "radio pace checked");
				isPace = true;
				// update() reruns the base update chain, so labels, conversions and both charts
				// follow the new mode.
				update();
				break;
			case R.id.speed:
				DLog.e("", "radio speed checked");
				isPace = false;
				update();
				break;
			}
			
		}
	};
	
	
	@Override
	protected void setUpCrackerElements(){
		
		popUpGraphContentLayout = (RelativeLayout)findViewById(R.id.popUpGraphContentLayout);
		// Looks up the same id as popUpYLabelTextView, so both fields refer to one view.
		popUpYLabelView = (TextView)findViewById(R.id.popUpYLabelTextView);
		
		crackerElementLeftRelativeLayout = (RelativeLayout)findViewById(R.id.crackerElementLeftRetivelayout);
		crackerElementRightRelativeLayout = (RelativeLayout)findViewById(R.id.crackerElementRightRetivelayout);
		goalDistanceImage = (ImageView)findViewById(R.id.goalDistanceImage);
		exerciseTimeImage = (ImageView)findViewById(R.id.goalExerciseTimeImage);
		
		goalDistanceValue = (TextView)findViewById(R.id.goalDistanceValue);
		exerciseTimeValue = (TextView)findViewById(R.id.exerciseTimeValue);
		goalDistanceName = (TextView)findViewById(R.id.goalDistanceName);
		exerciseTimeName = (TextView)findViewById(R.id.exerciseTimeName);
		
		// Applies the asset font to the four goal texts in every language, unlike setUpTextViews.
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Medium.ttf");
		
		goalDistanceValue.setTypeface(font);
		exerciseTimeValue.setTypeface(font);
		goalDistanceName.setTypeface(font);
		exerciseTimeName.setTypeface(font);
		
		// Both goal panels start hidden until showCrackerElements(true) reveals them.
		crackerElementLeftRelativeLayout.setVisibility(View.INVISIBLE);
		crackerElementRightRelativeLayout.setVisibility(View.INVISIBLE);
	}
	@Override
	protected void showCrackerElements(Boolean _isCracker) {
		// Does nothing while the session has no user. Otherwise true swaps the pop-up chart, its
		// label and the pace/speed selector for the two goal panels, and false swaps them back.
		if(Session.getInstance().user!=null){
			if(_isCracker){
				popUpGraphContentLayout.setVisibility(View.INVISIBLE);
				popUpYLabelView.setVisibility(View.INVISIBLE);
				paceRadioGroup.setVisibility((View.INVISIBLE));
				crackerElementLeftRelativeLayout.setVisibility(View.VISIBLE);
				crackerElementRightRelativeLayout.setVisibility(View.VISIBLE);
			}else{
				popUpGraphContentLayout.setVisibility(View.VISIBLE);
				popUpYLabelView.setVisibility(View.VISIBLE);
				paceRadioGroup.setVisibility((View.VISIBLE));
				crackerElementLeftRelativeLayout.setVisibility(View.INVISIBLE);
				crackerElementRightRelativeLayout.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Re-anchors contentLayout below groupButtonLayout when true, or below graphLayout when false.
	 * addRule stores one anchor per verb, so each call replaces the previous BELOW anchor.
	 */
	private void moveCrackerElements(Boolean move){
		RelativeLayout contentLayout;
		RelativeLayout.LayoutParams params;
		
		if(move){
			DLog.e("DLog", "on moveCrackerElements... toMove:" +move);
			contentLayout = (RelativeLayout) findViewById(R.id.contentLayout);
			params = (RelativeLayout.LayoutParams)contentLayout.getLayoutParams();
			params.addRule(RelativeLayout.BELOW, R.id.groupButtonLayout);
			contentLayout.setLayoutParams(params);
			
		}else{
			DLog.e("DLog", "on moveCrackerElements... toMove:" +move);
			contentLayout = (RelativeLayout) findViewById(R.id.contentLayout);
			params = (RelativeLayout.LayoutParams)contentLayout.getLayoutParams();
			params.addRule(RelativeLayout.BELOW, R.id.graphLayout);
			contentLayout.setLayoutParams(params);
		}
	}
	
	@Override
	protected void setUpForMile(){
		
		// Switches only the three unit labels, and only for MILE; otherwise the texts set by the
		// layout are left as they are.
		if(Session.getInstance().settings != null && Session.getInstance().settings.distanceUnit == DistanceUnit.MILE ){
			TextView unitDistanceTextView = (TextView) findViewById(R.id.unitDistanceTextView);
			unitDistanceTextView.setText(getResources().getString(R.string.MI));
			TextView unitAvgPaceTextView = (TextView) findViewById(R.id.unitAvgPaceTextView);
			unitAvgPaceTextView.setText(getResources().getString(R.string.min_n_mi));
			TextView unitAvgSpeedTextView = (TextView) findViewById(R.id.unitAvgSpeedTextView);
			unitAvgSpeedTextView.setText(getResources().getString(R.string.mi_n_h));
		}
	}
	@Override
	protected void sendEmail() {
		// Passes R.string.my_exercise as both arguments of the base sendEmail.
		sendEmail(context.getString(R.string.my_exercise), context.getString(R.string.my_exercise));
	}
	
	private void updateCrackerElements(int exerciseTimePercentage,int distanceGoalPercentage){
		exerciseTimeValue.setText(exerciseTimePercentage + "%");
		goalDistanceValue.setText(distanceGoalPercentage + "%");
		// The percentage texts are always set, while the circle images are redrawn only when
		// context is non-null; UIUtils.updateCircle returns the ImageView kept in each field.
		if(context != null){
			exerciseTimeImage = UIUtils.updateCircle(context,exerciseTimeImage,exerciseTimePercentage);
			goalDistanceImage = UIUtils.updateCircle(context,goalDistanceImage,distanceGoalPercentage);
		}
	}
}
