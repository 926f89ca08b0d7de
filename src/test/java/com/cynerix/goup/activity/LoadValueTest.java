/*
 * Exercises LoadValue's three buttons (sync, save and load) against MainData's static SLEEP, DAILY
 * and RUN maps and a data.txt file in the public downloads folder. The sync test shows that
 * syncing the same band twice stores each record once, and that a saved file loads back both
 * nights. The other test writes a file by hand whose DAILY map holds a list, and expects load to
 * read nothing from it. loaded collects what load logged.
 */
package com.cynerix.goup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.ViewGroup;

import com.cynerix.goup.Fixtures;
import com.cynerix.goup.MainActivityTest;
import com.cynerix.goup.ble.BLEData_Daily;
import com.cynerix.goup.ble.BLEData_Run;
import com.cynerix.goup.ble.BLEData_Sleep;
import com.cynerix.goup.host.Band;
import com.cynerix.goup.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class LoadValueTest {
	static final String ADDRESS = "C0:FF:EE:00:00:03";
	static final String LOADED = "OKOKOKOKOKOKOKOKOKOOKOK";
	LoadValue screen;
	ViewGroup buttons;
	File file;

	@Before
	public void setUp() throws Exception {
		Fixtures.boot();
		// The maps are static, so they are emptied to keep records from an earlier test out of the
		// counts.
		MainData.SLEEP.clear();
		MainData.DAILY.clear();
		MainData.RUN.clear();
		screen = Robolectric.buildActivity(LoadValue.class).setup().get();
		Host.idle(100);
		// The buttons sit in the first child of the content view, in the order sync, save, load.
		buttons = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "data.txt");
	}

	/** What loadSth logged of each night it read (its start day), leaving out the id lines. */
	static TreeSet<String> loaded() {
		TreeSet<String> days = new TreeSet<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LOADED))
			if (!item.msg.contains("[B"))
				days.add(item.msg);
		return days;
	}

	@Test
	public void syncPutsEveryRecordIntoMainDataOnceAndSaveAndLoadKeepThem() throws Exception {
		Band band = new Band(ADDRESS);
		MainActivityTest.records(band);
		band.sleeps.add(new Band.Sleep(2024, 3, 5, 22, 0, 30, 1, 1));
		band.days.add(new Band.Day(2024, 3, 6).hour(9, 7000, 65000, 20));
		buttons.getChildAt(0).performClick();
		Host.pickDevice(screen, ADDRESS);
		Host.idle(3000);
		// A second sync of the same records must leave the map sizes unchanged.
		Host.pickDevice(screen, ADDRESS);
		Host.idle(3000);

		// records gives one night, one run and one day; the extra night and day added here make
		// two of each.
		assertEquals(2, MainData.SLEEP.size());
		assertEquals(2, MainData.DAILY.size());
		TreeSet<Long> distances = new TreeSet<Long>();
		for (BLEData_Daily day : MainData.DAILY.values())
			distances.add(day.Get_distance());
		assertEquals("[900, 65000]", distances.toString());
		BLEData_Run run = MainData.RUN.values().iterator().next();
		assertEquals(1, MainData.RUN.size());
		assertEquals(4500, run.Get_step());
		assertEquals(300, run.Get_calories());

		file.delete();
		buttons.getChildAt(1).performClick();
		assertTrue(file.exists());
		ShadowLog.clear();
		buttons.getChildAt(2).performClick();
		// One entry per night, for the start days 4 and 5.
		assertEquals("[THIS IS got 4, THIS IS got 5]", loaded().toString());
	}

	@Test
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void loadRefusesAFileWithAClassOutsideItsAllowList() throws Exception {
		SaveObject saved = new SaveObject();
		BLEData_Sleep night = new BLEData_Sleep();
		night.Set_Data_1st_Packet(new byte[] {0, 22, 4, 3, 24, 0, 6, 5, 3, 24, 1, 1, 0});
		saved.SLEEP = new HashMap<String, BLEData_Sleep>();
		saved.SLEEP.put("night", night);
		// A raw map lets an ArrayList go where DAILY values belong, so the file holds a class that
		// load refuses.
		saved.DAILY = new HashMap();
		((HashMap) saved.DAILY).put("list", new ArrayList<String>());
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		out.writeObject(saved);
		out.close();

		buttons.getChildAt(2).performClick();
		// Nothing is logged, not even the valid night, so the whole file is refused.
		assertTrue(loaded().isEmpty());
	}
}
