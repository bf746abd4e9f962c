/*
 * Static helpers that read the orientation and pixel width from a context's resources.
 */
package com.Minebex.Sobirov.Holimgaqara2021;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that ColumnGridLayoutManager needs to choose its column count.
 */
public final class ScreenUtils
{
	/**
	 * Private so the class is used only through its static methods.
	 */
	private ScreenUtils()
	{
		return;
	} // end constructor

	/**
	 * True only when the configuration reports landscape, so portrait and undefined orientations
	 * both give false.
	 */
	public static boolean isLandscape(Context context)
	{
		return(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	} // end isLandscape

	/**
	 * The display's current width in pixels, which follows the orientation.
	 */
	public static int getScreenWidth(Context context)
	{
		return(context.getResources().getDisplayMetrics().widthPixels);
	} // end getScreenWidth

} // end class ScreenUtils
