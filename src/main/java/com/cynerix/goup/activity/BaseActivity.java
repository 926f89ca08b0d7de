/*
 * Base activity for chart screens. It keeps a view mode (current day, daily, weekly or monthly), a
 * selected date range and groups of buttons. setUp looks up the views and attaches listeners in a
 * fixed order. Each click changes state, dateIndex or the range and then calls update. update
 * recomputes the range start, refreshes button selection and labels, and then runs the dataset,
 * renderer and view hooks for the main graph and then for the pop-up graph. Many set-up and update
 * hooks are empty here, so a subclass can override them and share the graph fields declared below.
 */
package com.cynerix.goup.activity;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SleepManager;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class BaseActivity extends Activity
{
	/**
	 * The ordinal of each constant is the tag of a group button and its index in buttons, so
	 * reordering the constants changes which mode each button selects.
	 */
	public static enum State
	{
		CURRENT_DAY, DAILY, WEEKLY, MONTHLY
	};

	protected State state = State.CURRENT_DAY;

	protected Context context;
	/**
	 * oneDayDate may be null when there is no last date. beginSelectedDate and lastSelectedDate
	 * bound the range shown by the seven date buttons.
	 */
	protected Date oneDayDate, beginSelectedDate, lastSelectedDate;

	protected List<Button> buttons = new ArrayList<Button>();
	protected List<Button> dateButtons = new ArrayList<Button>();
	protected List<Button> tabButtons = new ArrayList<Button>();
	protected View graphLayout, dateButtonLayout, popUpGraphLayout;
	protected GraphicalView graphView, popUpGraphView;
	protected Button graphLeftButton, graphRightButton;

	protected int tabIndex = 0;
	/**
	 * Starts on the last of the seven date buttons. It must stay in 0..6 because updateDateButtons
	 * indexes dateButtons with it.
	 */
	protected int dateIndex = 6;
	protected int currentDayIndex = 0;
	protected List<Float> values = new ArrayList<Float>();
	protected List<Float> popUpValues = new ArrayList<Float>();
	protected int xUnit;

	protected XYMultipleSeriesRenderer renderer;
	protected XYMultipleSeriesDataset dataset;

	protected XYMultipleSeriesRenderer popUpRenderer;
	protected XYMultipleSeriesDataset popUpDataset;

	/**
	 * Read once from the Session singleton when the activity instance is created.
	 */
	protected TimeZone timeZone = Session.getInstance().appTimeZone;

	protected void setUpDate(Date date)
	{
		// A null date stays null, and updateButtons then labels the first group button "Nil".
		this.oneDayDate = date == null ? null : AndUtils.getNormalizedDate(date, this.timeZone);
		// Both ends are normalized in the app time zone. For example, if today is the 20th, the
		// begin date is the 13th. updateDate later recomputes the begin date for the daily, weekly
		// and monthly modes.
		this.lastSelectedDate = AndUtils.getNormalizedDate(new Date(), this.timeZone);
		this.beginSelectedDate = AndUtils.getDateOffsetDay(this.lastSelectedDate, -7, this.timeZone);
	}

	protected void setUpTextViews()
	{
	}

	/**
	 * The layout must contain every one of these ids, because a missing view makes setTag throw.
	 * The tags 0..3 are the State ordinals.
	 */
	protected void setUpButtons()
	{
		// group buttons click
		Button button0 = (Button) findViewById(R.id.groupButton0);
		Button button1 = (Button) findViewById(R.id.groupButton1);
		Button button2 = (Button) findViewById(R.id.groupButton2);
		Button button3 = (Button) findViewById(R.id.groupButton3);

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

		// tab buttons
		Button tabButton0 = (Button) findViewById(R.id.tabButton0);
		Button tabButton1 = (Button) findViewById(R.id.tabButton1);
		Button tabButton2 = (Button) findViewById(R.id.tabButton2);
		Button tabButton3 = (Button) findViewById(R.id.tabButton3);

		tabButton0.setTag(0);
		tabButton1.setTag(1);
		tabButton2.setTag(2);
		tabButton3.setTag(3);

		// Tab buttons get no click listener here. updateButtons only marks the one at tabIndex as
		// selected.
		this.tabButtons.add(tabButton0);
		this.tabButtons.add(tabButton1);
		this.tabButtons.add(tabButton2);
		this.tabButtons.add(tabButton3);
	}

	private View.OnClickListener buttonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int tag = (Integer) v.getTag();
			// The tag maps straight to a mode, so tag 2 selects WEEKLY.
			state = State.values()[tag];
			update();
		}
	};

	protected void setUpDateButtons()
	{
		Button dateButton0 = (Button) findViewById(R.id.dateButton0);
		Button dateButton1 = (Button) findViewById(R.id.dateButton1);
		Button dateButton2 = (Button) findViewById(R.id.dateButton2);
		Button dateButton3 = (Button) findViewById(R.id.dateButton3);
		Button dateButton4 = (Button) findViewById(R.id.dateButton4);
		Button dateButton5 = (Button) findViewById(R.id.dateButton5);
		Button dateButton6 = (Button) findViewById(R.id.dateButton6);

		dateButton0.setTag(0);
		dateButton1.setTag(1);
		dateButton2.setTag(2);
		dateButton3.setTag(3);
		dateButton4.setTag(4);
		dateButton5.setTag(5);
		dateButton6.setTag(6);

		dateButton0.setOnClickListener(dateButtonClickListener);
		dateButton1.setOnClickListener(dateButtonClickListener);
		dateButton2.setOnClickListener(dateButtonClickListener);
		dateButton3.setOnClickListener(dateButtonClickListener);
		dateButton4.setOnClickListener(dateButtonClickListener);
		dateButton5.setOnClickListener(dateButtonClickListener);
		dateButton6.setOnClickListener(dateButtonClickListener);

		this.dateButtons.add(dateButton0);
		this.dateButtons.add(dateButton1);
		this.dateButtons.add(dateButton2);
		this.dateButtons.add(dateButton3);
		this.dateButtons.add(dateButton4);
		this.dateButtons.add(dateButton5);
		this.dateButtons.add(dateButton6);

		this.dateButtonLayout = findViewById(R.id.dateButtonLayout);
	}

	private View.OnClickListener dateButtonClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			int tag = (Integer) v.getTag();
			// Only the selection changes. The date range stays as it is.
			dateIndex = tag;
			update();
		}
	};

	protected void setUpGraphView()
	{
		this.graphLayout = findViewById(R.id.graphLayout);
	}

	protected void setUpRenderer()
	{
	}

	protected void setUpDataset()
	{
	}

	protected void setUpPopUpGraphView()
	{
		this.popUpGraphLayout = findViewById(R.id.popUpGraphLayout);
	}

	protected void setUpPopUpRenderer()
	{
	}

	protected void setUpPopUpDataset()
	{
	}

	protected void setUpGraphTextViews()
	{
	}

	protected void setUpGraphButtons()
	{
		this.graphLeftButton = (Button) findViewById(R.id.graphLeftButton);
		this.graphRightButton = (Button) findViewById(R.id.graphRightButton);
		// The tags are the step direction: -1 moves back and +1 moves forward.
		this.graphLeftButton.setTag(-1);
		this.graphRightButton.setTag(1);
		this.graphLeftButton.setOnClickListener(this.graphButtonClickListener);
		this.graphRightButton.setOnClickListener(this.graphButtonClickListener);
	}

	private View.OnClickListener graphButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int tag = (Integer) v.getTag(); // => 1 or -1

			// In DAILY a step shifts both ends by one day, in WEEKLY by seven days and in MONTHLY
			// by one calendar month. update then rebuilds beginSelectedDate from lastSelectedDate,
			// so the shift of the end date is what decides the range.
			switch (state)
			{
				case CURRENT_DAY:
					break;
				case DAILY:
					beginSelectedDate = AndUtils.getDateOffsetDay(beginSelectedDate, tag, timeZone);
					lastSelectedDate = AndUtils.getDateOffsetDay(lastSelectedDate, tag, timeZone);
					break;
				case WEEKLY:
					beginSelectedDate = AndUtils.getDateOffsetDay(beginSelectedDate, tag * 7, timeZone);
					lastSelectedDate = AndUtils.getDateOffsetDay(lastSelectedDate, tag * 7, timeZone);
					break;
				case MONTHLY:
					beginSelectedDate = AndUtils.getDateOffsetMonth(beginSelectedDate, tag, timeZone);
					lastSelectedDate = AndUtils.getDateOffsetMonth(lastSelectedDate, tag, timeZone);
					break;

			}
			update();
		}
	};

	protected void setUp()
	{
		// findViewById is used below, so the content view must already be set. setUpDate runs
		// first so that the date fields exist before any later update reads them. setUp does not
		// call update itself.
		context = this;

		setUpDate(SleepManager.getInstance().getLastDate());
		setUpButtons();
		setUpDateButtons();
		setUpTextViews();
		setUpRenderer();
		setUpDataset();
		setUpGraphView();
		setUpGraphButtons();
		setUpPopUpRenderer();
		setUpPopUpDataset();
		setUpPopUpGraphView();
	}

	protected void updateDate()
	{
		switch (this.state)
		{
			// oneDayDate may be null here.
			case CURRENT_DAY:
				this.beginSelectedDate = this.oneDayDate;
				break;
			case DAILY:
				if (this.lastSelectedDate != null)
				{
					this.beginSelectedDate = this.lastSelectedDate;
					this.beginSelectedDate = AndUtils.getNormalizedDate(this.beginSelectedDate, this.timeZone);
					// The range covers seven days ending at the last date. For example, a last
					// date of the 20th gives a begin date of the 14th, and the buttons show the
					// 14th to the 20th.
					this.beginSelectedDate = AndUtils.getDateOffsetDay(this.beginSelectedDate, -6, this.timeZone);
				}
				else
				{
					// With no last date, the begin date also becomes null.
					this.beginSelectedDate = this.lastSelectedDate;
				}
				break;
			case WEEKLY:
				if (this.lastSelectedDate != null)
				{
					this.beginSelectedDate = this.lastSelectedDate;
					this.beginSelectedDate = AndUtils.getNormalizedDate(this.beginSelectedDate, this.timeZone);
					// Seven weeks are covered. Going back 42 days means week i starts at begin
					// plus 7i days, so the last week starts at the last date itself.
					this.beginSelectedDate = AndUtils.getDateOffsetDay(this.beginSelectedDate, -7 * 6, this.timeZone);
				}
				else
				{
					this.beginSelectedDate = this.lastSelectedDate;
				}
				break;
			case MONTHLY:
				if (this.lastSelectedDate != null)
				{
					this.beginSelectedDate = this.lastSelectedDate;
					this.beginSelectedDate = AndUtils.getNormalizedMonth(this.beginSelectedDate, this.timeZone);
					// The begin date is normalized by month and then moved back six months, giving
					// seven monthly slots that end at the month of the last date.
					this.beginSelectedDate = AndUtils.getDateOffsetMonth(this.beginSelectedDate, -6, this.timeZone);
				}
				else
				{
					this.beginSelectedDate = this.lastSelectedDate;
				}
				break;
		}
	}

	protected void updateButtons()
	{
		for (Button b : this.buttons)
		{
			b.setSelected(false);
		}
		// The ordinal of the current mode picks the highlighted group button.
		this.buttons.get(this.state.ordinal()).setSelected(true);

		// the first button to display one day date
		Button oneDayButton = this.buttons.get(0);
		if (this.oneDayDate != null)
		{
			// For example, the 5th of March is shown as "05-Mar", in US month names and the app
			// time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM", Locale.US);
			sdf.setTimeZone(this.timeZone);
			String dateString = sdf.format(oneDayDate);
			oneDayButton.setText(dateString);
		}
		else
		{
			oneDayButton.setText("Nil");
		}

		// tab button
		for (Button b : this.tabButtons)
		{
			b.setSelected(false);
		}
		this.tabButtons.get(this.tabIndex).setSelected(true);
	}

	protected void updateDateButtons()
	{
		for (Button b : this.dateButtons)
		{
			b.setSelected(false);
		}
		this.dateButtons.get(this.dateIndex).setSelected(true);

		if (this.state == State.CURRENT_DAY)
		{
			// INVISIBLE hides the date buttons but keeps their space in the layout.
			this.dateButtonLayout.setVisibility(View.INVISIBLE);
		}
		else
		{
			this.dateButtonLayout.setVisibility(View.VISIBLE);
			for (int i = 0; i < this.dateButtons.size(); i++)
			{
				Date date;
				String dateString = "";
				Button button = this.dateButtons.get(i);
				if (this.state == State.DAILY)
				{
					// This local time zone hides the field and reads the Session value again.
					TimeZone timeZone = Session.getInstance().appTimeZone;
					date = AndUtils.getDateOffsetDay(this.beginSelectedDate, i, timeZone);

					SimpleDateFormat sdf = new SimpleDateFormat("d/MMM\nE", Locale.US);
					sdf.setTimeZone(timeZone);
					dateString = sdf.format(date);

					DLog.e("", "px size:" + AndUtils.convertPixelsToDp(17, this));
					DLog.e("", "sp size:" + AndUtils.convertPixelsToSp(17, this));
					DLog.e("", "px size:" + AndUtils.convertDpToPixels(AndUtils.convertPixelsToDp(17, this), this));
					// Daily labels get a pixel size converted from 8 sp, while the weekly and
					// monthly labels convert from dp. The DLog lines only log sizes.
					button.setTextSize(TypedValue.COMPLEX_UNIT_PX, AndUtils.convertSpToPixels(8, this));
					DLog.e("", "text size:" + button.getTextSize());
				}
				else if (this.state == State.WEEKLY)
				{
					// Button i covers seven days, from begin plus 7i to begin plus 7i plus 6.
					Date fromDate = AndUtils.getDateOffsetDay(this.beginSelectedDate, i * 7, timeZone);
					Date toDate = AndUtils.getDateOffsetDay(this.beginSelectedDate, i * 7 + 6, timeZone);
					SimpleDateFormat sdf = new SimpleDateFormat("dd", Locale.US);
					sdf.setTimeZone(timeZone);
					String toDayString = sdf.format(toDate);

					// The day digits of the end date go into the pattern as literal text, since
					// digits are not pattern letters. For example, the 3rd to the 9th of March
					// gives "03-09" with "Mar" on the next line, and the month comes from
					// fromDate.
					String pattern = String.format("dd-%s\nMMM", toDayString);
					SimpleDateFormat sdf2 = new SimpleDateFormat(pattern, Locale.US);
					sdf2.setTimeZone(timeZone);
					dateString = sdf2.format(fromDate);

					button.setTextSize(TypedValue.COMPLEX_UNIT_PX, AndUtils.convertDpToPixels(8, this));
				}
				else if (this.state == State.MONTHLY)
				{
					// Each button shows the short month name of the begin month plus i.
					date = AndUtils.getDateOffsetMonth(this.beginSelectedDate, i, timeZone);
					SimpleDateFormat sdf = new SimpleDateFormat("MMM", Locale.US);
					sdf.setTimeZone(timeZone);
					dateString = sdf.format(date);

					button.setTextSize(TypedValue.COMPLEX_UNIT_PX, AndUtils.convertDpToPixels(10, this));
				}
				button.setText(dateString);

			}
		}
	}

	protected void updateTextViews()
	{
	}

	protected void updateGraphTextViews()
	{
	}

	protected void updateRenderer()
	{
	}

	protected void updateDataset()
	{
	}

	protected void updateGraphView()
	{
	}

	protected void updateGraphButtons()
	{
	}

	protected void updatePopUpRenderer()
	{
	}

	protected void updatePopUpDataset()
	{
	}

	protected void updatePopUpGraphView()
	{
	}

	protected void update()
	{
		// the order matter
		updateDate();
		updateButtons(); // no data
		updateDateButtons(); // no data
		updateTextViews(); // no data

		updateDataset();
		updateRenderer();
		updateGraphView();

		updatePopUpDataset();
		updatePopUpRenderer();
		updatePopUpGraphView();
	}
}
