/*
 * Checks the call and SMS forwarding and the periodic sync rounds of CallMonitorService against a
 * Band that records every frame the phone writes. setUp boots the app, ties the user to the band
 * and installs two contacts. It then lets the launcher run the service until its first round
 * connects, and clears band.written so each test counts only its own frames. clockAt changes the
 * JVM-wide default time zone, so tearDown puts the saved zone back.
 */
package com.cynerix.goup.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.cynerix.goup.Fixtures;
import com.cynerix.goup.host.Band;
import com.cynerix.goup.host.Contacts;
import com.cynerix.goup.host.Host;
import com.cynerix.goup.host.Launcher;
import com.cynerix.goup.manager.ActivityManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.NotificationInfo;
import com.cynerix.goup.util.AndUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CallMonitorServiceTest {
	Band band;
	TelephonyManager phone;
	TimeZone zone = TimeZone.getDefault();

	/** Sets the default time zone so that the local clock reads hour:minute now. */
	static void clockAt(int hour, int minute) {
		// The offset is the gap from the current UTC time of day to the wanted time, folded into
		// plus or minus half a day. At 20:00 UTC, clockAt(12, 0) gives (43,200,000 − 72,000,000) %
		// 86,400,000 = −28,800,000, a zone eight hours behind. At 23:00 UTC, clockAt(1, 0) gives
		// −79,200,000, which is below minus half a day and so becomes +7,200,000, two hours ahead.
		long day = 24 * 3600000L, offset = ((hour * 60L + minute) * 60000L - System.currentTimeMillis() % day) % day;
		TimeZone.setDefault(new SimpleTimeZone((int) (offset < -day / 2 ? offset + day : offset > day / 2 ? offset - day : offset), "Clock"));
	}

	/** Text of a call or message frame: header, length, the text. */
	static String text(byte[] frame) {
		// Byte 1 holds the text length and the text starts at byte 2. A length that runs past the
		// frame makes the String constructor throw.
		return new String(frame, 2, frame[1], StandardCharsets.US_ASCII);
	}

	/** The launcher starts the service; its first round finds and connects the user's band. */
	@Before
	public void setUp() throws Exception {
		Fixtures.boot();
		band = new Band("C0:FF:EE:00:00:01");
		Fixtures.user("Ann", band);
		Contacts.install().add("Alice", "5551234").add("Bob", "5557777");
		phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		Launcher.startWithPermissionsAllowed();
		Host.idle(3000);
		band.written.clear();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void ringingSendsTheCallersNameOrNumberAndIdleOrOffHookEndsTheCall() throws Exception {
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550000");
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		// With caller ID turned off in the session, the last ring must write nothing, which is why
		// four frames are expected.
		Session.getInstance().notificationInfo.setWithType(NotificationInfo.NotificationType.CALLER_ID, false);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		Host.idle(300);

		assertEquals(4, band.written.size());
		assertEquals("Alice", text(band.written.get(0)));
		// The end-of-call frame is compared whole, so it must be exactly these 20 ASCII bytes,
		// trailing spaces included.
		assertEquals("INCOMING CALL END   ", new String(band.written.get(1), StandardCharsets.US_ASCII));
		assertEquals("5550000", text(band.written.get(2)));
		assertEquals("INCOMING CALL END   ", new String(band.written.get(3), StandardCharsets.US_ASCII));
	}

	@Test
	public void withoutAContactsProviderTheCallersNumberIsSent() throws Exception {
		// Registering null under the contacts authority leaves no provider to look the number up
		// in, so 5551234 is sent as digits instead of as a contact name.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, null);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		Host.idle(300);

		assertEquals("5551234", text(band.written.get(0)));
	}

	@Test
	public void receivedSmsSendsItsSenderAndText() throws Exception {
		// An SMS-DELIVER PDU from 5557777, its text in UCS-2.
		byte[] head = {0, 4, 7, (byte) 0x81, 0x55, 0x75, 0x77, (byte) 0xF7, 0, 8, 0x42, 0x30, 0x50, 0x21, 0, 0, 0, 16};
		byte[] pdu = Arrays.copyOf(head, head.length + 16);
		// Eight characters in UTF-16BE make the 16 bytes appended after the header. The sender
		// 5557777 is one of the contacts installed in setUp.
		System.arraycopy("Hi there".getBytes(StandardCharsets.UTF_16BE), 0, pdu, head.length, 16);
		Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[] {pdu});
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
		Host.idle(300);

		assertEquals(1, band.written.size());
		assertEquals("Bob:Hi there", text(band.written.get(0)));
	}

	@Test
	public void roundsReconnectTheFreeBandAndSyncAtTheNamedHours() throws Exception {
		assertTrue(DeviceManager.getInstance().isConnected());
		band.days.add(new Band.Day(2024, 3, 5).hour(9, 1200, 900, 50));
		clockAt(12, 0);
		// With the clock at 12:00, a round within these 32 seconds must pull the day's 1200 steps
		// from the band into ActivityManager.
		Host.idle(32000);
		assertEquals(1200, steps(5));

		// A screen that holds the connection keeps the rounds out.
		Session.getInstance().connectionHost = Session.ConnectionHost.HOME;
		band.days.add(new Band.Day(2024, 3, 6).hour(9, 500, 400, 20));
		Host.idle(61000);
		assertEquals(0, steps(6));
	}

	@Test
	public void aDestroyedServiceForwardsAndSyncsNoMore() throws Exception {
		Host.service(CallMonitorService.class).onDestroy();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		band.days.add(new Band.Day(2024, 3, 5).hour(9, 1200, 900, 50));
		clockAt(12, 0);
		Host.idle(32000);

		assertTrue(band.written.isEmpty());
	}

	static int steps(int march) {
		return ActivityManager.getInstance().getDailyActivityInfo(
				AndUtils.getDateByInt(2024, 3, march, Session.getInstance().appTimeZone), 1).steps;
	}
}
