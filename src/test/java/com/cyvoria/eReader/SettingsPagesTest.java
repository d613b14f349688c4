package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import androidx.fragment.app.Fragment;
import com.cyvoria.eReader.fragment.setting.NotifyManagementFragment;
import com.cyvoria.eReader.fragment.setting.PersonalAreaStorageLimitFragment;
import com.cyvoria.eReader.fragment.setting.SettingFragmentV5;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings, opened from the footer: a toggle, the storage and notify pages, "update book list" (the 18+ password: AdultCategoryGateTest). */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	/** The user taps the footer's Settings button. */
	static MainActivityV5 openSettings() {
		MainActivityV5 main = (MainActivityV5) launch(Duration.ofSeconds(15), true);
		main.findViewById(R.id.main_footer_setting_btn).performClick();
		idle(Duration.ofSeconds(2));
		assertTrue(main.getCurrentContentFragment() instanceof SettingFragmentV5);
		return main;
	}

	/** The page the row opened, resumed and laid out on the screen. */
	static <T extends Fragment> T opened(MainActivityV5 main, int row, Class<T> page) {
		main.findViewById(row).performClick();
		idle(Duration.ofSeconds(2));
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (page.isInstance(f) && f.isResumed()) {
				assertTrue(f.getView().isShown() && f.getView().getHeight() > 0);
				return page.cast(f);
			}
		}
		throw new AssertionError(page.getSimpleName() + " not shown");
	}

	@Test
	public void ePaperToggleChangesItsSetting() {
		MainActivityV5 main = openSettings();
		assertTrue(StartApp.texts(main).contains(main.getString(R.string.layouts_setting_epaper_mode)));
		boolean before = UserPreferencesManager.getInstance().getPrefEPaperMode();
		main.findViewById(R.id.btn_click_epaper_mode).performClick();
		idle(Duration.ofSeconds(1));
		assertEquals(!before, UserPreferencesManager.getInstance().getPrefEPaperMode());
		assertEquals(before, UserPreferencesManager.getInstance().getPrefPageTurningAnimation());
	}

	@Test
	public void storageAndNotifyManagementPagesShow() throws InterruptedException {
		MainActivityV5 main = openSettings();
		PersonalAreaStorageLimitFragment storage = opened(main, R.id.rl_memory_management, PersonalAreaStorageLimitFragment.class);
		assertTrue(StartApp.texts(main).contains("空間管理"));
		assertTrue(storage.getView().findViewById(R.id.delete_all).isShown());
		main.getSupportFragmentManager().popBackStack();
		idle(Duration.ofSeconds(2));
		Thread.sleep(600); // Settings drops a tap within 500 ms (wall clock) of the one before

		NotifyManagementFragment notify = opened(main, R.id.rl_notify_management, NotifyManagementFragment.class);
		assertTrue(StartApp.texts(main).contains(main.getString(R.string.setting_page_notify_management)));
		View unread = notify.getView().findViewById(R.id.btn_notify_unread);
		assertTrue(unread.isShown() && unread.getHeight() > 0);
	}

	@Test
	public void updateBookListReactsToATap() {
		MainActivityV5 main = openSettings();
		View spinner = main.findViewById(R.id.iv_update_booklist);
		assertNotEquals(View.VISIBLE, spinner.getVisibility());
		main.findViewById(R.id.rl_update_booklist).performClick();
		idle(Duration.ofMillis(100));
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertNotNull(spinner.getAnimation());
	}
}
