package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import com.cyvoria.eReader.fragment.setting.SetPasswordFragmentV5;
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
		SetPasswordFragmentV5 page = SettingsPagesTest.opened(main, R.id.rl_set_password, SetPasswordFragmentV5.class);
		((EditText) page.getView().findViewById(R.id.ed_init_pass)).setText("2468");
		page.getView().findViewById(R.id.btn_init_confirm).performClick();
		idle(Duration.ofSeconds(2));
		assertEquals("2468", UserPreferencesManager.getInstance().get18ProtectMiMa());
		assertTrue(!page.isAdded());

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
		EditText pass = dialog.getView().findViewById(R.id.ed_pass_for_check);

		pass.setText("1357");
		dialog.getView().findViewById(R.id.kollect_dailog_btn_right).performClick();
		idle(Duration.ofSeconds(1));
		assertTrue(dialog.isAdded()); // refused: still asking, the entry in red
		assertEquals(0xFFB01D00, pass.getCurrentTextColor());

		pass.setText("2468");
		dialog.getView().findViewById(R.id.kollect_dailog_btn_right).performClick();
		idle(Duration.ofSeconds(1));
		assertTrue(!dialog.isAdded());
		assertEquals(List.of("Velvet Nights"), new ArrayList<>(MemberPackagesTest.listed(main)));
		MemberPackagesTest.bookListPage(main, "Adult");
	}
}
