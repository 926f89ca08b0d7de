/*
 * Shows and edits the user's profile (gender, birth date, height, weight) and the device settings
 * (goals, time and date formats, alarms, alerts, units, sleep and notification switches), then
 * sends them to the device. loadSettings copies the session's user, settings and notification info
 * into local objects and unit-specific fields. Each pop-up writes only to those local copies and
 * then calls updateTextViews to redraw every row. saveSettings writes the local state back to the
 * session and the managers; it runs on pause and before a sync. The sync button saves, connects,
 * and then drives a chain of device callbacks: settings, then calibration, then vibration, each
 * step only where the device supports it.
 */
package com.cynerix.goup.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.dialogfragment.DatePickerDialogFragment;
import com.cynerix.goup.dialogfragment.DoubleNumberDialogFragment;
import com.cynerix.goup.dialogfragment.NumberDialogFragment;
import com.cynerix.goup.dialogfragment.TimePickerDialogFragment;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.NotificationInfoManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.Calibration;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.NotificationInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every row is a TextView that one shared click listener routes to its own pop-up. Except for the
 * date-of-birth callback, each pop-up callback ends in updateTextViews, so the screen always shows
 * the local copies rather than the session.
 */
public class SettingsFragment extends ConnectionFragment {

    public static final String TAG = "SettingsFragment";
    /**
     * These bound the kg picker and the Set check in the weight dialog. setUpWeightPopUpElements
     * also derives the lb picker's range and both lookup tables from them.
     */
    public static final Integer MIN_WEIGHT_IN_KG = 30;
    public static final Integer MAX_WEIGHT_IN_KG = 460;
    /**
     * This is the display timeout range in seconds offered by displayTimeoutPopUp. updateTextViews
     * shows the stored value followed by the seconds label.
     */
    public static final int MIN_DISPLAY_TIMEOUT = 3;
    public static final int MAX_DISPLAY_TIMEOUT = 30;
    /**
     * This is the cm picker range in heightPopUp. The feet/inches picker has its own fixed range
     * of 2 to 7 ft and 0 to 11 in, which is 24 to 95 inches.
     */
    public static final Integer MIN_HEIGHT_IN_CM = 91;
    public static final Integer MAX_HEIGHT_IN_CM = 241;
    /**
     * This is the upper bound of the hours wheel in moveTimePopUp. The minutes wheel always runs
     * from 0 to 59.
     */
    public static final Integer MAX_MOVE_TIME_HOURS = 4;
    public static final float MAX_GOAL_DISTANCE_KM_IN_M = 999990.0f; // 999.99 KM
    public static final float MAX_GOAL_DISTANCE_MILE = 621.3649f; // mile //999.99 KM
    /**
     * This is the window limit in minutes. The setting is stored in seconds, so the largest value
     * written is 20 * 60 = 1200.
     */
    public static final int MAX_WINDOW = 20;

    /**
     * These are static staging values for the two-wheel dialogs. Because they are static they are
     * shared by all instances, so each dialog reloads them from the current setting before it
     * opens.
     */
    private static int moveTimeHours;
    private static int moveTimeMinutes;
    private static int feet;
    private static int inch;
    private static int goalDistance;
    /*
     * public static variables
     */
    public static final float FONT_SIZE = 26.0f;

    /*
     * private variables
     */
    private int weightInKg;
    private int weightKG;  //save kg and lb for switch Unit
    private int weightLB;
    // What the weight dialog's fields show; Set copies them into weightKG and weightLB.
    private int pickedWeightKG, pickedWeightLB;
    /**
     * These hold the height in both units. The one matching localSettings.heightUnit is the value
     * saved to the user, and the other is derived from it with a truncating cast.
     */
    private int heightCM;
    private int heightInch;

    /**
     * These hold the distance goal in both units and are updated together wherever it changes.
     * saveSettings derives the stored goalDistance from whichever of them matches the distance
     * unit.
     */
    private float goalDistanceInM = 0.0f;
    private float goalDistanceInMile = 0.0f;
    /**
     * These are the kg-to-lb and lb-to-kg lookup tables that keep the two weight pickers in step.
     * They are built once in setUpWeightPopUpElements, which must run before weightPopUp reads
     * them.
     */
    HashMap<Integer, Integer> getLbFromKg;
    HashMap<Integer, Integer> getKgFromLb;
    View weightView;
    NumberPicker kgNumberPicker;
    NumberPicker lbNumberPicker;
    EditText kgInput;
    EditText lbInput;

    private EditText dialogInput;
    private InputMethodManager imm;

    /**
     * When true (first-time setup), this shows the Next button, suppresses the height-change
     * alert, and makes saveSettings always write a new stride calibration.
     */
    public boolean isFirst = false;
    /**
     * This is set when the user changes the height outside first-time setup. saveSettings then
     * rebuilds the calibration, and loadSettings clears it again.
     */
    public boolean heightHasChanged = false;

    private Handler handler = new Handler();
    
    /*
     * TextView
     */
    TextView distanceUnitTextView;
    TextView syncDateTextView;
    TextView syncTimeTextView;
    TextView genderTextView;
    TextView ageTextView;
    TextView weightTextView;
    TextView heightTextView;
    TextView timeToBedTextView;
    TextView sleepAutoTextView;
    TextView wakeUpTextView;
    TextView windowTextView;
    TextView sleepHourTextView;
    TextView stepsTextView;
    TextView timeFormatTextView;
    TextView caloriesTextView;
    TextView alarmTextView;
    TextView vibrationTextView;
    TextView exerciseTimeTextView;
    TextView dateFormatTextView;
    TextView displayTimeoutTextView;
    TextView phoneAlertStartTextView;
    TextView phoneAlertEndTextView;
    TextView exerciseDistanceTextView;
    TextView bmiTextView;
    TextView incomingCallTextView;
    TextView incomingMsgTextView;

    /*
     * private variables
     */
    private Typeface roundedFont;
    /*
     * AlertDialog
     */
    AlertDialog.Builder weightBuilder;

    /**
     * These are the working copies that every pop-up edits. They are rebuilt by each loadSettings
     * call and written back only by saveSettings.
     */
    NotificationInfo localNotificationInfo;
    User localUser;
    Settings localSettings;

    /**
     * This opens the menu through the host listener. A null listener means no host is attached,
     * and then the tap does nothing.
     */
    private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onShowMenu();
            }
        }
    };

    /**
     * This routes a tapped row to its pop-up by view id. An id with no case, such as the BMI or
     * last-sync rows, is ignored.
     */
    private View.OnClickListener textViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
            case R.id.sleepHourTextView:
            	sleepHourPopUp();
            	break; 
            case R.id.timeTextView:
            	moveTimePopUp();
            	break;
            case R.id.moveTextView:
            	movePopUp();
            	break;
            case R.id.weightTextView:
            	weightPopUp();
            	break;
            case R.id.windowTextView:
            	windowPopUp();
            	break;
            case R.id.distanceUnitTextView:
            	distanceUnitPopUp();
            	break;
            case R.id.timeFormatTextView:
            	timeFormatPopUp();
            	break;
            case R.id.dateFormatTextView:
            	dateFormatPopUp();
            	break;
                case R.id.genderTextView:
                    genderPopUp();
                    break;
            case R.id.alarmTextView:
            	alarmPopUp();
            	break;
            case R.id.vibrationTextView:
            	vibrationPopUp();
            	break;
            case R.id.incomingCallTextView:
            	incomingCallPopUp();
            	break;
            case R.id.incomingMsgTextView:
            	incomingMsgPopUp();
                  break;
            case R.id.sleepAutoTextView:
            	sleepAutoPopUp();
            	break;
            case R.id.exerciseDistanceTextView:
            	distanceGoalPopUp();
            	break;
            case R.id.ageTextView:
            	agePopUp();
            	break;
            case R.id.heightTextView:
            	heightPopUp();
            	break;
            case R.id.displayTimeoutTextView:
            	displayTimeoutPopUp();
            	break;
            case R.id.stepsTextView:
            	stepsPopUp();
            	break;
            case R.id.caloriesTextView:
            	caloriesPopUp();
            	break;
            case R.id.timeToBedTextView:
            	timeToBedPopUp();
            	break;
            case R.id.phoneAlertStartTextView:
            	phoneAlertStartPopUp();
            	break;
            case R.id.phoneAlertEndTextView:
            	phoneAlertEndPopUp();
            	break;
            case R.id.wakeUpTextView:
            	wakeUpPopUp();
            	break;
            case R.id.exerciseTimeTextView:
            	exerciseTimePopUp();
            	break;
            }
        }
    };

    /**
     * This mirrors the kg wheel onto the lb wheel through the lookup table and tracks the kg value
     * that the Set button validates. For example, moving kg to 70 puts lb at getLbFromKg.get(70).
     * NumberPicker.setValue does not fire the other picker's change listener, so the two wheels do
     * not call each other in a loop.
     */
    private NumberPicker.OnValueChangeListener kgValueChangeListener =
            new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            lbNumberPicker.setValue(getLbFromKg.get(newVal));
            weightInKg = newVal;
            kgInput.requestFocus();
        }
    };

    /**
     * This is the reverse mapping. The lb value picks a kg value from getKgFromLb, and weightInKg
     * is read back from the kg picker so it is always one of the kg picker's own values.
     */
    private NumberPicker.OnValueChangeListener lbValueChangeListener =
            new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            kgNumberPicker.setValue(getKgFromLb.get(newVal));
            weightInKg = kgNumberPicker.getValue();
            lbInput.requestFocus();
        }
    };

    /*
     * private interface
     */
    private DialogInterface.OnClickListener weightBuilderClickListener =
            new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The weight is applied only when it lies in the allowed kg range. Cancel leaves
            // everything unchanged. The weightKG / weightLB fields that updateTextViews and
            // saveSettings read take what the two text watchers picked up.
            weightKG = pickedWeightKG;
            weightLB = pickedWeightLB;
            if (weightInKg >= MIN_WEIGHT_IN_KG && weightInKg <= MAX_WEIGHT_IN_KG) {
                /*
                 * update target weight
                 */
            	localUser.weight = weightInKg;
                // updateGoalCalories reads weightKG or weightLB, which are assigned just above. It
                // must therefore follow those assignments and come before updateTextViews so that
                // the calories row shows the new goal.
                updateGoalCalories();
                updateTextViews();
            }
        }
    };

    private TextWatcher kgTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text is skipped, so clearing the picker's field keeps the previous value
            // instead of parsing an empty string.
            if (s.toString().length() != 0) {
                // Integer.parseInt throws NumberFormatException on text that is not a whole
                // number, for example a value with a decimal point.
                Integer currentValue = Integer.parseInt(s.toString());
                pickedWeightKG = currentValue;
            }
        }
    };

    /**
     * Returning false means the action is not consumed, so the default handling of the keyboard's
     * action key still takes place.
     */
    private TextView.OnEditorActionListener kgEAListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            return false;
        }
    };

    private TextWatcher lbTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            // Same rule as the kg watcher: empty text leaves the value unchanged.
            if (s.toString().length() != 0) {
                Integer currentValue = Integer.parseInt(s.toString());
                pickedWeightLB = currentValue;
            }
        }
    };

    private TextView.OnEditorActionListener lbEAListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            return false;
        }
    };

    private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            // DatePicker months start at 0, so 1 is added before the date is built. For example, a
            // picked month of 0 becomes January (1).
            final Date selectedDate = AndUtils.getDateByInt(year, (monthOfYear + 1),
                    dayOfMonth, TimeZone.getDefault());
            // A birth date later than AndUtils.dateFromAge(5) is replaced by that date. A very
            // recent pick therefore never reaches localUser.
            Date date =AndUtils.dateFromAge(5);
            final Date dateOfBirth = selectedDate.after(date)
                    ? date : selectedDate;

            localUser.dateOfBirth = dateOfBirth;
            updateGoalCalories();
            updateGoalCalories();
            updateGoalSleep();
            updateTextViews();
        }
    };

    /**
     * This binds every row view, attaches the shared click listener to the rows that can be
     * edited, and sets the typeface. It then prepares the weight dialog. The display-only rows
     * (sync date, sync time, BMI) get no click listener.
     */
    private void setUpTextViews() {
        roundedFont = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Gotham-Medium.ttf");

        distanceUnitTextView = (TextView)findViewById(R.id.distanceUnitTextView);
        distanceUnitTextView.setOnClickListener(textViewClickListener);

        syncDateTextView = (TextView)findViewById(R.id.syncDateTextView);
        syncTimeTextView = (TextView)findViewById(R.id.syncTimeTextView);
        genderTextView = (TextView)findViewById(R.id.genderTextView);
        genderTextView.setOnClickListener(textViewClickListener);
        ageTextView = (TextView)findViewById(R.id.ageTextView);
        ageTextView.setOnClickListener(textViewClickListener);
        weightTextView = (TextView)findViewById(R.id.weightTextView);
        weightTextView.setOnClickListener(textViewClickListener);
        heightTextView = (TextView)findViewById(R.id.heightTextView);
        heightTextView.setOnClickListener(textViewClickListener);
        timeToBedTextView = (TextView)findViewById(R.id.timeToBedTextView);
        timeToBedTextView.setOnClickListener(textViewClickListener);
        sleepAutoTextView = (TextView)findViewById(R.id.sleepAutoTextView);
        sleepAutoTextView.setOnClickListener(textViewClickListener);
        wakeUpTextView = (TextView)findViewById(R.id.wakeUpTextView);
        wakeUpTextView.setOnClickListener(textViewClickListener);
        windowTextView = (TextView)findViewById(R.id.windowTextView);
        windowTextView.setOnClickListener(textViewClickListener);
        sleepHourTextView = (TextView)findViewById(R.id.sleepHourTextView);
        sleepHourTextView.setOnClickListener(textViewClickListener);
        stepsTextView = (TextView)findViewById(R.id.stepsTextView);
        stepsTextView.setOnClickListener(textViewClickListener);
        timeFormatTextView = (TextView)findViewById(R.id.timeFormatTextView);
        // This is a placeholder only. updateTextViews replaces it with the string resource that
        // matches the stored time format.
        timeFormatTextView.setText("12 Hr");
        timeFormatTextView.setOnClickListener(textViewClickListener);
        caloriesTextView = (TextView)findViewById(R.id.caloriesTextView);
        caloriesTextView.setOnClickListener(textViewClickListener);
        alarmTextView = (TextView)findViewById(R.id.alarmTextView);
        alarmTextView.setOnClickListener(textViewClickListener);
        vibrationTextView = (TextView)findViewById(R.id.vibrationTextView);
        vibrationTextView.setOnClickListener(textViewClickListener);
        exerciseTimeTextView = (TextView)findViewById(R.id.exerciseTimeTextView);
        exerciseTimeTextView.setOnClickListener(textViewClickListener);
        dateFormatTextView = (TextView)findViewById(R.id.dateFormatTextView);
        dateFormatTextView.setOnClickListener(textViewClickListener);
        displayTimeoutTextView = (TextView)findViewById(R.id.displayTimeoutTextView);
        displayTimeoutTextView.setOnClickListener(textViewClickListener);
        phoneAlertStartTextView = (TextView)findViewById(R.id.phoneAlertStartTextView);
        phoneAlertStartTextView.setOnClickListener(textViewClickListener);
        phoneAlertEndTextView = (TextView)findViewById(R.id.phoneAlertEndTextView);
        phoneAlertEndTextView.setOnClickListener(textViewClickListener);
        exerciseDistanceTextView = (TextView)findViewById(R.id.exerciseDistanceTextView);
        exerciseDistanceTextView.setOnClickListener(textViewClickListener);
        bmiTextView = (TextView)findViewById(R.id.bmiTextView);
        incomingCallTextView = (TextView)findViewById(R.id.incomingCallTextView);
        incomingCallTextView.setOnClickListener(textViewClickListener);
        incomingMsgTextView = (TextView)findViewById(R.id.incomingMsgTextView);
        incomingMsgTextView.setOnClickListener(textViewClickListener);

        // With an English UI the rows use the typeface loaded from the app's assets. In any other
        // language they use the default typeface in bold instead.
        if(AndUtils.isEnLanguage()){
        distanceUnitTextView.setTypeface(roundedFont);
        syncDateTextView.setTypeface(roundedFont);
        syncTimeTextView.setTypeface(roundedFont);
        genderTextView.setTypeface(roundedFont);
        ageTextView.setTypeface(roundedFont);
        weightTextView.setTypeface(roundedFont);
        heightTextView.setTypeface(roundedFont);
        timeToBedTextView.setTypeface(roundedFont);
        sleepAutoTextView.setTypeface(roundedFont);
        wakeUpTextView.setTypeface(roundedFont);
        windowTextView.setTypeface(roundedFont);
        sleepHourTextView.setTypeface(roundedFont);
        stepsTextView.setTypeface(roundedFont);
        timeFormatTextView.setTypeface(roundedFont);
        caloriesTextView.setTypeface(roundedFont);
        alarmTextView.setTypeface(roundedFont);
        vibrationTextView.setTypeface(roundedFont);
        exerciseTimeTextView.setTypeface(roundedFont);
        dateFormatTextView.setTypeface(roundedFont);
        displayTimeoutTextView.setTypeface(roundedFont);
        phoneAlertStartTextView.setTypeface(roundedFont);
        phoneAlertEndTextView.setTypeface(roundedFont);
        exerciseDistanceTextView.setTypeface(roundedFont);
        incomingCallTextView.setTypeface(roundedFont);
        incomingMsgTextView.setTypeface(roundedFont);
        bmiTextView.setTypeface(roundedFont);
        
        } else {
    	    distanceUnitTextView.setTypeface(null, Typeface.BOLD);
            syncDateTextView.setTypeface(null, Typeface.BOLD);
            syncTimeTextView.setTypeface(null, Typeface.BOLD);
            genderTextView.setTypeface(null, Typeface.BOLD);
            ageTextView.setTypeface(null, Typeface.BOLD);
            weightTextView.setTypeface(null, Typeface.BOLD);
            heightTextView.setTypeface(null, Typeface.BOLD);
            timeToBedTextView.setTypeface(null, Typeface.BOLD);
            sleepAutoTextView.setTypeface(null, Typeface.BOLD);
            wakeUpTextView.setTypeface(null, Typeface.BOLD);
            windowTextView.setTypeface(null, Typeface.BOLD);
            sleepHourTextView.setTypeface(null, Typeface.BOLD);
            stepsTextView.setTypeface(null, Typeface.BOLD);
            timeFormatTextView.setTypeface(null, Typeface.BOLD);
            caloriesTextView.setTypeface(null, Typeface.BOLD);
            alarmTextView.setTypeface(null, Typeface.BOLD);
            vibrationTextView.setTypeface(null, Typeface.BOLD);
            exerciseTimeTextView.setTypeface(null, Typeface.BOLD);
            dateFormatTextView.setTypeface(null, Typeface.BOLD);
            displayTimeoutTextView.setTypeface(null, Typeface.BOLD);
            phoneAlertStartTextView.setTypeface(null, Typeface.BOLD);
            phoneAlertEndTextView.setTypeface(null, Typeface.BOLD);
            exerciseDistanceTextView.setTypeface(null, Typeface.BOLD);
            incomingCallTextView.setTypeface(null, Typeface.BOLD);
            incomingMsgTextView.setTypeface(null, Typeface.BOLD);
            bmiTextView.setTypeface(null, Typeface.BOLD);
        }

        // This must come last because weightPopUp relies on the builder and the lookup tables it
        // creates.
        setUpWeightPopUpElements();
    }
    
    private void setUpImageViews() {
    
    
    }
    

    /**
     * This builds one reusable weight dialog builder and the two conversion tables. Both tables
     * use truncating casts, so a lb value can map to a kg value whose own lb entry differs by one.
     */
    private void setUpWeightPopUpElements() {
        weightBuilder = new AlertDialog.Builder(getActivity());

        weightBuilder.setTitle(R.string.Select_weight);
        weightBuilder.setPositiveButton(R.string.set, weightBuilderClickListener);
        weightBuilder.setNegativeButton(R.string.cancel, null);

        // This is the lb range of the lb picker. It comes from converting the kg limits and
        // truncating, so it covers the same span as the kg picker.
        int minWeightLb = (int) AndUtils.kgConvertToLb(MIN_WEIGHT_IN_KG * 1.0f);
        int maxWeightLb = (int) AndUtils.kgConvertToLb(MAX_WEIGHT_IN_KG * 1.0f);

        getLbFromKg = new HashMap<>();
        getKgFromLb = new HashMap<>();
        // There is one entry for every kg value from 30 to 460 inclusive, so any kg picker value
        // has an lb partner.
        for (int kg = MIN_WEIGHT_IN_KG; kg <= MAX_WEIGHT_IN_KG; kg ++) {
            int lb = (int) AndUtils.kgConvertToLb(kg * 1.0f);
            getLbFromKg.put(kg, lb);
        }
        for (int lb = minWeightLb; lb <= maxWeightLb; lb ++) {
            int kg = (int) AndUtils.lbConvertToKG(lb * 1.0f);
            // The two end lb values are pinned to the kg limits so that an lb extreme never maps
            // to a kg value outside the kg picker's range. Truncation could otherwise give, say,
            // 29 at the low end.
            if(lb == minWeightLb){
                getKgFromLb.put(lb, MIN_WEIGHT_IN_KG);
            }else if(lb == maxWeightLb){
                getKgFromLb.put(lb, MAX_WEIGHT_IN_KG);
            }else{
                getKgFromLb.put(lb, kg);
            }

        }
    }

    /**
     * The sync button is always wired. The Next button is shown and wired only in first-time
     * setup, and otherwise it is invisible but still takes up its space.
     */
    private void setUpButtons() {
        Button button = (Button)findViewById(R.id.syncSettingsButton);
        button.setOnClickListener(syncButtonClickListener);
        Button nextButton = (Button)findViewById(R.id.nextButton);
        if(isFirst){
        	nextButton.setVisibility(View.VISIBLE);
        	nextButton.setOnClickListener(nextButtonClickListener);
        }else{
        	nextButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * This redraws every row from localSettings, localUser, localNotificationInfo and the unit
     * fields. Several rows are written twice: first with a default and then with the value for the
     * current unit or state. Because the later write wins, the order of these steps matters.
     */
    private void updateTextViews() {

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

        Settings settings = localSettings;
        User user = localUser;

        // With no sync date both rows show "--". Otherwise the time is formatted as HH:mm and then
        // replaced by the custom 12-hour string when the format is FORMAT_12, and the date is
        // shown as yyyy-MM-dd.
        if (settings.lastSyncDate != null) {
            syncTimeTextView.setText(timeFormat.format(settings.lastSyncDate));
            if (settings.timeFormat == Settings.TimeFormat.FORMAT_12) {
                syncTimeTextView.setText(AndUtils.dateStringFromCustomFormat(settings.lastSyncDate,
                        TimeZone.getDefault()));
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            syncDateTextView.setText(dateFormat.format(settings.lastSyncDate));
        } else {
            syncDateTextView.setText("--");
            syncTimeTextView.setText("--");
        }

        // User Settings
        genderTextView.setText(User.stringFromGender(user.gender, context));
        ageTextView.setText("" + user.getAge());
        // This generic cm text is overwritten further down by the text for the current height
        // unit, which is built from heightCM or heightInch.
        heightTextView.setText(user.height + " " + getResources().getText(R.string.cm));
        stepsTextView.setText("" + settings.goalSteps);
        
        // timeToBed is written here, but the sleepAuto block below overwrites it with "--:--" in
        // manual mode.
        timeToBedTextView.setText(
                AndUtils.stringFromTimeIntervalNoPad(context, settings.timeToBed, settings.timeFormat));
        phoneAlertStartTextView.setText(
                AndUtils.stringFromTimeIntervalNoPad(context, settings.phoneAlertStartTime, settings.timeFormat));
        phoneAlertEndTextView.setText(
                AndUtils.stringFromTimeIntervalNoPad(context, settings.phoneAlertEndTime, settings.timeFormat));
        // The window is stored in seconds and shown in whole minutes. For example, 600 is shown as
        // "10 min", and 90 is shown as "1 min" because of integer division.
        windowTextView.setText((settings.window / 60) + " " + getResources().getText(R.string.min_in_lower));
        sleepHourTextView.setText(AndUtils.stringFromTimeIntervalNoPad(settings.goalSleep));

        // Setting displays
        if (settings.distanceUnit == Settings.DistanceUnit.KM) {
            distanceUnitTextView.setText(R.string.settings_unit_KM);
        } else {
            distanceUnitTextView.setText(R.string.settings_unit_MI);
        }

        // The 12-hour label is the default, and only FORMAT_24 switches to the 24-hour label. Any
        // other value therefore shows as 12 hours.
        timeFormatTextView.setText(R.string.hr_12);
        if (settings.timeFormat == Settings.TimeFormat.FORMAT_24) {
            timeFormatTextView.setText(R.string.hr_24);
        }
        caloriesTextView.setText("" + settings.goalCalories);

        vibrationTextView.setText(getResources().getText(R.string.off));
        if (settings.vibrationOn) {
            vibrationTextView.setText(getResources().getText(R.string.on));
        }

        exerciseTimeTextView.setTextSize(22.0f);
        exerciseTimeTextView.setText(AndUtils.stringFromTimeIntervalWithSecNoPad(settings.goalExerciseTime));

        dateFormatTextView.setText(getResources().getText(R.string.MM_DD));
        if (settings.dateFormat == Settings.DateFormat.FORMAT_DDMM) {
            dateFormatTextView.setText(getResources().getText(R.string.DD_MM));
        }


        displayTimeoutTextView.setText(settings.display + " " + getResources().getText(R.string.sec));

        // The weight row shows the value for the current unit. The BMI always uses kg and cm, with
        // lb or inches converted and truncated first.
        int weightInKgValue;
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        format.setMaximumFractionDigits(0);

        if (settings.weightUnit == Settings.WeightUnit.KG) {
            weightTextView.setText(weightKG + " " + getResources().getText(R.string.kg));
            weightInKgValue = weightKG;
        } else {
            weightTextView.setText(weightLB + " " + getResources().getText(R.string.lb));
            weightInKgValue = (int) AndUtils.lbConvertToKG(weightLB);
        }
        int heightInCmValue;
        if (settings.heightUnit == Settings.HeightUnit.CM) {
            heightTextView.setText(heightCM + " " + getResources().getText(R.string.cm));
            heightInCmValue = heightCM;
        } else {
            DLog.e("SettingsFragment", "heightInch(A)" + heightInch);
            heightTextView.setText(AndUtils.ftLongStringFromInch(heightInch, context));
            DLog.e("SettingsFragment", "heightInch(B)" + AndUtils.ftLongStringFromInch(heightInch, context));
            heightInCmValue = (int) AndUtils.inchConvertToCM(heightInch);
        }        
        // Zero or negative values, as when no user was loaded, show a BMI of "0" rather than
        // calling getBmi. Otherwise the BMI is formatted with no fraction digits in the US locale.
        if (heightInCmValue > 0 && weightInKgValue > 0) {
          bmiTextView.setText("" + format.format(AndUtils.getBmi(weightInKgValue * 1.0f, heightInCmValue * 1.0f)));
        } else {
          bmiTextView.setText("0");
        }
        
        // The distance always shows two decimals. For example, goalDistanceInM 12500 gives "12.50
        // km". In mile mode the same formatter then overwrites the text with goalDistanceInMile.
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        format.setMinimumIntegerDigits(1);
        float km = goalDistanceInM / 1000.0f;
        exerciseDistanceTextView.setText(format.format(km) + " " +
                getResources().getText(R.string.km));
        if (settings.distanceUnit == Settings.DistanceUnit.MILE) {
            format.setMinimumFractionDigits(2);
            format.setMaximumFractionDigits(2);
            float mile = goalDistanceInMile;
            exerciseDistanceTextView.setText(format.format(mile) + " " +
                    getResources().getText(R.string.mile));
        }

        // In manual sleep mode (sleepAuto 0), the bed time shows "--:--" and cannot be tapped.
        // Wake-up shows a time when auto mode is on or the alarm is on, and "--:--" only when both
        // are off.
        wakeUpTextView.setText("--:--");
        if (settings.sleepAuto == 0) {
            sleepAutoTextView.setText(getResources().getText(R.string.manual));
            timeToBedTextView.setText("--:--");
            timeToBedTextView.setClickable(false);
        } else {
            sleepAutoTextView.setText(getResources().getText(R.string.auto));
            timeToBedTextView.setClickable(true);
            wakeUpTextView.setText(
                    AndUtils.stringFromTimeIntervalNoPad(context, settings.wakeUpTime, settings.timeFormat));
        }

        alarmTextView.setText(getResources().getText(R.string.off));
        if (settings.alarmOn) {
            alarmTextView.setText(getResources().getText(R.string.on));
            wakeUpTextView.setText(
                    AndUtils.stringFromTimeIntervalNoPad(context, settings.wakeUpTime, settings.timeFormat));
        }
        
        DLog.e("SettingsFragment", "A" + localNotificationInfo);
        DLog.e("SettingsFragment", "B" +localNotificationInfo.notifications);
        DLog.e("SettingsFragment", "C" +localNotificationInfo.notifications.size());

        // The incoming-call and message rows read the CALLER_ID and SMS flags from the local
        // notification copy. That copy is never null, because loadSettings always creates one.
        if (localNotificationInfo.getWithType(NotificationInfo.NotificationType.CALLER_ID)) {
            incomingCallTextView.setText(getResources().getText(R.string.on));
        } else {
        	incomingCallTextView.setText(getResources().getText(R.string.off));
        }
        
        if (localNotificationInfo.getWithType(NotificationInfo.NotificationType.SMS)) {
            incomingMsgTextView.setText(getResources().getText(R.string.on));
        } else {
        	incomingMsgTextView.setText(getResources().getText(R.string.off));
        }
        
        updateTitle();
    }

    /**
     * This rebuilds the local copies from the session. If the session user or settings is null,
     * defaults are used and the unit fields keep their previous values (zero before the first
     * load), so the BMI shows "0". It also clears heightHasChanged.
     */
    private void loadSettings() {
        final User user = Session.getInstance().user;
        final Settings settings = Session.getInstance().settings;
        NotificationInfo notiInfo = Session.getInstance().notificationInfo;
        localUser = new User();
        localSettings = new Settings();
        localNotificationInfo = new NotificationInfo();
        
        // The user fields are copied one by one into a new User. Settings are copied through the
        // Settings copy constructor.
        if (user != null && settings != null) {
            localSettings = new Settings(settings);
            localUser.userID = user.userID;
            localUser.gender = user.gender;
            localUser.height = user.height;
            localUser.weight = user.weight;
            localUser.dateOfBirth = user.dateOfBirth;
            String unit = "" + getResources().getText(R.string.km);
            float storedGoalDistance = localSettings.goalDistance;
            // In mile mode goalDistance is stored in hundredths of a mile. For example, 1050 means
            // 10.5 miles, which is then converted to metres. In km mode it is stored in metres, so
            // 5000 means 5000 m, and miles are derived from 5.0 km.
            if (settings.distanceUnit == Settings.DistanceUnit.MILE) {
                unit = "" + getResources().getText(R.string.mile);
                goalDistanceInMile = storedGoalDistance / 100.0f;
                goalDistanceInM = 1000.0f * AndUtils.mileConvertToKm(goalDistanceInMile);
            } else {
                unit = "" + getResources().getText(R.string.km);
                goalDistanceInM = storedGoalDistance;
                goalDistanceInMile = AndUtils.kmConvertToMile(storedGoalDistance / 1000.0f);
            }
            // user.weight is in whichever unit the settings name, and the other unit is derived by
            // a truncating conversion. Height follows the same rule just below.
            if (settings.weightUnit == Settings.WeightUnit.KG) {
                weightKG = user.weight;
                weightLB = (int) AndUtils.kgConvertToLb(user.weight);
            } else {
                weightKG = (int) AndUtils.lbConvertToKG(user.weight);
                weightLB = user.weight;
            }
            if (settings.heightUnit == Settings.HeightUnit.CM) {
                heightCM = user.height;
                heightInch = (int) AndUtils.cmConvertToInch(user.height);
            } else {
                heightCM = (int) AndUtils.inchConvertToCM(user.height);
                heightInch = user.height;
            }
            // The literals here equal MAX_GOAL_DISTANCE_KM_IN_M and MAX_GOAL_DISTANCE_MILE, so a
            // stored goal over the limit is shown and saved as the limit.
            goalDistanceInM = Math.min(goalDistanceInM, 999990.0f);
            goalDistanceInMile = Math.min(goalDistanceInMile, 621.3649f);
            DLog.e(TAG, unit + ", M:" + goalDistanceInM + ", mile:" + goalDistanceInMile
                    + ", distance:" + settings.goalDistance);
        }
        // Without session notification info, the empty NotificationInfo created above is kept.
        // Every CALLER_ID or SMS read then comes from that default object.
        if (notiInfo != null) {
            localNotificationInfo = new NotificationInfo(notiInfo);
        }
        DLog.e(TAG, "localNotificationInfo count" + localNotificationInfo.notifications.size());
        heightHasChanged = false;
    }

    /**
     * This writes the local state back to the session and the managers. It does nothing when the
     * session has no user or settings. It runs on pause and before a sync, so edits reach the
     * session before the device is contacted.
     */
    private void saveSettings() {
        DLog.e(TAG, "saveSettings(A)");
        final User user = Session.getInstance().user;
        final Settings settings = Session.getInstance().settings;
        if(user != null && settings != null){
            DLog.e(TAG, "saveSettings(B)");

            user.gender = localUser.gender;
            user.height = localUser.height;
            user.dateOfBirth = localUser.dateOfBirth;
            user.weight = localUser.weight;

            // A fresh copy goes into the session, so later edits to localSettings do not change
            // the saved object until the next save.
            Settings settingsCopy = new Settings(localSettings);

            DLog.e(TAG, "Distance unit:" + settingsCopy.distanceUnit);
            
            // This overrides the height and weight copied above with the values for the current
            // unit. For example, a height unit of inches saves heightInch as user.height.
            if (settingsCopy.heightUnit == Settings.HeightUnit.CM) {
                user.height = heightCM;
            } else {
                user.height = heightInch;
            }
            if (settingsCopy.weightUnit == Settings.WeightUnit.KG) {
                user.weight = weightKG;
            } else {
                user.weight = weightLB;
            }
            
            if (localSettings.distanceUnit == Settings.DistanceUnit.KM) {
                settingsCopy.goalDistance = (int)goalDistanceInM;
            } else {
                // The mile goal is stored as hundredths, rounded to the nearest one by adding 0.5
                // before the cast. For example, 10.5 miles gives 1050.5, which becomes 1050. This
                // replaces whatever goalDistance the distance dialog wrote.
                settingsCopy.goalDistance = (int) ((goalDistanceInMile * 100.0f) + 0.5);
            }
            String unit = "" + getResources().getText(R.string.km);
            if (localSettings.distanceUnit != Settings.DistanceUnit.KM) {
                unit = "" + getResources().getText(R.string.mile);
            }
            DLog.e(TAG, "on save, " + unit + ", " + settingsCopy.goalDistance);

            Session.getInstance().settings = settingsCopy;
            Session.getInstance().user = user;
            UserManager.getInstance().save(user);
            SettingsManager.getInstance().save(settingsCopy, user);

            // The walk and run strides are rebuilt from the saved height in cm on first-time setup
            // or after a height change. Otherwise the existing calibration is left unchanged.
            if (isFirst || heightHasChanged) {
                int walkStride = AndUtils.calculateWalkStride((int) UserManager.getInstance().getHeightInCM(user));
                int runStride = AndUtils.calculateRunStride((int) UserManager.getInstance().getHeightInCM(user));
                Calibration c = new Calibration(walkStride, runStride);
                Session.getInstance().calibration = c;
                SettingsManager.getInstance().save(c, user);
            }
            DLog.e(TAG, "window(B)" + settingsCopy.window);
            // The session now holds the same NotificationInfo object as the fragment. The next
            // loadSettings call makes a new copy from it.
            Session.getInstance().notificationInfo = localNotificationInfo;
            NotificationInfoManager.getInstance().save(localNotificationInfo, user);
        }
    }


    /*
     * onCreateView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The order matters here. The views are bound before loadSettings, and loadSettings runs
        // before updateTextViews, which reads the local copies and the unit fields.
        view = inflater.inflate(R.layout.sc_settings, container, false);

        // Set buttons
        Button button = (Button)findViewById(R.id.selectButton);
        button.setOnClickListener(selectButtonClickListener);
        if (listener != null) {
            listener.setTabBarVisibility(View.GONE);
        }

        // context must be set before setUpTextViews, because the later pop-ups and updateTextViews
        // use it.
        context = getActivity();
        setUpTextViews();
        setUpImageViews();
        setUpButtons();
        loadSettings();
        updateTextViews();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The session is reloaded on every resume, so values changed elsewhere while paused are
        // picked up. Unsaved local edits have already been saved by onPause.
        loadSettings();
        updateTextViews();
    }

    @Override
    public void onPause() {
        // The save comes before super.onPause, so the session is up to date before the fragment
        // finishes pausing.
        saveSettings();
        super.onPause();
    }

    /*
     * private interface
     */
    private void sleepHourPopUp() {
    	// This shows an information alert only and has no way to edit. updateGoalSleep sets the
    	// sleep goal from the age when the birth date changes.
    	UIUtils.showAlert(R.string.settings, R.string.goal_sleep_base, context);
    }
    /**
     * A 24-hour TimePicker is used to pick a duration in hours and minutes. Set converts the
     * picked hours and minutes to an interval with intervalFromTimes, and Cancel changes nothing.
     */
    private void exerciseTimePopUp() {
        final TimePicker tp = new TimePicker(getActivity());
        tp.setIs24HourView(true);
            
        int[] times = AndUtils.timesFromTimeInterval(localSettings.goalExerciseTime);
        tp.setCurrentHour(times[0]);
        tp.setCurrentMinute(times[1]);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(tp)
            .setTitle("")
            .setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which)
                {
                    int hour = tp.getCurrentHour();
                    int minute = tp.getCurrentMinute();
                    localSettings.goalExerciseTime = AndUtils.intervalFromTimes(hour, minute);
                    updateTextViews(); 
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which)
                {
                }
            });
        AlertDialog ad = dialog.create();
        ad.show();
    }
        
    /**
     * This edits idleTime with two wheels. Each wheel's callback stores its half in the static
     * staging fields and at once rebuilds idleTime from both halves, so there is no separate
     * confirm step. For example, 1 hour and 30 minutes gives intervalFromTimes(1, 30).
     */
    private void moveTimePopUp() {
        int[] times = AndUtils.timesFromTimeInterval(localSettings.idleTime);

        moveTimeHours = times[0];
        moveTimeMinutes = times[1];

        DoubleNumberDialogFragment fragment = new DoubleNumberDialogFragment();
        fragment.setValues(context, 0, MAX_MOVE_TIME_HOURS, moveTimeHours,
                0, 59, moveTimeMinutes,
                "" + getResources().getText(R.string.hr), "" + getResources().getText(R.string.min));
        fragment.leftNumberChangeListener = new NumberDialogFragment.NumberChangeListener() {
            @Override
            public void onNumberChange(int hours) {
                moveTimeHours = hours;
                localSettings.idleTime = AndUtils.intervalFromTimes(moveTimeHours, moveTimeMinutes);
                updateTextViews();
            }
        };
        fragment.rightNumberChangeListener = new NumberDialogFragment.NumberChangeListener() {
            @Override
            public void onNumberChange(int minutes) {
                moveTimeMinutes = minutes;
                localSettings.idleTime = AndUtils.intervalFromTimes(moveTimeHours, moveTimeMinutes);
                updateTextViews();
            }
        };
        fragment.show(getFragmentManager(), "");
    }
    
    // Returns the first EditText that is a direct child of the layout; nested groups are visited but their result is not used
    private EditText findInput(ViewGroup layout) {
        for (int i = 0, count = layout.getChildCount(); i < count; ++i)  {
            View view = layout.getChildAt(i);
            if (view instanceof ViewGroup) {
                findInput((ViewGroup)view);
            } else if (view instanceof EditText) {
                return (EditText) view;
            }
        }

        return null;
    }
    /**
     * This reuses the shared builder with a freshly inflated pair of pickers. The pickers start at
     * weightKG and weightLB, and the Set listener applies the result.
     */
    private void weightPopUp() {

        // weightInKg starts at zero and is seeded from weightKG only then. After that it keeps the
        // last value that was moved on the kg or lb wheel.
        if (weightInKg == 0) {
            weightInKg = weightKG;
        }

        weightView = View.inflate(context, R.layout.numberpickers, null);
        kgNumberPicker = (NumberPicker)weightView.findViewById(R.id.kgNumberPicker);
        lbNumberPicker = (NumberPicker)weightView.findViewById(R.id.lbNumberPicker);

        // The lb limits come from the table entries for the kg limits. These are the same
        // truncated conversions that setUpWeightPopUpElements used for its lb range.
        int minWeightLb = getLbFromKg.get(MIN_WEIGHT_IN_KG);
        int maxWeightLb = getLbFromKg.get(MAX_WEIGHT_IN_KG);
        kgNumberPicker.setMaxValue(MAX_WEIGHT_IN_KG);
        kgNumberPicker.setMinValue(MIN_WEIGHT_IN_KG);
        lbNumberPicker.setMaxValue(maxWeightLb);
        lbNumberPicker.setMinValue(minWeightLb);

        kgNumberPicker.setOnValueChangedListener(kgValueChangeListener);
        lbNumberPicker.setOnValueChangedListener(lbValueChangeListener);

        // Setting the values before the pickers are read matches the text watchers' starting
        // point. The picked fields are seeded too, so Set without any typing keeps the current
        // weights.
        kgNumberPicker.setValue(weightKG);
        lbNumberPicker.setValue(weightLB);
        pickedWeightKG = weightKG;
        pickedWeightLB = weightLB;

        // The text watchers go on the pickers' inner EditTexts, so typed values are captured as
        // well as wheel moves.
        kgInput = findInput(kgNumberPicker);
        lbInput = findInput(lbNumberPicker);
        kgInput.addTextChangedListener(kgTextWatcher);
        lbInput.addTextChangedListener(lbTextWatcher);
        kgInput.setOnEditorActionListener(kgEAListener);
        lbInput.setOnEditorActionListener(lbEAListener);
        weightBuilder.setView(weightView);
        weightBuilder.show();
    }

    /**
     * The picker works in minutes from 0 to MAX_WINDOW, and the setting is stored in seconds. For
     * example, choosing 5 stores 300.
     */
    private void windowPopUp() {
    	NumberDialogFragment fragment = new NumberDialogFragment();
    	fragment.setValues(0, MAX_WINDOW, localSettings.window / 60);
    	fragment.numberChangeListener = new NumberDialogFragment.NumberChangeListener() {
    		@Override
    		public void onNumberChange(int value) {
    			// A value above the limit is reset to 0 rather than clamped. For example, 25 is
    			// stored as 0 seconds.
    			if (value > MAX_WINDOW) {
    				value = 0;
    			}
    			localSettings.window = value * 60;
    			updateTextViews();
    		}
    	};
    	fragment.show(getFragmentManager(), "");
    }

    /**
     * The list position selects the format: 0 for 12-hour and 1 for 24-hour, in the same order as
     * the choices. Cancel closes the dialog without changing anything.
     */
    private void  timeFormatPopUp() {
        List<String> choices = new ArrayList<>();
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        choices.add("" + getResources().getText(R.string.hr_12));
        choices.add("" + getResources().getText(R.string.hr_24));
        CharSequence[] cs = choices.toArray(new CharSequence[choices.size()]);
        dialog.setTitle(R.string.select_time_format).setItems(cs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch(which){
                    case 0:
                    			localSettings.timeFormat = Settings.TimeFormat.FORMAT_12;
                        break;
                    case 1:
                    			localSettings.timeFormat = Settings.TimeFormat.FORMAT_24;
                        break;
                    }
                    updateTextViews();
                }
        });

        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
        });
        AlertDialog ad = dialog.create();
        ad.show();
    }
    
    private void  dateFormatPopUp() {
        List<String> choices = new ArrayList<>();
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        choices.add("" + getResources().getText(R.string.month_date));
        choices.add("" + getResources().getText(R.string.date_month));
        CharSequence[] cs = choices.toArray(new CharSequence[choices.size()]);
        dialog.setTitle(R.string.select_date_format).setItems(cs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch(which){
                    case 0:
                    			localSettings.dateFormat = Settings.DateFormat.FORMAT_MMDD;
                        break;
                    case 1:
                    			localSettings.dateFormat = Settings.DateFormat.FORMAT_DDMM;
                        break;
                    }
                    updateTextViews();
                }
        });

        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
        });
        AlertDialog ad = dialog.create();
        ad.show();
    }
    /**
     * Choosing km applies Settings.Unit.UK, and choosing miles applies Settings.Unit.US, through
     * setUnit. Setting a whole unit system this way can change several unit fields at once.
     */
    private void distanceUnitPopUp() {
        List<String> choices = new ArrayList<>();
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        choices.add("" + getResources().getText(R.string.settings_unit_KM));
        choices.add("" + getResources().getText(R.string.settings_unit_MI));
        CharSequence[] cs = choices.toArray(new CharSequence[choices.size()]);
        dialog.setTitle("").setItems(cs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch(which){
                    case 0:
                    	localSettings.setUnit(Settings.Unit.UK);
                        break;
                    case 1:
                    	localSettings.setUnit(Settings.Unit.US);
                        break;
                    }
                    // updateGoalCalories picks heightCM or heightInch and weightKG or weightLB by
                    // the current units. It is therefore rerun after the unit change so that the
                    // calorie goal is computed from the fields that now apply.
                    updateGoalCalories();
                    updateTextViews();
                }
        });

        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
        });
        AlertDialog ad = dialog.create();
        ad.show();
    }

    /**
     * Index 0 is female and index 1 is male, matching the order of the choices. The calorie goal
     * depends on gender, so it is recomputed before the redraw.
     */
    private void genderPopUp() {
        List<String> choices = new ArrayList<>();
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        choices.add("" + getResources().getText(R.string.gender_female));
        choices.add("" + getResources().getText(R.string.gender_male));
        CharSequence[] cs = choices.toArray(new CharSequence[choices.size()]);
        dialog.setTitle(R.string.select_gender).setItems(cs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch(which){
                    case 0:
                    	localUser.gender =User.Gender.FEMALE;
                        break;
                    case 1:
                    	localUser.gender =User.Gender.MALE;
                        break;
                    }

                    updateGoalCalories();
                    updateTextViews();
                }
        });

        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
        });
        AlertDialog ad = dialog.create();
        ad.show();
    }
    /**
     * Index 0 turns vibration off and index 1 turns it on. onCalibrationSync only sends the
     * vibration control when the device supports it.
     */
    private void vibrationPopUp() {
        List<String> choices = new ArrayList<>();
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        choices.add("" + getResources().getText(R.string.off));
        choices.add("" + getResources().getText(R.string.on));
        CharSequence[] cs = choices.toArray(new CharSequence[choices.size()]);
        dialog.setTitle(R.string.turn_vibration).setItems(cs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch(which){
                    case 0:
                    	localSettings.vibrationOn = false;
                        break;
                    case 1:
                    	localSettings.vibrationOn = true;
                        break;
                    }
                    updateTextViews();
                }
        });

        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
        });
        AlertDialog ad = dialog.create();
        ad.show();
    }

    /**
     * This toggles the CALLER_ID flag in the local notification copy. saveSettings stores the flag
     * through NotificationInfoManager.
     */
    private void incomingCallPopUp() {
        List<String> choices = new ArrayList<>();
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        choices.add("" + getResources().getText(R.string.off));
        choices.add("" + getResources().getText(R.string.on));
        CharSequence[] cs = choices.toArray(new CharSequence[choices.size()]);
        dialog.setTitle(R.string.incoming_call).setItems(cs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch(which){
                    case 0:
                    	localNotificationInfo.setWithType(NotificationInfo.NotificationType.CALLER_ID, false);
                        break;
                    case 1:
                    	localNotificationInfo.setWithType(NotificationInfo.NotificationType.CALLER_ID, true);
                        break;
                    }
                    updateTextViews();
                }
        });

        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
        });
        AlertDialog ad = dialog.create();
        ad.show();
    }
    
    /**
     * This toggles the SMS flag in the local notification copy, in the same way as the
     * incoming-call dialog.
     */
    private void incomingMsgPopUp() {
        List<String> choices = new ArrayList<>();
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        choices.add("" + getResources().getText(R.string.off));
        choices.add("" + getResources().getText(R.string.on));
        CharSequence[] cs = choices.toArray(new CharSequence[choices.size()]);
        dialog.setTitle(R.string.incoming_msg).setItems(cs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch(which){
                    case 0:
                    	localNotificationInfo.setWithType(NotificationInfo.NotificationType.SMS, false);
                        break;
                    case 1:
                    	localNotificationInfo.setWithType(NotificationInfo.NotificationType.SMS, true);
                        break;
                    }
                    updateTextViews();
                }
        });

        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
        });
        AlertDialog ad = dialog.create();
        ad.show();
    }
    /**
     * This switches the alarm. updateTextViews also shows the wake-up time whenever the alarm is
     * on, even in manual sleep mode.
     */
    private void alarmPopUp() {
        List<String> choices = new ArrayList<>();
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        choices.add("" + getResources().getText(R.string.off));
        choices.add("" + getResources().getText(R.string.on));
        CharSequence[] cs = choices.toArray(new CharSequence[choices.size()]);
        dialog.setTitle(R.string.turn_alarm).setItems(cs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch(which){
                    case 0:
                    			localSettings.alarmOn = false;
                        break;
                    case 1:
                    			localSettings.alarmOn = true;
                        break;
                    }
                    updateTextViews();
                }
        });

        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
        });
        AlertDialog ad = dialog.create();
        ad.show();
    }

    /**
     * This sets hourlyAlertOn with the same off/on index order as the other toggles. No row shows
     * this value, but saveSettings stores it.
     */
    private void hourlyAlertPopUp() {
        List<String> choices = new ArrayList<>();
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        choices.add("" + getResources().getText(R.string.off));
        choices.add("" + getResources().getText(R.string.on));
        CharSequence[] cs = choices.toArray(new CharSequence[choices.size()]);
        dialog.setTitle(R.string.turn_hourly_alert).setItems(cs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case 0:
                  	  localSettings.hourlyAlertOn = false;
                      break;
                  case 1:
                  	  localSettings.hourlyAlertOn = true;
                      break;
                  }
                  updateTextViews();
                }
        });

        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
        });
        AlertDialog ad = dialog.create();
        ad.show();
    }
    
        
    /**
     * The three choices map by index to left hand, right hand and waist.
     */
    private void locationAlertPopUp() {
        List<String> choices = new ArrayList<>();
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        choices.add("" + getResources().getText(R.string.left_hand));
        choices.add("" + getResources().getText(R.string.right_hand));
        choices.add("" + getResources().getText(R.string.waist));
        CharSequence[] cs = choices.toArray(new CharSequence[choices.size()]);
        dialog.setTitle(R.string.location).setItems(cs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // LEFT_HAND is also the fallback if the index matches no case.
                    Settings.Location location = Settings.Location.LEFT_HAND;
                	switch (which) {
                    case 0:
                    	location = Settings.Location.LEFT_HAND;
                        break;
                    case 1:
                    	location = Settings.Location.RIGHT_HAND;
                        break;
                    case 2:
                    	location = Settings.Location.WAIST;
                        break;
                    }
                	localSettings.location = location;
                    updateTextViews();
                }
        });

        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
        });
        AlertDialog ad = dialog.create();
        ad.show();
    }
    
    /**
     * This switches the idle-time reminder. The duration itself is edited separately in
     * moveTimePopUp.
     */
    private void movePopUp() {
        List<String> choices = new ArrayList<>();
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        choices.add("" + getResources().getText(R.string.off));
        choices.add("" + getResources().getText(R.string.on));
        CharSequence[] cs = choices.toArray(new CharSequence[choices.size()]);
        dialog.setTitle(R.string.turn_move_time).setItems(cs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case 0:
                  	  localSettings.idleTimeOn = false;
                      break;
                  case 1:
                  	  localSettings.idleTimeOn = true;
                      break;
                  }
                  updateTextViews();
                }
        });

        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
        });
        AlertDialog ad = dialog.create();
        ad.show();
    }
    /**
     * 0 means manual and 1 means auto, which are the two values updateTextViews checks to show or
     * hide the bed-time row.
     */
    private void sleepAutoPopUp() {
        List<String> choices = new ArrayList<>();
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        choices.add("" + getResources().getText(R.string.manual));
        choices.add("" + getResources().getText(R.string.auto));
        CharSequence[] cs = choices.toArray(new CharSequence[choices.size()]);
        dialog.setTitle(R.string.set_sleep_auto).setItems(cs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch(which){
                    case 0:
                    			localSettings.sleepAuto = 0;
                        break;
                    case 1:
                    			localSettings.sleepAuto = 1;
                        break;
                    }
                    updateTextViews();
                }
        });

        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
        });
        AlertDialog ad = dialog.create();
        ad.show();
    }
    /**
     * This asks for a typed distance goal in metres or miles, depending on the distance unit.
     * Empty input is ignored, negative results are raised to 0, and values over the limit are
     * capped.
     */
    private void distanceGoalPopUp() {
        DLog.e(TAG, "distanceGoalPopUp");
        dialogInput = new EditText(context);
        // The phone input type gives a numeric keypad that still allows a decimal point.
        // getPositiveNumberFromString turns the text into a number.
        dialogInput.setInputType(InputType.TYPE_CLASS_PHONE);

        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        String alertMessage = "" + getResources().getText(R.string.enter_goal_distance_m);
        if (localSettings.distanceUnit == Settings.DistanceUnit.KM) {
        } else {
            alertMessage = "" + getResources().getText(R.string.enter_goal_distance_mile);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setMessage(alertMessage);
        alert.setView(dialogInput);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                imm.hideSoftInputFromWindow(dialogInput.getWindowToken(), 0);
                if (!dialogInput.getText().toString().trim().isEmpty()) {
                    float value = AndUtils.getPositiveNumberFromString(dialogInput.getText()
                            .toString().trim());
                    
                    float enteredDistance = Math.max(value, 0.0f);
                    // In km mode the text is read as metres. For example, 12500 stores
                    // goalDistanceInM 12500, shows "12.50 km", and sets goalDistance to 12500.
                    // Anything over 999990 becomes 999990.
                    if (localSettings.distanceUnit == Settings.DistanceUnit.KM) {
                        enteredDistance = Math.min(enteredDistance, 999990.0f); // Max 999.99K
                        goalDistanceInM = enteredDistance;
                        goalDistanceInMile = AndUtils.mConvertToMile(goalDistanceInM);
                        localSettings.goalDistance = (int) goalDistanceInM;
                    } else {
                        enteredDistance = Math.min(enteredDistance, 621.3649f); // Max 999.99K
                        goalDistanceInMile = enteredDistance;
                        goalDistanceInM = AndUtils.mileConvertToM(goalDistanceInMile);
                        // The whole miles written here are replaced when saving, because
                        // saveSettings recomputes goalDistance in hundredths from
                        // goalDistanceInMile.
                        localSettings.goalDistance = (int) goalDistanceInMile;
                    }
                    updateTextViews();
                }
                }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                imm.hideSoftInputFromWindow(dialogInput.getWindowToken(), 0);
            }
        });

        AlertDialog ad = alert.create();
        ad.show();

        // The keyboard is forced open after the dialog is shown, and both buttons hide it again
        // through the same InputMethodManager.
        dialogInput.requestFocus();
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

    }

    /**
     * Outside first-time setup this explains the height change and marks it, so the next save
     * rebuilds the stride calibration.
     */
    private void showHeightChangeAlertIfNeeded() {
        if (!isFirst) {
            UIUtils.showAlert(R.string.info, R.string.height_changed_info, context);
            heightHasChanged = true;
        }
    }
    
    /**
     * The cm path applies each number change at once. The feet/inches path stores the wheel values
     * and applies them only on Set.
     */
    private void heightPopUp() {
        // The height at the moment the dialog opens is captured. The alert then fires only when
        // the applied value differs from it, so choosing the same height again raises nothing.
        final int oldHeightInch = heightInch;
        final int oldHeightCM = heightCM;
        if (localSettings.heightUnit == Settings.HeightUnit.CM) {
            NumberDialogFragment fragment = new NumberDialogFragment();
            fragment.setValues(MIN_HEIGHT_IN_CM, MAX_HEIGHT_IN_CM, heightCM);
            fragment.numberChangeListener = new NumberDialogFragment.NumberChangeListener() {
                @Override
                public void onNumberChange(int value) {
            	heightCM = value;
            	heightInch = (int) AndUtils.cmConvertToInch(heightCM);
            	updateGoalCalories();
            	updateTextViews();
                // This is compared with the height at opening, not the previous change. Every
                // applied value that differs from the opening height shows the alert again.
                if (oldHeightCM != heightCM) {
                    showHeightChangeAlertIfNeeded();
                }
                }
            };
            fragment.show(getFragmentManager(), "");
        } else {
            DoubleNumberDialogFragment fragment = new DoubleNumberDialogFragment();
            // The stored inches are split for the two wheels. For example, 70 inches gives 5 ft
            // and 10 in.
            feet = heightInch / 12;
            inch = heightInch % 12;
            fragment.setValues(context, 2, 7, feet, 0, 11, inch,
                    "" + getResources().getText(R.string.ft), "" + getResources().getText(R.string.in));
            fragment.leftNumberChangeListener = new NumberDialogFragment.NumberChangeListener() {
                @Override
                public void onNumberChange(int value) {
                    feet = value;
                    DLog.e("SettingsFragment", "L:feet" + feet + " inch" + inch);

                }
            };
            fragment.rightNumberChangeListener = new NumberDialogFragment.NumberChangeListener() {
                @Override
                public void onNumberChange(int value) {
                    inch = value;
                    DLog.e("SettingsFragment", "R:feet" + feet + " inch" + inch);
                }
            };
            // Set joins the staged wheels back into inches. For example, 5 ft and 10 in gives 5 *
            // 12 + 10 = 70. It then derives cm by truncation and recomputes the calorie goal
            // before the redraw.
            fragment.setClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    heightInch = feet * 12 + inch;
                    heightCM = (int) AndUtils.inchConvertToCM(heightInch);
                    DLog.e("SettingsFragment", "heightInch" + heightInch);
                    updateGoalCalories();
                    updateTextViews();
                    if (oldHeightInch != heightInch) {
                        showHeightChangeAlertIfNeeded();
                    }
                }
            };
            fragment.show(getFragmentManager(), "");
        }
    }

    /**
     * The picker is bounded to the timeout range in seconds. The chosen value is stored as it is.
     */
    private void displayTimeoutPopUp() {
    	NumberDialogFragment fragment = new NumberDialogFragment();
    	fragment.setValues(MIN_DISPLAY_TIMEOUT, MAX_DISPLAY_TIMEOUT, localSettings.display);
    	fragment.numberChangeListener = new NumberDialogFragment.NumberChangeListener() {
	    	@Override
	    	public void onNumberChange(int value) {
	            localSettings.display = value;
	            updateTextViews();
	    	}
    	};
    	fragment.show(getFragmentManager(), "");
    }
    
    /**
     * The steps goal runs from 0 to 99999. Values above 99999 are cut to the maximum rather than
     * rejected.
     */
    private void stepsPopUp() {
    	NumberDialogFragment fragment = new NumberDialogFragment();
    	fragment.setValues(0, 99999, localSettings.goalSteps);
    	fragment.numberChangeListener = new NumberDialogFragment.NumberChangeListener() {
    		@Override
    		public void onNumberChange(int value) {
    			if (value > 99999) value = 99999;
    			localSettings.goalSteps = value;
    			updateTextViews();
    		}
    	};
    	fragment.show(getFragmentManager(), "");
    }
   
    /**
     * The calorie goal is set by hand with the same 0 to 99999 bound. Changing the gender, units,
     * height or weight later replaces it through updateGoalCalories.
     */
    private void caloriesPopUp() {
    	NumberDialogFragment fragment = new NumberDialogFragment();
    	fragment.setValues(0, 99999, localSettings.goalCalories);
    	fragment.numberChangeListener = new NumberDialogFragment.NumberChangeListener() {
    		@Override
    		public void onNumberChange(int value) {
    			if (value > 99999) value = 99999;
    			localSettings.goalCalories = value;
    			updateTextViews();
    		}
    	};
    	fragment.show(getFragmentManager(), "");
    }
    
    private void timeToBedPopUp() {
    	
    	
        DLog.e("","call method success");
        
        
    	TimePickerDialogFragment tpFragmentTime=new TimePickerDialogFragment();
        int[] times = AndUtils.timesFromTimeInterval(localSettings.timeToBed);
        tpFragmentTime.hour=times[0];
        tpFragmentTime.minute=times[1];
        tpFragmentTime.onTimeSetListener=new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int i, int i1) {
            	// The picked clock time is stored as seconds since midnight. For example, 22:30
            	// gives 22 * 3600 + 30 * 60 = 81000.
            	localSettings.timeToBed = i * 60 * 60 + i1 * 60;
                updateTextViews();
            }
        };
            tpFragmentTime.show(getFragmentManager(),"");

    }

    
    /**
     * This is the start of the phone-alert window, stored as seconds since midnight like the bed
     * time.
     */
    private void phoneAlertStartPopUp() {
    	TimePickerDialogFragment tpFragmentTime=new TimePickerDialogFragment();
        int[] times = AndUtils.timesFromTimeInterval(localSettings.phoneAlertStartTime);
        tpFragmentTime.hour=times[0];
        tpFragmentTime.minute=times[1];
        tpFragmentTime.onTimeSetListener=new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int i, int i1) {
            	localSettings.phoneAlertStartTime = i * 60 * 60 + i1 * 60;
                updateTextViews();
            }
        };
            tpFragmentTime.show(getFragmentManager(),"");

    }
    
    /**
     * This is the end of the phone-alert window, in the same seconds-since-midnight form.
     */
    private void phoneAlertEndPopUp() {
    	TimePickerDialogFragment tpFragmentTime=new TimePickerDialogFragment();
        int[] times = AndUtils.timesFromTimeInterval(localSettings.phoneAlertEndTime);
        tpFragmentTime.hour=times[0];
        tpFragmentTime.minute=times[1];
        tpFragmentTime.onTimeSetListener=new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int i, int i1) {
            	localSettings.phoneAlertEndTime = i * 60 * 60 + i1 * 60;
                updateTextViews();
            }
        };
            tpFragmentTime.show(getFragmentManager(),"");

    }

    /**
     * The wake-up time is stored as seconds since midnight. updateTextViews shows it only when
     * auto sleep or the alarm is on.
     */
    private void wakeUpPopUp() {
    	TimePickerDialogFragment tpFragmentTime=new TimePickerDialogFragment();
        int[] times = AndUtils.timesFromTimeInterval(localSettings.wakeUpTime);
        tpFragmentTime.hour=times[0];
        tpFragmentTime.minute=times[1];
        tpFragmentTime.onTimeSetListener=new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int i, int i1) {
            	localSettings.wakeUpTime = i * 60 * 60 + i1 * 60;
                updateTextViews();
            }
        };
            tpFragmentTime.show(getFragmentManager(),"");

    }

    /**
     * The age row edits the birth date. The shared onDateSetListener clamps it and recomputes the
     * calorie and sleep goals.
     */
    private void agePopUp() {
    	DatePickerDialogFragment fragment = new DatePickerDialogFragment();
    	fragment.date = localUser.dateOfBirth;
    	fragment.onDateSetListener = onDateSetListener;
    	fragment.show(getFragmentManager(), "");
    }

    /**
     * This starts the settings sync, shows a progress dialog, marks the settings screen as the
     * connection host, and installs the callback listener that carries the chain forward.
     */
    @Override
    public void performActionWhenConnectionSuccess() {
        super.performActionWhenConnectionSuccess();
        DeviceManager.getInstance().syncSettings();
        UIUtils.showDialog(context, R.string.sync_settings);
        Session.getInstance().connectionHost = Session.ConnectionHost.SETTINGS;
        DeviceManager.getInstance().setListener(deviceManagerListener);
    }
    
    /**
     * These callbacks form a sequence: settings sync, then calibration if the device supports it,
     * then vibration control if supported. Every path that ends the sequence, whether by success,
     * failure or timeout, resets the host to UNKNOWN and detaches the listener.
     */
    private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {
        @Override
        public void onSettingsSync(boolean isSuccess) {

            UIUtils.hideDialog();
            boolean isSupportCalibration  = false;
            DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
            // A missing deviceInfo counts as no calibration support, so a successful settings sync
            // then ends the sequence.
            isSupportCalibration = deviceInfo != null ? deviceInfo.supportCalibration() : false;

            // When calibration follows, the host and listener are kept so that onCalibrationSync
            // is delivered here.
            if (isSuccess) {

                if (isSupportCalibration) {
                    DeviceManager.getInstance().syncCalibration();
                    UIUtils.showDialog(context, R.string.sync_calibration);
                } else {
                    Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
                    DeviceManager.getInstance().setListener(null);
                }
                
            } else {
                UIUtils.showAlert(R.string.error, R.string.sync_settings_failed, context);
                Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
                DeviceManager.getInstance().setListener(null);
            }
            DLog.e(TAG, "onAllSettingsGet" + isSuccess);
        }

        @Override
        public void onCalibrationSync(boolean isSuccess) {
            DLog.e(TAG, "onCalibrationSync" + isSuccess);
            UIUtils.hideDialog();
            // On success the vibration frame follows where the device supports it, and
            // onSendVibration ends the sync; otherwise the host and listener are reset here.
            DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
            if (isSuccess && deviceInfo != null && deviceInfo.supportVibration()) {
                DeviceManager.getInstance().sendVibrationControl();
                UIUtils.showDialog(context, R.string.sync_settings);
            } else if (isSuccess) {
                Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
                DeviceManager.getInstance().setListener(null);
            } else {
                UIUtils.showAlert(R.string.error, R.string.sync_calibration_failed, context);
                Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
                DeviceManager.getInstance().setListener(null);
            }
        }

        // This is the last step. The host and listener are reset whether or not it succeeded, and
        // only a failure shows an alert.
        @Override
        public void onSendVibration(boolean isSuccess) {
            UIUtils.hideDialog();
            if (!isSuccess) {
                UIUtils.showAlert(R.string.error, R.string.sync_settings_failed, context);
            }
            Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
            DeviceManager.getInstance().setListener(null);
        }
        
        // A timeout at any step hides the progress dialog, reports the failure, and ends the
        // sequence.
        @Override
        public void onDeviceTimeout() {
            UIUtils.hideDialog();
            UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
            Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
            DeviceManager.getInstance().setListener(null);
        }
    };
    
    /**
     * The goal is recomputed from the local user's age and gender and the weight (kg) and height
     * (cm) shown, and the result of getCalories is truncated to an int.
     */
    private void updateGoalCalories() {
        int age = AndUtils.getAge(localUser.dateOfBirth);
        User.Gender gender = localUser.gender;
        // Height and weight come from the fields for the current unit, converted to cm and kg. For
        // example, in inch mode heightInch 70 is passed through inchConvertToCM and truncated.
        int height = localSettings.heightUnit == Settings.HeightUnit.CM ? heightCM : (int) AndUtils.inchConvertToCM(heightInch);
        int weight = localSettings.weightUnit == Settings.WeightUnit.KG ? weightKG : (int) AndUtils.lbConvertToKG(weightLB);
        float bmi = AndUtils.getCalories(age, gender, weight, height);
        localSettings.goalCalories = (int)bmi;

}

    /**
     * This derives a BMI from localUser's raw weight and height, then sets the exercise goal from
     * that BMI, the gender and the age.
     */
    private void updateGoalExerciseTime() {
        int age = AndUtils.getAge(localUser.dateOfBirth);
    	User.Gender gender = localUser.gender;
    	int height = localUser.height;
    	
    	float bmi = AndUtils.getBmi(localUser.weight * 1.0f, height * 1.0f);
    	
    	localSettings.goalExerciseTime = AndUtils.getExerciseTime(bmi, gender, age);
    }
    
    /**
     * The sleep goal is set from the age alone, through goalSleepFromAge.
     */
    private void updateGoalSleep() {
        int age = AndUtils.getAge(localUser.dateOfBirth);
        
        localSettings.goalSleep = AndUtils.goalSleepFromAge(age);
    }
    
    /**
     * The save comes before the connection so that the session holds the latest values when the
     * device sync starts.
     */
    private View.OnClickListener syncButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // try to sync settings
            saveSettings();
            checkAndMakeConnection(Session.ConnectionHost.SETTINGS);
        }
    };
    // "Get Next" action
    private View.OnClickListener nextButtonClickListener = new View.OnClickListener() {
    	// This clears the whole back stack and then shows UserFragment in the content container,
    	// marked as first-time setup.
    	@Override
    	public void onClick(View v) {
    		// With a null name and POP_BACK_STACK_INCLUSIVE, every back stack entry is popped
    		// immediately, before the replacement is committed.
    		getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    		
    	    FragmentTransaction transaction = getFragmentManager().beginTransaction();
    	    UserFragment  fragment = new UserFragment();
    	    ((UserFragment) fragment).isFirst = true;
    		transaction.replace(R.id.contentFragment, fragment, "TAG");
    		transaction.commit();
    	}
    };
    
    /**
     * The view's tag must be an Integer ordinal of DistanceUnit. A missing tag fails when it is
     * unboxed, and an index outside the enum throws. Any ordinal other than KM's selects miles.
     */
    private View.OnClickListener distanceClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// For example, tag 0 selects values()[0]. This is KM only if KM is declared first in
			// DistanceUnit.
			int tag = (Integer)v.getTag();
			if (Settings.DistanceUnit.values()[tag] == Settings.DistanceUnit.KM) {
				localSettings.distanceUnit = Settings.DistanceUnit.KM;
			} else {
				localSettings.distanceUnit = Settings.DistanceUnit.MILE;
			}
			updateTextViews();
		}
	};
	
	/**
	 * This works like the distance listener. The Integer tag indexes WeightUnit.values(), and any
	 * unit other than KG selects LB.
	 */
	private View.OnClickListener weightClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int tag = (Integer)v.getTag();
			if (Settings.WeightUnit.values()[tag] == Settings.WeightUnit.KG) {
				localSettings.weightUnit = Settings.WeightUnit.KG;
			} else {
				localSettings.weightUnit = Settings.WeightUnit.LB;
			}

			updateTextViews();
		}
	};
}
