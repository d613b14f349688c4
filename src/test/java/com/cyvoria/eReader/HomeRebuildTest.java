/*
 * Logs a member in through MemberJoinsTest's loggedIn, moves from the home tab to the mission tab
 * and back with footer clicks, letting the app's clock run after each, then checks that a
 * MainPageFragmentV5 is found again and has reached the resumed state.
 */
package com.cyvoria.eReader;

import static com.cyvoria.eReader.MemberJoinsTest.*;
import static com.cyvoria.eReader.StartApp.idle;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import androidx.fragment.app.FragmentActivity;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After login the member goes to another tab and back: the home tab is built again without a crash. */
@RunWith(RobolectricTestRunner.class)
public class HomeRebuildTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void homeTabRebuildsAfterLogin() throws InterruptedException {
		Activity main = loggedIn();
		main.findViewById(R.id.main_footer_mission_btn).performClick();
		// Time passes on the app's own clock so the switch to the mission tab completes before
		// home is clicked.
		idle(Duration.ofSeconds(2));
		main.findViewById(R.id.main_footer_home_btn).performClick();
		idle(Duration.ofSeconds(3));
		MainPageFragmentV5 home = fragment((FragmentActivity) main, MainPageFragmentV5.class);
		assertNotNull(home);
		// Being found is not enough: the rebuilt home must have gone through its whole lifecycle
		// to resumed.
		assertTrue(home.isResumed());
	}

}
