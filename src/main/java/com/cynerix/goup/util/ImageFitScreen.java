/*
 * ImageView that keeps one bitmap of its own. The three-argument setImageBitmap builds a filtered
 * bitmap from bm through the matrix, shows it and moves the view to x, y, releasing the bitmap it
 * held before.
 */
package com.cynerix.goup.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows a bitmap scaled by a matrix at a given place on the screen.
 */
public class ImageFitScreen extends ImageView {
	private Bitmap bitmap;

	public ImageFitScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageBitmap(Bitmap bm, float x, float y, Matrix m) {
		releaseImageBitmap();
		bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
		setImageBitmap(bitmap);
		setX(x);
		setY(y);
	}

	public void releaseImageBitmap() {
		// The view lets go of the bitmap before it is recycled, so it never draws a recycled
		// bitmap.
		setImageBitmap(null);
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
}
