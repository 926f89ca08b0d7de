// Stand-in for the SlidingMenu library's SlidingMenu, with the members TabActivity calls: it puts
// the activity's content above a menu layout in the window; showMenu slides the content aside.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int SLIDING_CONTENT = 1;

	private final FrameLayout behind;
	private View above;
	private Drawable shadow;
	private int shadowWidth;
	private int behindOffset;
	private float fadeDegree;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		behind.setVisibility(View.GONE);
		addView(behind);
	}

	/**
	 * Empty here, whereas the library uses the mode to put the menu on the left, the right or both
	 * sides.
	 */
	public void setMode(int mode) {
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		shadow = getResources().getDrawable(resId, null);
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	/**
	 * slideStyle is ignored, whereas the library's SLIDING_WINDOW style moves the whole window
	 * content rather than only android.R.id.content's child.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		if (getParent() != null) {
			throw new IllegalStateException("This SlidingMenu appears to already be attached");
		}
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		above = content.getChildAt(0);
		content.removeView(above);
		addView(above);
		content.addView(this);
	}

	public void setMenu(int layoutResId) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, behind);
	}

	public void showMenu() {
		behind.setVisibility(View.VISIBLE);
		behind.setAlpha(1 - fadeDegree);
		behind.animate().alpha(1);
		above.setTranslationX(getWidth() - behindOffset);
		invalidate();
	}

	public void showContent() {
		behind.setVisibility(View.GONE);
		above.setTranslationX(0);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (shadow != null && above != null && above.getTranslationX() > 0) {
			int left = (int) above.getTranslationX();
			shadow.setBounds(left - shadowWidth, 0, left, getHeight());
			shadow.draw(canvas);
		}
	}
}
