/*
 * Static entry points that pass their arguments unchanged into a. Six of them call the instance
 * returned by a.a(), and getOfferWallLayout calls a static overload. The class holds no state of
 * its own beyond its constants.
 */
package net.adways.appdriver.sdk;

import android.app.Activity;
import android.widget.FrameLayout;

import net.adways.appdriver.sdk.compress.a;

public final class ADAService {

	/**
	 * Unlike the other constants this field is not final, so any code can reassign the request
	 * code at run time.
	 */
	public static int REWARD_ACTIVITY_REQUEST_CODE = 8595;
	public static final int REWARD_ACTIVITY_SUCCESS = 1;
	public static final int REWARD_ACTIVITY_FAILD = 0;
	public static final int MODE_REWORD = 0;
	public static final int MODE_PROMOTION = 1;
	public static final int MODE_GYRO = 2;
	public static final String REWARD_PORTRAIT = "portrait";
	public static final String REWARD_LANDSCAPE = "landscape";

	public static void setup(Activity activity, int appid, String session) {
		a.a().a_4(activity, appid, session);
	}

	public static void setupInSandbox(Activity activity, int appid, String session) {
		// Takes the same arguments as setup but calls b instead of a_4.
		a.a().b(activity, appid, session);
	}

	public static void openOfferWall(Activity activity, int appid, String mid) {
		a.a().c(activity, appid, mid);
	}

	public static void executeDirectClick(Activity activity, int appid, String mid, int segno) {
		a.a().b(activity, appid, mid, segno);
	}

	public static FrameLayout getOfferWallLayout(Activity activity, int appid, String mid) {
		// The value of a.a() is discarded here, and the layout comes from the static
		// three-argument a overload.
		a.a();
		return a.a(activity, appid, mid);
	}

	public static void openOfferWallDetail(Activity activity, int appid, String mid, int segno) {
		a.a().a(activity, appid, mid, segno);
	}

	public static void openOfferWallItemOption(Activity activity, int appid, String mid, String tid,
			int segno, String eventid, String icon_id) {
		a.a().a(activity, appid, mid, tid, segno, eventid, icon_id);
	}
}
