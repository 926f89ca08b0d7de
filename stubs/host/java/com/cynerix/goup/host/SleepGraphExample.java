// An example of BaseActivity's use (the app has no subclass of it): a graph screen that puts the
// sleep graph layout into the tab frame, as TabActivity's fragments do, then sets up and draws.
package com.cynerix.goup.host;

import android.os.Bundle;
import android.view.ViewGroup;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.activity.BaseActivity;

public class SleepGraphExample extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sc_tab);
		getLayoutInflater().inflate(R.layout.sc_sleep, (ViewGroup) findViewById(R.id.contentFragment));
		setUp();
		update();
	}
}
