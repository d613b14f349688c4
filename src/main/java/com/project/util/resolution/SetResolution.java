/*
 * Measures the Activity's display and works out scale rates against a reference size and density,
 * along with the diagonal in inches, then saves each value as a float in the private preferences
 * file named by UserData. setDefXY must run before getResolution, which otherwise returns without
 * measuring. isPad is static and reads only the saved diagonal, so it returns false until a
 * diagonal has been stored.
 */
package com.project.util.resolution;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

public class SetResolution {
    public static final String UserData = "MdbsUserData";
    public static final String PixelX = "mdbsPixel_x";
    public static final String PixelY = "mdbsPixel_y";
    public static final String PixelDpi = "mdbsPixelDpi";

    public static final String RateX = "mdbsRateX";
    public static final String RateY = "mdbsRateY";
    public static final String RateDpi = "mdbsRateDpi";
    public static final String Inch = "mdbsInch";

    private int defX = -1 , defY = -1 , defDpi = -1;

    private float pixelX, pixelY, rateX, rateY, rateDpi;
    private double inch;

    public void setDefXY(int defaultX, int defaultY) {
        defX = defaultX;
        defY = defaultY;
    }

    public void setDefDpi(int defaultDpi) {
        defDpi = defaultDpi;
    }

    public static boolean isPad(Context context){
        SharedPreferences spf = context.getSharedPreferences(UserData, Context.MODE_PRIVATE);
        return spf.getFloat(Inch, 0.0f) > 9 ;
    }

    public void getResolution(Context context) {
        if (defX == -1 || defY == -1) return;

        DisplayMetrics dm = new DisplayMetrics();
        // The context must be an Activity, because any other Context fails this cast with a
        // ClassCastException.
        Activity ac = (Activity) context;
        ac.getWindowManager().getDefaultDisplay().getMetrics(dm);

        pixelX = dm.widthPixels;
        pixelY = dm.heightPixels;

        // pixelX is a float, so this is float division: 1080 pixels against a reference width of
        // 720 gives 1.5.
        rateX = pixelX / defX;
        rateY = pixelY / defY;

        int def = defDpi ;
        float px = dm.densityDpi;
        rateDpi = px / def;

        // screen diagonal in inches
        double v1 = Math.pow(pixelX, 2) + Math.pow(pixelY, 2);
        double v2  = Math.pow(v1, 0.5);
        // For example, 1080 by 1920 pixels at 480 dpi gives a diagonal of about 2203 pixels, which
        // is about 4.59 inches.
        inch = v2 / px ;

        SharedPreferences.Editor editor = ac.getSharedPreferences(UserData, Context.MODE_PRIVATE) .edit();
        editor.putFloat(PixelX, pixelX);
        editor.putFloat(PixelY, pixelY);
        editor.putFloat(PixelDpi, px);
        editor.putFloat(RateX, rateX);
        editor.putFloat(RateY, rateY);
        editor.putFloat(RateDpi, rateDpi);
        editor.putFloat(Inch, Float.valueOf(String.valueOf(inch)));
        // commit writes synchronously, so the values are stored before this method returns.
        editor.commit();
    }
}
