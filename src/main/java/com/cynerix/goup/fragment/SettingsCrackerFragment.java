/*
 * Shows and edits a user profile and device settings, then saves them and syncs them to a
 * connected device. loadSettings copies the Session user and settings into localUser and
 * localSettings and derives paired values in both units (kg/lb, cm/inch, metres/miles). Each
 * tapped row opens a dialog whose callback changes only those local copies, sometimes recomputes
 * goals, and then calls updateTextViews to redraw. saveSettings writes the local state back to
 * Session and persists it through UserManager and SettingsManager; it runs on every pause and
 * before each sync. A sync first saves, then connects through ConnectionFragment;
 * deviceManagerListener handles the device's replies and may chain a calibration sync before it
 * resets the connection host.
 */
package com.cynerix.goup.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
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
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Relies on members inherited from ConnectionFragment: view, context, listener, findViewById,
 * checkAndMakeConnection, performActionWhenConnectionSuccess and updateTitle. None of them is
 * declared in this class.
 */
public class SettingsCrackerFragment extends ConnectionFragment {
    public static final String TAG = "SettingsCrackerFragment";
    /**
     * Inclusive bounds of the display-timeout number dialog. The chosen value is stored unchanged
     * in localSettings.display.
     */
    public static final int MIN_DISPLAY_TIMEOUT = 3;
    public static final int MAX_DISPLAY_TIMEOUT = 30;
    /**
     * Inclusive kg range of the weight picker. The kg/lb lookup maps span it, and
     * weightBuilderClickListener writes localUser.weight only for a weightInKg inside it.
     */
    public static final Integer MIN_WEIGHT_IN_KG = 30;
    public static final Integer MAX_WEIGHT_IN_KG = 460;
    /**
     * Upper bound, in minutes, of the window dialog. windowPopUp stores the choice in seconds.
     */
    public static final int MAX_WINDOW = 20;

    /**
     * Inclusive range of the centimetre height dialog. The feet/inch dialog uses its own 2 to 7 ft
     * range instead.
     */
    public static final Integer MIN_HEIGHT_IN_CM = 91;
    public static final Integer MAX_HEIGHT_IN_CM = 241;

    /**
     * Upper bound of the hours half of the move-time dialog. Minutes always run from 0 to 59.
     */
    public static final Integer MAX_MOVE_TIME_HOURS = 4;
    /**
     * Goal distances typed in kilometre mode, and those loaded from settings, are clamped to this
     * many metres (50 km).
     */
    public static final float MAX_GOAL_DISTANCE_KM_IN_M = 50000f;
    /**
     * Goal distances in mile mode are clamped to this many miles.
     */
    public static final float MAX_GOAL_DISTANCE_MILE = 50f;

    /**
     * The goal distance is kept in both units so that switching the distance unit needs no
     * recalculation. loadSettings and distanceGoalPopUp derive each value from the other, and
     * saveSettings stores whichever one matches the current distance unit.
     */
    private float goalDistanceInM = 0;
    private float goalDistanceInMile = 0;

    public static final float FONT_SIZE = 26f;

    /**
     * Weight held in both units. loadSettings reads user.weight in the unit named by
     * settings.weightUnit and fills both fields, and saveSettings writes back only the one that
     * matches weightUnit.
     */
    private int weightKG;
    private int weightLB;
    // What the weight dialog's fields show; Set copies them into weightKG and weightLB.
    private int pickedWeightKG, pickedWeightLB;
    /**
     * Height held in both units, filled and written back the same way as the weight pair, but
     * driven by heightUnit.
     */
    private int heightCM;
    private int heightInch;

    /**
     * Kilograms currently shown by the weight pickers. Zero means nothing has been picked yet, and
     * weightPopUp then seeds it from weightKG.
     */
    private int weightInKg;

    /**
     * Editable copies of the Session user and settings. The Session objects change only when
     * saveSettings runs.
     */
    Settings localSettings;
    User localUser;

    /**
     * Set by the creator before the view is built. When true, setUpButtons shows the Next button,
     * which leads on to a UserFragment.
     */
    public boolean isFirst = false;

    /**
     * Lookup tables built in setUpWeightPopUpElements. The two picker listeners use them to keep
     * the kg and lb pickers showing the same weight.
     */
    HashMap<Integer, Integer> getKgFromLb;
    HashMap<Integer, Integer> getLbFromKg;

    private Handler handler = new Handler();
    private Typeface roundedFont;

    /**
     * Kept in a field so that the OK and Cancel callbacks of the distance-goal dialog can hide the
     * keyboard for this same input.
     */
    private EditText dialogInput;

    TextView syncTimeTextView;
    TextView syncDateTextView;
    TextView caloriesTextView;

    TextView timeToBedTextView;
    TextView wakeUpTextView;
    TextView sleepHourTextView;
    TextView stepsTextView;
    TextView timeFormatTextView;
    TextView dateFormatTextView;
    TextView distanceUnitTextView;

    TextView genderTextView;
    TextView ageTextView;
    TextView weightTextView;
    TextView heightTextView;
    TextView bmiTextView;

    TextView sleepAutoTextView;

    private InputMethodManager imm;
    /**
     * Built once in setUpWeightPopUpElements with its title and buttons. Every weightPopUp call
     * gives it a new view and shows it again.
     */
    AlertDialog.Builder weightBuilder;
    NumberPicker kgNumberPicker;
    /**
     * EditText inside kgNumberPicker, located by findInput; the kg text watcher and editor-action
     * listener are attached to it.
     */
    EditText kgInput;

    NumberPicker lbNumberPicker;
    EditText lbInput;

    /**
     * Asks the host listener to open its menu, and does nothing when no listener is attached.
     */
    private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null)
                listener.onShowMenu();
        }
    };

    /**
     * Shared by every clickable row; it picks the dialog to open by the id of the tapped view.
     * Each dialog then updates the local copies and redraws through updateTextViews.
     */
    private View.OnClickListener textViewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.vibrationTextView:
                    vibrationPopUp();
                    break;

                case R.id.alarmTextView:
                    alarmPopUp();
                    break;

                case R.id.ageTextView:
                    agePopUp();
                    break;

                case R.id.displayTimeoutTextView:
                    displayTimeoutPopUp();
                    break;

                case R.id.weightTextView:
                    weightPopUp();
                    break;

                case R.id.heightTextView:
                    heightPopUp();
                    break;

                case R.id.distanceUnitTextView:
                    distanceUnitPopUp();
                    break;

                case R.id.genderTextView:
                    genderPopUp();
                    break;

                case R.id.phoneAlertEndTextView:
                    phoneAlertEndPopUp();
                    break;

                case R.id.phoneAlertStartTextView:
                    phoneAlertStartPopUp();
                    break;

                case R.id.sleepHourTextView:
                    sleepHourPopUp();
                    break;

                case R.id.sleepAutoTextView:
                    sleepAutoPopUp();
                    break;

                case R.id.wakeUpTextView:
                    wakeUpPopUp();
                    break;

                case R.id.stepsTextView:
                    stepsPopUp();
                    break;

                case R.id.timeFormatTextView:
                    timeFormatPopUp();
                    break;

                case R.id.timeToBedTextView:
                    timeToBedPopUp();
                    break;

                case R.id.dateFormatTextView:
                    dateFormatPopUp();
                    break;

                case R.id.windowTextView:
                    windowPopUp();
                    break;

                case R.id.caloriesTextView:
                    caloriesPopUp();
                    break;
                case R.id.exerciseTimeTextView:
                    exerciseTimePopUp();
                    break;

                case R.id.exerciseDistanceTextView:
                    distanceGoalPopUp();
                    break;
            }
        }
    };

    /**
     * Keeps the lb picker in step with the kg picker through getLbFromKg, and records the new kg
     * value for the Set button to check.
     */
    private NumberPicker.OnValueChangeListener kgValueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            lbNumberPicker.setValue(getLbFromKg.get(newVal));
            weightInKg = newVal;
            kgInput.requestFocus();
        }
    };

    private NumberPicker.OnValueChangeListener lbValueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // getKgFromLb pins both ends of the lb range to the kg limits, so the value set here
            // always falls inside the kg picker's range.
            kgNumberPicker.setValue(getKgFromLb.get(newVal));
            // Reads the value back from the kg picker so that weightInKg matches what that picker
            // actually shows.
            weightInKg = kgNumberPicker.getValue();
            lbInput.requestFocus();
        }
    };

    /**
     * Set button of the weight dialog. Typed or seeded values are copied into weightKG and
     * weightLB first, whatever their range. Only a weightInKg between MIN_WEIGHT_IN_KG and
     * MAX_WEIGHT_IN_KG reaches localUser.weight and triggers the calorie goal recalculation and
     * redraw.
     */
    private DialogInterface.OnClickListener weightBuilderClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            weightKG = pickedWeightKG;
            weightLB = pickedWeightLB;
            if (weightInKg >= MIN_WEIGHT_IN_KG && weightInKg <= MAX_WEIGHT_IN_KG) {

                localUser.weight = weightInKg;
                updateGoalCalories();
                updateTextViews();
            }
        }
    };

    /**
     * Tracks the digits typed into the kg picker's field, so the Set button can use a value that
     * was typed rather than scrolled.
     */
    private TextWatcher kgTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String input = s.toString();
            // Empty text is skipped, so clearing the field leaves pickedWeightKG at its previous
            // value.
            if (input.length() != 0) {
                Integer weight = Integer.parseInt(s.toString());
                pickedWeightKG = weight;
            }
        }
    };

    /**
     * Returning false leaves the editor action unhandled, so the field's default behaviour still
     * runs.
     */
    private TextView.OnEditorActionListener kgEAListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            return false;
        }
    };

    /**
     * Same role as kgTextWatcher, but for the lb field, and it fills pickedWeightLB.
     */
    private TextWatcher lbTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String input = s.toString();
            if (input.length() != 0) {

                Integer weight = Integer.parseInt(s.toString());
                pickedWeightLB = weight;
            }
        }
    };

    /**
     * Returning false leaves the lb field's editor action to its default handling.
     */
    private TextView.OnEditorActionListener lbEAListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            return false;
        }
    };

    /**
     * Birth date picked in agePopUp. Age drives the calorie and sleep goals, so those are
     * recomputed before the redraw.
     */
    private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {

            // DatePicker months are zero-based, so 1 is added. For example, March arrives as 2 and
            // is passed on as 3.
            localUser.dateOfBirth = AndUtils.getDateByInt(year, monthOfYear + 1, dayOfMonth, TimeZone.getDefault());

            updateGoalCalories();
            updateGoalCalories();
            updateGoalSleep();
            updateTextViews();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflates into the inherited view field, which findViewById searches, so this must run
        // before any lookup below.
        view = inflater
                .inflate(R.layout.sc_settings_cracker, container, false);

        Button selectButton = (Button) findViewById(R.id.selectButton);
        selectButton.setOnClickListener(selectButtonClickListener);
        // Hides the host's tab bar while this screen is shown.
        if (listener != null) {
            listener.setTabBarVisibility(View.GONE);
        }
        // context must be set before updateTextViews, which passes it to User.stringFromGender and
        // AndUtils helpers.
        context = getActivity();

        setUpImageViews();
        setUpTextViews();
        setUpButtons();

        // localSettings and localUser stay null until loadSettings creates them, and
        // updateTextViews dereferences both, so this order is required.
        loadSettings();
        updateTextViews();

        return view;
    }

    private void setUpImageViews() {
    }

    private void setUpTextViews() {
        // The rounded typeface is loaded once per view creation and applied to every row text view
        // below.
        roundedFont = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/ARLRDBD_0.TTF");

        distanceUnitTextView = (TextView) findViewById(R.id.distanceUnitTextView);
        distanceUnitTextView.setTypeface(roundedFont);
        distanceUnitTextView.setOnClickListener(textViewClickListener);

        syncDateTextView = (TextView) findViewById(R.id.syncDateTextView);
        syncDateTextView.setTypeface(roundedFont);

        syncTimeTextView = (TextView) findViewById(R.id.syncTimeTextView);
        syncTimeTextView.setTypeface(roundedFont);

        genderTextView = (TextView) findViewById(R.id.genderTextView);
        genderTextView.setTypeface(roundedFont);
        genderTextView.setOnClickListener(textViewClickListener);

        ageTextView = (TextView) findViewById(R.id.ageTextView);
        ageTextView.setTypeface(roundedFont);
        ageTextView.setOnClickListener(textViewClickListener);

        weightTextView = (TextView) findViewById(R.id.weightTextView);
        weightTextView.setTypeface(roundedFont);
        weightTextView.setOnClickListener(textViewClickListener);

        heightTextView = (TextView) findViewById(R.id.heightTextView);
        heightTextView.setTypeface(roundedFont);
        heightTextView.setOnClickListener(textViewClickListener);

        timeToBedTextView = (TextView) findViewById(R.id.timeToBedTextView);
        timeToBedTextView.setTypeface(roundedFont);
        timeToBedTextView.setOnClickListener(textViewClickListener);

        sleepAutoTextView = (TextView) findViewById(R.id.sleepAutoTextView);
        sleepAutoTextView.setTypeface(roundedFont);
        sleepAutoTextView.setOnClickListener(textViewClickListener);

        wakeUpTextView = (TextView) findViewById(R.id.wakeUpTextView);
        wakeUpTextView.setTypeface(roundedFont);
        wakeUpTextView.setOnClickListener(textViewClickListener);

        sleepHourTextView = (TextView) findViewById(R.id.sleepHourTextView);
        sleepHourTextView.setTypeface(roundedFont);
        sleepHourTextView.setOnClickListener(textViewClickListener);

        stepsTextView = (TextView) findViewById(R.id.stepsTextView);
        stepsTextView.setTypeface(roundedFont);
        stepsTextView.setOnClickListener(textViewClickListener);

        timeFormatTextView = (TextView) findViewById(R.id.timeFormatTextView);
        // Placeholder text only; updateTextViews replaces it from localSettings.timeFormat right
        // after setup.
        timeFormatTextView.setText("12 Hr");
        timeFormatTextView.setTypeface(roundedFont);
        timeFormatTextView.setOnClickListener(textViewClickListener);

        caloriesTextView = (TextView) findViewById(R.id.caloriesTextView);
        caloriesTextView.setTypeface(roundedFont);
        caloriesTextView.setOnClickListener(textViewClickListener);

        dateFormatTextView = (TextView) findViewById(R.id.dateFormatTextView);
        dateFormatTextView.setTypeface(roundedFont);
        dateFormatTextView.setOnClickListener(textViewClickListener);

        bmiTextView = (TextView) findViewById((R.id.bmiTextView));
        bmiTextView.setTypeface(roundedFont);

        // Builds the weight dialog and the kg/lb maps here, so weightPopUp and the picker
        // listeners depend on setUpTextViews having run.
        setUpWeightPopUpElements();
    }

    /**
     * Builds the reusable weight dialog and the two conversion maps. Both maps truncate to whole
     * units, so a round trip kg to lb to kg can land one kg lower.
     */
    private void setUpWeightPopUpElements() {
        weightBuilder = new AlertDialog.Builder(getActivity());

        weightBuilder.setTitle(R.string.Select_weight);
        weightBuilder.setPositiveButton(R.string.set,
                weightBuilderClickListener);
        weightBuilder.setNegativeButton(R.string.cancel, null);

        // The lb picker's bounds are the truncated conversions of the kg limits, and they match
        // the keys used for getLbFromKg at those limits.
        int minLb = (int) AndUtils.kgConvertToLb(MIN_WEIGHT_IN_KG * 1.0f);
        int maxLb = (int) AndUtils.kgConvertToLb(MAX_WEIGHT_IN_KG * 1.0f);

        getLbFromKg = new HashMap<Integer, Integer>();
        getKgFromLb = new HashMap<Integer, Integer>();

        for (int i = MIN_WEIGHT_IN_KG; i <= MAX_WEIGHT_IN_KG; i++) {

            // Truncates, so a conversion of 154.3 lb is stored as 154.
            int j = (int) AndUtils.kgConvertToLb(i * 1.0f);
            getLbFromKg.put(i, j);
        }

        // The lb range ends are pinned to the kg limits
        for (int i = minLb; i <= maxLb; i++) {

            // One kg spans more than two lb, so several lb keys map to the same kg value.
            int j = (int) AndUtils.lbConvertToKG(i * 1.0f);
            // Truncating the round trip at the lower end could give one kg below MIN_WEIGHT_IN_KG,
            // which the kg picker cannot show, so both end keys take the kg limits directly.
            if (i == minLb) {
                getKgFromLb.put(i, MIN_WEIGHT_IN_KG);
            } else if (i == maxLb) {

                getKgFromLb.put(i, MAX_WEIGHT_IN_KG);
            } else {
                getKgFromLb.put(i, j);
            }
        }
    }

    /**
     * The sync button is always wired. The Next button is wired and visible only during the
     * isFirst flow; otherwise it is INVISIBLE, so it still takes its layout space.
     */
    private void setUpButtons() {
        Button syncButton = (Button) findViewById(R.id.syncButton);
        syncButton.setOnClickListener(syncButtonClickListener);

        Button nextButton = (Button) findViewById(R.id.nextButton);

        if (isFirst) {

            nextButton.setVisibility(View.VISIBLE);
            nextButton.setOnClickListener(nextButtonClickListener);
        } else {
            nextButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Saving first puts the edits into Session before the device connection starts.
     * CRACKER_SETTINGS tells ConnectionFragment which screen asked for the connection.
     */
    private View.OnClickListener syncButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            saveSettings();
            checkAndMakeConnection(Session.ConnectionHost.CRACKER_SETTINGS);
        }
    };

    /**
     * Pops every back-stack entry, including the first, then replaces the content area with a
     * UserFragment marked isFirst to continue the first-run flow.
     */
    private View.OnClickListener nextButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            getFragmentManager().popBackStackImmediate(null,
                    getFragmentManager().POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            UserFragment userFragment = new UserFragment();
            userFragment.isFirst = true;
            ft.replace(R.id.contentFragment, userFragment, "TAG");
            ft.commit();
        }
    };

    /**
     * Reads an enum ordinal from the view's tag. KM selects kilometres and any other ordinal
     * selects miles.
     */
    private View.OnClickListener distanceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int position = (Integer) v.getTag();
            Settings.DistanceUnit distanceUnit = Settings.DistanceUnit.values()[position];

            if (distanceUnit == Settings.DistanceUnit.KM) {
                localSettings.distanceUnit = Settings.DistanceUnit.KM;
            } else {
                localSettings.distanceUnit = Settings.DistanceUnit.MILE;
            }
            updateTextViews();
        }
    };

    /**
     * Same tag-ordinal scheme as distanceClickListener, but for the weight unit: KG or LB.
     */
    private View.OnClickListener weightClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int position = (Integer) v.getTag();
            Settings.WeightUnit weightUnit = Settings.WeightUnit.values()[position];
            if (weightUnit == Settings.WeightUnit.KG) {
                localSettings.weightUnit = Settings.WeightUnit.KG;
            } else {
                localSettings.weightUnit = Settings.WeightUnit.LB;
            }
            updateTextViews();
        }
    };

    /**
     * Redraws every row from localSettings, localUser and the paired unit fields. Some rows are
     * written more than once and the last write wins. For example, the final weight text depends
     * only on weightUnit, not on the distance unit.
     */
    private void updateTextViews() {

        SimpleDateFormat dateFormatForTimeTextView = new SimpleDateFormat(
                "HH:mm");

        Settings settings = localSettings;
        User user = localUser;


        // With no recorded sync, both the date and time rows show the nil text.
        if (settings.lastSyncDate != null) {
            syncTimeTextView.setText(dateFormatForTimeTextView
                    .format(settings.lastSyncDate));
            // In 12-hour mode the HH:mm text set just above is replaced with the helper's
            // formatted time.
            if (localSettings.timeFormat == Settings.TimeFormat.FORMAT_12) {
                String timeText = AndUtils.dateStringFromCustomFormat(
                        settings.lastSyncDate, TimeZone.getDefault());
                syncTimeTextView.setText(timeText);
            }


            SimpleDateFormat dateFormatDateTextView = new SimpleDateFormat(
                    "yyyy-MM-dd");
            syncDateTextView.setText(dateFormatDateTextView.format(settings.lastSyncDate));
        } else {
            syncDateTextView.setText(getResources().getText(R.string.nil_in_upper) + "");
            syncTimeTextView.setText(getResources().getText(R.string.nil_in_upper) + "");
        }
        genderTextView.setText(User.stringFromGender(user.gender, context));
        ageTextView.setText(user.getAge() + "");

        heightTextView.setText(user.height + " " + getResources().getText(R.string.cm));
        stepsTextView.setText(settings.goalSteps + "");
        sleepHourTextView.setText(AndUtils.stringFromTimeIntervalNoPad(settings.goalSleep));

        if (settings.distanceUnit == Settings.DistanceUnit.KM) {

            distanceUnitTextView.setText(R.string.settings_unit_km);
        } else {
            distanceUnitTextView.setText(R.string.settings_unit_mi);
        }

        // Defaults to 12 Hr; any value other than FORMAT_24 keeps it.
        timeFormatTextView.setText(R.string.hr_12);
        if (localSettings.timeFormat == Settings.TimeFormat.FORMAT_24) {
            timeFormatTextView.setText(R.string.hr_24);
        }

        caloriesTextView.setText(settings.goalCalories + "");

        // Defaults to month/date; only FORMAT_DDMM switches it.
        dateFormatTextView.setText(getResources().getText(R.string.month_date));

        if (settings.dateFormat == Settings.DateFormat.FORMAT_DDMM) {
            dateFormatTextView.setText(getResources().getText(R.string.date_month));
        }

        // The US locale fixes the digit and separator symbols regardless of device locale. With
        // zero fraction digits the BMI is rounded half-even, so 22.5 shows as 22 and 23.5 as 24.
        NumberFormat f = NumberFormat.getInstance(Locale.US);
        f.setMaximumFractionDigits(0);


        // Refreshes the shared static feet and inch from localUser.height before the mile branch
        // below shows them.
        fixHeightUnitDiff();
        weightTextView.setText(user.weight + " " + getResources().getText(R.string.kg));
        if (localSettings.distanceUnit == Settings.DistanceUnit.MILE) {

            weightTextView.setText(weightLB + " " + getResources().getText(R.string.lb));
            heightTextView.setText(AndUtils.cmConvertToFeet(user.height));
            if (feet > 0) {
                heightTextView.setText(feet + " " + getResources().getText(R.string.ft) + " " + inch + " " + getResources().getText(R.string.in));
            }
        }

        // BMI always uses kilograms: weightKG directly, or weightLB converted when the unit is LB.
        int weight = 0;
        if (localSettings.weightUnit == Settings.WeightUnit.KG) {
            weightTextView.setText(weightKG + " " + getResources().getText(R.string.kg));
            weight = weightKG;
        } else {
            weightTextView.setText(weightLB + " " + getResources().getText(R.string.lb));
            weight = (int) AndUtils.lbConvertToKG(weightLB);
        }

        // BMI height is in centimetres: heightCM directly, or heightInch converted.
        int height = 0;
        if (localSettings.heightUnit == Settings.HeightUnit.CM) {
            heightTextView.setText(heightCM + " " + getResources().getText(R.string.cm));
            height = heightCM;
        } else {
            heightTextView.setText(AndUtils.ftLongStringFromInch(heightInch, context));
            height = (int) AndUtils.inchConvertToCM(heightInch);
        }

        // Shows 0 unless both height and weight are positive, so a missing profile value never
        // reaches getBmi.
        if (height > 0 && weight > 0) {
            bmiTextView.setText(f.format(AndUtils.getBmi(weight * 1f, height * 1f)) + "");
        } else {
            bmiTextView.setText("0");
        }


        f.setMinimumFractionDigits(1);
        f.setMaximumFractionDigits(1);
        f.setMinimumIntegerDigits(1);

        float distance = goalDistanceInM;

        if (localSettings.distanceUnit == Settings.DistanceUnit.MILE) {
            distance = goalDistanceInMile;
            f.setMinimumFractionDigits(2);
            f.setMaximumFractionDigits(2);
        }

        // In manual sleep mode, time to bed and wake up are not clickable
        if (settings.sleepAuto == 0) {
            sleepAutoTextView.setText(getResources().getText(R.string.manual));
            timeToBedTextView.setText("--:--");
            wakeUpTextView.setText("--:--");
            timeToBedTextView.setClickable(false);
            wakeUpTextView.setClickable(false);
        } else {
            sleepAutoTextView.setText(getResources().getText(R.string.auto));
            timeToBedTextView.setClickable(true);
            wakeUpTextView.setClickable(true);
            timeToBedTextView.setText(AndUtils.stringFromTimeIntervalNoPad(context, settings.timeToBed, settings.timeFormat));
            wakeUpTextView.setText(AndUtils.stringFromTimeIntervalNoPad(context, settings.wakeUpTime, settings.timeFormat));
        }
        // Inherited title refresh, done last, after all rows hold their new values.
        updateTitle();
    }

    /**
     * Rebuilds the local copies from Session. If the Session user or settings is null, the
     * defaults of new User and Settings are used, and the unit pairs and goal distances keep their
     * earlier values.
     */
    private void loadSettings() {

        User user = Session.getInstance().user;
        Settings settings = Session.getInstance().settings;

        localUser = new User();
        localSettings = new Settings();

        if (user != null && settings != null) {
            // Settings comes through its copy constructor, while the user is copied field by field
            // into a new User, so edits never touch the Session objects directly.
            localSettings = new Settings(settings);

            localUser.userID = user.userID;
            localUser.gender = user.gender;
            localUser.height = user.height;
            localUser.weight = user.weight;
            localUser.dateOfBirth = user.dateOfBirth;

            String kmText = getResources().getText(R.string.km).toString();
            String mileText = getResources().getText(R.string.km).toString();
            String unit = kmText;
            float distance = localSettings.goalDistance;

            // In mile mode goalDistance holds hundredths of a mile: 350 means 3.5 miles, which is
            // then converted to metres. In kilometre mode it holds metres: 5000 means 5000 m, and
            // the miles are converted from 5.0 km.
            if (settings.distanceUnit == Settings.DistanceUnit.MILE) {
                mileText = getResources().getText(R.string.mile).toString();
                unit = mileText;
                goalDistanceInMile = (distance / 100f);
                goalDistanceInM = AndUtils.mileConvertToKm(goalDistanceInMile) * 1000;
            } else {
                unit = kmText;
                goalDistanceInM = distance;
                goalDistanceInMile = AndUtils.kmConvertToMile(distance / 1000);
            }

            // user.weight is taken to be in the unit named by weightUnit. With LB and 154,
            // weightLB is 154 and weightKG is the truncated kg conversion.
            if (settings.weightUnit == Settings.WeightUnit.KG) {
                weightKG = user.weight;
                weightLB = (int) AndUtils.kgConvertToLb(user.weight);
            } else {
                weightKG = (int) AndUtils.lbConvertToKG(user.weight);
                weightLB = user.weight;
            }

            // Same rule for height. With CM and 170, heightCM is 170 and heightInch is the
            // truncated inch conversion.
            if (settings.heightUnit == Settings.HeightUnit.CM) {
                heightCM = user.height;
                heightInch = (int) AndUtils.cmConvertToInch(user.height);
            } else {
                heightCM = (int) AndUtils.inchConvertToCM(user.height);
                heightInch = user.height;
            }
            // Clamps values that were loaded, as well as typed ones, to the 50 km and 50 mile
            // caps.
            goalDistanceInM = Math.min(goalDistanceInM, MAX_GOAL_DISTANCE_KM_IN_M);
            goalDistanceInMile = Math.min(goalDistanceInMile, MAX_GOAL_DISTANCE_MILE);

            DLog.e(TAG, unit + ", M:" + goalDistanceInM + ", mile:" + goalDistanceInMile + ", distance:" + settings.goalDistance);
        }
    }

    /**
     * Writes the edits back. The Session user object is modified in place, while settings are
     * replaced by a new copy of localSettings. Nothing happens if the Session has no user or
     * settings.
     */
    private void saveSettings() {

        User user = Session.getInstance().user;
        Settings settings = Session.getInstance().settings;



        if (user != null && settings != null) {

            user.gender = localUser.gender;
            user.height = localUser.height;
            user.dateOfBirth = localUser.dateOfBirth;
            user.weight = localUser.weight;

            Settings newSettings = new Settings(localSettings);

            // Overrides the height copied from localUser just above with the unit field that
            // matches heightUnit, so the stored number is in that unit.
            if (newSettings.heightUnit == Settings.HeightUnit.CM) {
                user.height = heightCM;
            } else {
                user.height = heightInch;
            }

            // Likewise, user.weight ends up as weightKG or weightLB according to weightUnit,
            // replacing the value copied from localUser.
            if (newSettings.weightUnit == Settings.WeightUnit.KG) {
                user.weight = weightKG;
            } else {
                user.weight = weightLB;
            }



            float goalDistance;
            String unit = "";

            // Stores metres truncated in kilometre mode. In mile mode it stores hundredths of a
            // mile rounded half up: 3.456 miles gives 345.6 plus 0.5, which truncates to 346.
            if (localSettings.distanceUnit == Settings.DistanceUnit.KM) {
                unit = getResources().getText(R.string.km).toString();
                goalDistance = goalDistanceInM;
                newSettings.goalDistance = (int) goalDistance;
            } else {
                unit = getResources().getText(R.string.mile).toString();
                goalDistance = goalDistanceInMile * 100;
                newSettings.goalDistance = (int) (goalDistance + .5);
            }

            DLog.e(TAG, "on save, " + unit + ", " +  newSettings.goalDistance);


            // Session is updated before persisting, so anything reading Session after this sees
            // the new values.
            Session.getInstance().settings = newSettings;
            Session.getInstance().user = user;

            UserManager.getInstance().save(user);
            SettingsManager.getInstance().save(newSettings, user);

        }

    }

    /**
     * Registers for device callbacks and reloads from Session. onPause has already saved any
     * edits, so the reload shows them.
     */
    @Override
    public void onResume() {
        super.onResume();
        DeviceManager.getInstance().setListener(deviceManagerListener);

        loadSettings();
        updateTextViews();
    }

    /**
     * Handles replies to syncSettings. Every terminal path clears the connection host and detaches
     * the listener. Only a successful settings sync on a calibration-capable device keeps both,
     * waiting for onCalibrationSync.
     */
    private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {

        @Override
        public void onSettingsSync(boolean allSettingsGet) {

            UIUtils.hideDialog();
            DeviceInfo deviceInfo = Session.getInstance().deviceInfo;

            // With no device info, calibration is treated as unsupported.
            boolean supportsCalibration = deviceInfo != null ? deviceInfo
                    .supportCalibration() : false;

            if (allSettingsGet) {

                // Chains a calibration sync and leaves the listener attached so that
                // onCalibrationSync reaches this fragment.
                if (supportsCalibration) {
                    DeviceManager.getInstance().syncCalibration();
                    UIUtils.showDialog(context, R.string.sync_calibration);
                } else {

                    Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
                    DeviceManager.getInstance().setListener(null);
                }

            } else {

                // A partial or failed settings sync shows an error and ends the session without
                // trying calibration.
                UIUtils.showAlert(R.string.error,
                        R.string.sync_settings_failed, context);
                Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
                DeviceManager.getInstance().setListener(null);
            }

            DLog.e(TAG, "onAllSettingsGet" + allSettingsGet);
        }

        @Override
        public void onCalibrationSync(boolean calibrationUpdated) {

            DLog.e(TAG, "onCalibrationSync" + calibrationUpdated);

            UIUtils.hideDialog();

            if (!calibrationUpdated) {

                UIUtils.showAlert(R.string.error,
                        R.string.sync_calibration_failed, context);
            }

            Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
            DeviceManager.getInstance().setListener(null);
        }

        @Override
        public void onDeviceTimeout() {

            UIUtils.hideDialog();

            UIUtils.showAlert(R.string.error, R.string.sync_data_failed,
                    context);
            Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
            DeviceManager.getInstance().setListener(null);
        }
    };

    @Override
    public void onPause() {

        // Detaches before saving, so device callbacks stop reaching this fragment once it is
        // paused. Every pause persists the current edits.
        DeviceManager.getInstance().setListener(null);

        saveSettings();

        super.onPause();
    }

    /**
     * Only shows an information alert. The sleep goal is set by updateGoalSleep from the user's
     * age.
     */
    private void sleepHourPopUp() {

        UIUtils.showAlert(R.string.settings, R.string.goal_sleep_base, context);
    }

    /**
     * 24-hour time picker used as an hours-and-minutes duration editor for the exercise goal. The
     * goal changes only when Set is pressed.
     */
    private void exerciseTimePopUp() {

        final TimePicker tp = new TimePicker(getActivity());
        tp.setIs24HourView(true);

        // timesFromTimeInterval splits the stored interval, and index 0 is the hour and index 1
        // the minute.
        int[] times = AndUtils.timesFromTimeInterval(localSettings.goalExerciseTime);
        tp.setCurrentHour(times[0]);
        tp.setCurrentMinute(times[1]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(tp)
                .setPositiveButton(R.string.set,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {

                                int hour = tp.getCurrentHour();
                                int minute = tp.getCurrentMinute();

                                localSettings.goalExerciseTime = AndUtils.intervalFromTimes(hour,
                                        minute);

                                updateTextViews();
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {

                            }
                        });

        AlertDialog dialog = builder.create();
        builder.show();

    }

    /**
     * Static, so both halves of the move-time dialog share them and each change recombines with
     * the other half's latest value. Every instance of this class also shares them.
     */
    private static int moveTimeHours;
    private static int moveTimeMinutes;

    /**
     * Each turn of either wheel writes localSettings.idleTime immediately; there is no separate
     * confirm step.
     */
    private void moveTimePopUp() {

        int[] moveTimes = AndUtils.timesFromTimeInterval(localSettings.idleTime);
        moveTimeHours = moveTimes[0];
        moveTimeMinutes = moveTimes[1];

        final DoubleNumberDialogFragment dndf = new DoubleNumberDialogFragment();
        dndf.setValues(context, 0, MAX_MOVE_TIME_HOURS, moveTimeHours, 0, 59, moveTimeMinutes, "" + getResources().getText(R.string.hr), "" + getResources().getText(R.string.min));

        dndf.leftNumberChangeListener = new NumberDialogFragment.NumberChangeListener() {

            @Override
            public void onNumberChange(int number) {

                moveTimeHours = number;
                localSettings.idleTime = AndUtils.intervalFromTimes(moveTimeHours, moveTimeMinutes);
                updateTextViews();
            }
        };

        dndf.rightNumberChangeListener = new NumberDialogFragment.NumberChangeListener() {

            @Override
            public void onNumberChange(int number) {

                moveTimeMinutes = number;
                localSettings.idleTime = AndUtils.intervalFromTimes(moveTimeHours, moveTimeMinutes);
                updateTextViews();
            }
        };

        dndf.show(getFragmentManager(), "");
    }

    /**
     * Returns the first EditText among np's direct children, or null if there is none.
     */
    private EditText findInput(ViewGroup np) {
        int count = np.getChildCount();

        for (int i = 0; i < count; i++) {

            final View child = np.getChildAt(i);
            if (child instanceof ViewGroup) {

                findInput((ViewGroup) child);
            } else if (child instanceof EditText) {

                return (EditText) child;
            }
        }
        return null;
    }

    View weightView;

    /**
     * Builds a new picker view each time, seeds both pickers and the picked values from weightKG
     * and weightLB, attaches the watchers to the pickers' text fields, and shows the shared
     * builder.
     */
    private void weightPopUp() {

        // Zero means no weight has been picked yet in this fragment, so it starts from the loaded
        // kilogram value.
        if (weightInKg == 0) {
            weightInKg = weightKG;
        }

        weightView = View.inflate(context, R.layout.numberpickers, null);

        kgNumberPicker = (NumberPicker) weightView
                .findViewById(R.id.kgNumberPicker);
        lbNumberPicker = (NumberPicker) weightView
                .findViewById(R.id.lbNumberPicker);

        // Reads the lb bounds from the map so that they match the keys of getKgFromLb exactly.
        int minLb = getLbFromKg.get(MIN_WEIGHT_IN_KG);
        int maxLb = getLbFromKg.get(MAX_WEIGHT_IN_KG);

        kgNumberPicker.setMaxValue(MAX_WEIGHT_IN_KG);
        kgNumberPicker.setMinValue(MIN_WEIGHT_IN_KG);

        lbNumberPicker.setMaxValue(maxLb);
        lbNumberPicker.setMinValue(minLb);

        kgNumberPicker.setOnValueChangedListener(kgValueChangeListener);
        lbNumberPicker.setOnValueChangedListener(lbValueChangeListener);

        kgNumberPicker.setValue(weightKG);
        lbNumberPicker.setValue(weightLB);
        // Seeds the picked values so that pressing Set without any edit keeps the current weight.
        pickedWeightKG = weightKG;
        pickedWeightLB = weightLB;

        kgInput = findInput(kgNumberPicker);
        lbInput = findInput(lbNumberPicker);

        kgInput.addTextChangedListener(kgTextWatcher);
        lbInput.addTextChangedListener(lbTextWatcher);

        kgInput.setOnEditorActionListener(kgEAListener);
        lbInput.setOnEditorActionListener(lbEAListener);

        // The builder already holds the title and the Set and Cancel buttons from setup; only the
        // content view changes here.
        weightBuilder.setView(weightView);

        weightBuilder.show();
    }

    private void windowPopUp() {
        NumberDialogFragment ndf = new NumberDialogFragment();
        // The window is stored in seconds but edited in minutes: 900 shows as 15.
        ndf.setValues(0, MAX_WINDOW, localSettings.window / 60);
        ndf.numberChangeListener = new NumberDialogFragment.NumberChangeListener() {

            @Override
            public void onNumberChange(int number) {

                // Any value above MAX_WINDOW resets to 0; otherwise, for example, 15 is stored as
                // 900 seconds.
                if (number > MAX_WINDOW) {

                    number = 0;
                }
                localSettings.window = number * 60;
                updateTextViews();
            }
        };

        ndf.show(getFragmentManager(), "");
    }

    /**
     * List dialog with two entries in fixed order: index 0 is 12-hour and index 1 is 24-hour.
     * Cancel changes nothing.
     */
    private void timeFormatPopUp() {
        List<String> list = new ArrayList<String>();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        list.add(getResources().getText(R.string.hr_12) + "");
        list.add(getResources().getText(R.string.hr_24) + "");

        final CharSequence[] items = list.toArray(new CharSequence[list.size()]);

        builder.setTitle(R.string.select_time_format).setItems(items,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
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

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog dialog = builder.create();
        builder.show();
    }

    /**
     * Index 0 selects month/date and index 1 date/month, matching the order the items are added.
     */
    private void dateFormatPopUp() {
        List<String> list = new ArrayList<String>();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        list.add(getResources().getText(R.string.month_date) + "");

        list.add(getResources().getText(R.string.date_month) + "");

        final CharSequence[] items = list.toArray(new CharSequence[list.size()]);

        builder.setTitle(R.string.select_date_format).setItems(items,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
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

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.create();
        builder.show();
    }

    /**
     * Index 0, shown as km, calls setUnit with UK and index 1, miles, with US. Which unit fields
     * setUnit changes is defined in Settings. The calorie goal is recomputed because its weight
     * and height inputs depend on the units.
     */
    private void distanceUnitPopUp() {
        List<String> list = new ArrayList<String>();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        list.add(getResources().getText(R.string.settings_unit_km) + "");
        list.add(getResources().getText(R.string.settings_unit_mi) + "");

        final CharSequence[] items = list.toArray(new CharSequence[list.size()]);

        builder.setTitle("").setItems(items,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case 0:
                                localSettings.setUnit(Settings.Unit.UK);
                                break;
                            case 1:
                                localSettings.setUnit(Settings.Unit.US);
                                break;
                        }
                        updateGoalCalories();
                        updateTextViews();
                    }
                });

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.create();
        builder.show();
    }

    /**
     * Index 0 is female and index 1 male. Gender is a calorie input, so the goal is recomputed
     * before redrawing.
     */
    private void genderPopUp() {
        List<String> list = new ArrayList<String>();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        list.add(getResources().getText(R.string.gender_female) + "");
        list.add(getResources().getText(R.string.gender_male) + "");

        final CharSequence[] items = list.toArray(new CharSequence[list.size()]);

        builder.setTitle(R.string.select_gender).setItems(items,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case 0:
                                localUser.gender = User.Gender.FEMALE;
                                break;
                            case 1:
                                localUser.gender = User.Gender.MALE;
                                break;
                        }
                        updateGoalCalories();
                        updateTextViews();
                    }
                });

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.create();
        builder.show();
    }

    /**
     * Off/on list in fixed order: index 0 clears vibrationOn and index 1 sets it.
     */
    private void vibrationPopUp() {
        List<String> list = new ArrayList<String>();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        list.add(getResources().getText(R.string.off) + "");
        list.add(getResources().getText(R.string.on) + "");

        final CharSequence[] items = list.toArray(new CharSequence[list.size()]);

        builder.setTitle(R.string.turn_vibration).setItems(items,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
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

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.create();
        builder.show();
    }

    /**
     * Same off/on pattern as vibration, driving alarmOn.
     */
    private void alarmPopUp() {
        List<String> list = new ArrayList<String>();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        list.add(getResources().getText(R.string.off) + "");
        list.add(getResources().getText(R.string.on) + "");

        final CharSequence[] items = list.toArray(new CharSequence[list.size()]);

        builder.setTitle(R.string.turn_alarm).setItems(items,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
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

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.create();
        builder.show();
    }

    /**
     * Same off/on pattern, driving hourlyAlertOn.
     */
    private void hourlyAlertPopUp() {
        List<String> list = new ArrayList<String>();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        list.add(getResources().getText(R.string.off) + "");
        list.add(getResources().getText(R.string.on) + "");

        final CharSequence[] items = list.toArray(new CharSequence[list.size()]);

        builder.setTitle(R.string.turn_hourly_alert).setItems(items,
                new DialogInterface.OnClickListener() {

                    @Override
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

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.create();
        builder.show();
    }

    /**
     * Same off/on pattern, driving idleTimeOn.
     */
    private void movePopUp() {
        List<String> list = new ArrayList<String>();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        list.add(getResources().getText(R.string.off) + "");
        list.add(getResources().getText(R.string.on) + "");

        final CharSequence[] items = list.toArray(new CharSequence[list.size()]);

        builder.setTitle(R.string.turn_move_time).setItems(items,
                new DialogInterface.OnClickListener() {

                    @Override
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

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.create();
        builder.show();
    }

    /**
     * Sets sleep detection to manual or auto.
     */
    private void sleepAutoPopUp() {
        // Index 0 stores 0 (manual) and index 1 stores 1 (auto). For 0, updateTextViews blanks the
        // bed and wake-up rows and makes them unclickable.
        List<String> list = new ArrayList<String>();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        list.add(getResources().getText(R.string.manual) + "");
        list.add(getResources().getText(R.string.auto) + "");

        final CharSequence[] items = list.toArray(new CharSequence[list.size()]);

        builder.setTitle(R.string.set_sleep_auto).setItems(items,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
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

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.create();
        builder.show();
    }


    // Recomputes feet/inch from the user's height when they drift apart by more than 1 cm
    private void fixHeightUnitDiff() {

        // Also recomputes when feet is below 2, which covers the initial static 0. For example, if
        // 170 cm converts to 66.93 inches, rounding half up gives 67, which is 5 ft 7 in.
        int heightInCm = AndUtils.ftinConvertToCM(feet, inch);
        if (heightInCm - localUser.height > 1 || heightInCm - localUser.height < -1 || feet < 2) {

            int totalInch = AndUtils.cmConvertToInchByRound(localUser.height * 1.0f, BigDecimal.ROUND_HALF_UP);
            inch = totalInch % 12;
            feet = totalInch / 12;
        }

    }

    /**
     * Prompts for a goal distance in the current distance unit and applies it on OK. Empty input
     * changes nothing. The value is floored at 0 and capped per unit, and both unit fields are
     * kept in step.
     */
    private void distanceGoalPopUp() {

        DLog.e(TAG, "distanceGoalPopUp");
        dialogInput = new EditText(context);
        // The phone input type brings up a keypad with digits, and getPositiveNumberFromString
        // extracts the number from whatever is typed.
        dialogInput.setInputType(InputType.TYPE_CLASS_PHONE);

        imm = (InputMethodManager) context
                .getSystemService(SettingsCrackerFragment.this
                        .context.INPUT_METHOD_SERVICE);

        String enterGoal = "" + getResources().getText(R.string.enter_goal_distance_m);


        if (localSettings.distanceUnit == Settings.DistanceUnit.KM) {
            enterGoal = "" + getResources().getText(R.string.enter_goal_distance_m);
        } else {
            enterGoal = "" + getResources().getText(R.string.enter_goal_distance_mile);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(enterGoal);
        alert.setView(dialogInput);

        alert.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        imm.hideSoftInputFromWindow(dialogInput.getWindowToken(), 0);

                        float distance = 0;
                        if (!dialogInput.getText().toString().trim().isEmpty()) {
                            distance = AndUtils.getPositiveNumberFromString(dialogInput.getText().toString().trim());
                            distance = Math.max(distance, 0);

                            // saveSettings recomputes localSettings.goalDistance from
                            // goalDistanceInM or goalDistanceInMile, so these two fields are what
                            // is finally stored.
                            if (localSettings.distanceUnit == Settings.DistanceUnit.KM) {

                                goalDistanceInM = Math.min(distance, MAX_GOAL_DISTANCE_KM_IN_M);
                                goalDistanceInMile = AndUtils.mConvertToMile(goalDistanceInM);
                                localSettings.goalDistance = (int) goalDistanceInM;
                            } else {

                                goalDistanceInMile = Math.min(distance, MAX_GOAL_DISTANCE_MILE);
                                goalDistanceInM = AndUtils.mileConvertToM(goalDistanceInMile);
                                localSettings.goalDistance = (int) goalDistanceInMile;
                            }
                            updateTextViews();
                        }
                    }
                });

        alert.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        imm.hideSoftInputFromWindow(dialogInput.getWindowToken(), 0);
                    }
                });

        alert.create();
        alert.show();

        // Focuses the field and forces the soft keyboard open. Both the OK and Cancel callbacks
        // hide it again.
        dialogInput.requestFocus();

        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }


    /**
     * Static feet and inch are shared by heightPopUp, fixHeightUnitDiff and checkHeightDiff, and
     * by every instance of this class.
     */
    private static int feet;
    private static int inch;
    private static int goalDistance;

    /**
     * The centimetre dialog spans 91 to 241. The imperial dialog uses two wheels, 2 to 7 ft and 0
     * to 11 in. Each change updates both height fields at once and recomputes the calorie goal.
     */
    private void heightPopUp() {

        if (localSettings.heightUnit == Settings.HeightUnit.CM) {

            NumberDialogFragment ndf = new NumberDialogFragment();
            ndf.setValues(MIN_HEIGHT_IN_CM, MAX_HEIGHT_IN_CM, heightCM);
            ndf.numberChangeListener = new NumberDialogFragment.NumberChangeListener() {

                @Override
                public void onNumberChange(int number) {

                    heightCM = number;
                    // The inch value is truncated, and it is kept so that switching to imperial
                    // units shows a matching height.
                    heightInch = (int) AndUtils.cmConvertToInch(heightCM);
                    updateGoalCalories();
                    updateTextViews();
                }
            };

            ndf.show(getFragmentManager(), "");
        } else {

            final DoubleNumberDialogFragment dndf = new DoubleNumberDialogFragment();

            // Splits the total inches for the wheels: 67 inches gives 5 ft and 7 in.
            feet = heightInch / 12;
            inch = heightInch % 12;

            dndf.setValues(context, 2, 7, feet, 0, 11, inch, "" + getResources().getText(R.string.ft), "" + getResources().getText(R.string.in));

            dndf.leftNumberChangeListener = new NumberDialogFragment.NumberChangeListener() {

                @Override
                public void onNumberChange(int number) {

                    feet = number;
                    DLog.e(TAG, "feet" + feet + " inch" + inch);
                    // Recombines with the other wheel's latest value through the shared statics: 5
                    // ft and 7 in give 67 inches, which are then converted and truncated to
                    // centimetres.
                    heightInch = feet * 12 + inch;
                    heightCM = (int) AndUtils.inchConvertToCM(heightInch);
                    DLog.e(TAG, "heightInch" + heightInch);
                    updateGoalCalories();
                    updateTextViews();
                }
            };

            dndf.rightNumberChangeListener = new NumberDialogFragment.NumberChangeListener() {

                @Override
                public void onNumberChange(int number) {

                    inch = number;
                    DLog.e(TAG, "feet" + feet + " inch" + inch);
                    heightInch = feet * 12 + inch;
                    heightCM = (int) AndUtils.inchConvertToCM(heightInch);
                    DLog.e(TAG, "heightInch" +  heightInch);
                    updateGoalCalories();
                    updateTextViews();
                }
            };
            dndf.show(getFragmentManager(), "");
        }
    }

    /**
     * Only logs the gap between the static feet/inch converted to centimetres and
     * localUser.height; nothing is changed.
     */
    private void checkHeightDiff() {

        int heightInCm = AndUtils.ftinConvertToCM(feet, inch);
        DLog.e(TAG, "heightInCm : " + heightInCm + ", user : " + localUser.height + ", d = " + (heightInCm - localUser.height) + ", ft : " + feet + ", in : " + inch);
    }

    /**
     * Picker bounded 3 to 30, seeded with the current value, and each change is stored directly in
     * localSettings.display.
     */
    private void displayTimeoutPopUp() {
        NumberDialogFragment ndf = new NumberDialogFragment();
        ndf.setValues(MIN_DISPLAY_TIMEOUT, MAX_DISPLAY_TIMEOUT,
                localSettings.display);
        ndf.numberChangeListener = new NumberDialogFragment.NumberChangeListener() {

            @Override
            public void onNumberChange(int number) {

                localSettings.display = number;
                updateTextViews();
            }
        };

        ndf.show(getFragmentManager(), "");
    }

    private void stepsPopUp() {

        NumberDialogFragment ndf = new NumberDialogFragment();
        // The picker allows any non-negative int, and the callback caps the stored goal at 90000.
        ndf.setValues(0, Integer.MAX_VALUE, localSettings.goalSteps);
        ndf.numberChangeListener = new NumberDialogFragment.NumberChangeListener() {

            @Override
            public void onNumberChange(int number) {
                // For example, 120000 is stored as 90000, while 8000 is kept as is.
                int steps = number > 90000 ? 90000 : number;
                localSettings.goalSteps = steps;
                updateTextViews();
            }
        };

        ndf.show(getFragmentManager(), "");
    }

    private void caloriesPopUp() {

        NumberDialogFragment ndf = new NumberDialogFragment();
        // The picker is unbounded, but the callback caps the goal at 9999. Any later change to the
        // profile or units runs updateGoalCalories, which overwrites this value.
        ndf.setValues(0, Integer.MAX_VALUE, localSettings.goalCalories);
        ndf.numberChangeListener = new NumberDialogFragment.NumberChangeListener() {

            @Override
            public void onNumberChange(int number) {

                int calories = number > 9999 ? 9999 : number;
                localSettings.goalCalories = calories;
                updateTextViews();
            }
        };

        ndf.show(getFragmentManager(), "");
    }

    /**
     * Bedtime is stored as seconds after midnight. The picker is seeded by splitting that interval
     * into hours and minutes.
     */
    private void timeToBedPopUp() {
        DLog.e("", "call method success");
        TimePickerDialogFragment tpdf = new TimePickerDialogFragment();

        int[] times = AndUtils.timesFromTimeInterval(localSettings.timeToBed);

        tpdf.hour = times[0];
        tpdf.minute = times[1];

        tpdf.onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // For example, 22:30 is stored as 22*3600 + 30*60 = 81000.
                localSettings.timeToBed = hourOfDay * 60 * 60 + minute * 60;
                updateTextViews();
            }
        };

        tpdf.show(getFragmentManager(), "");
    }

    /**
     * Same seconds-after-midnight scheme as timeToBedPopUp, for the start of phone alerts.
     */
    private void phoneAlertStartPopUp() {
        TimePickerDialogFragment tpdf = new TimePickerDialogFragment();

        int[] times = AndUtils.timesFromTimeInterval(localSettings.phoneAlertStartTime);

        tpdf.hour = times[0];
        tpdf.minute = times[1];

        tpdf.onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                localSettings.phoneAlertStartTime = hourOfDay * 60 * 60 + minute * 60;
                updateTextViews();
            }
        };

        tpdf.show(getFragmentManager(), "");
    }

    /**
     * Same scheme, for the end of phone alerts.
     */
    private void phoneAlertEndPopUp() {
        TimePickerDialogFragment tpdf = new TimePickerDialogFragment();

        int[] times = AndUtils.timesFromTimeInterval(localSettings.phoneAlertEndTime);

        tpdf.hour = times[0];
        tpdf.minute = times[1];

        tpdf.onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                localSettings.phoneAlertEndTime = hourOfDay * 60 * 60 + minute * 60;
                updateTextViews();
            }
        };

        tpdf.show(getFragmentManager(), "");
    }

    /**
     * Same scheme, for the wake-up time; updateTextViews shows it only in auto sleep mode.
     */
    private void wakeUpPopUp() {

        TimePickerDialogFragment tpdf = new TimePickerDialogFragment();

        int[] times = AndUtils.timesFromTimeInterval(localSettings.wakeUpTime);

        tpdf.hour = times[0];
        tpdf.minute = times[1];

        tpdf.onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                localSettings.wakeUpTime = hourOfDay * 60 * 60 + minute * 60;
                updateTextViews();
            }
        };

        tpdf.show(getFragmentManager(), "");
    }

    /**
     * Opens a date picker seeded with the stored birth date; onDateSetListener applies the result
     * and recomputes the age-based goals.
     */
    private void agePopUp() {

        DatePickerDialogFragment dpdf = new DatePickerDialogFragment();
        dpdf.date = localUser.dateOfBirth;
        dpdf.onDateSetListener = onDateSetListener;

        dpdf.show(getFragmentManager(), "");
    }

    /**
     * Runs once ConnectionFragment has connected. It starts the settings sync, shows a progress
     * dialog, marks this screen as the connection host and registers the listener, which reports
     * the result.
     */
    @Override
    public void performActionWhenConnectionSuccess() {
        super.performActionWhenConnectionSuccess();

        DeviceManager.getInstance().syncSettings();
        UIUtils.showDialog(context, R.string.sync_settings);

        Session.getInstance().connectionHost = Session.ConnectionHost.CRACKER_SETTINGS;

        DeviceManager.getInstance().setListener(deviceManagerListener);
    }

    /**
     * Overwrites any calorie goal typed by hand with one derived from age, gender, weight (kg) and
     * height (cm), truncated to an int. Weight and height come from the fields of the units shown.
     */
    private void updateGoalCalories() {

        // Called after every change to birth date, gender, height, weight or distance unit, so the
        // calorie goal follows the profile.
        int age = AndUtils.getAge(localUser.dateOfBirth);
        User.Gender gender = localUser.gender;
        // Converts height to centimetres when the unit is inches; 67 inches becomes the truncated
        // centimetre conversion.
        int height = localSettings.heightUnit == Settings.HeightUnit.CM ? heightCM : (int) AndUtils.inchConvertToCM(heightInch);
        int weight = localSettings.weightUnit == Settings.WeightUnit.KG ? weightKG : (int) AndUtils.lbConvertToKG(weightLB);

        float calories = AndUtils.getCalories(age, gender, weight, height);

        localSettings.goalCalories = (int) calories;
    }

    /**
     * Derives the exercise goal from BMI, gender and age. Height and weight are the raw localUser
     * numbers, in whatever units they are stored.
     */
    private void updateGoalExerciseTime() {

        int age = AndUtils.getAge(localUser.dateOfBirth);
        User.Gender gender = localUser.gender;
        int height = localUser.height;
        int weight = localUser.weight;

        float bmi = AndUtils.getBmi(weight * 1f, height * 1f);
        long time = AndUtils.getExerciseTime(bmi, gender, age);

        localSettings.goalExerciseTime = time;
    }

    /**
     * Sets the sleep goal from age alone; onDateSetListener calls it after the birth date changes.
     */
    private void updateGoalSleep() {

        int age = AndUtils.getAge(localUser.dateOfBirth);

        long time = AndUtils.goalSleepFromAge(age);
        localSettings.goalSleep = time;
    }
}
