package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.until;
import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.launch;
import static com.cyvoria.eReader.StartApp.webLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.SystemManager;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The member's web login from Settings (the page's answer ends the login) and the logout from Settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void webLoginThenLogoutFromSettings() throws Exception {
		MainActivityV5 main = (MainActivityV5) launch(Duration.ofSeconds(20), true);
		webLogin(main, "reader@test.example", "reader-pass");
		String user = SystemManager.getInstance().getCurrentUser();
		assertEquals("u1001", user);
		idle(Duration.ofSeconds(5)); // home settles: the package list, the expiry check 3 s after the start

		main.findViewById(R.id.main_footer_setting_btn).performClick();
		idle(Duration.ofSeconds(2));
		View settings = main.getCurrentContentFragment().getView();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.rl_change_account).getVisibility()); // the account has a sub-number
		assertEquals(View.GONE, settings.findViewById(R.id.rl_experience_info).getVisibility()); // not an experience account
		settings.findViewById(R.id.btn_login).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.custom_button_finish).performClick();
		assertTrue(until(() -> !PersonalLogic.getInstance().isLogin()));
		idle(Duration.ofSeconds(1));
		assertEquals(View.GONE, settings.findViewById(R.id.rl_change_account).getVisibility());
		assertEquals(main.getString(R.string.setting_login), ((android.widget.TextView) settings.findViewById(R.id.btn_login)).getText().toString());
	}
}
