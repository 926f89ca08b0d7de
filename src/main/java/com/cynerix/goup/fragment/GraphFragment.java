/*
 * Runs a chart screen with four period tabs (one day, daily, weekly, monthly), a row of seven date
 * slots and prev/next arrows for the main graph and for a pop-up graph. lastSelectedDate anchors
 * the visible window. updateDate derives beginSelectedDate from it for the current tab, and every
 * slot label is an offset of days, weeks or months from that start. The click listeners only
 * change state, the dates and the indexes, then call update(), which refreshes buttons, labels,
 * data, renderers and graphs in a fixed order. The data, renderer and graph steps are empty hooks
 * for a subclass to fill. setUp() must run first to find the views and attach the listeners, and
 * the share button saves the whole scroll view as a JPEG and offers it through a send chooser.
 */
package com.cynerix.goup.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.graph.CustomBarChart;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphFragment extends BaseFragment {

    /**
     * The order of the constants matters: the group buttons carry tags 0 to 3, and both
     * State.values()[tag] and buttons.get(state.ordinal()) rely on these ordinals.
     */
    public static enum State {
        CURRENT_DAY,
        DAILY,
        WEEKLY,
        MONTHLY
    }

    /**
     * Selected tab; it picks the slot unit (day, week or month) and how beginSelectedDate is
     * derived.
     */
    protected State state = State.CURRENT_DAY;
    /**
     * The single day the CURRENT_DAY tab shows; it is also the text of the first group button.
     */
    protected Date oneDayDate;
    private Date currentDate;
    /**
     * End anchor of the seven-slot window; the arrows move it, and updateDate rebuilds
     * beginSelectedDate from it.
     */
    protected Date lastSelectedDate;
    /**
     * Date of slot 0. Slot i is this date plus i days, i weeks or i months, depending on the
     * state.
     */
    protected Date beginSelectedDate;
    protected Date oneDayOnDaily;
    protected List<Button> buttons = new ArrayList<Button>();
    /**
     * Holds the seven slot buttons in tag order, so that list index, tag and dateIndex all agree.
     */
    protected List<Button> dateButtons = new ArrayList<Button>();
    protected List<Button> tabButtons = new ArrayList<Button>();
    /**
     * Highlighted slot, 0 to 6. It starts on the last slot, which holds the newest period.
     */
    protected int dateIndex = 6;
    /**
     * Position among the noOfCurrentDayRecords records that the pop-up graph steps through; the
     * pop-up listener keeps it within 0 to noOfCurrentDayRecords - 1.
     */
    protected int currentDayIndex = 0;
    protected int noOfCurrentDayRecords = 0;
    protected List<Float> values = new ArrayList<Float>();
    protected List<Integer> popUpValues = new ArrayList<Integer>();
    protected View graphLayout;
    protected View popUpGraphLayout;
    protected Button graphLeftButton;
    protected Button graphRightButton;
    protected Button popUpGraphLeftButton;
    protected Button popUpGraphRightButton;
    protected TextView graphLeftTextView;
    protected TextView graphRightTextView;
    protected View dateButtonLayout;
    protected List<Date> dates;
    private Button selectButton;
    private Button shareButton;

    protected XYMultipleSeriesDataset dataset;
    protected XYMultipleSeriesDataset popUpDataset;
    protected XYMultipleSeriesRenderer renderer;
    protected XYMultipleSeriesRenderer popUpRenderer;
    protected GraphicalView graphView;
    protected GraphicalView popUpGraphView;
    protected CustomBarChart customBarChart;
    protected CustomBarChart customPopUpBarChart;

    protected int xUnit;
    /**
     * True only while DAILY is the last tab picked; setUp then keeps the current window instead of
     * resetting to oneDayDate.
     */
    protected Boolean isOnDaily = false;

    /**
     * Set by checkCracker from the session's device type; the cracker hooks read it.
     */
    protected Boolean isCracker = false;

    protected void setUpForMile() {

    }

    protected void setUpDate() {

    }

    protected void updatePopUpGraphView() {

    }

    /**
     * Normalizes the given date into both oneDayDate and lastSelectedDate. It starts
     * beginSelectedDate 7 days earlier, which gives update() a non-null start; updateDate then
     * recomputes it for the current tab. A null date leaves all three fields unchanged.
     */
    protected void setUpDate(Date date) {
        if (date != null) {
            oneDayDate = AndUtils.getNormalizedDate(date, this.timeZone);
            lastSelectedDate = AndUtils.getNormalizedDate(date, this.timeZone);
            beginSelectedDate = AndUtils.getDateOffsetDay(lastSelectedDate, -7, this.timeZone);
        }
    }

    /**
     * Finds the four tab buttons and tags them 0 to 3 to match State. It also wires the select and
     * share buttons, then calls the setupRadioButton hook.
     */
    protected void setUpButtons() {
        Button button0 = (Button) this.findViewById(R.id.groupButton0);
        Button button1 = (Button) this.findViewById(R.id.groupButton1);
        Button button2 = (Button) this.findViewById(R.id.groupButton2);
        Button button3 = (Button) this.findViewById(R.id.groupButton3);

        // English uses the bundled font asset. Other languages fall back to the default bold face
        // at 16sp instead.
        if (AndUtils.isEnLanguage()) {
            Typeface font = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/Gotham-Medium.ttf");
            button0.setTypeface(font);
            button1.setTypeface(font);
            button2.setTypeface(font);
            button3.setTypeface(font);
        } else {
            button0.setTypeface(null, Typeface.BOLD);
            button1.setTypeface(null, Typeface.BOLD);
            button2.setTypeface(null, Typeface.BOLD);
            button3.setTypeface(null, Typeface.BOLD);


            button0.setTextSize(16f);
            button1.setTextSize(16f);
            button2.setTextSize(16f);
            button3.setTextSize(16f);
        }

        button0.setTag(0);
        button1.setTag(1);
        button2.setTag(2);
        button3.setTag(3);

        button0.setOnClickListener(buttonClickListener);
        button1.setOnClickListener(buttonClickListener);
        button2.setOnClickListener(buttonClickListener);
        button3.setOnClickListener(buttonClickListener);

        this.buttons.add(button0);
        this.buttons.add(button1);
        this.buttons.add(button2);
        this.buttons.add(button3);

        // The select and share buttons are looked up without null checks, so the layout must
        // contain both ids.
        selectButton = (Button) this.findViewById(R.id.selectButton);
        selectButton.setOnClickListener(selectButtonClickListener);

        shareButton = (Button) this.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(shareButtonClickListener);
        shareButton.setVisibility(View.VISIBLE);

        this.setupRadioButton();
    }


    /**
     * Tags run 0 to 6 and are added to dateButtons in that order; dateButtonClickListener uses the
     * tag both as dateIndex and as an index into dates.
     */
    protected void setUpDateButtons() {
        Button button0 = (Button) this.findViewById(R.id.dateButton0);
        Button button1 = (Button) this.findViewById(R.id.dateButton1);
        Button button2 = (Button) this.findViewById(R.id.dateButton2);
        Button button3 = (Button) this.findViewById(R.id.dateButton3);
        Button button4 = (Button) this.findViewById(R.id.dateButton4);
        Button button5 = (Button) this.findViewById(R.id.dateButton5);
        Button button6 = (Button) this.findViewById(R.id.dateButton6);

        button0.setTag(0);
        button1.setTag(1);
        button2.setTag(2);
        button3.setTag(3);
        button4.setTag(4);
        button5.setTag(5);
        button6.setTag(6);

        button0.setOnClickListener(dateButtonClickListener);
        button1.setOnClickListener(dateButtonClickListener);
        button2.setOnClickListener(dateButtonClickListener);
        button3.setOnClickListener(dateButtonClickListener);
        button4.setOnClickListener(dateButtonClickListener);
        button5.setOnClickListener(dateButtonClickListener);
        button6.setOnClickListener(dateButtonClickListener);

        this.dateButtons.add(button0);
        this.dateButtons.add(button1);
        this.dateButtons.add(button2);
        this.dateButtons.add(button3);
        this.dateButtons.add(button4);
        this.dateButtons.add(button5);
        this.dateButtons.add(button6);

        dateButtonLayout = this.findViewById(R.id.dateButtonLayout);
    }

    protected void setUpTextViews() {

    }

    protected void setupRadioButton() {

    }

    protected void setUpGraphView() {
        this.graphLayout = this.findViewById(R.id.graphLayout);
    }

    protected void setUpPopUpGraphView() {
        this.popUpGraphLayout = this.findViewById(R.id.popUpGraphLayout);
    }

    /**
     * The tags are signed offsets: -1 moves back and 1 moves forward. graphButtonClickListener
     * multiplies the tag by the unit of the current tab.
     */
    protected void setUpGraphButtons() {
        this.graphLeftButton = (Button) this.findViewById(R.id.graphLeftButton);
        this.graphRightButton = (Button) this.findViewById(R.id.graphRightButton);

        graphLeftButton.setTag(-1);
        graphRightButton.setTag(1);

        graphLeftButton.setOnClickListener(graphButtonClickListener);
        graphRightButton.setOnClickListener(graphButtonClickListener);
    }

    protected void setUpPopUpGraphButtons() {
        this.popUpGraphLeftButton = (Button) this.findViewById(R.id.popUpGraphLeftButton);
        this.popUpGraphRightButton = (Button) this.findViewById(R.id.popUpGraphRightButton);

        popUpGraphLeftButton.setTag(-1);
        popUpGraphRightButton.setTag(1);

        popUpGraphLeftButton.setOnClickListener(popUpGraphButtonClickListener);
        popUpGraphRightButton.setOnClickListener(popUpGraphButtonClickListener);

        // Both pop-up arrows start hidden; updatePopUpGraphButtons shows only the arrows that can
        // still move.
        popUpGraphLeftButton.setVisibility(View.INVISIBLE);
        popUpGraphRightButton.setVisibility(View.INVISIBLE);
    }

    protected void setUpGraphTextViews() {
        graphLeftTextView = (TextView) this.findViewById(R.id.graphLeftTextView);
        graphRightTextView = (TextView) this.findViewById(R.id.graphRightTextView);

        if (AndUtils.isEnLanguage()) {
            Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Medium.ttf");
            graphLeftTextView.setTypeface(font);
            graphRightTextView.setTypeface(font);
        } else {
            graphLeftTextView.setTypeface(null, Typeface.BOLD);
            graphRightTextView.setTypeface(null, Typeface.BOLD);
        }
    }

    /**
     * The dataset and renderer methods here are empty; a subclass overrides them to build the
     * chart objects.
     */
    protected void setUpDataset() {

    }

    protected void setUpPopUpDataset() {

    }

    protected void setUpRenderer() {

    }

    protected void setUpPopUpRenderer() {

    }

    /**
     * Does one-time wiring in dependency order and does not draw anything; update() must be called
     * afterwards. The context is taken from the activity, so the fragment must be attached when
     * this runs.
     */
    protected void setUp() {
        this.context = getActivity().getApplicationContext();

        // Runs before any other setup so that isCracker is already known when setUpCrackerElements
        // and later hooks run.
        checkCracker();

        if (listener != null)
            listener.setTabBarVisibility(View.VISIBLE);

        setUpCrackerElements();
        setUpForMile();
        setUpDate();
        setUpButtons();
        setUpDateButtons();
        setUpTextViews();
        setUpRenderer();
        // The renderer is built before the dataset, and both exist before setUpGraphView, so an
        // override of that hook can build the chart from them.
        setUpDataset();

        setUpGraphView();
        setUpGraphButtons();
        setUpGraphTextViews();

        setUpPopUpGraphButtons();
        setUpPopUpRenderer();
        setUpPopUpDataset();
        setUpPopUpGraphView();

        // Except on the DAILY tab, the window snaps back to the one-day date and the pop-up
        // returns to its first record.
        if (!isOnDaily) {
            this.setLastDateToOneDayDate();

            this.currentDayIndex = 0;
        }
    }

    protected void setUpCrackerElements() {

    }

    /**
     * Resets the flag to false on each call, so it is true only when a device is in the session
     * and it reports the cracker type.
     */
    protected void checkCracker() {
        isCracker = false;
        if (Session.getInstance().deviceInfo != null)
            if (Session.getInstance().deviceInfo.getDeviceType() == DeviceInfo.DeviceType.CRACKER) {
                isCracker = true;
            }
    }

    protected void setLastDateToOneDayDate() {
    }

    /**
     * Highlights the tab for the current state and labels tab 0 with oneDayDate. If that date is
     * missing, the tab shows the nil string.
     */
    protected void updateButtons() {
        for (Button button : this.buttons) {
            button.setSelected(false);
        }

        buttons.get(state.ordinal()).setSelected(true);

        Button currentDayButton = buttons.get(0);

        if (oneDayDate != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd");
            sdf.setTimeZone(this.timeZone);

            if (Session.getInstance().settings != null) {
                // The settings choose the field order. With an English locale, the fifth day of
                // March shows as "Mar-05" by default or as "05-Mar" for FORMAT_DDMM; the new
                // formatter needs the time zone set again.
                sdf = Session.getInstance().settings.dateFormat == Settings.DateFormat.FORMAT_DDMM ? new SimpleDateFormat("dd-MMM") : sdf;
                sdf.setTimeZone(this.timeZone);
            }
            currentDayButton.setText(sdf.format(oneDayDate));
        } else {
            currentDayButton.setText("" + getResources().getText(R.string.nil));
        }
    }

    /**
     * Relabels the seven slots for the current tab and hides the slot row on CURRENT_DAY. The
     * labels there are left unchanged.
     */
    protected void updateDateButtons() {

        for (Button button : this.dateButtons) {
            button.setSelected(false);
        }

        dateButtons.get(dateIndex).setSelected(true);

        if (state == State.CURRENT_DAY) {
            dateButtonLayout.setVisibility(View.INVISIBLE);
        } else {
            dateButtonLayout.setVisibility(View.VISIBLE);

            // dates is rebuilt on every call but filled only in DAILY; dateButtonClickListener
            // reads it only in that state.
            dates = new ArrayList<Date>();

            for (int i = 0; i < dateButtons.size(); i++) {
                Button button = dateButtons.get(i);

                String text = "";

                if (state == State.DAILY) {
                    SimpleDateFormat sdf = new SimpleDateFormat("d/MMM\nE");
                    sdf.setTimeZone(this.timeZone);
                    // Slot i is the day i days after beginSelectedDate. The pattern puts the day
                    // and month on one line and the weekday name below.
                    Date date = AndUtils.getDateOffsetDay(this.beginSelectedDate, i, this.timeZone);
                    dates.add(date);
                    text = sdf.format(date);
                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
                } else if (state == State.WEEKLY) {
                    Date firstDate = AndUtils.getDateOffsetDay(this.beginSelectedDate, i * 7, this.timeZone);
                    Date end = AndUtils.getDateOffsetDay(this.beginSelectedDate, i * 7 + 6, this.timeZone);
                    SimpleDateFormat sdf = new SimpleDateFormat("dd");
                    sdf.setTimeZone(this.timeZone);

                    // The end day is baked into the pattern as literal digits, because
                    // SimpleDateFormat treats digits and '-' as literals. If slot i starts on the
                    // 1st and ends on the 7th, the pattern is "dd-07\nMMM" and the label reads
                    // "01-07" over the month of the first day.
                    String format = String.format("dd-%s\nMMM", sdf.format(end));
                    SimpleDateFormat sdf2 = new SimpleDateFormat(format);
                    sdf2.setTimeZone(this.timeZone);
                    text = sdf2.format(firstDate);

                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
                } else if (state == State.MONTHLY) {
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM");
                    sdf.setTimeZone(this.timeZone);
                    // Slot i is i months after beginSelectedDate, shown as the month abbreviation
                    // only.
                    text = sdf.format(AndUtils.getDateOffsetMonth(this.beginSelectedDate, i, this.timeZone));
                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                }

                button.setText(text);
            }
        }
    }

    /**
     * Derives beginSelectedDate so that the last slot (index 6) holds the period that contains
     * lastSelectedDate. A null lastSelectedDate is copied as null.
     */
    protected void updateDate() {
        switch (state) {
            case CURRENT_DAY:
                // CURRENT_DAY has no slot row, so the start is the shown day itself.
                beginSelectedDate = oneDayDate;
                break;
            case DAILY:

                if (lastSelectedDate != null) {
                    // The start is the normalized anchor minus 6 days; slots 0 to 6 cover the
                    // seven days up to and including the anchor.
                    beginSelectedDate = AndUtils.getDateOffsetDay(AndUtils.getNormalizedDate(lastSelectedDate, this.timeZone), -6, this.timeZone);
                } else {
                    beginSelectedDate = lastSelectedDate;
                }
                break;
            case WEEKLY:

                if (lastSelectedDate != null) {
                    // The start is the normalized week minus 42 days, which is 6 weeks. Slot 6
                    // then starts 42 days later, at the anchor's own week.
                    beginSelectedDate = AndUtils.getDateOffsetDay(AndUtils.getNormalizedWeek(lastSelectedDate, this.timeZone), -6 * 7, this.timeZone);
                } else {
                    beginSelectedDate = lastSelectedDate;
                }
                break;
            case MONTHLY:

                if (lastSelectedDate != null) {
                    // The start is the normalized month minus 6 months, so slot 6 is the anchor's
                    // month.
                    beginSelectedDate = AndUtils.getDateOffsetMonth(AndUtils.getNormalizedMonth(lastSelectedDate, this.timeZone), -6, this.timeZone);
                } else {
                    beginSelectedDate = lastSelectedDate;
                }
                break;
        }
    }

    protected void updateTextViews() {
    }

    protected void updateDataset() {
    }

    protected void updateRenderer() {
    }

    protected void updatePopUpDataset() {
    }

    protected void updatePopUpRenderer() {
    }

    protected void updateGraphView() {
    }

    /**
     * Sets the left graph caption for the highlighted slot, with the same offsets as
     * updateDateButtons but on one line. On CURRENT_DAY no branch matches, so the caption is
     * cleared.
     */
    protected void updateGraphTextViews() {

        String text = "";

        int position = dateIndex;
        if (state == State.DAILY) {
            SimpleDateFormat sdf = new SimpleDateFormat("d/MMM");
            sdf.setTimeZone(this.timeZone);
            Date date = AndUtils.getDateOffsetDay(this.beginSelectedDate, position, this.timeZone);
            text = sdf.format(date);
        } else if (state == State.WEEKLY) {
            // On the weekly tab with dateIndex 6, the caption spans the days 42 to 48 after
            // beginSelectedDate.
            Date firstDate = AndUtils.getDateOffsetDay(this.beginSelectedDate, position * 7, this.timeZone);
            Date end = AndUtils.getDateOffsetDay(this.beginSelectedDate, position * 7 + 6, this.timeZone);
            SimpleDateFormat sdf = new SimpleDateFormat("dd");
            sdf.setTimeZone(this.timeZone);

            String format = String.format("dd-%s MMM", sdf.format(end));
            SimpleDateFormat sdf2 = new SimpleDateFormat(format);
            sdf2.setTimeZone(this.timeZone);
            text = sdf2.format(firstDate);
        } else if (state == State.MONTHLY) {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM");
            sdf.setTimeZone(this.timeZone);
            text = sdf.format(AndUtils.getDateOffsetMonth(this.beginSelectedDate, position, this.timeZone));
        }

        graphLeftTextView.setText(text);
    }

    protected void updateCrackerElements(Date date) {
    }

    protected void updateCrackerElements() {

    }

    protected void showCrackerElements(Boolean show) {

    }

    protected void popUpGraphOnDaily(Date date, int value) {

    }

    /**
     * Hides both pop-up arrows, then shows each one only on CURRENT_DAY and only when it can still
     * move. For example, with 3 records, index 0 shows only the right arrow, index 2 only the
     * left, and with a single record neither shows.
     */
    protected void updatePopUpGraphButtons() {
        if (popUpGraphLeftButton != null && popUpGraphRightButton != null) {
            popUpGraphLeftButton.setVisibility(View.INVISIBLE);
            popUpGraphRightButton.setVisibility(View.INVISIBLE);

            // only having prev/next button when on CURRENT_DAY
            if (state == State.CURRENT_DAY) {
                if (currentDayIndex > 0)
                    popUpGraphLeftButton.setVisibility(View.VISIBLE);

                if (currentDayIndex + 1 < noOfCurrentDayRecords)
                    popUpGraphRightButton.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Refreshes the whole screen after any change to state or the dates. updateDate runs first
     * because every later step reads beginSelectedDate.
     */
    protected void update() {

        // Nothing is drawn until setUpDate has set both dates; a call before that does nothing.
        if (oneDayDate == null || beginSelectedDate == null) {
            return;
        }

        updateDate();

        updateButtons();
        updateDateButtons();
        updateTextViews();
        updateDataset();
        updateRenderer();
        updateGraphView();
        updateGraphTextViews();

        updatePopUpDataset();
        updatePopUpRenderer();
        updatePopUpGraphView();

        updatePopUpGraphButtons();
    }

    /**
     * Replays a grow-in effect on the given graph: the view is hidden while the animation set is
     * attached, then shown again.
     */
    protected void graphStartAnimation(GraphicalView graphView) {

        graphView.setVisibility(View.INVISIBLE);
        // This is the animation we use to ZoomIn
        AnimationSet animSet = new AnimationSet(true);

        // The x scale stays at 1 while the y scale grows from 0 to 1 around a pivot at 80% of the
        // view's height, so the bars rise out of a line over 800 ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0.8f);
        scaleAnimation.setFillAfter(true);//Needed to keep the result of the animation
        animSet.addAnimation(scaleAnimation);
        animSet.setDuration(800);
        graphView.setAnimation(animSet);

        graphView.setVisibility(View.VISIBLE);
    }

    protected void updateGraphButtons() {

    }

    /**
     * Applies the same arrow visibility rule as updatePopUpGraphButtons.
     */
    protected void updateGraphButtonsOnDaily() {

        if (popUpGraphLeftButton != null && popUpGraphRightButton != null) {
            popUpGraphLeftButton.setVisibility(View.INVISIBLE);
            popUpGraphRightButton.setVisibility(View.INVISIBLE);

            // only having prev/next button when on CURRENT_DAY
            if (state == State.CURRENT_DAY) {
                if (currentDayIndex > 0)
                    popUpGraphLeftButton.setVisibility(View.VISIBLE);

                if (currentDayIndex + 1 < noOfCurrentDayRecords)
                    popUpGraphRightButton.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Shares the message together with a fresh JPEG of the screen through an ACTION_SEND chooser.
     * Any exception, including one thrown while the screen is captured, is printed and swallowed,
     * so no chooser appears.
     */
    protected void sendEmail(String title, String message) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/*");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            // dumpScreen runs synchronously here, so the picture matches the screen as it is when
            // share is pressed.
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(dumpScreen()));

            startActivity(Intent.createChooser(sendIntent, "" + getResources().getText(R.string.sharing)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This no-argument version is empty; the share button calls it, so a subclass supplies the
     * title and message.
     */
    protected void sendEmail() {

    }

    /**
     * Draws the whole content of the scroll view, including the part scrolled off-screen, into a
     * bitmap and writes it to a fixed file, which it returns.
     */
    protected File dumpScreen() {

        ScrollView scrollView = (ScrollView) this.findViewById(R.id.scrollView);

        // The size comes from the first child of the scroll view, which is its full content, not
        // the visible viewport.
        int screenWidth = scrollView.getChildAt(0).getWidth();
        int screenHeight = scrollView.getChildAt(0).getHeight();
        ViewGroup.LayoutParams lp = scrollView.getLayoutParams();

        // The scroll view is laid out at the full content size so that draw() paints every row.
        // Bitmap.createBitmap throws if either size is 0.
        scrollView.layout(0, 0, screenWidth, screenHeight);
        Bitmap screenshot = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(screenshot);
        scrollView.draw(canvas);
        // Setting the saved layout params again after drawing lets the scroll view return to its
        // normal size.
        scrollView.setLayoutParams(lp);

        File screenImage = AndUtils.getPictureExternalPathByString(context, "screen_dump");

        // Each share reuses the same file name, so the old picture is deleted before the new one
        // is written.
        if (screenImage.exists()) {
            screenImage.delete();
        }

        if (screenshot != null) {
            try {
                OutputStream fOut = new FileOutputStream(screenImage);
                // The bitmap is RGB_565 with no alpha and is saved as a JPEG at quality 100. A
                // write failure is only printed, and the file is still returned.
                screenshot.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
                fOut.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return screenImage;
    }

    /**
     * Handles the four tabs; each tab's tag becomes the new state, and the slot highlight goes to
     * the newest slot.
     */
    private OnClickListener buttonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            int tag = (Integer) v.getTag();
            DLog.e("", "on buttonClickListener, tag:" + tag);

            // Choosing the one-day tab snaps the anchor back to the one-day date and resets the
            // pop-up to its first record.
            if (tag == 0) {
                setLastDateToOneDayDate();
                currentDayIndex = 0;
            }

            // This index is valid only because the tags 0 to 3 match the State ordinals.
            state = State.values()[tag];

            if (state == State.DAILY) {
                isOnDaily = true;

                String tagInfo = "buttonClickListener, tag = " + tag + " and date : ";
                DLog.e("BaseFragment", tagInfo);
            } else
                isOnDaily = false;

            dateIndex = dateButtons.size() - 1;

            update();
        }
    };

    /**
     * Moves the slot highlight. A second click on the slot that is already highlighted on the
     * DAILY tab opens that day on the one-day tab.
     */
    private OnClickListener dateButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            int tag = (Integer) v.getTag();

            if (dateIndex == tag) {
                if (state == State.DAILY) {
                    //Click on current
                    DLog.e("", "is equal on date button");
                    currentDayIndex = 0;
                    // dates was filled for the DAILY tab by the last updateDateButtons, so it has
                    // seven entries in slot order.
                    oneDayDate = dates.get(tag);
                    // Ordinal 0 is CURRENT_DAY. After this, update() sets beginSelectedDate to the
                    // chosen day and hides the slot row.
                    state = State.values()[0];
                }
            }

            dateIndex = tag;

            update();
        }
    };

    /**
     * Steps the window back or forward by one unit of the current tab. On CURRENT_DAY it changes
     * no date but still calls update().
     */
    private OnClickListener graphButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            int offset = (Integer) v.getTag();

            Date today = new Date();

            DLog.e("BaseFragment", "graphButtonClickListener, offset:" + offset);
            DLog.e("BaseFragment", "graphButtonClickListener, today:" + today);
            DLog.e("BaseFragment", "graphButtonClickListener, lastSelectedDate:" + lastSelectedDate);

            long diff = lastSelectedDate.getTime() - today.getTime();

            DLog.e("BaseFragment", "graphButtonClickListener, lastSelectedDate - today:" + diff);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.US);
            sdf.setTimeZone(timeZone);

            // Year, month and day are read as numbers in the fragment's time zone so that they can
            // be packed into comparable integers. Because the year weight, 10000, is larger than
            // any month*100+day (at most 1231), the last day of a year sorts below the first day
            // of the next.
            int yearOfNow = Integer.parseInt(sdf.format(today));
            int yearOfLast = Integer.parseInt(sdf.format(lastSelectedDate));

            sdf = new SimpleDateFormat("MM", Locale.US);
            sdf.setTimeZone(timeZone);

            int monthOfNow = Integer.parseInt(sdf.format(today));
            int monthOfLast = Integer.parseInt(sdf.format(lastSelectedDate));

            sdf = new SimpleDateFormat("dd", Locale.US);
            sdf.setTimeZone(timeZone);

            int dateOfNow = Integer.parseInt(sdf.format(today));
            int dateOfLast = Integer.parseInt(sdf.format(lastSelectedDate));

            switch (state) {
                case DAILY:
                    // Same rule as the weekly case. The window stays put and only the highlight
                    // moves right, capped at slot 6, when lastSelectedDate is today or later.
                    if (offset == 1 && yearOfLast * 10000 + monthOfLast * 100 + dateOfLast >= yearOfNow * 10000 + monthOfNow * 100 + dateOfNow) {

                        if (dateIndex < 6)
                            dateIndex++;
                        else
                            return;
                    } else {
                        // On the daily tab both ends shift by the same number of days, so the
                        // window keeps its seven-day width; moving left is never refused.
                        beginSelectedDate = AndUtils.getDateOffsetDay(beginSelectedDate, offset, timeZone);
                        lastSelectedDate = AndUtils.getDateOffsetDay(lastSelectedDate, offset, timeZone);
                    }
                    break;
                case MONTHLY:

                    // The monthly check ignores the day: the anchor counts as current if it is in
                    // this month or later. With the anchor in month 11 and now in month 12 of the
                    // same year, 11 is less than 12, so the window shifts.
                    if (offset == 1 && yearOfLast * 100 + monthOfLast >= yearOfNow * 100 + monthOfNow) {

                        if (dateIndex < 6)
                            dateIndex++;
                        else
                            return;
                    } else {
                        // Both ends move by whole months, so the anchor month stays in slot 6.
                        beginSelectedDate = AndUtils.getDateOffsetMonth(beginSelectedDate, offset, timeZone);
                        lastSelectedDate = AndUtils.getDateOffsetMonth(lastSelectedDate, offset, timeZone);
                    }
                    break;
                case WEEKLY:

                    if (offset == 1) {

                        DLog.e("BaseFragment", "graphButtonClickListener, yearOfNow:" + yearOfNow + ", monthOfNow:" + monthOfNow + ", dateOfNow:" + dateOfNow);
                        DLog.e("BaseFragment", "graphButtonClickListener, yearOfLast:" + yearOfLast + ", monthOfLast:" + monthOfLast + ", dateOfLast" + dateOfLast);

                        // Moving right is refused only when lastSelectedDate is today or later.
                        // Then the window stays put and the highlight steps right, up to slot 6;
                        // at slot 6 it returns without update(). The break skips the week shift
                        // below.
                        if (yearOfLast * 10000 + monthOfLast * 100 + dateOfLast >= yearOfNow * 10000 + monthOfNow * 100 + dateOfNow) {
                            if (dateIndex < 6) {
                                dateIndex++;
                                break;
                            }
                            return;
                        }
                    }

                    // Both ends move by 7 days times the offset; the weeks in the window stay
                    // whole.
                    beginSelectedDate = AndUtils.getDateOffsetDay(beginSelectedDate, offset * 7, timeZone);
                    lastSelectedDate = AndUtils.getDateOffsetDay(lastSelectedDate, offset * 7, timeZone);
                    break;
                // CURRENT_DAY changes no date here; the pop-up arrows are used for paging on that
                // tab.
                default:
                    break;
            }

            update();
        }
    };

    /**
     * Steps through the one-day records, clamped to 0 to noOfCurrentDayRecords - 1, then redraws;
     * at either end the press changes nothing, but update() still runs.
     */
    private OnClickListener popUpGraphButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            int tag = (Integer) v.getTag();
            if (tag == -1) {
                // go left
                if (currentDayIndex > 0)
                    currentDayIndex--;
            } else if (currentDayIndex + 1 < noOfCurrentDayRecords) {
                currentDayIndex++;
            }

            update();
        }
    };

    /**
     * Delegates to the no-argument sendEmail hook, which builds the shared text.
     */
    private OnClickListener shareButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {

            DLog.e("BaseFragment", "share button on click");

            sendEmail();
        }
    };


    /**
     * Asks the host listener, if one is attached, to open its menu.
     */
    private OnClickListener selectButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {

            if(listener!=null)
                listener.onShowMenu();
        }
    };

}
