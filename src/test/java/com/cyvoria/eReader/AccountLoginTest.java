package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.until;
import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.launch;
import static com.cyvoria.eReader.StartApp.webLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.View;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.SystemManager;
import java.time.Duration;
import java.util.List;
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

	/**
	 * The dialog's panel (the message's parent) as the user sees it: opaque, a dialog's width (3/4 of the screen or
	 * more) and whole in its window, its words whole on it, the buttons shown (given left to right) side by side in one
	 * row under the message. Returns the panel's words.
	 */
	static List<String> dialogPanel(View message, View... buttons) {
		idle(Duration.ofMillis(500)); // the shown dialog's window lays out
		View panel = (View) message.getParent();
		Rect p = new Rect(), m = new Rect(), b = new Rect();
		int screen = panel.getResources().getDisplayMetrics().widthPixels;
		assertTrue("panel " + p + " on a screen " + screen + " wide", panel.getBackground() != null && panel.getBackground().getOpacity() == PixelFormat.OPAQUE
				&& panel.getGlobalVisibleRect(p) && p.width() == panel.getWidth() && p.height() == panel.getHeight() && p.width() >= screen * 3 / 4 && p.width() <= screen);
		assertTrue("message " + m + " on the panel " + p, message.isShown() && message.getGlobalVisibleRect(m) && m.height() == message.getHeight() && p.contains(m));
		List<String> words = StartApp.wholeWords(panel);
		int right = p.left, top = -1;
		for (View button : buttons) {
			if (button.getVisibility() == View.GONE) continue;
			assertTrue("button " + b + " beside the last (" + right + "), under the message " + m, button.isShown() && button.getGlobalVisibleRect(b) && b.width() == button.getWidth()
					&& b.height() == button.getHeight() && p.contains(b) && b.top >= m.bottom && b.left >= right && (top < 0 || b.top == top) && !StartApp.wholeWords(button).isEmpty());
			right = b.right;
			top = b.top;
		}
		assertTrue("a button shows", buttons.length == 0 || top >= 0);
		return words;
	}

	/** dialogPanel of an alert (CustomAlertDialogBuilder): its message over its buttons; the panel's words. */
	static List<String> alertPanel(Dialog d) {
		return dialogPanel(d.findViewById(R.id.custom_alert_title), d.findViewById(R.id.custom_button_cancel), d.findViewById(R.id.custom_button_center), d.findViewById(R.id.custom_button_finish));
	}

	/** dialogPanel of a two-button dialog (KollectDialogFragment): its title over its buttons; its view. */
	static View kollectPanel(androidx.fragment.app.Fragment dialog) {
		View v = dialog.getView();
		dialogPanel(v.findViewById(R.id.kollect_dailog_title), v.findViewById(R.id.kollect_dailog_btn_left), v.findViewById(R.id.kollect_dailog_btn_right));
		return v;
	}

	/** A finger on the dialog's button at its place. */
	static void press(View button) {
		Rect r = new Rect();
		assertTrue(button.isShown() && button.getGlobalVisibleRect(r) && r.width() == button.getWidth() && r.height() == button.getHeight());
		MemberJoinsTest.touch(button.getRootView(), r);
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
		Dialog confirm = ShadowDialog.getLatestDialog(); // the logout's question on its panel, 取消 and 登出 side by side under it
		alertPanel(confirm);
		press(confirm.findViewById(R.id.custom_button_finish));
		assertTrue(until(() -> !PersonalLogic.getInstance().isLogin()));
		idle(Duration.ofSeconds(1));
		assertEquals(View.GONE, settings.findViewById(R.id.rl_change_account).getVisibility());
		assertEquals(main.getString(R.string.setting_login), ((android.widget.TextView) settings.findViewById(R.id.btn_login)).getText().toString());
	}
}
