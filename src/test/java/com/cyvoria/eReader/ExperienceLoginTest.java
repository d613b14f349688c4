package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.dialogTitled;
import static com.cyvoria.eReader.StartApp.pageStarted;
import static com.cyvoria.eReader.StartApp.redirect;
import static com.cyvoria.eReader.StartApp.until;
import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The experience login from a partner's OTP link, its branch's AR bookcase and book list, and its countdown in Settings. */
@RunWith(RobolectricTestRunner.class)
public class ExperienceLoginTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void otpLinkLogsInAnExperienceAccountWhoseDeadlineSettingsShows() throws Exception {
		launch(Duration.ofSeconds(15), true);
		// the link with an empty redirect= (the page to go on to) opens the login page too; the user backs out of it
		List<Activity> opened = new ArrayList<>(List.of(StartApp.start(new Intent(Intent.ACTION_VIEW, Uri.parse("hamibook://lbs/otp/135790/visitor01?redirect=")))));
		for (int i = 0; i < 40 && !(opened.get(opened.size() - 1) instanceof WebLoginActivity); i++) {
			idle(Duration.ofMillis(500));
			Intent next = shadowOf(opened.get(opened.size() - 1)).getNextStartedActivity();
			if (next != null) opened.add(StartApp.start(next));
		}
		Activity shown = opened.get(opened.size() - 1);
		assertTrue(String.valueOf(shown), shown instanceof WebLoginActivity);
		WebView empty = ImportReads.find(shown.getWindow().getDecorView(), WebView.class);
		assertTrue(until(() -> String.valueOf(shadowOf(empty).getLastLoadedUrl()).contains("otp=135790")));
		for (Activity a : opened) {
			a.finish();
			StartApp.ended(a);
		}
		// the partner's link: hamibook://lbs/otp/<otp>/<account>
		Activity top = StartApp.start(new Intent(Intent.ACTION_VIEW, Uri.parse("hamibook://lbs/otp/135790/visitor01")));
		MainActivityV5 main = null;
		for (int i = 0; i < 40 && !(top instanceof WebLoginActivity); i++) {
			idle(Duration.ofMillis(500));
			Intent next = shadowOf(top).getNextStartedActivity();
			if (next != null) {
				top = StartApp.start(next);
				if (top instanceof MainActivityV5) main = (MainActivityV5) top;
			}
		}
		assertTrue(String.valueOf(top), top instanceof WebLoginActivity);
		assertNotNull(main);
		Activity login = top;
		idle(Duration.ofSeconds(1));
		WebView web = ImportReads.find(login.getWindow().getDecorView(), WebView.class);
		// the web login page: its top bar (back control, title) first, the web page's box under it to the window's foot
		android.graphics.Rect back = SearchTest.shownWhole(login.findViewById(R.id.btGoBack)), rest = new android.graphics.Rect();
		SearchTest.shownWhole(login.findViewById(R.id.fragment_header_title));
		assertTrue(((android.view.View) web.getParent()).getGlobalVisibleRect(rest));
		assertTrue(rest.toString(), back.top == 0 && rest.top == back.bottom && rest.bottom == login.getWindow().getDecorView().getHeight());
		String page = shadowOf(web).getLastLoadedUrl(); // B2C/LoginFromTPU/loginOTP?...&otp=&username=
		assertTrue(page, page.contains("otp=135790"));
		pageStarted(login, page);
		pageStarted(login, redirect(page, null)); // the page checks the OTP and goes on to TPULoginFinish
		assertTrue(until(() -> PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()));

		long left = Long.parseLong(UserPreferencesManager.getInstance().getExperienceCountDown());
		assertTrue(String.valueOf(left), left > 110 * 60 && left <= 120 * 60); // two hours from the login
		long deadline = Long.parseLong(UserPreferencesManager.getInstance().getExperienceDeadline());
		// the user taps 確定 on the login's success; the app then fetches the AR data of the account's branch (B01) and stores it
		FragmentManager fm = ((FragmentActivity) login).getSupportFragmentManager();
		assertTrue(until(() -> dialogTitled(fm, "您已成功登入。") != null));
		AccountLoginTest.press(AccountLoginTest.kollectPanel(dialogTitled(fm, "您已成功登入。")).findViewById(R.id.kollect_dailog_btn_left)); // on its panel, 確定 under it
		assertTrue(until(() -> "900101,900201".equals(UserPreferencesManager.getInstance().getPrefLbsArBookList())));
		assertEquals("https://api.readhub.example/AR/bookcase/B01/android", UserPreferencesManager.getInstance().getPrefLbsArBookcase());

		login.finish();
		main.findViewById(R.id.main_footer_setting_btn).performClick();
		idle(Duration.ofSeconds(2));
		View settings = main.getCurrentContentFragment().getView();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.rl_experience_info).getVisibility());
		String date = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date(deadline * 1000));
		assertEquals("體驗帳號使用期限：" + date + " 止", ((TextView) settings.findViewById(R.id.tv_experience_deadline)).getText().toString());

		// two hours on, the experience's time is up: the main screen the user comes back to says so; the system destroys that
		// screen before the user answers, and the main screen opened next says it again
		UserPreferencesManager.getInstance().setExperienceCountDown("0");
		MainActivityV5 told = (MainActivityV5) StartApp.start(new Intent(main, MainActivityV5.class));
		assertTrue(until(() -> dialogTitled(told.getSupportFragmentManager(), "體驗時間已結束") != null));
		StartApp.ended(told);
		MainActivityV5 again = (MainActivityV5) StartApp.start(new Intent(main, MainActivityV5.class));
		assertTrue(until(() -> dialogTitled(again.getSupportFragmentManager(), "體驗時間已結束") != null));
	}
}
