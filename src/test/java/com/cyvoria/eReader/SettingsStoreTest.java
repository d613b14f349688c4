package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.loginAs;
import static com.cyvoria.eReader.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import androidx.fragment.app.Fragment;
import com.cyvoria.eReader.fragment.setting.GoogleIAPFragmentV5;
import java.time.Duration;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A member's store rows in Settings: the IAP page lists the catalogue's plans and goes back by its back control, and web buy opens the store once with an OTP. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class SettingsStoreTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	/** The member logs in and taps the footer's Settings button. */
	static MainActivityV5 memberSettings() throws InterruptedException {
		MainActivityV5 main = loginAs("member@test.example", "member-pass");
		main.findViewById(R.id.main_footer_setting_btn).performClick();
		idle(Duration.ofSeconds(2));
		return main;
	}

	@Test
	public void iapPageListsTheCataloguePlans() throws Exception {
		MainActivityV5 main = memberSettings();
		shadowOf(AccountManager.get(main)).addAccount(new Account("member@example.test", "com.google")); // the device's Play account
		assertTrue(until(() -> StartApp.tipClosed(main)));
		SettingsPagesTest.touchAt(main.findViewById(R.id.rl_google_iap));
		StartApp.answerDialogs(main); // the user allows the accounts permission the page asks for
		GoogleIAPFragmentV5 page = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof GoogleIAPFragmentV5 && f.isResumed()) page = (GoogleIAPFragmentV5) f;
		}
		assertTrue("IAP page shown", page != null && page.getView().isShown());
		View loading = page.getView().findViewById(R.id.iapProListLoading);
		assertTrue("plans answered", until(() -> loading.getVisibility() == View.GONE));
		// This host has no Play billing, so the Play prices never come; the banner switches to the other package's plans.
		// the page covers the settings: its back control and title in its top bar
		SettingsPagesTest.coversWithBack(main, page.getView(), main.getString(R.string.iap_page_title));
		SettingsPagesTest.touchAt(page.getView().findViewById(R.id.iapImgBottomBanner));
		idle(Duration.ofSeconds(1));
		List<String> texts = StartApp.texts(main);
		assertTrue(texts.toString(), texts.contains("Story Pass") && texts.contains("99") && texts.contains("TWD"));
		assertFalse(texts.contains("Reading Pass"));
		// the plan's row: its name over its subtitle, the price with its currency, then 訂閱 on its buy button at the row's end
		View name = AudioTest.withText(page.getView(), "Story Pass"), row = (View) name.getParent().getParent(), buy = row.findViewById(R.id.iapBtnBuy);
		Rect n = SearchTest.shownWhole(name), s = SearchTest.shownWhole(row.findViewById(R.id.iapTextSubTitle)), p = SearchTest.shownWhole(row.findViewById(R.id.iapTextPrice));
		Rect c = SearchTest.shownWhole(row.findViewById(R.id.iapTextCurrenyCode)), b = SearchTest.shownWhole(buy), r = SettingsPagesTest.at(row);
		assertTrue(n + " " + s + " " + p + " " + c + " " + b, n.bottom <= s.top && n.right < p.left && p.right <= c.left && c.right <= b.left && b.right <= r.right && b.top >= r.top && b.bottom <= r.bottom);
		assertEquals("[" + main.getString(R.string.intro_rent_btn) + "]", StartApp.wholeWords(buy).toString());
		int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
		SettingsPagesTest.touchAt(buy); // the purchase opens a billing client, which finds no Play store here
		assertTrue(org.robolectric.shadows.ShadowToast.shownToastCount() == toasts + 1 && main.getString(R.string.iap_error_msg_connect_google_fail).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		// the purchase notes show their two controls with their words; a touch on the Play link opens Play's help
		StartApp.screenshot(main, "plans-page");
		View links = page.getView().findViewById(R.id.iapBtnIntroGoogleLinks), update = page.getView().findViewById(R.id.iapBtnIntroUpdate);
		assertTrue(StartApp.wholeWords(links).contains("管理 Google Play 訂閱") && StartApp.wholeWords(update).contains("更新購買紀錄"));
		while (shadowOf(main).getNextStartedActivity() != null) ; // what was started before
		SettingsPagesTest.touchAt(links);
		Intent help = shadowOf(main).getNextStartedActivity();
		assertTrue(String.valueOf(help), help != null && Intent.ACTION_VIEW.equals(help.getAction()) && help.getDataString().startsWith("https://support.google.com/googleplay/"));
		// a touch on 更新購買紀錄 starts the purchases' update, the control disabled (greyed) meanwhile
		int word = ((android.widget.TextView) update).getCurrentTextColor();
		SettingsPagesTest.touchAt(update);
		assertTrue(!update.isEnabled() && ((android.widget.TextView) update).getCurrentTextColor() != word);
		SettingsPagesTest.backCloses(main, page); // back returns to the settings
		assertTrue(main.findViewById(R.id.rl_google_iap).isShown());
	}

	@Test
	public void webBuyOpensTheStoreOnceWithAnOtp() throws Exception {
		MainActivityV5 main = memberSettings();
		main.findViewById(R.id.rl_web_buy_book).performClick();
		idle(Duration.ofSeconds(1));
		Activity exchange = StartApp.start(shadowOf(main).getNextStartedActivity());
		assertTrue(until(exchange::isFinishing));
		idle(Duration.ofSeconds(2));
		int browsers = 0;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			if (Intent.ACTION_VIEW.equals(i.getAction())) {
				assertTrue(i.getDataString(), i.getDataString().matches(".*[?&]OTP=\\d{6}&.*"));
				browsers++;
			}
		}
		assertEquals(1, browsers);
	}
}
