/*
 * Tests the user list that menu button R.id.button1 opens: tapping a row makes that user the
 * session user and opens the profile, and a long press asks before deleting that user. longPress
 * and name address rows by adapter position, so they also work after the list has scrolled. setUp
 * runs Fixtures.boot before each test, so only the users a test creates are listed.
 */
package com.cynerix.goup.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.Fixtures;
import com.cynerix.goup.host.Host;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserListFragmentTest {

	@Before
	public void setUp() throws Exception {
		Fixtures.boot();
	}

	static void longPress(ListView list, int position) throws Exception {
		// ListView keeps child views only for the visible rows, so the adapter position minus the
		// first visible position gives the child index. Without the subtraction, a scrolled list
		// would yield the wrong row or null.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// The listener is called directly with the row, the position and id 0. The idle lets the
		// confirmation dialog appear.
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, 0);
		Host.idle(100);
	}

	static String name(ListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		return ((TextView) row.findViewById(R.id.userName)).getText().toString();
	}

	@Test
	public void listsUsersTapOpensTheProfileLongPressDeletesAfterTheQuestion() throws Exception {
		User ann = Fixtures.user("Ann", null);
		User bob = Fixtures.user("Bob", null);
		MenuScreen s = new MenuScreen(R.id.button1);
		ListView list = (ListView) s.view(R.id.listView);
		assertEquals(2, list.getCount());
		// Rows show first and last name; the fixture supplies the last name.
		assertEquals("Ann Lee", name(list, 0));
		assertEquals("Bob Lee", name(list, 1));

		list.performItemClick(list.getChildAt(0), 0, 0);
		Host.idle(100);
		assertEquals(ann.userID, Session.getInstance().user.userID);
		assertTrue(s.content() instanceof UserFragment);
		assertEquals("Ann", s.text(R.id.nameTextView));

		s.click(s.activity.findViewById(R.id.button1));
		// The list is fetched again because returning through button1 builds a new list view.
		list = (ListView) s.view(R.id.listView);
		longPress(list, 1);
		s.yes();
		assertNull(UserManager.getInstance().loadUser(bob.userID));
		assertEquals(1, list.getCount());
		// Deleting another user leaves the session user unchanged.
		assertEquals(ann.userID, Session.getInstance().user.userID);
	}

	@Test
	public void longPressAfterScrollingDeletesThePressedUser() throws Exception {
		// Creates twelve users, UserA through UserL, so that the list can scroll.
		for (int i = 0; i < 12; i++)
			Fixtures.user("User" + (char) ('A' + i), null);
		MenuScreen s = new MenuScreen(R.id.button1);
		ListView list = (ListView) s.view(R.id.listView);
		// 40 scrolls of 200 px move the list far enough that row 0 is no longer the first child,
		// which the next assertion confirms.
		for (int i = 0; i < 40; i++)
			list.scrollListBy(200);
		Host.idle(100);
		assertTrue(list.getFirstVisiblePosition() > 0);
		String pressed = name(list, 11);

		longPress(list, 11);
		s.yes();
		assertEquals(11, list.getCount());
		// None of the eleven remaining first names may begin the deleted row's text, so the
		// pressed user, not the user whose child index was 11, was removed.
		for (int i = 0; i < list.getCount(); i++)
			assertTrue(!pressed.startsWith(((User) list.getItemAtPosition(i)).firstName));
	}
}
