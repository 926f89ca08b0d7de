/*
 * Navigation screen with previous and next buttons, plus a select button that stays hidden.
 * Previous closes this screen, and next opens SettingsActivity.
 */
package com.cynerix.goup.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.TimexUSA.movex20.R;

public class UserActivity extends Activity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept so that the click listener can build its Intent.
		context = this;

		setContentView(R.layout.sc_user);

		setUpButtons();
	}

	private void setUpButtons() {
		selectButton = (Button)findViewById(R.id.selectButton);
		selectButton.setVisibility(View.INVISIBLE);

		previousButton  = (Button)findViewById(R.id.previousButton);
		previousButton.setVisibility(View.VISIBLE);

		nextButton = (Button)findViewById(R.id.nextButton);
		nextButton.setVisibility(View.VISIBLE);

		// The tags are the cases of navigationButtonClickListener: -1 finishes, and 1 opens
		// SettingsActivity. No button carries tag 0.
		previousButton.setTag(-1);
		nextButton.setTag(1);

		previousButton.setOnClickListener(navigationButtonClickListener);
		nextButton.setOnClickListener(navigationButtonClickListener);
	}

	private View.OnClickListener navigationButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int num = (int) v.getTag();
			switch (num)	{
				case -1:
					finish();
					break;
				case 0:
					break;
				case 1:
					Intent intent = new Intent(context,SettingsActivity.class);
					startActivity(intent);
					break;
			}
		}
	};

	// local variables
	Context context;

	Button selectButton;
	Button previousButton;
	Button nextButton;
}
