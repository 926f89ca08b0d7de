/*
 * Opens MainActivity and checks two things about its ImageFitScreen views. One is placed and sized
 * by the ratio of the screen width to the width of the menu background. The bitmap another one
 * holds is dropped and recycled when the activity is destroyed.
 */
package com.cynerix.goup.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.Fixtures;
import com.cynerix.goup.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ImageFitScreenTest {

	@Test
	public void showsItsBitmapScaledWhereMainActivityPlacesItAndReleaseDropsIt() throws Exception {
		Fixtures.boot();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		Resources res = main.getResources();
		Point screen = new Point();
		main.getWindowManager().getDefaultDisplay().getSize(screen);
		// For example, a 720-pixel screen over a 1440-pixel background gives 0.5. The sync icon is
		// then expected at x = 240 times the display density, and a 100-pixel icon should show 50
		// pixels wide.
		float scale = (float) screen.x / BitmapFactory.decodeResource(res, R.drawable.menu_background).getWidth();

		ImageFitScreen sync = (ImageFitScreen) main.findViewById(R.id.menu_sync_icon_ImageView);
		assertEquals(480 * scale * res.getDisplayMetrics().density, sync.getX(), 0.01);
		Bitmap shown = ((BitmapDrawable) sync.getDrawable()).getBitmap();
		assertEquals(BitmapFactory.decodeResource(res, R.drawable.ic_sync).getWidth() * scale, shown.getWidth(), 1);

		ImageFitScreen percent = (ImageFitScreen) main.findViewById(R.id.menu_cen_percent_ImageView);
		// The bitmap is kept before destroy so it can be checked as recycled after the view lets
		// go of it.
		Bitmap held = ((BitmapDrawable) percent.getDrawable()).getBitmap();
		controller.pause().stop().destroy();
		assertNull(((BitmapDrawable) percent.getDrawable()).getBitmap());
		assertTrue(held.isRecycled());
	}
}
