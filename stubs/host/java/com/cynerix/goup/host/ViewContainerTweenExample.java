// An example of ViewContainerAccessor's use (nothing in the app registers it): the accessor is
// registered with the Universal Tween Engine, and a tween moves a ViewContainer to a place, one
// frame every 16 ms on the main thread.
package com.cynerix.goup.host;

import android.os.Handler;
import android.os.Looper;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import com.cynerix.goup.activity.ViewContainer;
import com.cynerix.goup.activity.ViewContainerAccessor;

public class ViewContainerTweenExample {
	static {
		Tween.registerAccessor(ViewContainer.class, new ViewContainerAccessor());
	}

	private final TweenManager manager = new TweenManager();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			manager.update(16);
			if (manager.size() > 0)
				handler.postDelayed(this, 16);
		}
	};

	/** Moves view from where it is to (x, y) in ms milliseconds. */
	public void moveTo(ViewContainer view, float x, float y, int ms) {
		Tween.to(view, ViewContainerAccessor.POSITION_XY, ms).target(x, y).start(manager);
		handler.postDelayed(frame, 16);
	}
}
