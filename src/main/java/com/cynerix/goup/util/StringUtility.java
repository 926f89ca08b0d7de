/*
 * Builds styled text by wrapping each input string in a TextAppearanceSpan with the sans font
 * family, its own style and size, and one shared color list, then joining the pieces.
 * TextUtils.concat keeps each piece's span, so one text view can show segments of mixed style and
 * size in a single label.
 */
package com.cynerix.goup.util;

import android.content.res.ColorStateList;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;

public class StringUtility {


	/**
	 * The typeface arguments are style flags such as Typeface.BOLD, and sizes are in pixels, as
	 * the TextAppearanceSpan constructor takes them.
	 */
	public static CharSequence combineString(ColorStateList colorStateList, String strA,int typefaceA, int sizeA,String strB,int typefaceB, int sizeB) 
	{

		Spannable spanA = new SpannableString(strA);
		Spannable spanB = new SpannableString(strB);
		TextAppearanceSpan appearanceSpanA = 
				new TextAppearanceSpan("sans", typefaceA, sizeA, colorStateList, null);
		TextAppearanceSpan appearanceSpanB = 
				new TextAppearanceSpan("sans", typefaceB, sizeB, colorStateList, null);
		// Each span covers its whole string; exclusive ends mean text later inserted at either
		// edge does not take on the style.
		spanA.setSpan(appearanceSpanA, 0, spanA.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanB.setSpan(appearanceSpanB, 0, spanB.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return TextUtils.concat(spanA,spanB);
	}

	/**
	 * Four-part form of the method above; every segment gets the same color list and font family
	 * and differs only in style and size.
	 */
	public static CharSequence combineString(ColorStateList colorStateList, String strA,int typefaceA,int sizeA,
											 String strB,int typefaceB, int sizeB, String strC,int typefaceC, int sizeC, String strD,int typefaceD, int sizeD)
	{

		Spannable spanA = new SpannableString(strA);
		Spannable spanB = new SpannableString(strB);
		Spannable spanC = new SpannableString(strC);
		Spannable spanD = new SpannableString(strD);

		TextAppearanceSpan appearanceSpanA =
				new TextAppearanceSpan("sans", typefaceA, sizeA, colorStateList, null);
		TextAppearanceSpan appearanceSpanB =
				new TextAppearanceSpan("sans", typefaceB, sizeB, colorStateList, null);
		TextAppearanceSpan appearanceSpanC =
				new TextAppearanceSpan("sans", typefaceC, sizeC, colorStateList, null);
		TextAppearanceSpan appearanceSpanD =
				new TextAppearanceSpan("sans", typefaceD, sizeD, colorStateList, null);

		spanA.setSpan(appearanceSpanA, 0, spanA.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanB.setSpan(appearanceSpanB, 0, spanB.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanC.setSpan(appearanceSpanC, 0, spanC.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanD.setSpan(appearanceSpanD, 0, spanD.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return TextUtils.concat(spanA, spanB, spanC, spanD);
	}

	public static CharSequence formatString(ColorStateList colorStateList, String str, int typeface, int size)
	{
		Spannable span = new SpannableString(str);
		TextAppearanceSpan appearanceSpanA = new TextAppearanceSpan("sans", typeface, size, colorStateList, null);
		// Single-segment form: the styled Spannable itself is returned rather than a concatenated
		// copy.
		span.setSpan(appearanceSpanA, 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

}
