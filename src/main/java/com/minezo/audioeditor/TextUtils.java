/*
 * Resolves a theme attribute to a style, then reads that style's textSize in whole pixels and
 * returns it as a float, or -1 when the style sets no size.
 */
package com.minezo.audioeditor;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

public final class TextUtils {

	public static float getFontSize(Context context, int themeAttrId) {
		TypedValue tv = new TypedValue();
		context.getTheme().resolveAttribute(themeAttrId, tv, true);
		int[] textSizeAttr = new int[] { android.R.attr.textSize };
		TypedArray a = context.obtainStyledAttributes(tv.data, textSizeAttr);
		int fontSize = a.getDimensionPixelSize(0, -1);
		a.recycle();
		return fontSize;
	}
}
