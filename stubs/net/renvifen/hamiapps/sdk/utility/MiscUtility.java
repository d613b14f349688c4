// Stand-in for net.renvifen.hamiapps.sdk.utility.MiscUtility (app-store SDK helper): device helpers.
package net.renvifen.hamiapps.sdk.utility;

import android.content.Context;

public class MiscUtility {

	/** Screen width in pixels. */
	public static int getDisplayWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
