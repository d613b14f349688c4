/*
 * Stores the app's server-selection switches in private SharedPreferences and reads them back on
 * every call, so nothing is cached in memory. The HTTPS flag lives in its own preference file, and
 * the test and stage flags share another. Each of the two setters for those shared flags also
 * clears the other flag, so after any setter call at most one of them is true. Flags that were
 * never set read as HTTPS on, test off and stage off.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvoria.eReader.HBApplication;

public class ApiURL {


    public static void setHttps(boolean isHttps) {
        HBApplication.getAppContext()
                .getSharedPreferences("Https", Context.MODE_PRIVATE).edit()
                .putBoolean("Https", isHttps).commit();
    }

    public static boolean isHttps() {
        return HBApplication.getAppContext()
                .getSharedPreferences("Https", Context.MODE_PRIVATE)
                .getBoolean("Https", true);
    }

    public static void setTest(boolean test) {
        SharedPreferences sharedPreferences = HBApplication.getAppContext().getSharedPreferences("ApiURL", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("isTest", test).commit();
        // Each commit is a separate synchronous write; forcing isStage off after storing isTest
        // means, for example, that setTest(true) after setStage(true) leaves only isTest set.
        sharedPreferences.edit().putBoolean("isStage", false).commit();
    }

    public static boolean isTest() {
        SharedPreferences sharedPreferences = HBApplication.getAppContext().getSharedPreferences("ApiURL", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("isTest", false);
    }

    public static void setStage(boolean stage) {
        SharedPreferences sharedPreferences = HBApplication.getAppContext().getSharedPreferences("ApiURL", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("isStage", stage).commit();
        sharedPreferences.edit().putBoolean("isTest", false).commit();
    }

    public static boolean isStage() {
        SharedPreferences sharedPreferences = HBApplication.getAppContext().getSharedPreferences("ApiURL", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("isStage", false);
    }
}
