/*
 * Lets the user calibrate stride length from a recorded run. setUpRunList shows runs from
 * RunManager in a list. Tapping one marks it selected, stores its step count and exercise time,
 * classifies it as a walk or a run by its speed, and opens a dialog asking for the distance
 * covered. The OK handler turns that distance and the stored step count into a stride clamped to
 * 0–255, decides from the new speed whether it was a run, and replaces the content area with
 * CalibrateResultFragment on the back stack.
 */
package com.cynerix.goup.fragment;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.adapter.RunListAdapter;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.RunInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class CalibrateFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {

	public static final String TAG = "CalibrateFragment";

	/**
	 * Dialog modes for popUpDialog: any value other than WALK or RUN asks the user to choose walk
	 * or run, and WALK and RUN ask for a distance.
	 */
	private final static int YES_NO = 0;
	private final static int WALK = 1;
	private final static int RUN = 2;

	/**
	 * Static, so one mode is shared by every instance of this fragment; onItemClick sets it, and
	 * the OK handler reads it when it shows the dialog again.
	 */
	private static int state;

	private List<RunInfo> runList;
	private RunListAdapter runListAdapter;
	private AlertDialog.Builder builder;
	private InputMethodManager imm;
	private EditText dialogInput;
	private TextView walkStride;
	private TextView runStride;
	private Button syncButton;
	private ListView runListView;
	/**
	 * Step count of the selected run; it stays 1 until an item is tapped, and a value of 0 or less
	 * leaves the computed stride at 0.
	 */
	private int currentSteps = 1;
	private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
	private Handler handler = new Handler();
	/**
	 * Sets both the dialog wording and how the entered number is converted; it defaults to KM when
	 * Session has no settings.
	 */
	private Settings.DistanceUnit distanceUnit;

	private int selectedIndex = 0;
	/**
	 * Duration of the selected run; the OK handler divides it by 3600 to get hours, so it is
	 * treated as seconds.
	 */
	private long exerciseTime = 0;


	/**
	 * Sends the calibration held in Session to the device, with a progress dialog shown around the
	 * call; with no device connected it only logs.
	 */
	private View.OnClickListener syncButtonClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (DeviceManager.getInstance().isConnected()) {
				DLog.e(TAG, "walk stride:"
						+ Session.getInstance().calibration.walkStride
						+ ", run stride:"
						+ Session.getInstance().calibration.runStride);

				UIUtils.showDialog(context, R.string.sync_calibration);
				DeviceManager.getInstance().syncCalibration();
				UIUtils.hideDialog();
			} else {
				DLog.e(TAG, "stride was not sync");
			}
		}
	};
	
	private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (listener != null) {
				listener.onShowMenu();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		view = inflater.inflate(R.layout.sc_calibrate, container, false);

		Button selectButton = (Button) findViewById(R.id.selectButton);
		selectButton.setOnClickListener(selectButtonClickListener);
		
		if (listener != null) {
			listener.setTabBarVisibility(View.GONE);
		}
		
		distanceUnit = Settings.DistanceUnit.KM;
		Settings settings = Session.getInstance().settings;
		if (settings != null) {
			distanceUnit = settings.distanceUnit;
		}
		
		updateTitle();
		setUpTextView();
		setUpButton();
		setUpRunList();
		setUpBuilder();

		return view;
	}

	private void setUpSyncButton() {
	}

	private void setUpButton() {
		Button selectButton = (Button) findViewById(R.id.selectButton);
		selectButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * WALK and RUN reuse the builder with a new numeric input each time, so the OK handler reads
	 * the text from the latest dialog; any other state rebuilds the builder as a walk-or-run
	 * choice.
	 */
	private void popUpDialog(int state) {
		switch (state) {
		case WALK:
			dialogInput = new EditText(context);
			dialogInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			builder.setView(dialogInput);
			builder.setPositiveButton(R.string.ok, popUpOKClickListener)
					.setNegativeButton(R.string.cancel, popUpCancelClickListener);
			if (distanceUnit == Settings.DistanceUnit.KM) {
				builder.setMessage(R.string.how_long_walk);
			} else {
				builder.setMessage(R.string.how_long_walk_mile);
			}
			builder.show();
			dialogInput.requestFocus();
			// Forces the soft keyboard open so the number can be typed at once; the OK and cancel
			// handlers hide it again.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			break;
		case RUN:
			DLog.e(TAG, "run");
			dialogInput = new EditText(context);
			dialogInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			builder.setView(dialogInput);
			builder.setPositiveButton(R.string.ok, popUpOKClickListener)
					.setNegativeButton(R.string.cancel, popUpCancelClickListener);
			if (distanceUnit == Settings.DistanceUnit.KM) {
				builder.setMessage(R.string.how_long_run);
			} else {
				builder.setMessage(R.string.how_long_run_mile);
			}
			builder.show();
			dialogInput.requestFocus();
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			break;
		default:
			builder = new AlertDialog.Builder(getActivity());
			builder.setPositiveButton(R.string.walk, popUpOKClickListener)
					.setNegativeButton(R.string.run, popUpOKClickListener);
			builder.setMessage(R.string.select_walk_run);
			builder.show();
			break;
		}
	}

	/**
	 * Must run before any item click, because popUpDialog and the dialog handlers use imm, builder
	 * and dialogInput without null checks.
	 */
	private void setUpBuilder() {
		dialogInput = new EditText(context);
		dialogInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		builder = new AlertDialog.Builder(getActivity());
		builder.setPositiveButton(R.string.walk, popUpOKClickListener)
				.setNegativeButton(R.string.run, popUpOKClickListener);
	}

	private void setUpTextView() {
		TextView chooseRecordTextView = (TextView) findViewById(R.id.chooseRecordTextView);

		if (AndUtils.isEnLanguage()) {
			Typeface pageTitleFont = Typeface.createFromAsset(getActivity()
					.getAssets(), "fonts/Gotham-Medium.ttf");
			chooseRecordTextView.setTypeface(pageTitleFont);
		} else {
			chooseRecordTextView.setTypeface(null, Typeface.BOLD);
		}
	}

	private void setUpRunList() {
		runListView = (ListView) findViewById(R.id.runListView);

		runList = RunManager.getInstance().getRunList(10);
		Settings settings = Session.getInstance().settings;
		// Falls back to default Settings so the adapter always receives a settings object.
		if (settings == null) {
			settings = new Settings();
		}

		runListAdapter = new RunListAdapter(context, runList, settings);
		runListView.setAdapter(runListAdapter);
		runListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position,
			long id) {
		// Marks the tapped row and redraws the list so the selection shows.
		runListAdapter.setSelectedPosition(position);
		runListAdapter.notifyDataSetChanged();
		

		currentSteps = ((RunListAdapter) runListView.getAdapter())
				.getSteps(position);
		RunInfo runInfo = ((RunListAdapter) runListView.getAdapter())
				.getRunInfo(position);
		// A speed above 6 selects the run prompt and 6 or less the walk prompt: 8 gives RUN, and 6
		// gives WALK.
		if (runInfo.speed > 6) {
			state = RUN;
		} else {
			state = WALK;
		}

		exerciseTime = runInfo.exerciseTime;

		popUpDialog(state);
	}

	/**
	 * Reads the typed distance, works out speed and stride, and opens the result screen; a
	 * non-numeric entry is caught and shown as an invalid-number alert.
	 */
	private DialogInterface.OnClickListener popUpOKClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			DLog.e("DLog", "on popUpOKClickListener, state:" + state + " id:"
					+ id);
			try {
				imm.hideSoftInputFromWindow(dialogInput.getWindowToken(), 0);

				// An empty distance asks again; it is checked before the text is parsed.
				if (dialogInput.getText().toString().trim().isEmpty()) {
					popUpDialog(state);
					return;
				}

				boolean isRun = false;
				// 跑步速度在6km/h以上
				float distanceInKM = Float.parseFloat(dialogInput.getText()
						.toString());
				
				// Mile input is converted to km, while KM-mode input is divided by 1000 and so is
				// taken as metres: 500 in KM mode gives 0.5 km.
				if (distanceUnit == Settings.DistanceUnit.MILE) {
					distanceInKM = AndUtils.mileConvertToKm(distanceInKM);
				} else {
					distanceInKM = distanceInKM / 1000f;
				}
				
				// Seconds to hours: 1200 s gives 0.333 h, so 0.5 km over that time is 1.5 km/h and
				// isRun stays false.
				float hour = (exerciseTime * 1f / 60) / 60;
				
				DLog.e(TAG, "new distanceInKM" + distanceInKM);
				DLog.e(TAG, "hour" + hour);
				
				// A zero duration skips the speed test and leaves isRun false, rather than
				// dividing by zero hours.
				if(hour != 0){
					float speed = distanceInKM / hour;
					
					if (speed > 6) {
						isRun = true;
					}
					DLog.e(TAG, "new speed:" + speed);
				}

				if (dialogInput.getText().toString().trim().isEmpty()) {
					popUpDialog(state);
				} else {
					float distance = Float.parseFloat(dialogInput.getText()
							.toString());
					float stride = 0;

					if (currentSteps > 0) {
						if (distanceUnit == Settings.DistanceUnit.KM) {
							DLog.e(TAG, "distance(A):" + distance);
							// Metres times 100 divided by steps gives centimetres per step: 500 m
							// over 1000 steps gives 50.
							stride = distance * 100f / currentSteps;
						} else {
							float distanceKm = AndUtils.mileConvertToKm(distance);
							DLog.e(TAG, "distance(B):" + distanceKm);
							// Miles are converted to km and then to cm before dividing by steps,
							// which gives the same unit as the KM branch.
							stride = distanceKm * 1000f * 100f / currentSteps;
						}
					}

					DLog.e(TAG, "currentSteps:" + currentSteps);
					DLog.e(TAG, "new distance:" + distance);
					DLog.e(TAG, "new stride:" + stride);

					// Keeps the stride within 0–255, so a computed 300 is passed on as 255.
					stride = Math.min(Math.max(stride, 0), 255);
					
					// The result screen gets the walk-or-run flag and the stride as fields set
					// before the transaction, and the back stack entry lets Back return to this
					// list.
					CalibrateResultFragment f = new CalibrateResultFragment();
					f.isRun = isRun;
					f.stride = stride;
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.contentFragment, f, "TAG");
					ft.addToBackStack(null);
					ft.commit();
				}
			} catch (NumberFormatException e) {
				UIUtils.showAlert(R.string.error, R.string.invalid_number,
						context);
			}
		}
	};

	/**
	 * Cancel only hides the keyboard; the selected run and its stored values stay for the next
	 * tap.
	 */
	private DialogInterface.OnClickListener popUpCancelClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			imm.hideSoftInputFromWindow(dialogInput.getWindowToken(), 0);
		}
	};

}
