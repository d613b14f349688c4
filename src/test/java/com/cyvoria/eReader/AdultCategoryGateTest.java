package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import com.cyvoria.eReader.fragment.setting.SetPasswordFragmentV5;
import com.cyvoria.eReader.fragment.setting.TipsDialogFragmentV5;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The 18+ gate: a member sets the 18+ password in Settings, then the package's 18+ category asks for it before its books show. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the list page's words are measured as drawn
public class AdultCategoryGateTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void passwordSetInItsPageGatesTheAdultCategory() throws InterruptedException {
		backend.BackendStandIn.rent("vip@test.example", "PKG_B", "paid", 30); // the package that holds the catalogue's 18+ book
		MainActivityV5 main = StartApp.loginAs("vip@test.example", "vip-pass");
		main.findViewById(R.id.main_footer_setting_btn).performClick();
		idle(Duration.ofSeconds(2));
		assertTrue(StartApp.until(() -> StartApp.tipClosed(main)));
		SetPasswordFragmentV5 page = SettingsPagesTest.touched(main, R.id.rl_set_password, SetPasswordFragmentV5.class);
		// the page covers the settings: back control and title in its top bar, the new password's field and 確定 under it
		Rect back = SettingsPagesTest.coversWithBack(main, page.getView(), "設定密碼");
		View newCode = page.getView().findViewById(R.id.ed_init_pass), confirm = page.getView().findViewById(R.id.btn_init_confirm);
		assertTrue(SettingsPagesTest.at(newCode).top >= back.bottom && SettingsPagesTest.at(confirm).top >= SettingsPagesTest.at(newCode).bottom);
		((EditText) newCode).setText("2468");
		SettingsPagesTest.fingerOn(confirm);
		idle(Duration.ofMillis(100));
		TipsDialogFragmentV5 tip = MemberPackagesTest.find(main.getSupportFragmentManager(), TipsDialogFragmentV5.class); // told on a panel for a second
		assertTrue(AccountLoginTest.dialogPanel(tip.getView().findViewById(R.id.tv_tips_dialog_msg_v5)).contains(main.getString(R.string.set_18x_password_set_success)));
		idle(Duration.ofSeconds(2));
		assertTrue(!tip.isAdded());
		assertEquals("2468", UserPreferencesManager.getInstance().get18ProtectMiMa());
		assertTrue(!page.isAdded());
		Thread.sleep(600); // Settings drops a tap within 500 ms (wall clock) of the one before
		SetPasswordFragmentV5 manage = SettingsPagesTest.touched(main, R.id.rl_set_password, SetPasswordFragmentV5.class); // now the page to change or clear it
		SettingsPagesTest.coversWithBack(main, manage.getView(), "設定密碼");
		assertTrue(manage.getView().findViewById(R.id.ed_manage_pass).isShown());
		SettingsPagesTest.backCloses(main, manage);

		// home: the package's category list offers its 18+ category, and the user taps it
		main.findViewById(R.id.main_footer_home_btn).performClick();
		idle(Duration.ofSeconds(2));
		GridView grid = MemberPackagesTest.categories(main, "Story Pass");
		View adult = null;
		for (int i = 0; i < grid.getChildCount(); i++) {
			TextView cell = grid.getChildAt(i).findViewById(R.id.category_text);
			if ("Adult".contentEquals(cell.getText())) adult = cell;
		}
		assertNotNull("18+ category listed", adult);
		adult.performClick();
		idle(Duration.ofSeconds(1));
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("KollectDialogFragment");
		assertNotNull("password asked", dialog);
		View gate = AccountLoginTest.kollectPanel(dialog); // its title, the code's field and 取消 確定 side by side under them on its panel
		EditText pass = gate.findViewById(R.id.ed_pass_for_check);
		TextView error = gate.findViewById(R.id.tx_checkpass_err_message);
		View ok = gate.findViewById(R.id.kollect_dailog_btn_right);
		Rect field = new Rect(), panel = new Rect(), under = new Rect();
		((View) gate.findViewById(R.id.kollect_dailog_title).getParent()).getGlobalVisibleRect(panel);
		ok.getGlobalVisibleRect(under);
		assertTrue(field + " over " + under, pass.isShown() && pass.getGlobalVisibleRect(field) && field.width() > panel.width() / 2 && field.bottom <= under.top && pass.getHint().length() > 0);
		View sink = gate.findViewById(R.id.btn_get_focus);
		assertTrue("a focus sink, no blank button", sink.getWidth() <= 1 && sink.getHeight() <= 1 && sink.getBackground() == null && !error.isShown());

		pass.setText("1357");
		assertTrue("the code is hidden", pass.getTransformationMethod() instanceof PasswordTransformationMethod);
		AccountLoginTest.press(ok);
		assertTrue(dialog.isAdded()); // refused: still asking, the entry in red, 密碼錯誤 under it
		assertEquals(0xFFB01D00, pass.getCurrentTextColor());
		assertTrue(error.isShown() && StartApp.wholeWords(error).equals(List.of(main.getString(R.string.set_18x_password_wrong_pass))));
		AccountLoginTest.press(pass); // the user taps the field again: the error goes
		assertTrue(!error.isShown());

		pass.setText("2468");
		AccountLoginTest.press(ok);
		assertTrue(!dialog.isAdded());
		assertEquals(List.of("Velvet Nights"), new ArrayList<>(MemberPackagesTest.listed(main)));
		MemberPackagesTest.bookListPage(main, "Adult");
	}
}
