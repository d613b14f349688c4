package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.cyvoria.eReader.fragment.audio.AudioBookFragment;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfFragment;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.fragment.mission.MissionFragment;
import com.cyvoria.eReader.fragment.search.SearchFragmentV5;
import com.cyvoria.eReader.fragment.setting.LoginFragment;
import com.cyvoria.eReader.fragment.setting.SettingFragmentV5;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** On a 360x740 dp phone the guest walks from the first screen by touch: each header control, each footer tab, the slide menu's rows and the two login buttons into the own-account login, also after the device turns. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class PhoneScreenTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@After
	public void appEnds() {
		StartApp.end();
	}

	/** Once a first-run tip is tapped away, the control is more than 0 px, inside its window and the view a touch at its centre reaches; a finger touches it there and what it opens shows. */
	static void touch(String name, View control, BooleanSupplier opened) throws InterruptedException {
		if (control.getContext() instanceof Activity) assertTrue("a first-run tip closes", until(() -> StartApp.tipClosed((Activity) control.getContext())));
		MemberJoinsTest.touch(control.getRootView(), SearchTest.shownWhole(control));
		assertTrue(name + " opens what it stands for", until(opened));
	}

	static boolean page(FragmentManager fm, Class<? extends Fragment> type) {
		return fm.getFragments().stream().anyMatch(f -> type.isInstance(f) && f.getView() != null && f.getView().isShown() && f.getView().getHeight() > 0);
	}

	/** The user opens the slide menu by the control and touches a row's package name; the header then names it and the menu closes. */
	static void pickRow(MainActivityV5 main, int control, int row) throws InterruptedException {
		ListView rows = main.findViewById(R.id.pkg_list_view);
		touch("menu control", main.findViewById(control), () -> rows.isShown() && rows.getChildCount() > 1 && !rows.isLayoutRequested());
		TextView name = rows.getChildAt(row).findViewById(R.id.tv_pkg_name), title = main.findViewById(R.id.main_header_title_txtV);
		touch("menu row " + name.getText(), name, () -> !rows.isShown() && title.getText().toString().contentEquals(name.getText()));
	}

	@Test
	public void theGuestReachesEachControlOfTheFirstScreenByTouch() throws Exception {
		MainActivityV5 main = (MainActivityV5) StartApp.launch(Duration.ofSeconds(15), true);
		FragmentManager fm = main.getSupportFragmentManager();
		// the guest's login panel: 定點登入 starts the location login, its word says so
		View lbs = main.findViewById(R.id.btn_login_lbs);
		touch("定點登入", lbs, () -> !lbs.isEnabled() && main.getString(R.string.login_lbs_btn_loading).contentEquals(((TextView) lbs).getText()));
		// the header: 選單 and the title open the slide menu, whose rows switch the package; 搜尋 opens the search page (back closes it), 設定 the settings
		pickRow(main, R.id.main_header_menu_btn, 1);
		pickRow(main, R.id.main_header_title_layout, 0);
		touch("搜尋", main.findViewById(R.id.main_header_search_btn), () -> page(fm, SearchFragmentV5.class));
		main.getOnBackPressedDispatcher().onBackPressed();
		assertTrue(until(() -> !page(fm, SearchFragmentV5.class)));
		touch("設定", main.findViewById(R.id.main_header_setting_btn), () -> main.getCurrentContentFragment() instanceof SettingFragmentV5 && page(fm, SettingFragmentV5.class));
		// the footer: each tab shows its page, lit
		int[] tabs = {R.id.main_footer_shelf_btn, R.id.main_footer_setting_btn, R.id.main_footer_mission_btn, R.id.main_footer_blog_btn, R.id.main_footer_audio_btn, R.id.main_footer_home_btn};
		Class<?>[] pages = {BookShelfFragment.class, SettingFragmentV5.class, MissionFragment.class, BlogArticleFragment.class, AudioBookFragment.class, MainPageFragmentV5.class};
		for (int i = 0; i < tabs.length; i++) {
			int tab = i;
			touch("footer tab " + i, main.findViewById(tabs[i]), () -> StartTest.shows(main, pages[tab].asSubclass(Fragment.class), tabs[tab]));
		}
		Activity login = signIn(main);
		// its own-account choice asks for the privacy terms first; 同意 opens the web login page over the sign-in page
		FragmentManager lfm = ((FragmentActivity) login).getSupportFragmentManager();
		assertTrue(until(() -> login.findViewById(R.id.btn_show_own_login) != null && login.findViewById(R.id.btn_show_own_login).isShown()));
		touch("帳號密碼登入", login.findViewById(R.id.btn_show_own_login), () -> StartApp.dialogTitled(lfm, login.getString(R.string.allow_privacy_check)) != null);
		View agree = StartApp.dialogTitled(lfm, login.getString(R.string.allow_privacy_check)).getView().findViewById(R.id.kollect_dailog_btn_right);
		touch("同意", agree, () -> page(lfm, LoginFragment.class));
		View web = lfm.getFragments().stream().filter(f -> f instanceof LoginFragment).findFirst().get().getView();
		SearchTest.shownWhole(web.findViewById(R.id.btGoBack)); // the web login page lies over the sign-in page, its back control on top
	}

	/** A guest who allowed only approximate location touches 定點登入 on the login panel: the location login starts, its word says so. */
	@Test
	public void theGuestWithApproximateLocationStartsTheLocationLogin() throws Exception {
		MainActivityV5 main = (MainActivityV5) StartApp.launch(Duration.ofSeconds(15), true);
		shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(main.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		View lbs = main.findViewById(R.id.btn_login_lbs);
		touch("定點登入", lbs, () -> !lbs.isEnabled() && main.getString(R.string.login_lbs_btn_loading).contentEquals(((TextView) lbs).getText()));
	}

	/** The sign-in page, turned with the device, shows once over the window, and its own-account choice still answers: the privacy terms, or the web login page where they were agreed to earlier in the run. */
	@Test
	public void theSignInPageShowsOnceAfterTheDeviceTurns() throws Exception {
		Activity login = StartApp.recreate(signIn((MainActivityV5) StartApp.launch(Duration.ofSeconds(15), true)));
		FragmentManager lfm = ((FragmentActivity) login).getSupportFragmentManager();
		assertTrue(until(() -> login.findViewById(R.id.btn_show_own_login) != null && login.findViewById(R.id.btn_show_own_login).isShown()));
		assertEquals("sign-in pages shown", 1, shown(login.getWindow().getDecorView(), R.id.btn_show_own_login));
		touch("帳號密碼登入", login.findViewById(R.id.btn_show_own_login),
				() -> StartApp.dialogTitled(lfm, login.getString(R.string.allow_privacy_check)) != null || page(lfm, LoginFragment.class));
	}

	/** 會員登入 opens the sign-in page; the panel takes one tap in 3 s of real time (it comes last): a tap that comes too soon does nothing, and the user taps again. The sign-in page. */
	static Activity signIn(MainActivityV5 main) throws InterruptedException {
		while (shadowOf(main).getNextStartedActivity() != null) ; // what was started before
		View member = main.findViewById(R.id.btn_login_member);
		assertTrue("會員登入 opens what it stands for", until(() -> {
			if (shadowOf(main).peekNextStartedActivity() == null) MemberJoinsTest.touch(member.getRootView(), SearchTest.shownWhole(member));
			return shadowOf(main).peekNextStartedActivity() != null;
		}));
		Activity login = StartApp.start(shadowOf(main).getNextStartedActivity());
		assertEquals("com.cyvoria.eReader.activity.WebLoginActivity", login.getClass().getName());
		return login;
	}

	/** How many views of that id show in v. */
	private static int shown(View v, int id) {
		int n = v.getId() == id && v.isShown() ? 1 : 0;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += shown(((ViewGroup) v).getChildAt(i), id);
		}
		return n;
	}
}
