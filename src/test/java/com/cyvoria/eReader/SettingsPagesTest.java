package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.fragment.ShelfCategoryListFragment;
import com.cyvoria.eReader.fragment.setting.NotifyManagementFragment;
import com.cyvoria.eReader.fragment.setting.PersonalAreaStorageLimitFragment;
import com.cyvoria.eReader.fragment.setting.SetPasswordFragmentV5;
import com.cyvoria.eReader.fragment.setting.SettingFragmentV5;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings, opened from the footer: a toggle, the storage and notify pages, the 18+ password, "update book list". */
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
	public void passwordSetInItsPageGatesAnAdultCategory() {
		MainActivityV5 main = openSettings();
		SetPasswordFragmentV5 page = opened(main, R.id.rl_set_password, SetPasswordFragmentV5.class);
		((EditText) page.getView().findViewById(R.id.ed_init_pass)).setText("2468");
		page.getView().findViewById(R.id.btn_init_confirm).performClick();
		idle(Duration.ofSeconds(2));
		assertEquals("2468", UserPreferencesManager.getInstance().get18ProtectMiMa());
		assertTrue(!page.isAdded());

		// The category list offers an 18+ category (the catalogue has none, so the list is handed one) and the user taps it.
		BookShelfTabItem adult = new BookShelfTabItem();
		adult.typeId = BookDBManager.BOOK_CATEGORY_18X_IDS[0];
		adult.typeName = "18+";
		main.showShelfCategoryList();
		BookShelfTabItem fiction = new BookShelfTabItem();
		fiction.typeId = "101";
		fiction.typeName = "Fiction";
		main.setShelfCategoryList(ShelfCategoryListFragment.CATEGORY_TYPE.CLOUD, new ArrayList<>(List.of(fiction, adult)), "");
		idle(Duration.ofSeconds(1));
		GridView grid = main.findViewById(R.id.category_list);
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.category_text).performClick();
		idle(Duration.ofSeconds(1));
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("KollectDialogFragment");
		assertNotNull("password asked", dialog);
		EditText pass = dialog.getView().findViewById(R.id.ed_pass_for_check);
		String pkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg().first;

		pass.setText("1357");
		dialog.getView().findViewById(R.id.kollect_dailog_btn_right).performClick();
		idle(Duration.ofSeconds(1));
		assertTrue(dialog.isAdded());
		assertEquals(0xFFB01D00, pass.getCurrentTextColor());
		assertNotEquals(adult.typeId, UserPreferencesManager.getInstance().getCloudLastSelectedTypeId(pkg));

		pass.setText("2468");
		dialog.getView().findViewById(R.id.kollect_dailog_btn_right).performClick();
		idle(Duration.ofSeconds(1));
		assertTrue(!dialog.isAdded());
		assertEquals(adult.typeId, UserPreferencesManager.getInstance().getCloudLastSelectedTypeId(pkg));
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
