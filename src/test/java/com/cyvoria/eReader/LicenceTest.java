/*
 * Each store flavour's licence-check activity is built and then idled, and the test asserts that
 * it has finished and started no next activity; the device is set up once for the class.
 */
package com.cyvoria.eReader;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import com.weldevan.eReader.login.CheckLicense;
import com.weldevan.eReader.login.CheckSamsungLicense;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The store flavours' licence checks: a refused licence finishes the check without starting the app. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	/**
	 * The activity goes through its full setup, then StartApp.idle gives it two seconds so the
	 * check's answer can arrive before the two checks run.
	 */
	private static void assertRefused(Class<? extends Activity> check) {
		Activity a = Robolectric.buildActivity(check).setup().get();
		StartApp.idle(Duration.ofSeconds(2));
		assertTrue(check.getSimpleName(), a.isFinishing());
		assertNull(check.getSimpleName(), shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void refusedLicenceStartsNeitherLoginNorSplash() {
		// Each message carries the class's simple name, so a failure shows which flavour started
		// something.
		assertRefused(CheckLicense.class);
		assertRefused(CheckSamsungLicense.class);
	}
}
