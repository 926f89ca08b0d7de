// The host's part under Robolectric: what Android does around the app and Robolectric leaves out.
// It starts each run as a new process would (no singletons left from an earlier one), creates the
// app's services when the app starts or binds them, and lets time pass on the main thread.
package com.cynerix.goup.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.cynerix.goup.ble.BLEService;

import no.nordicsemi.android.nrftoolbox.proximity.ProximityService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public final class Host {
	private static final String[] SINGLETONS = {"manager.Session", "manager.UserManager", "manager.DeviceManager",
			"manager.RegistrationManager", "manager.NotificationInfoManager", "manager.ActivityManager",
			"manager.RunManager", "manager.SleepManager", "manager.FtpManager", "manager.SettingsManager",
			"manager.ConnectionManager", "manager.HostLocationManager", "manager.DeviceInfoManager", "db.GoUpDB",
			"profile.ProfileFactory"};
	private static final Map<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();
	private static Intent last;

	private Host() {
	}

	/**
	 * A new process: no singleton of an earlier run, Bluetooth on, the app's Bluetooth permissions
	 * allowed, the phone's media provider in place, and the Bluetooth services ready to bind.
	 */
	public static void boot() throws ReflectiveOperationException {
		for (String name : SINGLETONS) {
			Field instance = Class.forName("com.cynerix.goup." + name).getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		services.clear();
		last = null;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		service(ProximityService.class);
		service(BLEService.class);
	}

	/** Creates the service, as Android does on the first start or bind, so that binding finds it. */
	public static <T extends Service> T service(Class<T> type) {
		ServiceController<?> controller = services.get(type.getName());
		if (controller == null) {
			// Services made here stay alive until boot clears the map, whereas Android destroys a
			// service once it is neither started nor bound.
			controller = Robolectric.buildService(type).create();
			services.put(type.getName(), controller);
			Service service = controller.get();
			Intent intent = new Intent(service, type);
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
					intent.getComponent(), service.onBind(intent));
		}
		return type.cast(controller.get());
	}

	/**
	 * A device picker's answer, which the app asks nobody for: the address under
	 * BluetoothDevice.EXTRA_DEVICE as the result of request 1 (REQUEST_SELECT_DEVICE).
	 */
	public static void pickDevice(Activity activity, String address) {
		shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK,
				new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, address));
	}

	/** Lets ms milliseconds pass, handing each service start the app asked for to its service. */
	@SuppressWarnings("unchecked")
	public static void idle(long ms) throws ClassNotFoundException {
		for (long t = 0; t <= ms; t += 50) {
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				// Robolectric also lists each bind; the app binds with the intent it just started.
				boolean bind = intent.filterEquals(last) && String.valueOf(intent.getExtras()).equals(String.valueOf(last.getExtras()));
				last = bind ? null : intent;
				if (bind)
					continue;
				service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
				// Every start goes in with flags 0 and start id 1, whereas Android raises the
				// start id by one on each start, so a service that calls stopSelf(startId) sees no
				// difference between starts here.
				services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, 1);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
