// The host's part of the start: it plays Android's role for the app's launcher under Robolectric.
// It starts StartActivity, answers each permission request with Allow, lets Host create the
// services the app starts, opens the next screen, prints its name and saves a picture of it under target/.
package com.cynerix.goup.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.cynerix.goup.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	/** Starts the launcher activity and allows every permission it asks for, one request at a time. */
	public static StartActivity startWithPermissionsAllowed() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		PermissionsRequest handled = null;
		PermissionsRequest request;
		while ((request = shadowOf(start).getLastRequestedPermission()) != null && request != handled) {
			handled = request;
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
			int[] results = new int[request.requestedPermissions.length];
			Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
			// The result is delivered at once, inside this loop, whereas Android delivers it only
			// after the permission dialog closes, with the activity paused while the dialog shows.
			start.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return start;
	}

	@Test
	public void start() throws Exception {
		StartActivity start = startWithPermissionsAllowed();
		Host.idle(100);
		Intent next = shadowOf(start).getNextStartedActivity();
		Class<?> type = Class.forName(next.getComponent().getClassName());
		Activity shown = Robolectric.buildActivity(type.asSubclass(Activity.class), next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("On screen: " + shown.getClass().getName());
		View decor = shown.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		String path = "target/" + shown.getClass().getSimpleName() + ".png";
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + path);
	}
}
