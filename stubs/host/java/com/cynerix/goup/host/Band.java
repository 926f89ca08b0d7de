// Stand-in for the fitness band (a device, not a rebuild of its firmware). Under Robolectric's
// Bluetooth shadows it advertises the band's service, accepts the GATT link, offers the band's
// characteristics and answers each frame the phone writes with the packets the app parses, built
// from what it holds: model and version, settings, day, sleep and run records, strides, battery.
package com.cynerix.goup.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class Band {

	/** The band's settings, as the three settings packets carry them. */
	public static class Settings {
		public int[] clock = {24, 1, 1, 0, 0, 0};
		public int timeFormat, display = 5, distanceUnit = 1, gender = 1, age = 30, height = 170, weight = 65, idleOn;
		public int flags, bedHour = 22, bedMinute, wakeHour = 7, wakeMinute, window = 20, goalSleepHour = 8,
				goalSleepMinute, steps = 10000, calories = 2000, idleHour = 1, idleMinute;
		public int hourlyAlert, alertStartHour, alertStartMinute, alertEndHour, alertEndMinute, heightInch = 67,
				weightLb = 143, location, goalDistance = 5000;

		int[] packet(int i) {
			if (i == 0)
				return new int[] {clock[0], clock[1], clock[2], clock[3], clock[4], clock[5], timeFormat, display,
						distanceUnit, gender, age, height, weight & 0xFF, weight >> 8, idleOn};
			if (i == 1)
				return new int[] {flags, bedHour, bedMinute, wakeHour, wakeMinute, window, goalSleepHour, goalSleepMinute,
						steps & 0xFF, (steps >> 8) & 0xFF, steps >> 16, calories & 0xFF, calories >> 8, idleHour, idleMinute};
			return new int[] {hourlyAlert, alertStartHour, alertStartMinute, alertEndHour, alertEndMinute, heightInch,
					weightLb & 0xFF, weightLb >> 8, location, 1, goalDistance & 0xFF, goalDistance >> 8, 0, 0, 0};
		}

		/** Takes the values of a SET frame: "SET", 15 values, the packet number, FF. */
		void set(byte[] frame) {
			int[] v = new int[15];
			for (int k = 0; k < 15; k++)
				v[k] = frame[3 + k] & 0xFF;
			if (frame[18] == 0) {
				clock = Arrays.copyOf(v, 6);
				timeFormat = v[6]; display = v[7]; distanceUnit = v[8]; gender = v[9]; age = v[10]; height = v[11];
				weight = v[12] | v[13] << 8; idleOn = v[14];
			} else if (frame[18] == 1) {
				flags = v[0]; bedHour = v[1]; bedMinute = v[2]; wakeHour = v[3]; wakeMinute = v[4]; window = v[5];
				goalSleepHour = v[6]; goalSleepMinute = v[7]; steps = v[8] | v[9] << 8 | v[10] << 16;
				calories = v[11] | v[12] << 8; idleHour = v[13]; idleMinute = v[14];
			} else {
				hourlyAlert = v[0]; alertStartHour = v[1]; alertStartMinute = v[2]; alertEndHour = v[3];
				alertEndMinute = v[4]; heightInch = v[5]; weightLb = v[6] | v[7] << 8; location = v[8];
				goalDistance = v[10] | v[11] << 8;
			}
		}
	}

	/** One day of activity: steps, distance (m) and calories per hour of the day. */
	public static class Day {
		public final int year, month, day;
		public int activeMinutes;
		public final int[] steps = new int[24], distance = new int[24], calories = new int[24];

		public Day(int year, int month, int day) {
			this.year = year;
			this.month = month;
			this.day = day;
		}

		public Day hour(int hour, int steps, int distance, int calories) {
			this.steps[hour] = steps;
			this.distance[hour] = distance;
			this.calories[hour] = calories;
			activeMinutes += steps > 0 ? 60 : 0;
			return this;
		}
	}

	/** One night: a sleep state (0 deep, 1 light, 2 awake) per entry of minutesPerEntry minutes. */
	public static class Sleep {
		public final int[] start;
		public final int minutesPerEntry;
		public final int[] states;
		public int sequence = 1, targetMinutes = 480;

		public Sleep(int year, int month, int day, int hour, int minute, int minutesPerEntry, int... states) {
			this.start = new int[] {year, month, day, hour, minute, 0};
			this.minutesPerEntry = minutesPerEntry;
			this.states = states;
		}

		int minutes(int state) {
			int n = 0;
			for (int s : states)
				n += s == state ? minutesPerEntry : 0;
			return n;
		}
	}

	/** One run: its start, one speed (km/h x 10) per minute, and its totals. */
	public static class Run {
		public final int[] start;
		public final int[] speeds;
		public int runNo = 1, restSeconds, steps, distance, calories, exerciseSeconds;

		public Run(int year, int month, int day, int hour, int minute, int second, int... speeds) {
			this.start = new int[] {year, month, day, hour, minute, second};
			this.speeds = speeds;
			this.exerciseSeconds = speeds.length * 60;
		}
	}

	public final BluetoothDevice device;
	public String model = "M13-1521";
	public int version = 125;
	public int[] made = {2015, 3, 14};
	public int packageKey = 7, key1 = 1234, key2 = 5678, key3 = 42;
	public int batteryLevel = 80;
	public String modelNumber = "BLE-2.1";
	public int walkStride = 60, runStride = 90;
	public String username = "";
	public int callerIdOn = 1, smsOn = 1;
	public final Settings settings = new Settings();
	public final List<Day> days = new ArrayList<Day>();
	public final List<Sleep> sleeps = new ArrayList<Sleep>();
	public final List<Run> runs = new ArrayList<Run>();
	/** Every frame the phone wrote, in order. */
	public final List<byte[]> written = new ArrayList<byte[]>();
	public boolean advertising = true;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic read, heartRate;

	public Band(String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName("Timex");
		shadowOf(device).setGattConnectionInterceptor(this::accept);
		handler.post(advertise);
	}

	/** Advertises every half second, with a scan record that lists the band's service. */
	private final Runnable advertise = new Runnable() {
		@Override
		public void run() {
			if (advertising) {
				byte[] record = new byte[31];
				byte[] head = {2, 1, 6, 17, 7};
				System.arraycopy(head, 0, record, 0, head.length);
				UUID uuid = BLEService.NORMAL_COMM_SERVICE_UUID;
				for (int i = 0; i < 8; i++) {
					record[5 + i] = (byte) (uuid.getLeastSignificantBits() >> (8 * i));
					record[13 + i] = (byte) (uuid.getMostSignificantBits() >> (8 * i));
				}
				for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(
						shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()))
					callback.onLeScan(device, -50, record);
			}
			handler.postDelayed(this, 500);
		}
	};

	/** Takes the phone's GATT connection: offers the services, then reports the link up. */
	private void accept(BluetoothGatt g) {
		gatt = g;
		BluetoothGattService comm = new BluetoothGattService(BLEService.NORMAL_COMM_SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		read = notifying(comm, BLEService.NORMAL_READ_CHAR_UUID);
		comm.addCharacteristic(new BluetoothGattCharacteristic(BLEService.NORMAL_WRITE_CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
			@Override
			public boolean setValue(byte[] value) {
				final byte[] frame = value.clone();
				handler.post(() -> receive(frame));
				return super.setValue(value);
			}
		});
		BluetoothGattService heart = new BluetoothGattService(BLEService.HEART_RATE_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		heartRate = notifying(heart, BLEService.HEART_RATE_MEASUREMENT_CHAR_UUID);
		for (BluetoothGattService s : new BluetoothGattService[] {comm, heart,
				readable(BLEService.BATTERY_SERVICE_UUID, BLEService.BATT_CHAR_UUID), readable(BLEService.DEVICE_INFO_SERVICE_UUID, BLEService.MODEL_NUMBER_CHAR_UUID)})
			shadowOf(g).addDiscoverableService(s);
		handler.post(() -> shadowOf(g).notifyConnection(device.getAddress()));
	}

	private BluetoothGattCharacteristic notifying(BluetoothGattService service, UUID uuid) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ);
		c.addDescriptor(new BluetoothGattDescriptor(BLEService.CLIENT_CHAR_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(c);
		return c;
	}

	private BluetoothGattService readable(UUID service, final UUID uuid) {
		BluetoothGattService s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		s.addCharacteristic(new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ,
				BluetoothGattCharacteristic.PERMISSION_READ) {
			@Override
			public byte[] getValue() {
				return uuid.equals(BLEService.MODEL_NUMBER_CHAR_UUID) ? modelNumber.getBytes(StandardCharsets.US_ASCII)
						: new byte[] {(byte) batteryLevel};
			}
		});
		return s;
	}

	/** Sends one 20-byte packet on the read characteristic. */
	public void reply(int... values) {
		send(read, values);
	}

	private void send(BluetoothGattCharacteristic c, int... values) {
		byte[] packet = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			packet[i] = (byte) values[i];
		handler.post(() -> shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, packet));
	}

	/** The band's find-me button: on rings the phone, off stops it. */
	public void findMe(boolean on) {
		reply(frame("FIND", on ? 1 : 0));
	}

	public void heartRate(int bpm) {
		send(heartRate, 0, bpm);
	}

	/** The band drops the link, as when it goes out of reach. */
	public void disconnect() {
		handler.post(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
	}

	private void receive(byte[] f) {
		written.add(f);
		String tag = new String(f, 0, 4, StandardCharsets.US_ASCII);
		if (Arrays.equals(f, BLECommand.Link_Command_Write)) {
			int[] p = new int[20];
			p[0] = p[1] = 0xEE;
			String name = String.format("%-7s", model.substring(1));
			for (int i = 0; i < 7; i++)
				p[2 + i] = name.charAt(i);
			int[] rest = {version, packageKey, key1 & 0xFF, key1 >> 8, key2 & 0xFF, key2 >> 8, made[0] - 2000, made[1],
					made[2], key3 & 0xFF, key3 >> 8};
			System.arraycopy(rest, 0, p, 9, rest.length);
			reply(p);
		} else if (Arrays.equals(f, BLECommand.Get_Setting_Write)) {
			for (int i = 0; i < (version >= 125 ? 3 : 2); i++) {
				int[] p = Arrays.copyOf(settings.packet(i), 20);
				p[17] = i;
				p[18] = p[19] = 0xEE;
				reply(p);
			}
		} else if (tag.startsWith("SET")) {
			settings.set(f);
			reply(f);
		} else if (Arrays.equals(f, BLECommand.Get_All_Daily_Data_Write)) {
			sendDays();
		} else if (Arrays.equals(f, BLECommand.Get_All_Sleep_Data_Write)) {
			sendSleeps();
		} else if (Arrays.equals(f, BLECommand.Get_All_Run_Data_Write)) {
			sendRuns();
		} else if (tag.equals("REGU")) {
			walkStride = f[4] & 0xFF;
			runStride = f[5] & 0xFF;
			reply(frame("REGU", 0, 0, walkStride, runStride));
		} else if (tag.equals("NAME")) {
			username = new String(f, 4, f[19], StandardCharsets.US_ASCII);
			reply(f);
		} else if (tag.equals("SDVC")) {
			callerIdOn = f[5];
			smsOn = f[6];
			reply(f);
		} else if (Arrays.equals(f, BLECommand.Delete_All_Data_Write)) {
			days.clear();
			sleeps.clear();
			runs.clear();
			int[] p = new int[20];
			p[17] = p[18] = 0xFF;
			p[19] = 0xFD;
			reply(p);
		} else if (Arrays.equals(f, BLECommand.End_Connect_BLE_Write)) {
			reply(f);
			handler.post(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
		}
	}

	private void reply(byte[] packet) {
		int[] p = new int[packet.length];
		for (int i = 0; i < p.length; i++)
			p[i] = packet[i] & 0xFF;
		reply(p);
	}

	private static int[] frame(String tag, int... values) {
		int[] p = new int[20];
		for (int i = 0; i < 4; i++)
			p[i] = tag.charAt(i);
		System.arraycopy(values, 0, p, 4, values.length);
		return p;
	}

	private void end(byte[] none, boolean empty) {
		if (empty)
			reply(none);
		int[] p = new int[20];
		Arrays.fill(p, 0xFF);
		reply(p);
	}

	private void sendDays() {
		for (Day d : days) {
			int steps = sum(d.steps), distance = sum(d.distance), calories = sum(d.calories);
			int idle = 24 * 60 - d.activeMinutes;
			reply(d.day, d.month, d.year - 2000, steps, steps >> 8, steps >> 16, distance, distance >> 8, distance >> 16,
					calories, calories >> 8, calories >> 16, 0, d.activeMinutes % 60, d.activeMinutes / 60, idle / 60,
					idle % 60, 0, 0, 0xFA);
			for (int block = 1; block <= 12; block++) {
				int[] p = new int[20];
				for (int k = 0; k < 2; k++) {
					int h = 2 * block - 2 + k, o = 9 * k;
					int[] hour = {d.steps[h], d.steps[h] >> 8, d.distance[h], d.distance[h] >> 8, d.distance[h] >> 16,
							d.distance[h] >> 24, d.calories[h], d.calories[h] >> 8, h};
					System.arraycopy(hour, 0, p, o, 9);
				}
				p[18] = block;
				p[19] = 0xFA;
				reply(p);
			}
		}
		end(BLECommand.Get_None_Date_Data_Read, days.isEmpty());
	}

	private void sendSleeps() {
		for (Sleep s : sleeps) {
			int[] end = after(s.start, s.states.length * s.minutesPerEntry * 60);
			int packets = (s.states.length + 15) / 16;
			reply(s.start[4], s.start[3], s.start[2], s.start[1], s.start[0] - 2000, end[4], end[3], end[2], end[1],
					end[0] - 2000, s.sequence, packets & 0xFF, packets >> 8, s.minutesPerEntry, 0, 0, 0, 0, 0, 0xFC);
			int deep = s.minutes(0), light = s.minutes(1), wake = s.minutes(2), sleep = deep + light;
			reply(sleep % 60, sleep / 60, deep % 60, deep / 60, light % 60, light / 60, wake % 60, wake / 60,
					s.targetMinutes % 60, s.targetMinutes / 60, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0xFC);
			for (int k = 0; k < packets; k++) {
				int[] p = new int[20];
				for (int i = 0; i < 16; i++)
					p[i] = 16 * k + i < s.states.length ? s.states[16 * k + i] : 0x1A;
				p[16] = 0x1A;
				p[17] = (k + 2) >> 8;
				p[18] = k + 2;
				p[19] = 0xFC;
				reply(p);
			}
		}
		end(BLECommand.Get_None_Sleep_Data_Read, sleeps.isEmpty());
	}

	private void sendRuns() {
		for (Run r : runs) {
			int exercise = r.exerciseSeconds;
			int[] end = after(r.start, exercise + r.restSeconds);
			int average = sum(r.speeds) / Math.max(1, r.speeds.length), max = 0;
			for (int s : r.speeds)
				max = Math.max(max, s);
			int packets = (r.speeds.length + 15) / 16;
			reply(r.start[5], r.start[4], r.start[3], r.start[2], r.start[1], r.start[0] - 2000, end[5], end[4], end[3],
					end[2], end[1], end[0] - 2000, 0, 0, 0, r.runNo, 0, 0, 0, 0xFB);
			reply(exercise / 3600, exercise / 60 % 60, exercise % 60, 0, r.restSeconds / 3600, r.restSeconds / 60 % 60,
					r.restSeconds % 60, 0, 0, r.steps, r.steps >> 8, r.steps >> 16, r.steps >> 24, r.distance,
					r.distance >> 8, r.distance >> 16, r.distance >> 24, 0, 1, 0xFB);
			reply(r.calories, r.calories >> 8, r.calories >> 16, r.calories >> 24, average, average >> 8, max, max >> 8,
					packets, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0xFB);
			for (int k = 0; k < packets; k++) {
				int[] p = new int[20];
				for (int i = 0; i < 16; i++)
					p[i] = 16 * k + i < r.speeds.length ? r.speeds[16 * k + i] : 0x1A;
				p[18] = 3 + k;
				p[19] = 0xFB;
				reply(p);
			}
		}
		end(BLECommand.Get_None_Run_Data_Read, runs.isEmpty());
	}

	private static int sum(int[] values) {
		int total = 0;
		for (int v : values)
			total += v;
		return total;
	}

	/** The wall-clock time (year, month, day, hour, minute, second) seconds after start. */
	private static int[] after(int[] start, int seconds) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(start[0], start[1] - 1, start[2], start[3], start[4], start[5]);
		c.add(Calendar.SECOND, seconds);
		return new int[] {c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
	}
}
