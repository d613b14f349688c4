// Stand-in for net.adways.appdriver.sdk.compress.a (offer-wall ad SDK core, not rebuilt): shows no offers; the offer-wall layout is empty.
package net.adways.appdriver.sdk.compress;

import android.app.Activity;
import android.widget.FrameLayout;

public class a {
	private static final a INSTANCE = new a();

	public static a a() {
		return INSTANCE;
	}

	public static FrameLayout a(Activity activity, int appid, String mid) {
		return new FrameLayout(activity);
	}

	public void a_4(Activity activity, int appid, String session) {
	}

	public void b(Activity activity, int appid, String session) {
	}

	public void c(Activity activity, int appid, String mid) {
	}

	public void b(Activity activity, int appid, String mid, int segno) {
	}

	public void a(Activity activity, int appid, String mid, int segno) {
	}

	public void a(Activity activity, int appid, String mid, String tid, int segno, String eventid, String icon_id) {
	}
}
