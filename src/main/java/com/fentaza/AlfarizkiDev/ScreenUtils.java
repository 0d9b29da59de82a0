/*
 * Both helpers read the context's current resources, so their answers follow the active
 * configuration, such as rotation for the width.
 */
package com.fentaza.AlfarizkiDev;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen size helpers for ColumnGridLayoutManager.
 */
final class ScreenUtils
{
	/**
	 * A tablet is a screen whose smallest width is 600dp or more.
	 */
	static boolean isTablet(Context context)
	{
		Configuration configuration = context.getResources().getConfiguration();
		// sw800dp gives true and sw360dp false, as the grid tests use.
		return configuration.smallestScreenWidthDp >= 600;
	}

	/**
	 * Display width in pixels, the unit of RecyclerView.getWidth().
	 */
	static int getScreenWidth(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
