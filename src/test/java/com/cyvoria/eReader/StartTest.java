package com.cyvoria.eReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import androidx.fragment.app.Fragment;
import com.cyvoria.eReader.activity.NavigationActivity;
import com.cyvoria.eReader.fragment.MainFooterFragmentV5;
import com.cyvoria.eReader.fragment.MainHeaderFragmentV5;
import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.launch;

import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start from the launcher icon: through Splash and the first-run guide to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	private static <T extends Fragment> T find(Activity a, Class<T> type) {
		for (Fragment f : ((MainActivityV5) a).getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) return type.cast(f);
		}
		return null;
	}

	@Test
	public void launcherReachesMainActivityWithHeaderAndFooter() {
		assertTrue(launch(Duration.ofSeconds(10), false) instanceof NavigationActivity);
		Activity top = launch(Duration.ofSeconds(15), false); // a later run: no guide
		assertTrue(top.getClass().getName(), top instanceof MainActivityV5);
		assertNotNull(find(top, MainHeaderFragmentV5.class));
		MainFooterFragmentV5 footer = find(top, MainFooterFragmentV5.class);
		assertNotNull(footer.getListener());
		assertEquals(1, footer.getCurrentPosition());
	}
}
