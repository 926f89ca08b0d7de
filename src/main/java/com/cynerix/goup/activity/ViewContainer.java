/*
 * A FrameLayout made from code only; without an AttributeSet constructor, XML layouts cannot
 * inflate it.
 */
package com.cynerix.goup.activity;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A view group that the Tween Engine moves through ViewContainerAccessor.
 */
public class ViewContainer extends FrameLayout {
	public ViewContainer(Context context) {
		super(context);
	}
}
