/*
 * Checks that ViewContainerTweenExample moves a ViewContainer from x 10 and y 0 to 110 and 200.
 * The test samples the position once midway through and once after the tween has ended, driving
 * time only through Host.idle.
 */
package com.cynerix.goup.activity;

import static org.junit.Assert.assertEquals;

import com.cynerix.goup.Fixtures;
import com.cynerix.goup.host.Host;
import com.cynerix.goup.host.ViewContainerTweenExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewContainerAccessorTest {

	@Test
	public void registeredAccessorTweensTheContainersXAndY() throws Exception {
		Fixtures.boot();
		ViewContainer container = new ViewContainer(RuntimeEnvironment.getApplication());
		container.setX(10);
		new ViewContainerTweenExample().moveTo(container, 110, 200, 480);
		Host.idle(240);
		// 240 of the 480 passed puts x near the midpoint of 10 and 110, which is 60. y is near the
		// midpoint of 0 and 200, which is 100. The tolerances allow for an eased curve.
		assertEquals(60, container.getX(), 5);
		assertEquals(100, container.getY(), 10);
		// 240 + 300 = 540 runs past the end, so both axes must sit exactly on their targets.
		Host.idle(300);
		assertEquals(110, container.getX(), 0);
		assertEquals(200, container.getY(), 0);
	}
}
