/*
 * Base for the app's screens. It holds the inflated root view that its findViewById searches, the
 * host activity cast to BaseFragmentListener in onAttach, and the app time zone read from Session
 * at construction. updateTitle fills the shared user-name header.
 */
package com.cynerix.goup.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.User;

import java.util.TimeZone;

public class BaseFragment extends Fragment {

	public static final String TAG = "BaseFragment";

	/** Root view inflated by the subclass */
	protected View view;

	protected Context context;

	protected TelephonyManager telephonyManager;

	protected BaseFragmentListener listener;

	protected TimeZone timeZone;

	public BaseFragment() {

		// Captured once at construction, so a later reassignment of Session.appTimeZone does not
		// reach an existing fragment.
		this.timeZone = Session.getInstance().appTimeZone;
	}

    protected View findViewById(int id) {
        return view.findViewById(id);
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement BaseFragmentListener, or this cast throws
		// ClassCastException.
		listener = (BaseFragmentListener) activity;
	}

	public void updateTitle() {
		Typeface pageTitleFont = Typeface.createFromAsset(getActivity()
				.getAssets(), "fonts/Gotham-Medium.ttf");

		TextView userNameTextView = (TextView) findViewById(R.id.userNameTextView);
		userNameTextView.setTypeface(pageTitleFont);

		User user = Session.getInstance().user;
		if (user != null) {
			String fullName = user.firstName + " " + user.lastName;
			userNameTextView.setText(fullName);
		} else {
			// With no user in Session, the header is left blank.
			userNameTextView.setText("");
		}

	}
}
