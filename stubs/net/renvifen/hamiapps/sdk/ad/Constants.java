// Stand-in for net.renvifen.hamiapps.sdk.ad.Constants (app-store SDK): its debug-log switch, off as in a release build.
package net.renvifen.hamiapps.sdk.ad;

public class Constants {
	public static final boolean LOG_DEBUG = false;
}
