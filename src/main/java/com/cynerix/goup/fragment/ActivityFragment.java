/*
 * Shows a person's step activity for a chosen period: totals for steps, distance, active and
 * exercise time, calories and goal percentages, plus a seven-bar chart for the daily, weekly and
 * monthly views and an hourly bar chart for the current day. The class overrides the setUp* and
 * update* hooks of GraphFragment. The setUp methods build the renderers, datasets and chart views
 * once. The update methods refill those same objects from ActivityManager and RunManager for the
 * current state and dateIndex, then repaint them. State shared between the hooks includes values
 * (one bar per period), popUpValues (one bar per hour) and oneDayDate. A touch listener on the
 * hourly chart shows the hour of the bar under the finger. The renderer and dataset of each chart
 * must exist before its view is built, because the view wraps those exact objects.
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
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.graph.CustomBarChart;
import com.cynerix.goup.manager.ActivityManager;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SleepManager;
import com.cynerix.goup.model.ActivityInfo;
import com.cynerix.goup.model.RunInfo;
import com.cynerix.goup.model.RunRecord;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

/**
 * Specialises the graph fragment for activity data. The main chart shows one bar per period, and a
 * second chart shows hourly values for the current day. The second chart can be swapped for two
 * animated goal rings, the "cracker" elements.
 */
public class ActivityFragment extends GraphFragment {

    // Constants
    private final static int SERIES_NR = 1;

    // Variables
    protected RunRecord runRecord;
    /**
     * Hourly values for the current day, replaced only when the state is CURRENT_DAY. It starts as
     * an empty list, so updatePopUpRenderer skips labelling and scaling until data has been
     * loaded.
     */
    protected List<Float> popUpValues = new ArrayList<Float>();

    // Text views
    private TextView stepsTextView;
    private TextView goalTextView;
    private TextView distanceTextView;
    private TextView activeTimeTextView;
    private TextView exerciseTimeTextView;
    private TextView totalBurnTextView;
    private TextView exerciseBurnTextView;
    private TextView stepsGoalTextView;
    private TextView caloriesGoalTextView;
    private TextView distanceGoalTextView;
    /**
     * These two average labels are visible only in the weekly and monthly states; updateTextViews
     * hides them for the current day and daily states.
     */
    private TextView popUpYAvgLabelTextView;
    private TextView yAvgLabelTextView;
    private TextView popUpYLabelView;

    // Graph
    private RelativeLayout layout;

    // Pop up graph
    private RelativeLayout layoutForPop;
    /**
     * Floating hour label. It is inflated once in setUpPopUpGraphView and is attached to
     * layoutForPop only while a finger is down on the hourly chart.
     */
    private View indicator;
    private TextView indicatorTextView;

    // Pop up graph - On touch, shows the hour of the touched bar
    private View.OnTouchListener graphTouchListener = new View.OnTouchListener() {

        // Hit-tests the touch against the hourly bars. The point index of the selection is the
        // hour of day, because the hourly series holds one value per hour starting at index 0.
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            float x = event.getX();
            float y = event.getY();
            Point touchedPoint = new Point(x, y);
            SeriesSelection seriesSelection = popUpGraphView.getCurrentSeriesAndPoint(touchedPoint);

            // These defaults produce "0:00". They are overwritten only when a bar is hit, so a
            // touch that misses every bar leaves the indicator text unchanged.
            int hour = 0;
            String ampm = ":00";
            Settings settings = Session.getInstance().settings;
            if (seriesSelection != null) {
                // In 12-hour mode, indexes 12 to 23 drop by 12 and take the pm suffix, and a
                // resulting 0 becomes 12. For example, index 0 gives 12 with am, index 12 gives 12
                // with pm, and index 15 gives 3 with pm.
                if(settings != null && settings.timeFormat == Settings.TimeFormat.FORMAT_12){
                    hour = seriesSelection.getPointIndex();
                    if(seriesSelection.getPointIndex() >= 12){
                        ampm = getResources().getString(R.string.pm);
                        hour = hour - 12;
                    }else{
                        ampm = getResources().getString(R.string.am);
                    } 
                    if(hour == 0){
                        hour = 12;
                    }
                }
                else{
                    // In 24-hour mode, or when no settings are loaded, the index is shown as is
                    // with ":00". For example, index 13 gives "13:00".
                    hour = seriesSelection.getPointIndex();
                }
                
                indicatorTextView.setText(hour + ampm);
            }
                       
            // Cancel and up detach the indicator. Down attaches it only when the touch landed on a
            // bar, and move only repositions it, so dragging keeps it following the finger.
            if(event.getAction() == MotionEvent.ACTION_CANCEL){         
                layoutForPop.removeView(indicator);              
            }else if(event.getAction() == MotionEvent.ACTION_DOWN){             
                if(seriesSelection != null){
                    layoutForPop.addView(indicator);
                    float width = indicator.getWidth();
                    // Centres the indicator on the touch x. For example, with x at 200 px and an
                    // indicator 60 px wide, its left edge goes to 170 px.
                    indicator.setX(x - width / 2);
                }
            }else if (event.getAction() == MotionEvent.ACTION_MOVE){
                if(seriesSelection != null){
                    float width = indicator.getWidth();
                    indicator.setX(x - width / 2);                
                }
            }else if(event.getAction() == MotionEvent.ACTION_UP){    
                layoutForPop.removeView(indicator); 
            } 
            
            // Returning true consumes the gesture, so the later move and up events of the same
            // touch arrive at this listener.
            return true;
        }
    };

    // Cracker
    private TextView step;
    private TextView stepValue;
    private TextView calories;
    private TextView caloriesValue;
    private ImageView goalStep_iv;
    private ImageView goalCalories_iv;
    private RelativeLayout popUpGraphContentLayout;

    @Override
    protected void setUpDate() {
        // Starts the selection at today. The current system time is converted to the app time
        // zone, normalised, and then handed to the inherited setUpDate(Date).
        setUpDate(AndUtils.getNormalizedDate(AndUtils.getAppDateFromSystemDate(new Date(), timeZone), timeZone));
    }

    // Set up
    @Override
    protected void setUpRenderer() {
        // Builds the renderer for the main period chart. It is kept in the inherited renderer
        // field, which setUpGraphView and updateRenderer use later.
        renderer = new XYMultipleSeriesRenderer();

        float left = AndUtils.convertDpToPixels(60.75f, context);
        float bottom = AndUtils.convertDpToPixels(24f, context);

        DLog.e("", "x:" + left + " bottom:" + bottom);
        float right = AndUtils.convertDpToPixels(15f, context);
        float top = 0f;
        // achartengine reads the margin array as top, left, bottom, right. This chart therefore
        // gets 15 dp at the top, 60.75 dp on the left, 24 dp at the bottom and nothing on the
        // right.
        renderer.setMargins(new int[]{(int) right, (int) left, (int) bottom, (int) top});

        // Set up a XYSeriesRenderer for each data series to be displayed.
        XYSeriesRenderer xyRenderer = new XYSeriesRenderer();
        xyRenderer.setColor(Color.parseColor("#ff4657a6"));     
        renderer.addSeriesRenderer(xyRenderer);

        // Set up additional graphical settings
        renderer.setChartTitle("");
        renderer.setBackgroundColor(Color.TRANSPARENT);

        renderer.setYLabelsAlign(Paint.Align.RIGHT);

        renderer.addXTextLabel(0, "0:00");

        int scaledPixels = 14;
        // Converts 14 sp to pixels with the display metrics, so the label size follows the user's
        // font scale setting.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, scaledPixels, context.getResources().getDisplayMetrics());
        renderer.setLabelsTextSize(textSize);
        // Set the distance between two bars 
        renderer.setBarSpacing(0.2);

        renderer.setXTitle("");
        renderer.setYTitle("");
        renderer.setShowGrid(true);
        renderer.setGridColor(Color.GRAY);
        renderer.addYTextLabel(0, "");
        // Zero automatic x labels means only text labels added explicitly appear on the x axis.
        // The blank y text label at 0 suppresses the label at the baseline.
        renderer.setXLabels(0);

        // Placeholder range of 0 to 100 on both axes. updateRenderer replaces it once real values
        // are loaded.
        renderer.setRange(new double[]{-0, 100, -0, 100});   
        renderer.setZoomEnabled(false, false);

        renderer.setPanEnabled(false, false);
        renderer.setShowLegend(false);

        // Hides the y axis line while keeping the grey y labels and the grid.
        renderer.setYAxisColor(Color.TRANSPARENT);
        renderer.setYLabelsColor(0, Color.parseColor("#505050"));

        float paddingLeft = AndUtils.convertDpToPixels(20f, context);

        renderer.setYLabelsPadding(paddingLeft);

        // An alpha of zero makes the area around the plot transparent, so the layout background
        // shows through.
        renderer.setMarginsColor(Color.argb(0x00, 0x01, 0x01, 0x01));

    }

    @Override
    protected void setUpDataset() {
        // Gives the main chart a single series holding one zero value, so it has something to draw
        // before updateDataset supplies real data.
        dataset = new XYMultipleSeriesDataset();  // used to display group series        
        for (int i = 0; i < SERIES_NR; i++) {
            CategorySeries tempSeries = new CategorySeries("");        
            for (int k = 0; k < SERIES_NR; k++) {
                tempSeries.add(0);            
            }
            // toXYSeries places category values at x positions 1, 2, 3 and so on. This matches the
            // 0.5 to 7.5 x range set later for seven bars.
            dataset.addSeries(tempSeries.toXYSeries()); //used to display group series, here it is single series
        }
    }

    @Override
    protected void setUpGraphView() {
        super.setUpGraphView();
        layout = (RelativeLayout) findViewById(R.id.graphContentLayout);

        // The chart wraps the dataset and renderer fields built by setUpDataset and setUpRenderer,
        // so those must run first. Later updates change the same objects in place and then call
        // repaint.
        customBarChart = new CustomBarChart(dataset, renderer, BarChart.Type.DEFAULT);

        graphView =  new GraphicalView(context, customBarChart);
        // The chart view fills graphContentLayout.
        layout.addView(graphView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }


    @Override
    protected void setUpPopUpRenderer(){
        
        // Builds the renderer for the hourly chart. Its bottom margin value passes through
        // AndUtils.dirtyAChartEngineFixBottom before the dp conversion.
        float left = AndUtils.convertDpToPixels(60f, context);

        float bottomDirty = 28f;

        bottomDirty = AndUtils.dirtyAChartEngineFixBottom(context, bottomDirty);
        float bottom = AndUtils.convertDpToPixels(bottomDirty, context);

        DLog.e("","left:" + left + " bottom:" + bottom);

        float right = AndUtils.convertDpToPixels(15f, context);
        float top = AndUtils.convertDpToPixels(30f, context);

        // Set up renderer for each data series to be displayed.
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        // In top, left, bottom, right order, this gives 15 dp at the top, 60 dp on the left, the
        // adjusted bottom margin, and 30 dp on the right.
        renderer.setMargins(new int[]{(int) right, (int) left, (int) bottom, (int) top});

        // Set up a XYSeriesRenderer for each data series to be displayed.
        XYSeriesRenderer xyRenderer = new XYSeriesRenderer();
        xyRenderer.setColor(Color.parseColor("#ffff0000"));
        renderer.addSeriesRenderer(xyRenderer);

        // Set up additional graphical settings
        renderer.setChartTitle("");
        renderer.setBackgroundColor(Color.TRANSPARENT);

        renderer.setYLabelsAlign(Paint.Align.RIGHT);
 
        // A temporary x label. updatePopUpRenderer clears all x text labels before it writes the
        // hour labels.
        renderer.addXTextLabel(0, "00:00");

        int scaledPixels = 14;
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, scaledPixels, context.getResources().getDisplayMetrics());
        renderer.setLabelsTextSize(textSize);

        // Set the distance between two bars 
        renderer.setBarSpacing(0.2);

        renderer.setXTitle("");
        renderer.setYTitle("");
        renderer.setShowGrid(true);

        renderer.setGridColor(Color.GRAY);

        renderer.setXLabels(0);
        renderer.addYTextLabel(0, "");
        renderer.setYAxisColor(Color.TRANSPARENT);

        renderer.setRange(new double[]{-0, 100, -0, 100});
        renderer.setZoomEnabled(false, false);
        renderer.setPanEnabled(false, false);

        renderer.setShowLegend(false);

        // X axis
        renderer.setXLabelsColor(Color.WHITE); 

        renderer.setYLabelsColor(0, Color.parseColor("#505050"));

        renderer.setMarginsColor(Color.argb(0x00, 0x01, 0x01, 0x01)); // transparent margins

        float paddingLeft = AndUtils.convertDpToPixels(20f, context);

        renderer.setYLabelsPadding(paddingLeft);

        // The local variable shadows the main renderer field, so only popUpRenderer is set here
        // and the main chart is left untouched.
        this.popUpRenderer = renderer;
    }

    @Override
    protected void setUpPopUpDataset() {
        // Same single zero placeholder as the main chart, built in a local variable and then
        // stored in popUpDataset.
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();  // used to display group series        
        for (int i = 0; i < SERIES_NR; i++) {
            CategorySeries tempSeries = new CategorySeries("");        
            for (int k = 0; k < SERIES_NR; k++) {
                tempSeries.add(0);            
            }
            dataset.addSeries(tempSeries.toXYSeries()); //used to display group series, here it is single series
        }

        this.popUpDataset = dataset;
    }

    @Override
    protected void setUpPopUpGraphView() {
        super.setUpPopUpGraphView();
        
        layoutForPop = (RelativeLayout) findViewById(R.id.popUpGraphContentLayout);
        this.popUpGraphView = ChartFactory.getBarChartView(this.context, this.popUpDataset, this.popUpRenderer, BarChart.Type.DEFAULT);
        // A CustomBarChart is used here so that updatePopUpGraphView can apply per-bar colours.
        // The GraphicalView built from it becomes popUpGraphView, replacing the view created on
        // the line above.
        this.customPopUpBarChart = new CustomBarChart(popUpDataset, popUpRenderer, BarChart.Type.DEFAULT);
        this.popUpGraphView = new GraphicalView(this.context, this.customPopUpBarChart);

        // Inflated without a parent. The touch listener adds it to layoutForPop and removes it
        // again.
        indicator = View.inflate(context, R.layout.graph_indicator, null);
        indicatorTextView = (TextView) indicator.findViewById(R.id.indicatorTextView);
        
        // In English, the indicator uses the font from the app assets. Other languages use the
        // default typeface in bold, following the same rule as setUpTextViews.
        if(AndUtils.isEnLanguage()){
            Typeface avenirNextFont = Typeface. createFromAsset(getActivity().getAssets(), "fonts/Gotham-Medium.ttf");
            indicatorTextView.setTypeface(avenirNextFont);
        }else{
            indicatorTextView.setTypeface(null, Typeface.BOLD);
        }
        
        this.popUpGraphView.setOnTouchListener(graphTouchListener);
        
        layoutForPop.addView(this.popUpGraphView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        popUpYLabelView = (TextView) findViewById(R.id.popUpYLabelTextView);
        // The hourly y label starts hidden. updatePopUpGraphView and showCrackerElements switch it
        // on and off later.
        popUpYLabelView.setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the activity layout into the inherited view field, then runs the inherited
        // setUp() and update() before returning the view.
        view = inflater.inflate(R.layout.sc_activity, container, false);
        setUp();
        update();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void setUpTextViews() {
        
        // Applies the same font choice to every label and unit text: the asset font for English,
        // or the default typeface in bold otherwise.
        if(AndUtils.isEnLanguage()){
            Typeface avenirNextFont = Typeface. createFromAsset(getActivity().getAssets(), "fonts/Gotham-Medium.ttf");
            
            ((TextView) findViewById(R.id.yLabelTextView)).setTypeface(avenirNextFont);
            ((TextView) findViewById(R.id.popUpYLabelTextView)).setTypeface(avenirNextFont);
            ((TextView) findViewById(R.id.yAvgLabelTextView)).setTypeface(avenirNextFont);
            ((TextView) findViewById(R.id.popUpYAvgLabelTextView)).setTypeface(avenirNextFont);
            ((TextView) findViewById(R.id.unitKcalTextView1)).setTypeface(avenirNextFont);
            ((TextView) findViewById(R.id.unitKcalTextView2)).setTypeface(avenirNextFont);
            ((TextView) findViewById(R.id.unitDistanceTextView)).setTypeface(avenirNextFont);
            
        }else{
            
            ((TextView) findViewById(R.id.yLabelTextView)).setTypeface(null, Typeface.BOLD);
            ((TextView) findViewById(R.id.popUpYLabelTextView)).setTypeface(null, Typeface.BOLD);
            ((TextView) findViewById(R.id.yAvgLabelTextView)).setTypeface(null, Typeface.BOLD);
            ((TextView) findViewById(R.id.popUpYAvgLabelTextView)).setTypeface(null, Typeface.BOLD);
            ((TextView) findViewById(R.id.unitKcalTextView1)).setTypeface(null, Typeface.BOLD);
            ((TextView) findViewById(R.id.unitKcalTextView2)).setTypeface(null, Typeface.BOLD);
            ((TextView) findViewById(R.id.unitDistanceTextView)).setTypeface(null, Typeface.BOLD);
            
        }
        
        
        // Left
        this.stepsTextView = (TextView) findViewById(R.id.stepsTextView);

        // Right
        this.goalTextView = (TextView) findViewById(R.id.textView0b);
        // The goal view stays hidden, but updateTextViews still writes the step goal into it.
        goalTextView.setVisibility(View.INVISIBLE);
        
        this.distanceTextView = (TextView) findViewById(R.id.distanceTextView);
        this.activeTimeTextView = (TextView) findViewById(R.id.activeTimeTextView);
        this.exerciseTimeTextView = (TextView) findViewById(R.id.exerciseTimeTextView);

        // Circle_progress_bar
        this.totalBurnTextView = (TextView) findViewById(R.id.totalBurnTextView);
        this.exerciseBurnTextView = (TextView) findViewById(R.id.exerciseBurnTextView); 

        // Inner progress
        this.stepsGoalTextView = (TextView) findViewById(R.id.stepsGoalTextView);
        this.caloriesGoalTextView = (TextView) findViewById(R.id.caloriesGoalTextView);
        this.distanceGoalTextView = (TextView) findViewById(R.id.distanceGoalTextView);
        
        this.popUpYAvgLabelTextView = (TextView) findViewById(R.id.popUpYAvgLabelTextView);
        this.yAvgLabelTextView = (TextView) findViewById(R.id.yAvgLabelTextView);
    }

    /**
     * Fills the summary numbers for the selected period. When there are no settings, kilometres
     * are used. When there is no selected date, every figure stays at zero.
     */
    @Override
    protected void updateTextViews() {
        // Unit    
        Settings.DistanceUnit distanceUnit = Settings.DistanceUnit.KM; 
        Settings settings = Session.getInstance().settings;
        if(settings != null){
            distanceUnit = settings.distanceUnit;
        }
        
        // Update dynamic data 
        int calories = 0;
        int steps = 0;
        int goal = 0;
        int goalDistance = 0;
        int distance = 0;
        long activeTime = 0;
        long exerciseTime = 0;
        int totalCalories = 0;
        int goalCalories = 0;

        if(beginSelectedDate != null){
            ActivityInfo activityInfo = null;
            
            // The monthly view moves dateIndex months from beginSelectedDate and reads one month
            // of run and activity totals.
            if(this.state == State.MONTHLY){
                
                Date date = AndUtils.getDateOffsetMonth(beginSelectedDate, dateIndex, timeZone);
                RunInfo runInfo = RunManager.getInstance().getMonthlyRunInfo( date, 1);
                
                if(runInfo != null){
                    calories = runInfo.calories;
                    exerciseTime = runInfo.exerciseTime;
                }

                activityInfo = ActivityManager.getInstance().getMonthlyActivityInfo(date, 1);
                
            }
            else if (this.state == State.CURRENT_DAY){
                
                // The current-day view reads beginSelectedDate directly and ignores dateIndex.
                RunInfo runInfo = RunManager.getInstance().getDailyRunInfo(beginSelectedDate, 1);
                
                if(runInfo != null){
                    calories = runInfo.calories;
                    exerciseTime = runInfo.exerciseTime;
                }
                activityInfo = ActivityManager.getInstance().getDailyActivityInfo(beginSelectedDate, 1);
            } else if(this.state == State.DAILY || this.state == State.WEEKLY){          
                
                // Daily and weekly views share this path. The start date moves dateIndex times the
                // span in days. For example, weekly with dateIndex 2 starts 14 days after
                // beginSelectedDate and covers 7 days.
                int noOfDate;
                if(this.state == State.WEEKLY){
                    noOfDate = 7;
                }else{
                    noOfDate = 1;
                }
                
                Date date = AndUtils.getDateOffsetDay(beginSelectedDate, dateIndex * noOfDate, timeZone);
                
                RunInfo runInfo = RunManager.getInstance().getDailyRunInfo(date, noOfDate);
                
                if(runInfo != null){
                    calories = runInfo.calories;
                    exerciseTime = runInfo.exerciseTime;
                }
                activityInfo = ActivityManager.getInstance().getDailyActivityInfo(date, noOfDate);
            }

            // A null activity result leaves every activity figure at zero. Exercise calories and
            // time come separately from RunInfo.
            if(activityInfo != null){
                steps = activityInfo.steps;
                goal = activityInfo.goal;
                distance = activityInfo.distance;
                activeTime = activityInfo.activeTime;
                totalCalories = activityInfo.calories;
                goalCalories = activityInfo.goalCalories;
                goalDistance = activityInfo.goalDistance;
            }
        }
        
        // With no steps recorded, any stored distance is shown as zero.
        if(steps <= 0){
            distance = 0;
        }
        
        // Treats distance as metres. For example, 1500 becomes 1.5 km and is shown as "1.50",
        // because the formatter uses the US locale with exactly two decimals.
        float distanceInKM = distance * 1.0f / 1000;
        NumberFormat formatter = NumberFormat.getInstance(Locale.US);

        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(2);

        if(distanceUnit == Settings.DistanceUnit.KM){
            // Km
            distanceTextView.setText(formatter.format(distanceInKM));
        }else{
            // Mi
            float distanceInMile = AndUtils.kmConvertToMile(distanceInKM);
            distanceTextView.setText(formatter.format(distanceInMile));
        }
        
        formatter.setMaximumFractionDigits(1);
        formatter.setMinimumFractionDigits(1);

        // From here on, numbers print as whole values with US grouping. For example, 12345 steps
        // is shown as "12,345".
        formatter.setMaximumFractionDigits(0);
        formatter.setMinimumFractionDigits(0);

        // Active time
        activeTimeTextView.setText(AndUtils.stringFromTimeInterval(activeTime));

        // Exercise time
        exerciseTimeTextView.setText(AndUtils.stringFromTimeIntervalWithSecNoPad(exerciseTime));

        // Total calories burn
        totalBurnTextView.setText(formatter.format(totalCalories));
        // Exercise calories burn
        exerciseBurnTextView.setText(formatter.format(calories));

        // Steps
        stepsTextView.setText(formatter.format(steps));   
        goalTextView.setText(formatter.format(goal));     

        // Goal percentage
        stepsGoalTextView.setText(goal + "%");          
        caloriesGoalTextView.setText(goalCalories + "%");          
        distanceGoalTextView.setText(goalDistance + "%");  
        
        // Averages make no sense for a single day, so both average labels are hidden for the
        // current-day and daily states.
        if(this.state == State.CURRENT_DAY || state == State.DAILY){
            popUpYAvgLabelTextView.setVisibility(View.INVISIBLE);
            yAvgLabelTextView.setVisibility(View.INVISIBLE);
        }else{
            popUpYAvgLabelTextView.setVisibility(View.VISIBLE);
            yAvgLabelTextView.setVisibility(View.VISIBLE);
        }
        
        updateTitle();
    }

    @Override
    protected void updateDataset() {

        // Each period state loads seven values starting at beginSelectedDate. In CURRENT_DAY,
        // values keeps whatever list it held before.
        switch(state){
        case DAILY:
            values = ActivityManager.getInstance().getDailyActivityValues(beginSelectedDate, 7);
            break;
        case WEEKLY:
            values = ActivityManager.getInstance().getWeeklyActivityValues(beginSelectedDate, 7);
            break;
        case MONTHLY:
            values = ActivityManager.getInstance().getMonthlyActivityValues(beginSelectedDate, 7);
            break;
        default:
            break;
        }

        // Rebuilds the single series with one point per loaded value and then starts the inherited
        // bar animation.
        dataset.clear();

        for (int i = 0; i < SERIES_NR; i++) {
            CategorySeries tempSeries = new CategorySeries("");
            for (int k = 0; k < values.size(); k++) {
                tempSeries.add(values.get(k));          
            }
            dataset.addSeries(tempSeries.toXYSeries());
        }
        graphStartAnimation(graphView);
    }

    @Override
    protected void updateRenderer() {
        // Scale the Y axis to the largest value, at least 1000
        if(values.size() > 0){
            // The y axis reaches the largest value but never less than 1000. For example, a
            // maximum of 640 gives a top of 1000, and 8200 gives 8200. The x range 0.5 to 7.5
            // frames bars at x 1 to 7.
            Float maxValue = Collections.max(values);

            DLog.e("", "f:" + maxValue);
            float max = Math.max(maxValue, 1000f);
            renderer.setRange(new double[] {0.5, 7.5, 0, max});
        }
    }

    @Override
    protected void updateGraphView(){
        // Repaint chart after data is updated
        if(state == State.CURRENT_DAY){
            // The current-day state hides the main chart. Other states recolour one entry per
            // value and repaint before showing it.
            graphLayout.setVisibility(View.INVISIBLE);
        }else{
            customBarChart.setColors(makeColorList(values));
            graphView.repaint();
            graphLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void updateGraphTextViews(){
        // Shows the value of the bar at dateIndex as a whole number of steps with US grouping,
        // such as 9,876. It is labelled as a total in the daily state and as an average otherwise.
        super.updateGraphTextViews();

        if(values != null){
            // Does nothing when values is missing or dateIndex falls past its end.
            if(dateIndex < values.size()) {

                int stepCount = values.get(dateIndex).intValue();

                NumberFormat formatter = NumberFormat.getInstance(Locale.US);

                if(state != State.DAILY){
                    graphRightTextView.setText(getResources().getText(R.string.avg) + ":" + formatter.format(stepCount) + " " + getResources().getText(R.string.steps));
                }else{
                    graphRightTextView.setText(getResources().getText(R.string.total) + ":" + formatter.format(stepCount) + " " + getResources().getText(R.string.steps));
                }

            }
        }
    }

    @Override
    protected void updatePopUpDataset() {
        
        DLog.e("", "updatePopUpDataset(A)");
        // Only the current-day state reloads 24 hourly values for oneDayDate into a fresh series.
        // The animation below runs in every state.
        if(this.state == State.CURRENT_DAY ){ // Update pop up data set
            popUpDataset.clear();
            
            // Hourly values of the current day
            this.popUpValues = ActivityManager.getInstance().getCurrentDayActivityValues(this.oneDayDate, 24);
            
            CategorySeries tempSeries = new CategorySeries("");
            for (int k = 0; k < this.popUpValues.size(); k++) {
                tempSeries.add(this.popUpValues.get(k));          
            }
            popUpDataset.addSeries(tempSeries.toXYSeries());
        }
        
        DLog.e("", "updatePopUpDataset(B) " + this.popUpValues.size());
        popUpGraphStartAnimation();

    }

    @Override
    protected void updatePopUpRenderer() {
        
        DLog.e("", "updatePopUpRenderer(A)" + popUpValues.size());
        
       for(Float f : popUpValues){
       }
        // Writes hour labels and scales the hourly chart. It is skipped while popUpValues is
        // empty.
        if(this.popUpValues.size() > 0){
            String text = "";           
            int  hours; // Hours we want to display on time axis

            hours = this.popUpValues.size(); 
            
            // "ha" prints the hour and the am/pm marker, such as "4PM" with the US locale. In
            // 24-hour mode the pattern becomes "H", such as "16". Chinese uses the default locale
            // instead of US.
            String format = "ha";
            
            popUpRenderer.clearXTextLabels();
            
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
            if(AndUtils.isChinese()){
                dateFormat = new SimpleDateFormat(format);
            }
            
            if(Session.getInstance().settings != null && Session.getInstance().settings.timeFormat == Settings.TimeFormat.FORMAT_24){
                dateFormat = new SimpleDateFormat("H", Locale.US);
                if(AndUtils.isChinese()){
                    dateFormat = new SimpleDateFormat("H");
                }
            }
            
            DLog.e("","noOfHours:" + hours);

            // Label every fourth hour
            for(int i = 1; i <= hours; i++ ){
                int rest = (i - 1) % 4;
                if(rest == 0){
                    // Label times are the normalised app date plus (i-1) hours. With 24 values,
                    // bars at x 1, 5, 9, 13, 17 and 21 get labels for hours 0, 4, 8, 12, 16 and 20
                    // after that date, and the remaining bars get blank labels.
                    Date dateOffsetMinute = AndUtils.getDateOffsetMinute(AndUtils.getNormalizedDate(
                            AndUtils.getAppDateFromSystemDate(new Date(), timeZone), timeZone), (i - 1) * 60, timeZone);

                    // The formatter uses the same time zone as the date arithmetic, so the printed
                    // hour matches the offset.
                    dateFormat.setTimeZone(timeZone);
                    text = dateFormat.format(dateOffsetMinute);
                    popUpRenderer.addXTextLabel(i , text);
                }
                else{
                    text = "";
                    popUpRenderer.addXTextLabel(i , text);
                }         
            }

            // Scale the Y axis to the largest value, at least 1000
            Float maxValue = Collections.max(this.popUpValues);
            DLog.e("", "f:" + maxValue);
            double max = Math.max(maxValue, 1000f);

            // Setting the display range of a graph according to the needs of data
            popUpRenderer.setRange(new double[] {-0.5 , popUpValues.size() + 0.5 , 0, max});
        }
    }

    /**
     * Returns one colour entry per value, all set to the same colour resource, so the list length
     * always matches the number of bars.
     */
    private List<Integer> makeColorList(List<Float> values){
        List <Integer> colors = new ArrayList<Integer>();

        for(Float value : values){
            colors.add(getResources().getColor(R.color.timex_red));
        }
        return colors;
    }

    @Override
    protected void updatePopUpGraphView() {
        // Repaint chart after data is updated
        if(Session.getInstance().user == null){
            popUpGraphView.setVisibility(View.INVISIBLE);
            popUpYLabelView.setVisibility(View.INVISIBLE);
        }
        else{
            popUpGraphView.setVisibility(View.VISIBLE);
            popUpYLabelView.setVisibility(View.VISIBLE);
            if(this.state == State.CURRENT_DAY){
                customPopUpBarChart.setColors(makeColorList(this.popUpValues));
                popUpGraphView.repaint();

                popUpGraphLayout.setVisibility(View.VISIBLE);

                showCrackerElements(isCracker);

            }else{
                popUpGraphLayout.setVisibility(View.INVISIBLE);
            }  
        }
    }

    @Override
    protected void updateDate() {
        super.updateDate();
        // After the inherited date update, noOfCurrentDayRecords is set to SleepManager's count of
        // sleep records for beginSelectedDate.
        noOfCurrentDayRecords = SleepManager.getInstance().getNoOfSleepRecords(beginSelectedDate);
    }

    /**
     * Plays a 1000 ms grow animation on the hourly chart. Does nothing when no user is logged in.
     */
    private void popUpGraphStartAnimation(){
        
        if(Session.getInstance().user == null){
            
        }else{       
            popUpGraphView.setVisibility(View.INVISIBLE);
            
            float animDuration = 1000;
            AnimationSet set = new AnimationSet(true);

            // Width stays at full scale while height grows from 0 to full. The pivot sits at the
            // right edge and 80% of the view height, so the bars rise from that line. setFillAfter
            // keeps the final full size.
            ScaleAnimation scaleAll = new ScaleAnimation(
                    1.0f, 1.0f, 0, 1.0f, 
                    ScaleAnimation.RELATIVE_TO_SELF, 1.0f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.8f);

            scaleAll.setFillAfter(true);
            set.addAnimation(scaleAll);

            set.setDuration((long) animDuration); // milliseconds
            popUpGraphView.setAnimation(set);

            popUpGraphView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setLastDateToOneDayDate(){
        // Always sets oneDayDate to today's normalised date in the app time zone. The hourly chart
        // and the goal rings both read it.
        oneDayDate = AndUtils.getNormalizedDate(AndUtils.getAppDateFromSystemDate(new Date(), timeZone), timeZone);
    }

    @Override
    protected void setUpCrackerElements() {
        // Looks up the goal rings and their labels and gives the labels the asset font with a
        // black shadow (radius 3, offset 1,1). Everything starts hidden until
        // showCrackerElements(true) is called.
        goalStep_iv = (ImageView) findViewById(R.id.goalStep);
        goalCalories_iv = (ImageView) findViewById(R.id.goalCalories);

        popUpGraphContentLayout = (RelativeLayout) findViewById(R.id.popUpGraphContentLayout);

        stepValue = (TextView) findViewById(R.id.stepValue);
        step = (TextView) findViewById(R.id.step);
        caloriesValue = (TextView) findViewById(R.id.caloriesValue);
        calories = (TextView) findViewById(R.id.calories);

        Typeface tf = Typeface. createFromAsset(getActivity().getAssets(), "fonts/boombox2.ttf");

        step.setTypeface(tf);
        step.setShadowLayer(3, 1, 1, Color.BLACK);
        stepValue.setTypeface(tf);
        stepValue.setShadowLayer(3, 1, 1, Color.BLACK);
        calories.setTypeface(tf);
        calories.setShadowLayer(3, 1, 1, Color.BLACK);
        caloriesValue.setTypeface(tf);
        caloriesValue.setShadowLayer(3, 1, 1, Color.BLACK);

        goalStep_iv.setVisibility(View.INVISIBLE);
        goalCalories_iv.setVisibility(View.INVISIBLE);

        step.setVisibility(View.INVISIBLE);
        stepValue.setVisibility(View.INVISIBLE);
        calories.setVisibility(View.INVISIBLE);
        caloriesValue.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void showCrackerElements(Boolean b) {
        
        // Does nothing without a logged-in user. True refreshes the ring data and shows the rings
        // and labels while hiding the hourly chart and its y label. False does the reverse.
        if(Session.getInstance().user == null){
                    
        }else{
            if(b){  // if true

                updateCrackerElements();
                goalStep_iv.setVisibility(View.VISIBLE);
                goalCalories_iv.setVisibility(View.VISIBLE);

                step.setVisibility(View.VISIBLE);
                stepValue.setVisibility(View.VISIBLE);
                calories.setVisibility(View.VISIBLE); 
                caloriesValue.setVisibility(View.VISIBLE);
                popUpGraphContentLayout.setVisibility(View.INVISIBLE);
                popUpYLabelView.setVisibility(View.INVISIBLE);

            }else{

                goalStep_iv.setVisibility(View.INVISIBLE);
                goalCalories_iv.setVisibility(View.INVISIBLE);

                step.setVisibility(View.INVISIBLE);
                stepValue.setVisibility(View.INVISIBLE);
                calories.setVisibility(View.INVISIBLE); 
                caloriesValue.setVisibility(View.INVISIBLE);

                popUpGraphContentLayout.setVisibility(View.VISIBLE);
                popUpYLabelView.setVisibility(View.VISIBLE);

            }
        }
    }

    @Override
    protected void updateCrackerElements() {
        // Refreshes the rings for oneDayDate, and is skipped when that date has not been set yet.
        if(oneDayDate != null)
            updateCrackerElements(oneDayDate);
    }

    @Override
    protected void updateCrackerElements(Date date){

        // goalStep_iv
        int firstFrame = 0;
        int secondFrame = 0;
        int stepPercent;

        // Reads one day of activity and shows the step goal percentage. Two ring frames alternate
        // every 500 ms in an endless loop.
        ActivityInfo activityInfo = ActivityManager.getInstance().getDailyActivityInfo(date, 1);
        stepPercent = activityInfo.goal;
        stepValue.setText(stepPercent + "%");

        // For goalStep_iv animation
        if(stepPercent > 0 && stepPercent <= 100){
            firstFrame = stepPercent - 1;
            secondFrame = stepPercent;
        }
        else if (stepPercent > 100){
            firstFrame = 100;
            secondFrame = 100;

        }else if(stepPercent < 0){

            firstFrame = 0;
            secondFrame = 0;
        }

        String resName1 = "circle_" + firstFrame;
        // Drawables are resolved by name at run time, so a circle_N drawable must exist for every
        // N from 0 to 100.
        int resId1 = (context).getResources().getIdentifier(resName1, "drawable", context.getPackageName());
        String resName2 = "circle_" + secondFrame;
        int resId2 = (context).getResources().getIdentifier(resName2, "drawable", context.getPackageName());

        Drawable activity1 = context.getResources().getDrawable(resId1);
        Drawable activity2 = context.getResources().getDrawable(resId2);

        AnimationDrawable scsBackground = new AnimationDrawable();
        scsBackground.setOneShot(false);
        scsBackground.addFrame(activity1, 500);
        scsBackground.addFrame(activity2, 500);


        goalStep_iv.setImageDrawable(scsBackground);
        scsBackground.start();

        // goalCalories_iv
        int caloriesPercent;  
        // The same two-frame rule applies to the calorie goal percentage. For example, 250% shows
        // circle_100 on both frames.
        caloriesPercent = activityInfo.goalCalories;
        caloriesValue.setText(caloriesPercent + "%");

        firstFrame = 0;
        secondFrame = 0;

        // For goalCalories_iv animation
        if(caloriesPercent > 0 && caloriesPercent <= 100){
            firstFrame = caloriesPercent - 1;
            secondFrame = caloriesPercent;
        }
        else if (caloriesPercent > 100){
            firstFrame = 100;
            secondFrame = 100;

        }else if(caloriesPercent < 0){

            firstFrame = 0;
            secondFrame = 0;
        }

        resName1 = "circle_" + firstFrame;
        resId1 = (context).getResources().getIdentifier(resName1, "drawable", context.getPackageName());
        resName2 = "circle_" + secondFrame;
        resId2 = (context).getResources().getIdentifier(resName2, "drawable", context.getPackageName());

        activity1 = context.getResources().getDrawable(resId1);
        activity2 = context.getResources().getDrawable(resId2);

        scsBackground = new AnimationDrawable();
        scsBackground.setOneShot(false);
        scsBackground.addFrame(activity1, 500);
        scsBackground.addFrame(activity2, 500);

        goalCalories_iv.setImageDrawable(scsBackground);
        scsBackground.start();
    }

    @Override
    protected void setUpForMile() {
        // Switches the distance unit label only when miles are selected. For kilometres the layout
        // text stays as it is.
        if(Session.getInstance().settings != null && Session.getInstance().settings.distanceUnit == Settings.DistanceUnit.MILE){
            ((TextView) findViewById(R.id.unitDistanceTextView)).setText(getResources().getString(R.string.MI));
        }
    }

    @Override
    protected void updatePopUpGraphButtons(){
        // The hourly chart has no paging here, so its left and right buttons are hidden whenever
        // they exist.
        if(popUpGraphLeftButton != null  && popUpGraphRightButton != null){
            popUpGraphLeftButton.setVisibility(View.INVISIBLE);
            popUpGraphRightButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void sendEmail() {
        // Passes the same localised "my activity" string as both arguments of the inherited
        // sendEmail.
        sendEmail(context.getString(R.string.my_activity), context.getString(R.string.my_activity));
    }
}
