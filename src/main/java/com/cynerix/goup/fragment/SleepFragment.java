/*
 * Shows sleep data in two charts. A bar chart shows seven daily, weekly or monthly totals from
 * SleepManager. A pop-up bar chart for the current day draws one coloured bar per minute, and its
 * colour shows the sleep state. The base fragment's setup and update hooks build the renderers,
 * datasets and views, then refill them whenever the state, date index or record index changes.
 * updateTextViews fills the summary labels and stores the night's start time. The touch listener
 * reads that time to turn a touched bar index into a clock time. An optional alternate layout
 * hides the pop-up chart and shows a goal-percentage circle instead.
 */
package com.cynerix.goup.fragment;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.graph.CustomBarChart;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SleepManager;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.SleepInfo;
import com.cynerix.goup.model.SleepRecord;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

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

public class SleepFragment extends GraphFragment {

	public static final String TAG = "SleepFragment";
	/**
	 * The number of series built in each dataset; every loop over series runs once.
	 */
	private static final int SERIES_NR = 1;
	/**
	 * One entry per minute of the shown sleep record. Each value is an ordinal of
	 * SleepRecord.State, read back in makeColorList.
	 */
	protected List<Integer> popUpValues = new ArrayList<Integer>(); 
	/**
	 * The record behind the pop-up chart, replaced by updatePopUpDataset and popUpGraphOnDaily;
	 * its startTime anchors the x-axis labels.
	 */
	protected SleepRecord sleepRecord;
	
	private RelativeLayout popUpGraphContentLayout;
	private TextView indicatorTextView;
	private View indicator;
	private TextView sleepTimeTextView;
	private TextView deepSleepTextView;
	private TextView lightSleepTextView;
	private TextView wakeUpTextView;
	private TextView toBedTextView;
	private TextView wakeUpSecondTextView;
	/**
	 * Set by updateTextViews from the loaded SleepInfo, so the touch indicator and the summary
	 * labels use the same start time; it stays null until some data has loaded.
	 */
	private Date startTimeForIndicator;
	
	private ImageView sleep_iv;

	private TextView sleepValue;

	private TextView sleepTitle;
	
	// Shows the time under the touched minute bar of the pop-up graph
	private View.OnTouchListener graphTouchListener = new View.OnTouchListener() {
		// Maps the touched bar to a clock time, with each bar index counting as one minute after
		// the start time. For example, a start of 23:10 and point index 75 give 00:25. It always
		// returns true so the view keeps getting the move and up events. The indicator is added
		// only on a down event that hits a bar, so move events with no bar under them leave it
		// where it is.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			Point point = new Point(x, y);
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
			if (AndUtils.isChinese()) {
				sdf = new SimpleDateFormat("HH:mm");
			}
			Settings settings = Session.getInstance().settings;
			// The 24-hour pattern is the default here, and only an explicit 12-hour setting
			// switches it; updatePopUpRenderer uses the opposite default.
			if (settings != null && settings.timeFormat == Settings.TimeFormat.FORMAT_12) {
				sdf = new SimpleDateFormat("hh:mma", Locale.US);
				if (AndUtils.isChinese()) {
					sdf = new SimpleDateFormat("hh:mma");
				}
			}
			sdf.setTimeZone(timeZone);
			Date startTime = startTimeForIndicator;
			Calendar calendar = Calendar.getInstance();
			SeriesSelection seriesSelection = popUpGraphView.getCurrentSeriesAndPoint(point);
			if (seriesSelection != null) {
				if (startTime == null) {
					// With no loaded record, today's normalized date in the fragment's time zone
					// stands in as the base time.
					startTime = AndUtils.getNormalizedDate(AndUtils.getAppDateFromSystemDate(new Date(), timeZone), timeZone);
				}
				int pointIndex = seriesSelection.getPointIndex();
				calendar.setTimeInMillis(startTime.getTime() + pointIndex * 60000);
				indicatorTextView.setText(sdf.format(calendar.getTime()));
			}
			int action = event.getAction();
			if (action == MotionEvent.ACTION_CANCEL) {
				popUpGraphContentLayout.removeView(indicator);
			} else if (action == MotionEvent.ACTION_DOWN) {
				if (seriesSelection != null) {
					popUpGraphContentLayout.addView(indicator);
					indicator.setX(x - indicator.getWidth() / 2.0f);
				}
			} else if (action == MotionEvent.ACTION_MOVE) {
				if (seriesSelection != null) {
					indicator.setX(x - indicator.getWidth() / 2.0f);
				}
			} else if (action == MotionEvent.ACTION_UP) {
				popUpGraphContentLayout.removeView(indicator);
			}
			return true;
		}
	};
	
	@Override
	protected void setUpDate() {
		// Today's date is taken in the app's time zone and normalized, so the charts open on the
		// current day.
		Date normalizedDate = AndUtils.getNormalizedDate(AndUtils.getAppDateFromSystemDate(new Date(), timeZone), timeZone);
		setUpDate(normalizedDate);
	}

	@Override
	protected void setUpRenderer() {
		renderer = new XYMultipleSeriesRenderer();
	 	float leftPadding = AndUtils.convertDpToPixels(60.75f, context);
		float bottomPadding = AndUtils.convertDpToPixels(24f, context);
		DLog.e("", "x:"+leftPadding+" bottom:"+bottomPadding);
	 	float rightPadding = AndUtils.convertDpToPixels(15f, context);
	 	// Margins are 15dp on top, 60.75dp on the left to leave room for right-aligned y labels,
	 	// 24dp at the bottom and none on the right.
	 	renderer.setMargins(new int[] { (int)rightPadding, (int)leftPadding, (int)bottomPadding, 0 });
	 	
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(Color.parseColor("#ff4657a6"));
		renderer.addSeriesRenderer(r);
		renderer.setChartTitle("");
		renderer.setBackgroundColor(Color.TRANSPARENT);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.addXTextLabel(0, "00:00");
		
		int size = 14;
		float labelsTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, context.getResources().getDisplayMetrics());
		renderer.setLabelsTextSize(labelsTextSize);
		
		renderer.setBarSpacing(0.2d);
		renderer.setXTitle("");
		renderer.setYTitle("");
		renderer.setShowGrid(true);
		renderer.setGridColor(Color.GRAY);
		renderer.addYTextLabel(0, "");
		renderer.setXLabels(0);
		// A placeholder range; updateRenderer replaces it once real values are loaded.
		renderer.setRange(new double[] { 0, 100, 0, 100 });
		renderer.setZoomEnabled(false, false);
		renderer.setPanEnabled(false, false);
		renderer.setShowLegend(false);
		renderer.setYAxisColor(Color.TRANSPARENT);
		renderer.setYLabelsColor(0, getResources().getColor(R.color.timex_dark_gray2)); 
		float yLabelsPadding = AndUtils.convertDpToPixels(20f, context);
		renderer.setYLabelsPadding(yLabelsPadding);
        int color = Color.argb(0, 1, 1, 1);
        renderer.setMarginsColor(color);
	}
	
	@Override
	protected void setUpDataset() {
		// One series holding a single zero gives the chart something to draw before updateDataset
		// supplies real values.
		dataset = new XYMultipleSeriesDataset();
		for (int i = 0; i < SERIES_NR; i++) {
			CategorySeries series = new CategorySeries("");
			for (int k = 0; k < 1; k++) {
				series.add(0);
			}
			dataset.addSeries(series.toXYSeries());
		}
	}

	protected void setUpGraphView() {
		super.setUpGraphView();
		RelativeLayout graphLayout = (RelativeLayout) findViewById(R.id.graphContentLayout);
		// The bar chart fills graphContentLayout and shares dataset and renderer with the update
		// methods, which change them in place and then repaint.
		graphView = ChartFactory.getBarChartView(context, dataset, renderer, BarChart.Type.DEFAULT);
		graphLayout.addView(graphView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}
	
	protected void setUpPopUpRenderer() {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
	 	float leftPadding = AndUtils.convertDpToPixels(30f, context);
		float rightPadding = AndUtils.convertDpToPixels(30f, context);
		// The bottom margin is run through this helper and then converted from dp to pixels, while
		// the other margins are converted straight from dp.
		float bottomPadding = AndUtils.dirtyAChartEngineFixBottom(context, 28f);
		bottomPadding = AndUtils.convertDpToPixels(bottomPadding, context);
		
		DLog.e("", "left:"+leftPadding+ " bottom:"+bottomPadding);
		float topPadding = AndUtils.convertDpToPixels(15f, context);
		
	 	renderer.setMargins(new int[] { (int)topPadding, (int)leftPadding, (int)bottomPadding, (int)rightPadding });
		
	 	XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(Color.parseColor("#ffff0000"));
		
		renderer.addSeriesRenderer(r);
		renderer.setChartTitle("");
		renderer.setBackgroundColor(Color.TRANSPARENT);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.addXTextLabel(0, "00:00");
		
		int size = 14;
		float labelsTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, context.getResources().getDisplayMetrics());
		renderer.setLabelsTextSize(labelsTextSize);
		
		// Zero spacing lets the per-minute bars touch and read as a continuous band.
		renderer.setBarSpacing(0d);
		renderer.setXTitle("");
		renderer.setYTitle("");
		renderer.setShowGrid(false);
		renderer.setGridColor(Color.GRAY);
		renderer.setXLabels(0);
		// Hiding the generated labels leaves only the text labels that updatePopUpRenderer adds.
		renderer.setYLabels(0);
		renderer.addYTextLabel(0, "");
		renderer.setYAxisColor(Color.TRANSPARENT);
		renderer.setRange(new double[] { 0, 100, 0, 100 });
		renderer.setZoomEnabled(false, false);
		renderer.setPanEnabled(false, false);
		renderer.setShowLegend(false);
		renderer.setXLabelsColor(Color.WHITE);
		
		int color = Color.argb(0, 1, 1, 1);
		renderer.setMarginsColor(color);
		
		popUpRenderer = renderer;
		
	}

	protected void setUpPopUpDataset() {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		for (int i = 0; i < SERIES_NR; i++) {
			CategorySeries series = new CategorySeries("");
			for (int k = 0; k < 1; k++) {
				series.add(0);
			}
			dataset.addSeries(series.toXYSeries());
		}
		this.popUpDataset = dataset;
	}
	
	protected void setUpPopUpGraphView() {
		super.setUpPopUpGraphView();
		
		popUpGraphContentLayout = (RelativeLayout)findViewById(R.id.popUpGraphContentLayout);
		popUpGraphView = ChartFactory.getBarChartView(context, popUpDataset, popUpRenderer, BarChart.Type.DEFAULT);
		
		// The view is built on CustomBarChart so updatePopUpGraphView can pass one colour per bar
		// through setColors.
		customPopUpBarChart = new CustomBarChart(popUpDataset, popUpRenderer, BarChart.Type.DEFAULT);
		popUpGraphView = new GraphicalView(context, customPopUpBarChart);
		// The indicator is inflated once and reused. The touch listener adds it to
		// popUpGraphContentLayout on down and removes it on up or cancel.
		indicator = (View) View.inflate(context, R.layout.graph_indicator, null); 
		indicatorTextView = (TextView)indicator.findViewById(R.id.indicatorTextView);
		popUpGraphView.setOnTouchListener(graphTouchListener);
		popUpGraphContentLayout.addView(popUpGraphView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		DLog.e("", "onCreateView");
		
		// The layout must be inflated before setUp, because every findViewById in the setup
		// methods looks inside this view.
		view = inflater.inflate(R.layout.sc_sleep, container, false);
		setUp();
		update();
		
        return view;
    }
	
    
    @Override
    public void onResume() {
    	DLog.e("", "onResume");
    	super.onResume();
    }
	
	protected void setUpTextViews() {
		sleepTimeTextView = (TextView)findViewById(R.id.sleepTimeTextView);
		deepSleepTextView = (TextView)findViewById(R.id.deepSleepTextView);
		lightSleepTextView = (TextView)findViewById(R.id.lightSleepTextView);
		wakeUpTextView = (TextView)findViewById(R.id.wakeUpTextView);
		toBedTextView = (TextView)findViewById(R.id.toBedTextView);
		wakeUpSecondTextView = (TextView)findViewById(R.id.wakeUpSecondTextView);
		
		TextView yLabelTextView2 = (TextView)findViewById(R.id.yLabelTextView2);
		
		// English uses a font loaded from the app assets; other languages use the default typeface
		// in bold.
		if (AndUtils.isEnLanguage()) {
			Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Medium.ttf");
			yLabelTextView2.setTypeface(typeface);
			sleepTimeTextView.setTypeface(typeface);
			deepSleepTextView.setTypeface(typeface);
			lightSleepTextView.setTypeface(typeface);
			wakeUpTextView.setTypeface(typeface);
			toBedTextView.setTypeface(typeface);
			wakeUpSecondTextView.setTypeface(typeface);
		} else {
			yLabelTextView2.setTypeface(null, Typeface.BOLD);
			sleepTimeTextView.setTypeface(null, Typeface.BOLD);
			deepSleepTextView.setTypeface(null, Typeface.BOLD);
			lightSleepTextView.setTypeface(null, Typeface.BOLD);
			wakeUpTextView.setTypeface(null, Typeface.BOLD);
			toBedTextView.setTypeface(null, Typeface.BOLD);
			wakeUpSecondTextView.setTypeface(null, Typeface.BOLD);
		}
	}
	
	protected void updateTextViews() {
		// The defaults are zero durations and the current time, so with no selected date or no
		// SleepInfo the labels show zero and the present time rather than empty text.
		SleepInfo sleepInfo = null;
		
		long allSleepTime = 0;
		long deepSleepTime = 0;
		long lightSleepTime = 0;
		long wakeUpTime = 0;
		Date toBed = new Date();
		Date wakeUpSecond = new Date();
		
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US); 
		if (AndUtils.isChinese()) {
			sdf = new SimpleDateFormat("HH:mm");
		}
		
		// need to set the timezone
		sdf.setTimeZone(timeZone);
		
		if(beginSelectedDate!=null)
		{
		    if (state == State.MONTHLY) {
		        // Monthly mode steps whole months from beginSelectedDate by dateIndex.
		        Date newDate = AndUtils.getDateOffsetMonth(beginSelectedDate, dateIndex, timeZone);
		        int days=1;
		        sleepInfo = SleepManager.getInstance().getMonthlySleepInfo(newDate,days);
		    } else if (state == State.CURRENT_DAY) {
		        sleepInfo = SleepManager.getInstance().getDailySleepInfoByIndex(beginSelectedDate, currentDayIndex);
		        // The last slot exists only because updateDate adds one when there are several
		        // records. That slot shows the whole day's totals from getDailySleepInfo instead
		        // of a single record.
		        if (this.currentDayIndex == this.noOfCurrentDayRecords - 1 && this.noOfCurrentDayRecords > 1) {
		            sleepInfo = SleepManager.getInstance().getDailySleepInfo(beginSelectedDate, 1);
		        }
		        showCrackerElements(isCracker);
		    } else if (state == State.DAILY || state == State.WEEKLY) {
			    int days = state ==State.DAILY? 1 : 7;
			    // Daily steps one day per index and weekly steps seven; for example, weekly with
			    // dateIndex 2 is offset by 14 days and sums 7 days.
			    Date date = AndUtils.getDateOffsetDay(beginSelectedDate, dateIndex * days, timeZone);
		        sleepInfo = SleepManager.getInstance().getDailySleepInfo(date,days);
		    }
		    if(sleepInfo!=null)
		    {
		        allSleepTime = sleepInfo.sleepTime;
		        deepSleepTime = sleepInfo.deepSleepTime;
		        lightSleepTime = sleepInfo.lightSleepTime;
		        wakeUpTime = sleepInfo.wakeUpTime;
		        toBed = sleepInfo.startTime;
		        wakeUpSecond = sleepInfo.endTime;
		        startTimeForIndicator = sleepInfo.startTime;
		    }
		}
		
		sleepTimeTextView.setText(AndUtils.stringFromTimeInterval(allSleepTime));
        deepSleepTextView.setText(AndUtils.stringFromTimeInterval(deepSleepTime));
        lightSleepTextView.setText(AndUtils.stringFromTimeInterval(lightSleepTime));
        wakeUpTextView.setText(AndUtils.stringFromTimeInterval(wakeUpTime));
        int percentage = 0;
        
	    // A SleepInfo with a null start or end time shows the upper-case N/A string instead of a
	    // time.
	    if(toBed!=null)
	    {
	        String toBedTime = sdf.format(toBed);
	        toBedTextView.setText(toBedTime);
	    }
	    else
	    {
	        toBedTextView.setText(""+getResources().getText(R.string.na_in_upper));
	    }
	    if(wakeUpSecond!=null)
	    {
	        String wakeUpSecondTime = sdf.format(wakeUpSecond);
	       	wakeUpSecondTextView.setText(wakeUpSecondTime);
	    }
	    else
	    {
	       	wakeUpSecondTextView.setText(""+getResources().getText(R.string.na_in_upper));
	    }
        
        Settings settings = Session.getInstance().settings;
        if(settings !=null)
        {
            if(settings.goalSleep > 0) {
                // Sleep time is taken as a percentage of the goal in the same units; 6 hours
                // against an 8-hour goal gives 75. A goal of zero or less leaves the percentage at
                // 0.
                percentage = (int) ((allSleepTime * 1.0f / (float)(settings.goalSleep)) * 100);
            }
            // The 12-hour setting replaces the times just written with the custom-format strings,
            // so these lines must stay after the 24-hour formatting above.
            if (settings.timeFormat == Settings.TimeFormat.FORMAT_12) {
                if(toBed!=null)
                {
                    String toBedTime = AndUtils.dateStringFromCustomFormat(toBed, timeZone);
                    toBedTextView.setText(toBedTime);
                }
                else
                {
                    toBedTextView.setText(""+getResources().getText(R.string.na_in_upper));
                }
                
                if(wakeUpSecond!=null)
                {
                    String wakeUpSecondTime = AndUtils.dateStringFromCustomFormat(wakeUpSecond, timeZone);
                   	wakeUpSecondTextView.setText(wakeUpSecondTime);
                }
                else
                {
                   	wakeUpSecondTextView.setText(""+getResources().getText(R.string.na_in_upper));
                }
            }
        }
        if(isCracker)
        {
        	updateCrackerElements(percentage);
        }
		updateTitle();
	}
	
	protected void updateDataset() {
		switch (state) {
		case DAILY:
			// Each mode loads seven values from beginSelectedDate; any other state keeps the
			// previous values.
			values = SleepManager.getInstance().getDailySleepValues(beginSelectedDate, 7);
			break;
		case WEEKLY:
			values = SleepManager.getInstance().getWeeklySleepValues(beginSelectedDate, 7);
			break;
		case MONTHLY:
			values = SleepManager.getInstance().getMonthlySleepValues(beginSelectedDate, 7);
			break;
		default:
			break;
		}
		// The dataset is cleared and rebuilt rather than edited, so the chart's references to
		// dataset stay valid.
		dataset.clear();
		for (int i = 0; i < SERIES_NR; i++) {
			CategorySeries series = new CategorySeries("");
			for (int k = 0; k < values.size(); k++) {
				series.add(values.get(k).floatValue());
			}
			dataset.addSeries(series.toXYSeries());
		}
		graphStartAnimation(graphView);
	}

	protected void updateRenderer() {
		if (values.size() > 0) {
			// The y maximum is the largest value plus one, so 8.2 gives a top of 9.2 and the
			// tallest bar clears the top edge. The x range of 0.5 to 7.5 centres seven bars at x 1
			// to 7. An empty list keeps the old range.
			Float f = Collections.max(values);
			DLog.e("", "f:"+f.floatValue());
			f = f + 1;
			renderer.setRange(new double[] { 0.5f, 7.5f, 0, f});
		}
	}
	
	protected void updateGraphView() {
		if (state == State.CURRENT_DAY) {
			// For the current day only the pop-up chart is shown, so the bar chart is hidden and
			// not repainted.
			graphLayout.setVisibility(View.INVISIBLE);
		} else {
			graphView.repaint();
			graphLayout.setVisibility(View.VISIBLE);
		}
	}
	
//	overriden methods for current day
    protected void updatePopUpDataset() {
		if (state == State.CURRENT_DAY) {
			popUpDataset.clear();
			DLog.e(TAG, "on updatePopUpDataset, current:"+ currentDayIndex + ", total:" + noOfCurrentDayRecords+", bool is "+(noOfCurrentDayRecords>1 && currentDayIndex == noOfCurrentDayRecords-1));				
			
			// The extra last slot added in updateDate loads the whole day's record; other indexes
			// load the record at that position.
			if (noOfCurrentDayRecords > 1 && currentDayIndex == noOfCurrentDayRecords -1) {
				sleepRecord = SleepManager.getInstance().getCurrentDaySleepRecord(oneDayDate);
			} else {
				sleepRecord = SleepManager.getInstance().getCurrentDaySleepRecord(oneDayDate, currentDayIndex);	
			}
			
			popUpValues = sleepRecord.values;
			
			CategorySeries series = new CategorySeries("");
				
			for (int k = 0; k < popUpValues.size(); k++) {
				series.add(popUpValues.get(k));
			}
			popUpDataset.addSeries(series.toXYSeries());
		}
		graphStartAnimation(popUpGraphView);
	}

	protected void updatePopUpRenderer() {
		if (this.popUpValues.size() > 0) {
				
			if (sleepRecord != null) {
				
				// n is the number of minutes in the record.
				int n = popUpValues.size();
				popUpRenderer.clearXTextLabels();
				
		    	// The 12-hour pattern is the default here, and only an explicit 24-hour setting
		    	// switches it.
		    	SimpleDateFormat sdf = new SimpleDateFormat("h:mma", Locale.US); 
				if (AndUtils.isChinese()) {
					sdf = new SimpleDateFormat("h:mma");
				}
				sdf.setTimeZone(timeZone);
				
				if (Session.getInstance().settings != null && Session.getInstance().settings.timeFormat == Settings.TimeFormat.FORMAT_24) {
					sdf = new SimpleDateFormat("H:mm", Locale.US); 
					if (AndUtils.isChinese()) {
						sdf = new SimpleDateFormat("H:mm");
					}
					sdf.setTimeZone(timeZone);
				}
				
				Date startTime = sleepRecord.startTime;
				// The end label is the start plus one minute per value. The two edge labels sit
				// half a unit outside the first and last bar.
				Date endTime = AndUtils.getDateOffsetMinute(startTime, n, timeZone);
				popUpRenderer.addXTextLabel(1-0.5d, sdf.format(startTime));
				popUpRenderer.addXTextLabel(popUpValues.size() + 0.5d, sdf.format(endTime));
	            
				// Blank labels every 60 bars mark hour boundaries. With n = 480 they fall at 60,
				// 120 and so on up to 420, seven in all, and none is added at the last bar.
				for (int i=60; i<n-1; i=i+60) {
                    popUpRenderer.addXTextLabel(i, "");
                }

				int len = renderer.getSeriesRendererCount();
				
				for (int i = 0; i < len; i++) {
					XYSeriesRenderer r = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
					r.setLineWidth(30f);
				}
                
			}
			
			// The y range of 0 to 3 holds the state ordinals; the bars differ by colour rather
			// than only by height.
			popUpRenderer.setRange(new double[]{ 0, popUpValues.size()+1, 0, 3 });
		}
	}
	
    /**
     * Builds one colour per minute value, in the same order, for CustomBarChart. Each value
     * indexes SleepRecord.State.values() directly, so a value outside that range throws. States
     * other than the three listed get black.
     */
    private List<Integer> makeColorList() {
    	List<Integer> colorList = new ArrayList<Integer>();
    	for (int o : popUpValues) {
    		SleepRecord.State state = SleepRecord.State.values()[o];

    		switch (state) {
			case WAKE_UP:
				colorList.add(context.getResources().getColor(R.color.timex_wake_up));
				break;

			case LIGHT_SLEEP:
				colorList.add(context.getResources().getColor(R.color.timex_light_sleep));
				break;
				
			case DEEP_SLEEP:
				colorList.add(context.getResources().getColor(R.color.timex_deep_sleep));
				break;

			default:
				colorList.add(Color.parseColor("#000000"));
			}
    	}
    	return colorList;
    }

	protected void updatePopUpGraphView() {
		if (this.state == State.CURRENT_DAY) {
			
			// Colours are set before repaint so the new bars are never drawn with the colours of
			// the previous record.
			customPopUpBarChart.setColors(makeColorList());
			popUpGraphView.repaint();
			popUpGraphLayout.setVisibility(View.VISIBLE);
			popUpGraphContentLayout.setVisibility(View.VISIBLE);
		} else {
			popUpGraphLayout.setVisibility(View.INVISIBLE);
			popUpGraphContentLayout.setVisibility(View.INVISIBLE);
		}
	}

	protected void updateGraphTextViews() {
		super.updateGraphTextViews();
		// The label copies sleepTimeTextView's text, so it is correct only after updateTextViews
		// has run for the same selection.
		if (values != null && dateIndex < values.size()) {
			float value = values.get(dateIndex).floatValue();
			graphRightTextView.setText(getResources().getText(R.string.avg_sleep)+":"+sleepTimeTextView.getText());
		}
	}
	
	protected void updateDate() {
		super.updateDate();
		// Counts the records for the selected date. When there is more than one, a further slot is
		// added for the whole-day summary that updateTextViews and updatePopUpDataset give to the
		// last index.
		noOfCurrentDayRecords = SleepManager.getInstance().getNoOfSleepRecords(beginSelectedDate);
		if(noOfCurrentDayRecords>1) {
			//internal hack
			noOfCurrentDayRecords +=1;
		}
	}
	
	/**
	 * Shows one record from a given day in the pop-up chart and hides the bar chart. The renderer
	 * labels and range are set before the colours and repaint, so the new bars are drawn with
	 * matching axes.
	 */
	protected void popUpGraphOnDaily(Date date,int dIndex){
		graphView.setVisibility(View.INVISIBLE);
		popUpDataset.clear();
		sleepRecord =SleepManager.getInstance().getCurrentDaySleepRecord(date, dIndex);			
		popUpValues = sleepRecord.values;			
		CategorySeries series = new CategorySeries("");				
		for (int k = 0; k < popUpValues.size(); k++) {
			series.add(popUpValues.get(k));
		}
		popUpDataset.addSeries(series.toXYSeries());
		updatePopUpRenderer();
		customPopUpBarChart.setColors(makeColorList());
		popUpGraphView.repaint();
		graphStartAnimation(popUpGraphView);
		popUpGraphView.setVisibility(View.VISIBLE);
	}
	
	protected void setLastDateToOneDayDate() {
		// Unlike updateDate, this count gets no extra summary slot.
		oneDayDate = AndUtils.getNormalizedDate(AndUtils.getAppDateFromSystemDate(new Date(), timeZone), timeZone);
		if(oneDayDate!=null) {
			noOfCurrentDayRecords = SleepManager.getInstance().getNoOfSleepRecords(oneDayDate);
		}
	}
	
	protected void setUpCrackerElements() {
		sleep_iv = (ImageView)findViewById(R.id.sleepImageView);
		sleepValue = (TextView)findViewById(R.id.sleepValue);
		sleepTitle = (TextView)findViewById(R.id.sleepTitle);
		// The alternate elements start hidden until showCrackerElements makes them visible.
		Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boombox2.ttf");
	
		sleepValue.setTypeface(typeface);
		sleepValue.setShadowLayer(3, 1, 1, Color.BLACK);
		
		sleepTitle.setTypeface(typeface);
		sleepTitle.setShadowLayer(3, 1, 1, Color.BLACK);
		sleep_iv.setVisibility(View.INVISIBLE);
		sleepValue.setVisibility(View.INVISIBLE);
		sleepTitle.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void showCrackerElements(Boolean isCracker) {
		// The goal circle and the pop-up chart share the same space, so showing one hides the
		// other.
		if(isCracker){
			sleep_iv.setVisibility(View.VISIBLE);
			sleepValue.setVisibility(View.VISIBLE);
			sleepTitle.setVisibility(View.VISIBLE);
			popUpGraphContentLayout.setVisibility(View.INVISIBLE);
		}
		else
		{
			sleep_iv.setVisibility(View.INVISIBLE);
			sleepValue.setVisibility(View.INVISIBLE);
			sleepTitle.setVisibility(View.INVISIBLE);
			popUpGraphContentLayout.setVisibility(View.VISIBLE);
			
		}
	}
	@Override
	protected void updateCrackerElements() {
		if(oneDayDate!=null)
		updateCrackerElements(oneDayDate);
	}

	protected void updateCrackerElements(Date date) {
		// Chooses two frames named circle_<n> and loops between them every 500 ms. A percent of 40
		// alternates circle_39 and circle_40. Values over 100 show circle_100 twice, negative
		// values show circle_0 twice, and exactly 0 also gives circle_0 twice. A drawable with
		// that name must exist, because getIdentifier returns 0 when it finds none.
		int percent = (int) SleepManager.getInstance().getGoalPercentage(date, 1);
		sleepValue.setText(percent+"%");
		int circleValue1 = 100;
		int circleValue2 = 0;
		if (percent > 0 && percent <= 100) {
			circleValue1 = percent - 1;
			circleValue2 = percent;
		} else if (percent > 100) {
			circleValue1 = 100;
			circleValue2 = 100;
		} else if (percent < 0) {
			circleValue1 = 0;
			circleValue2 = 0;
		} else {
			circleValue1 = percent;
			circleValue2 = 0;
		}

		String resource1 = "circle_" + circleValue1;
		String resource2 = "circle_" + circleValue2;
		int id1 = context.getResources().getIdentifier(resource1, "drawable", context.getPackageName());
		int id2 = context.getResources().getIdentifier(resource2, "drawable", context.getPackageName());

		Drawable d1 = context.getResources().getDrawable(id1);
		Drawable d2 = context.getResources().getDrawable(id2);

		AnimationDrawable animation = new AnimationDrawable();
		animation.setOneShot(false);

		animation.addFrame(d1, 500);
		animation.addFrame(d2, 500);

		sleep_iv.setImageDrawable(animation);

		animation.start();
	}
	
	protected void updateCrackerElements(int percent) {
		sleepValue.setText(percent+"%");
		// The text is set before the context check, so a detached fragment still shows the number
		// and only the circle is skipped.
		if (context == null) {
			return;
		}
		// The helper returns the view to use, and it is stored back so later calls update that
		// view.
		sleep_iv = UIUtils.updateCircle(context, sleep_iv, percent);
	
	}
	
	@Override
	protected void sendEmail() {
		// The same string resource is passed for both arguments.
		sendEmail(context.getString(R.string.my_sleep), context.getString(R.string.my_sleep));
		return;
	}
	
}
