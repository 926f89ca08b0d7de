/*
 * Shows and edits the session user's profile: first and last name, gender, birth date, height,
 * weight, a derived BMI and a camera photo. onCreateView loads the user's height and weight into
 * metric and imperial working fields, wires the views and draws them. Each edit path writes into
 * those fields or into the user, then calls updateTextViews: names through a two-step text dialog,
 * birth date through a date picker, height through number dialogs, weight through two linked
 * pickers. updateTextViews redraws, writes height and weight back to the user in the session's
 * units, and saves it through UserManager. When isFirst is set before the view is built, a Next
 * button leads on to SettingsFragment, and tapping a value's text view and the height-change alert
 * are both turned off.
 */
package com.cynerix.goup.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.dialogfragment.DatePickerDialogFragment;
import com.cynerix.goup.dialogfragment.DoubleNumberDialogFragment;
import com.cynerix.goup.dialogfragment.NumberDialogFragment;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.Permissions;
import com.cynerix.goup.util.UIUtils;

import java.io.File;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class UserFragment extends BaseFragment {
    /**
     * Request code sent with the storage permission request and matched in
     * onRequestPermissionsResult.
     */
    public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Weight bounds in kilograms; they set the kg picker's range, the limits of both lookup
     * tables, and the range the weight dialog's Set button accepts.
     */
    public static final Integer MIN_WEIGHT_IN_KG = 30;
    public static final Integer MAX_WEIGHT_IN_KG = 460;
    /**
     * Bounds for the single centimetre height dialog; the feet and inch dialog uses its own
     * ranges.
     */
    public static final Integer MIN_HEIGHT_IN_CM = 91;
    public static final Integer MAX_HEIGHT_IN_CM = 241;
    /**
     * Request code for the camera, matched in onActivityResult.
     */
    private static final int TAKE_PHOTO_CODE = 168;
    /**
     * Fallback target size for scaling the stored photo when the image view still reports zero
     * width or height.
     */
    private static final int PHOTO_WIDTH = 1280;
    private static final int PHOTO_HEIGHT = 720;
    /**
     * Static, so every instance shares the feet and inch split; heightPopUp recomputes both from
     * heightInch each time it opens the imperial dialog.
     */
    private static int feet;
    private static int inch;
    /**
     * Must be set before onCreateView runs, because setUpButtons reads it to decide whether the
     * Next button shows.
     */
    public boolean isFirst = false;
    private TextView nameTextView, lastNameTextView, genderMTextView, genderFTextView, ageTextView, heightTextView, weightTextView, userBmiTextView;
    private ImageView genderImageView, userImageView;
    private EditText dialogInput;
    private Button nameButton, heightButton, weightButton, ageButton, takePhotoButton, maleButton, femaleButton;
    private User user;
    private AlertDialog.Builder builder;
    private AlertDialog.Builder weightBuilder;
    /**
     * Working height and weight in both unit systems; loadSettings fills all four, and
     * updateTextViews shows and saves only the pair that matches the session's units.
     */
    private int heightCM, heightInch, weightKG, weightLB;
    // What the weight dialog's fields show; Set copies them into weightKG and weightLB.
    private int pickedWeightKG, pickedWeightLB;
    /**
     * Set to true only when the height-change alert is shown; loadSettings resets it.
     */
    private boolean heightHasChanged = false;

    /**
     * Picks which name the shared text dialog asks for; OK on the first-name pass flips it to
     * false and reopens the dialog for the last name.
     */
    private boolean isFirstName;
    private String firstName;
    private String lastName;
    /**
     * Opens the menu through the host listener; with no listener attached the tap does nothing.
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
     * Popping with a null name and POP_BACK_STACK_INCLUSIVE clears every back stack entry, so
     * SettingsFragment replaces the content with nothing to go back to, and it inherits isFirst so
     * the setup flow continues.
     */
    private View.OnClickListener nextButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            SettingsFragment settingsFragment = new SettingsFragment();
            settingsFragment.isFirst = true;
            fragmentTransaction.replace(R.id.contentFragment, settingsFragment, "TAG");
            fragmentTransaction.commit();
        }
    };
    /**
     * The gender buttons change the user at once and go through updateTextViews, which also saves;
     * the other buttons only open dialogs, and the name button always starts at the first-name
     * step.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.maleButton:
                    user.gender = User.Gender.MALE;
                    updateTextViews();
                    break;
                case R.id.femaleButton:
                    user.gender = User.Gender.FEMALE;
                    updateTextViews();
                    break;
                case R.id.nameButton:
                    isFirstName = true;
                    popUpDialog();
                    break;
                case R.id.heightButton:
                    heightPopUp();
                    break;
                case R.id.weightButton:
                    weightPopUp();
                    break;
                case R.id.ageButton:
                    agePopUp();
                    break;
            }
        }
    };
    /**
     * Goes straight to the camera when storage permission is held; otherwise asks through the
     * activity with PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE.
     */
    private View.OnClickListener takePhotoButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DLog.e("DLog", "onClick(A)");
            if (Permissions.hasStoragePermission(context)) {
                DLog.e("DLog", "onClick(B)");
                takePhoto();
            } else {
                DLog.e("DLog", "onClick(C)");
                getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
    };
    /**
     * Tapping a value's text view does nothing during first setup; the first-name and last-name
     * views both start the name dialog at the first-name step.
     */
    private View.OnClickListener textViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isFirst) {
                switch (v.getId()) {
                    case R.id.nameTextView:
                        isFirstName = true;
                        popUpDialog();
                        break;
                    case R.id.weightTextView:
                        weightPopUp();
                        break;
                    case R.id.heightTextView:
                        heightPopUp();
                        break;
                    case R.id.ageTextView:
                        agePopUp();
                        break;
                    case R.id.lastNameTextView:
                        isFirstName = true;
                        popUpDialog();
                        break;
                }
            }
        }
    };
    private InputMethodManager imm;
    /**
     * The first-name pass only stores the trimmed text and chains to the last-name dialog; the
     * user is not touched until the second pass, which copies both names and saves through
     * updateTextViews, so cancelling the second dialog leaves the stored name unchanged.
     */
    private DialogInterface.OnClickListener popUpOKClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            imm.hideSoftInputFromWindow(dialogInput.getWindowToken(), 0);
            DLog.e("DLog", "on popUpOKClickListener," + dialogInput.getText());
            if (isFirstName) {
                firstName = dialogInput.getText().toString().trim();
                if (firstName == null) {
                    firstName = "";
                }
                afterEnterFirstName();
            } else {
                lastName = dialogInput.getText().toString().trim();
                if (lastName == null) {
                    lastName = "";
                }
                user.firstName = firstName;
                user.lastName = lastName;
                DLog.e("", "user name:" + user.firstName + " " + user.lastName);
                updateTextViews();
            }
        }
    };
    /**
     * Resets the two-step state so the next attempt starts again at the first name with both
     * pending names blank.
     */
    private DialogInterface.OnClickListener popUpCancelClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            imm.hideSoftInputFromWindow(dialogInput.getWindowToken(), 0);
            isFirstName = true;
            firstName = "";
            lastName = "";
        }
    };
    /**
     * DatePicker months are zero-based, hence month + 1; any chosen date later than
     * AndUtils.dateFromAge(5) is replaced by that date before it becomes the birth date.
     */
    private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            Date date = AndUtils.getDateByInt(year, month + 1, day, TimeZone.getDefault());
            Date minDate = AndUtils.dateFromAge(5);
            if (date.after(minDate)) {
                date = minDate;
            }
            user.dateOfBirth = date;
            updateTextViews();
        }
    };
    /**
     * Copies the dialog's picked kg and lb into the working fields, then writes weightInKg to the
     * user and redraws only when it lies within 30 to 460; updateTextViews then stores weightKG or
     * weightLB, depending on the weight unit.
     */
    private DialogInterface.OnClickListener weightBuilderClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            weightKG = pickedWeightKG;
            weightLB = pickedWeightLB;
            if ((weightInKg >= MIN_WEIGHT_IN_KG) && (weightInKg <= MAX_WEIGHT_IN_KG)) {
                user.weight = weightInKg;

                updateTextViews();
            }
        }
    };
    private EditText kgInput;
    /**
     * Mirrors text typed into the kg picker's field into pickedWeightKG; empty text keeps the
     * previous value.
     */
    private TextWatcher kgTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(android.text.Editable s) {
            if (s.toString().length() != 0) {
                Integer value = Integer.parseInt(s.toString());
                pickedWeightKG = value;
            }
        }
    };
    /**
     * Returning false leaves the editor action to the field's default handling.
     */
    private TextView.OnEditorActionListener kgEAListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            return false;
        }
    };
    private EditText lbInput;
    /**
     * Same as the kg watcher, for the pound field and pickedWeightLB.
     */
    private TextWatcher lbTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(android.text.Editable s) {
            if (s.toString().length() != 0) {
                Integer value = Integer.parseInt(s.toString());
                pickedWeightLB = value;
            }
        }
    };
    /**
     * Returning false leaves the editor action to the field's default handling.
     */
    private TextView.OnEditorActionListener lbEAListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            return false;
        }
    };
    private View weightView;
    private NumberPicker kgNumberPicker, lbNumberPicker;
    /**
     * Kilogram to pound table, built once in setUpWeightPopUpElements; the kg picker's listener
     * uses it to move the lb picker.
     */
    private HashMap<Integer, Integer> getLbFromKg;
    /**
     * Moves the pound picker to the value matching the new kilograms and records that kg value as
     * weightInKg for the Set button.
     */
    private NumberPicker.OnValueChangeListener kgValueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            lbNumberPicker.setValue(getLbFromKg.get(newVal));
            weightInKg = newVal;
            kgInput.requestFocus();
        }
    };
    /**
     * Maps the new pounds to kilograms, moves the kg picker, and reads the kg picker back so
     * weightInKg always holds a value inside the kg range.
     */
    private NumberPicker.OnValueChangeListener lbValueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            kgNumberPicker.setValue(getKgFromLb.get(newVal));
            weightInKg = kgNumberPicker.getValue();
            lbInput.requestFocus();
        }
    };
    /**
     * Kilograms checked and stored by the Set button; weightPopUp seeds it from weightKG while it
     * is still zero, and afterwards only the picker listeners change it.
     */
    private int weightInKg;
    private HashMap<Integer, Integer> getKgFromLb;

    /**
     * Order matters: loadSettings fills the working fields, and the text dialog builder, weight
     * builder, lookup tables and text view fields must all exist before updateTextViews and the
     * dialogs use them; the tab bar is hidden while this screen shows.
     */
    @Override

    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // context and view are assigned before any findViewById call below.
        context = getActivity();
        view = inflater.inflate(R.layout.sc_user, container, false);
        Button selectButton = (Button) findViewById(R.id.selectButton);
        selectButton.setOnClickListener(selectButtonClickListener);

        if (listener != null) {
            listener.setTabBarVisibility(View.GONE);
        }

        loadSettings();
        setUpEditTextView();
        setUpButtons();
        setUpTextViews();
        setUpWeightPopUpElements();
        updateTextViews();
        loadUserPhotoFromFile();
        return view;
    }

    /**
     * The Next button gets a listener only in first-run mode; otherwise it is made INVISIBLE, so
     * it still takes up its space in the layout.
     */
    private void setUpButtons() {
        Button nextButton = (Button) findViewById(R.id.nextButton);
        takePhotoButton = (Button) findViewById(R.id.takePhotoButton);
        takePhotoButton.setOnClickListener(takePhotoButtonClickListener);

        maleButton = (Button) findViewById(R.id.maleButton);
        maleButton.setOnClickListener(buttonClickListener);

        femaleButton = (Button) findViewById(R.id.femaleButton);
        femaleButton.setOnClickListener(buttonClickListener);

        heightButton = (Button) findViewById(R.id.heightButton);
        heightButton.setOnClickListener(buttonClickListener);

        weightButton = (Button) findViewById(R.id.weightButton);
        weightButton.setOnClickListener(buttonClickListener);

        ageButton = (Button) findViewById(R.id.ageButton);
        ageButton.setOnClickListener(buttonClickListener);

        nameButton = (Button) findViewById(R.id.nameButton);
        nameButton.setOnClickListener(buttonClickListener);

        if (isFirst) {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setOnClickListener(nextButtonClickListener);
        } else {
            nextButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * English gets a font loaded from the app's assets; other languages get the bold system font
     * at 14 scaled pixels for both the value and label text views.
     */
    private void setUpTextViews() {
        nameTextView = (TextView) findViewById(R.id.nameTextView);
        genderMTextView = (TextView) findViewById(R.id.genderMTextView);
        genderFTextView = (TextView) findViewById(R.id.genderFTextView);
        ageTextView = (TextView) findViewById(R.id.ageTextView);
        heightTextView = (TextView) findViewById(R.id.heightTextView);
        weightTextView = (TextView) findViewById(R.id.weightTextView);
        userBmiTextView = (TextView) findViewById(R.id.userBMITextView);
        lastNameTextView = (TextView) findViewById(R.id.lastNameTextView);
        // This image's background marks the selected gender; updateTextViews swaps it between the
        // left and right drawables.
        genderImageView = (ImageView) findViewById(R.id.text_bg_1_0);

        TextView r0c0TextView = (TextView) findViewById(R.id.r0c0TextView);
        TextView r1c0TextView = (TextView) findViewById(R.id.r1c0TextView);
        TextView r2c0TextView = (TextView) findViewById(R.id.r2c0TextView);
        TextView r2c1TextView = (TextView) findViewById(R.id.r2c1TextView);
        TextView r3c0TextView = (TextView) findViewById(R.id.r3c0TextView);
        TextView r3c1TextView = (TextView) findViewById(R.id.r3c1TextView);

        if (AndUtils.isEnLanguage()) {
            Typeface type = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Medium.ttf");
            nameTextView.setTypeface(type);
            genderMTextView.setTypeface(type);
            ageTextView.setTypeface(type);
            heightTextView.setTypeface(type);
            weightTextView.setTypeface(type);
            userBmiTextView.setTypeface(type);
            lastNameTextView.setTypeface(type);
            genderFTextView.setTypeface(type);

            r0c0TextView.setTypeface(type);
            r1c0TextView.setTypeface(type);
            r2c0TextView.setTypeface(type);
            r2c1TextView.setTypeface(type);
            r3c0TextView.setTypeface(type);
            r3c1TextView.setTypeface(type);
        } else {
            nameTextView.setTypeface(null, Typeface.BOLD);
            genderMTextView.setTypeface(null, Typeface.BOLD);
            ageTextView.setTypeface(null, Typeface.BOLD);
            heightTextView.setTypeface(null, Typeface.BOLD);
            weightTextView.setTypeface(null, Typeface.BOLD);
            userBmiTextView.setTypeface(null, Typeface.BOLD);
            lastNameTextView.setTypeface(null, Typeface.BOLD);
            genderFTextView.setTypeface(null, Typeface.BOLD);

            nameTextView.setTextSize(14);
            genderMTextView.setTextSize(14);
            ageTextView.setTextSize(14);
            heightTextView.setTextSize(14);
            weightTextView.setTextSize(14);
            userBmiTextView.setTextSize(14);
            lastNameTextView.setTextSize(14);
            genderFTextView.setTextSize(14);

            r0c0TextView.setTypeface(null, Typeface.BOLD);
            r1c0TextView.setTypeface(null, Typeface.BOLD);
            r2c0TextView.setTypeface(null, Typeface.BOLD);
            r2c1TextView.setTypeface(null, Typeface.BOLD);
            r3c0TextView.setTypeface(null, Typeface.BOLD);
            r3c1TextView.setTypeface(null, Typeface.BOLD);

            r0c0TextView.setTextSize(14);
            r1c0TextView.setTextSize(14);
            r2c0TextView.setTextSize(14);
            r2c1TextView.setTextSize(14);
            r3c0TextView.setTextSize(14);
            r3c1TextView.setTextSize(14);
        }
    }

    /**
     * Both the redraw and the save point: with no user or settings it only blanks the value texts;
     * otherwise it fills the names, with placeholders when they are blank, the gender, age,
     * height, weight and BMI, then writes the displayed unit's values back to the user and saves.
     */
    private void updateTextViews() {
        Settings settings = Session.getInstance().settings;
        if (user == null || settings == null) {
            nameTextView.setText("");
            ageTextView.setText("");
            heightTextView.setText("");
            weightTextView.setText("");
            userBmiTextView.setText("");
        } else {
            nameTextView.setText(user.firstName);
            lastNameTextView.setText(user.lastName);
            if (nameTextView.getText().toString().trim().isEmpty()) {
                nameTextView.setText("" + getResources().getText(R.string.first_name));
            }
            if (lastNameTextView.getText().toString().trim().isEmpty()) {
                lastNameTextView.setText("" + getResources().getText(R.string.last_name));
            }

            if (user.gender == User.Gender.FEMALE) {
                genderImageView.setBackground(getResources().getDrawable(R.drawable.bg_gender_right));
                genderMTextView.setTextColor(getResources().getColor(R.color.timex_dark_gray2));
                genderFTextView.setTextColor(getResources().getColor(R.color.white));
            } else {
                genderImageView.setBackground(getResources().getDrawable(R.drawable.bg_gender_left));
                genderMTextView.setTextColor(getResources().getColor(R.color.white));
                genderFTextView.setTextColor(getResources().getColor(R.color.timex_dark_gray2));
            }
            // The age comes from User.getAge, so it follows the stored birth date and not any
            // local field.
            ageTextView.setText("" + user.getAge());
            // The US locale with no fraction digits shows BMI as a whole number; for example,
            // 22.86 is shown as 23.
            NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
            numberFormat.setMaximumFractionDigits(0);
            // BMI is computed in metric units (kg, cm)
            int weight, height;
            if (settings.weightUnit == Settings.WeightUnit.KG) {
                weightTextView.setText(weightKG + " " + getResources().getText(R.string.kg));
                weight = weightKG;
            } else {
                weightTextView.setText(weightLB + " " + getResources().getText(R.string.lb));
                // Pounds are converted to kilograms and truncated, so BMI always uses whole metric
                // units whichever unit is displayed.
                weight = (int) AndUtils.lbConvertToKG(weightLB);
            }
            if (settings.heightUnit == Settings.HeightUnit.CM) {
                heightTextView.setText(heightCM + " " + getResources().getText(R.string.cm));
                height = heightCM;
            } else {
                DLog.e("BaseFragment", "heightInch(A)" + heightInch);

                heightTextView.setText(AndUtils.ftLongStringFromInch((int) heightInch, context));
                DLog.e("BaseFragment", "heightInch(B)" + AndUtils.ftLongStringFromInch((int) heightInch, context));
                // Inches are converted to centimetres and truncated, for the same metric BMI.
                height = (int) AndUtils.inchConvertToCM(heightInch);
            }

            // A zero weight or height, such as a new user's, shows 0 instead of calling getBmi.
            if (height > 0 && weight > 0) {
                userBmiTextView.setText("" + numberFormat.format(AndUtils.getBmi(weight * 1.0f, height * 1.0f)));
            } else {
                userBmiTextView.setText("0");
            }

            // The user's height is stored in the displayed unit, centimetres or inches, which is
            // the form loadSettings reads back.
            if (settings.heightUnit == Settings.HeightUnit.CM) {
                user.height = heightCM;
            } else {
                user.height = heightInch;
            }

            if (settings.weightUnit == Settings.WeightUnit.KG) {
                user.weight = weightKG;
            } else {
                user.weight = weightLB;
            }
            // Runs on every call, so each gender tap, each date choice and each height dialog
            // change is saved at once.
            UserManager.getInstance().save(user);
        }
        // Runs in both branches, so the title is refreshed even when the fields are blanked.
        updateTitle();
    }

    /**
     * The camera writes its full-size image to the user's external photo file, which
     * onActivityResult then moves; with no session user nothing starts.
     */
    private void takePhoto() {
        User user = Session.getInstance().user;
        if (user != null) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            int userId = user.userID;
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(AndUtils.getPhotoExternalPathFromUserId(context, userId)));
            startActivityForResult(cameraIntent, TAKE_PHOTO_CODE);
        }
    }

    /**
     * After a successful capture the external file is copied to the user's own photo path and the
     * external copy deleted; an exception from either step is only logged, and the photo is
     * reloaded either way.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == TAKE_PHOTO_CODE) {
            User user = Session.getInstance().user;
            if (user != null) {
                int userId = user.userID;
                File inputFile = AndUtils.getPhotoExternalPathFromUserId(context, userId);
                File outputFile = AndUtils.getPhotoPathFromUserId(context, userId);
                if (inputFile.exists()) {
                    try {
                        printCameraResolutionByFile(inputFile);
                        AndUtils.copyFile(inputFile, outputFile);
                        AndUtils.deleteExternalPathFromUserId(context, userId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        DLog.e("DLog", "onActivityResult : " + e.toString());
                    }
                }
            }
            loadUserPhotoFromFile();
        } else {
            // Also reached for the settings screen opened from onRequestPermissionsResult, whose
            // request code is 1.
            DLog.e("DLog", "no photo be taken");
        }
    }

    /**
     * Finds the image view lazily, then shows the user's stored photo scaled to the view, or the
     * male background drawable when no photo exists; with no session user the image is left as it
     * is.
     */
    private void loadUserPhotoFromFile() {
        if (userImageView == null) {
            userImageView = (ImageView) findViewById(R.id.imageViewTopBackground);
        }
        User user = Session.getInstance().user;
        if (user != null) {
            int userId = user.userID;
            File inputFile = AndUtils.getPhotoPathFromUserId(context, userId);
            if (inputFile.exists()) {
                // When this runs from onCreateView the view has not been laid out yet, so both
                // sizes are zero and the 1280x720 fallback is used.
                int windowHeight = userImageView.getHeight();
                int windowWidth = userImageView.getWidth();
                if (windowWidth == 0 || windowHeight == 0) {
                    windowWidth = PHOTO_WIDTH;
                    windowHeight = PHOTO_HEIGHT;
                }
                Bitmap photoBitmap = UIUtils.loadPhotoFromPathAndFitSize(inputFile, windowWidth, windowHeight);
                userImageView.setImageBitmap(photoBitmap);
            } else {
                Bitmap backgroundMaleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_user_male_top);
                userImageView.setImageBitmap(backgroundMaleBitmap);
            }
        }
    }

    /**
     * The outcome is decided by checking the permission again, not by reading grantResults; if it
     * is still missing, the app's system details screen opens so the user can grant it by hand.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DLog.e("BaseFragment", "onRequestPermissionsResult");
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                if (Permissions.hasStoragePermission(context)) {
                    takePhoto();
                } else {
                    DLog.e("BaseFragment", "Permission denied");

                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));
                    startActivityForResult(intent, 1);
                    Toast.makeText(getActivity(), "Please grant storage permission", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * inJustDecodeBounds reads only the image's dimensions without allocating pixels; the result
     * is only logged.
     */
    private void printCameraResolutionByFile(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int resultWidth = options.outWidth;
        int resultHeight = options.outHeight;
        DLog.e("DLog", "Camera Resolution:" + resultWidth + "x" + resultHeight);
    }

    /**
     * A new EditText is made for each prompt and set on the shared builder, which keeps the OK and
     * Cancel listeners from setUpEditTextView; the keyboard is forced open here and hidden again
     * by either button.
     */
    private void popUpDialog() {
        dialogInput = new EditText(context);
        builder.setView(dialogInput);
        if (isFirstName) {
            builder.setMessage(R.string.enter_fisrt_name);
        } else {
            builder.setMessage(R.string.enter_last_name);
        }
        builder.show();
        dialogInput.requestFocus();
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Second step of the name prompt: switches the dialog to last-name mode and shows it again.
     */
    private void afterEnterFirstName() {
        isFirstName = false;
        popUpDialog();
    }

    /**
     * Runs once from onCreateView; it creates the builder reused by every name prompt and clears
     * the pending names.
     */
    private void setUpEditTextView() {
        //Use to get text from dialog input
        dialogInput = new EditText(context);
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        //Set default value to empty
        firstName = "";
        lastName = "";

        //Builder to build pop up message & button
        builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.ok, popUpOKClickListener).setNegativeButton(R.string.cancel, popUpCancelClickListener);
    }

    /**
     * The picker opens on the current birth date, and onDateSetListener applies and saves the
     * choice.
     */
    private void agePopUp() {
        DatePickerDialogFragment newFragment = new DatePickerDialogFragment();
        newFragment.date = user.dateOfBirth;
        newFragment.onDateSetListener = onDateSetListener;
        newFragment.show(getFragmentManager(), "");
    }

    /**
     * In centimetres a single 91 to 241 dialog applies and saves every change at once, showing the
     * alert whenever the new value differs from the one captured at opening. In imperial units
     * feet run 2 to 7 and inches 0 to 11, so 24 to 95 inches, and the alert is checked only when
     * the dialog's set button is pressed.
     */
    private void heightPopUp() {
        Settings settings = Session.getInstance().settings;
        final int oldHeightInch = heightInch;
        final int oldHeightCM = heightCM;
        if (settings.heightUnit == Settings.HeightUnit.CM) {
            NumberDialogFragment newFragment = new NumberDialogFragment();
            newFragment.setValues(MIN_HEIGHT_IN_CM, MAX_HEIGHT_IN_CM, heightCM);
            newFragment.numberChangeListener = new NumberDialogFragment.NumberChangeListener() {
                @Override
                public void onNumberChange(int number) {
                    heightCM = number;
                    updateTextViews();

                    if (oldHeightCM != heightCM) {
                        showHeightChangeAlertIfNeeded();
                    }
                }
            };

            newFragment.show(getFragmentManager(), "");
        } else {
            DoubleNumberDialogFragment newFragment = new DoubleNumberDialogFragment();
            // For example, 70 inches splits into 5 feet and 10 inches; changing the inch picker to
            // 11 then gives 5 * 12 + 11 = 71.
            feet = heightInch / 12;
            inch = heightInch % 12;
            newFragment.setValues(context, 2, 7, feet, 0, 11, inch, "" + getResources().getText(R.string.ft), "" + getResources().getText(R.string.in));
            newFragment.leftNumberChangeListener = new NumberDialogFragment.NumberChangeListener() {
                @Override
                public void onNumberChange(int number) {
                    feet = number;
                    DLog.e("BaseFragment", "feet" + feet + " inch" + inch);
                    heightInch = feet * 12 + inch;
                    DLog.e("BaseFragment", "heightInch" + heightInch);
                    updateTextViews();
                }
            };

            newFragment.rightNumberChangeListener = new NumberDialogFragment.NumberChangeListener() {
                @Override
                public void onNumberChange(int number) {
                    inch = number;
                    DLog.e("BaseFragment", "feet" + feet + " inch" + inch);
                    heightInch = feet * 12 + inch;
                    DLog.e("BaseFragment", "heightInch" + heightInch);
                    updateTextViews();
                }
            };
            newFragment.setClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (oldHeightInch != heightInch) {
                        showHeightChangeAlertIfNeeded();
                    }
                }
            };
            newFragment.show(getFragmentManager(), "");
        }
    }

    /**
     * Only outside first-run mode does this show the height-changed notice and set
     * heightHasChanged.
     */
    private void showHeightChangeAlertIfNeeded() {
        if (!isFirst) {
            UIUtils.showAlert(R.string.info, R.string.height_changed_info, context);
            heightHasChanged = true;
        }
    }

    /**
     * Builds the weight dialog builder and both lookup tables. Each kg maps to its truncated pound
     * value. Each pound maps back to truncated kilograms, except that the lowest and highest pound
     * entries are pinned to 30 and 460, so the ends always land inside the kg picker's range
     * whatever truncation gives.
     */
    private void setUpWeightPopUpElements() {
        //Builder to build pop up message & button
        weightBuilder = new AlertDialog.Builder(getActivity());
        weightBuilder.setTitle(R.string.Select_weight);
        weightBuilder.setPositiveButton(R.string.set, weightBuilderClickListener).setNegativeButton(R.string.cancel, null);

        int lbMin = (int) AndUtils.kgConvertToLb(MIN_WEIGHT_IN_KG * 1.0f);
        int lbMax = (int) AndUtils.kgConvertToLb(MAX_WEIGHT_IN_KG * 1.0f);

        getLbFromKg = new HashMap<>();
        getKgFromLb = new HashMap<>();
        for (int kg = MIN_WEIGHT_IN_KG; kg <= MAX_WEIGHT_IN_KG; kg++) {
            int lb = (int) AndUtils.kgConvertToLb(kg * 1.0f);
            getLbFromKg.put(kg, lb);
        }
        for (int lb = lbMin; lb <= lbMax; lb++) {
            int kg = (int) AndUtils.lbConvertToKG(lb * 1.0f);
            if (lb == lbMin) {
                getKgFromLb.put(lb, MIN_WEIGHT_IN_KG);
            } else if (lb == lbMax) {
                getKgFromLb.put(lb, MAX_WEIGHT_IN_KG);
            } else {
                getKgFromLb.put(lb, kg);
            }
        }
    }

    /**
     * A new picker view is inflated each time and placed on the shared builder. The pickers start
     * at the current weights, and the picked values start equal to them, so pressing Set without
     * any change keeps the weight.
     */
    private void weightPopUp() {
        if (weightInKg == 0) {
            weightInKg = weightKG;
        }
        weightView = View.inflate(context, R.layout.numberpickers, null);
        kgNumberPicker = (NumberPicker) weightView.findViewById(R.id.kgNumberPicker);
        lbNumberPicker = (NumberPicker) weightView.findViewById(R.id.lbNumberPicker);
        // These equal lbMin and lbMax from setUpWeightPopUpElements because they come from the
        // same conversion, so every pound value the picker offers has an entry in getKgFromLb.
        int minLB = getLbFromKg.get(MIN_WEIGHT_IN_KG);
        int maxLB = getLbFromKg.get(MAX_WEIGHT_IN_KG);

        kgNumberPicker.setMaxValue(MAX_WEIGHT_IN_KG);
        kgNumberPicker.setMinValue(MIN_WEIGHT_IN_KG);

        lbNumberPicker.setMaxValue(maxLB);
        lbNumberPicker.setMinValue(minLB);

        // 改變滑動時的監聽
        kgNumberPicker.setOnValueChangedListener(kgValueChangeListener);
        lbNumberPicker.setOnValueChangedListener(lbValueChangeListener);

        kgNumberPicker.setValue(weightKG);
        lbNumberPicker.setValue(weightLB);
        pickedWeightKG = weightKG;
        pickedWeightLB = weightLB;

        // The text fields inside the pickers are looked up so typed values are captured through
        // the text watchers.
        kgInput = findInput(kgNumberPicker);
        lbInput = findInput(lbNumberPicker);
        kgInput.addTextChangedListener(kgTextWatcher);
        lbInput.addTextChangedListener(lbTextWatcher);
        kgInput.setOnEditorActionListener(kgEAListener);
        lbInput.setOnEditorActionListener(lbEAListener);


        // last show on alert
        weightBuilder.setView(weightView);

        weightBuilder.show();
    }

    /**
     * Scans the picker's children in order and returns the first direct child that is an EditText,
     * or null when there is none.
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

    /**
     * Fills both unit versions of height and weight from the user, reading the user's numbers as
     * being in the session's units and truncating to int; for example, a stored 70.6 in kg mode
     * gives weightKG 70. With no user or settings the fields stay 0.
     */
    private void loadSettings() {
        user = Session.getInstance().user;
        Settings settings = Session.getInstance().settings;
        if (user != null && settings != null) {
            settings = new Settings(settings);

            if (settings.weightUnit == Settings.WeightUnit.KG) {
                weightKG = (int) user.weight;
                weightLB = (int) AndUtils.kgConvertToLb(user.weight);
            } else {
                weightKG = (int) AndUtils.lbConvertToKG(user.weight);
                weightLB = (int) user.weight;
            }
            if (settings.heightUnit == Settings.HeightUnit.CM) {
                heightCM = (int) user.height;
                heightInch = (int) AndUtils.cmConvertToInch(user.height);
            } else {
                heightCM = (int) AndUtils.inchConvertToCM(user.height);
                heightInch = (int) user.height;
            }
        }
        heightHasChanged = false;
    }
}
