/*
 * Syncs a band's recorded night into MainActivity, draws the first child of the menu frame onto a
 * Robolectric canvas, and checks every rectangle it drew. Bars are compared as ratios rather than
 * pixels, so the checks hold at whatever size the view was laid out.
 */
package com.cynerix.goup.drawrect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.widget.FrameLayout;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.Fixtures;
import com.cynerix.goup.MainActivity;
import com.cynerix.goup.MainActivityTest;
import com.cynerix.goup.host.Band;
import com.cynerix.goup.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class DrawRectView_SleepTest {

	@Test
	public void drawsTheSyncedNightAsFiveMinuteBarsDeepThenLightThenAwake() throws Exception {
		Fixtures.boot();
		Band band = new Band("C0:FF:EE:00:00:05");
		MainActivityTest.records(band);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.idle(100);
		Host.pickDevice(main, band.device.getAddress());
		Host.idle(3000);

		Canvas canvas = new Canvas();
		((FrameLayout) main.findViewById(R.id.menu_framelayout)).getChildAt(0).draw(canvas);
		ShadowCanvas bars = shadowOf(canvas);
		// Three runs of 18, 24 and 6 rectangles, 48 in all, drawn in the order the loop below
		// walks them.
		assertEquals(18 + 24 + 6, bars.getRectPaintHistoryCount());
		int[] colors = {android.R.color.holo_blue_dark, android.R.color.holo_blue_light, android.R.color.holo_orange_light};
		float[] tops = {100, 175, 325};
		for (int i = 0; i < 48; i++) {
			ShadowCanvas.RectPaintHistoryEvent bar = bars.getDrawnRect(i);
			// Index i falls into state 0 for i < 18, state 1 for 18 to 41, and state 2 from 42.
			int state = i < 18 ? 0 : i < 42 ? 1 : 2;
			assertEquals(main.getColor(colors[state]), bar.paint.getColor());
			// top/bottom must equal tops[state]/400. For example, state 1 gives 175/400 = 0.4375,
			// so each state sits at its own height.
			assertEquals(tops[state] / 400, bar.top / bar.bottom, 0.001);
			// left divided by width is (36 + 3i)/3 = 12 + i. So bar i starts 12 + i widths from
			// the origin, and the bars are equal in width and touch each other.
			assertEquals((36 + 3 * i) / 3f, bar.left / (bar.right - bar.left), 0.01);
		}
	}
}
