package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.cyvoria.eReader.activity.NavigationActivity;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The first-run guide: each page's picture fills the page; only the last page offers its close button, which closes the guide, also after the device turns. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuideTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Before
	public void firstRun() {
		UserPreferencesManager.getInstance().saveAPPTimes("0"); // each case opens the app for the first time
	}

	@After
	public void appEnds() {
		StartApp.end();
	}

	private static View page(ViewPager pager) {
		return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	@Test
	public void guidePagesShowTheirPictureAndTheLastOneCloses() {
		Activity guide = StartApp.launch(Duration.ofSeconds(5), false);
		assertTrue(guide.getClass().getName(), guide instanceof NavigationActivity);
		assertEquals(1, StartApp.wholeWords(guide.findViewById(R.id.navigation_close_btn)).size()); // the header's close shows its whole word
		ViewPager pager = guide.findViewById(R.id.navigation_pager);

		View first = page(pager);
		ImageView picture = first.findViewById(R.id.navigation_img);
		assertTrue(picture.getDrawable() instanceof BitmapDrawable);
		assertEquals(pager.getWidth(), picture.getWidth());
		assertEquals(pager.getHeight(), picture.getHeight());
		assertEquals(View.GONE, first.findViewById(R.id.btnClose).getVisibility());

		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false); // the user swipes to the last page
		idle(Duration.ofSeconds(1));
		Button close = page(pager).findViewById(R.id.btnClose);
		assertTrue(close.isShown() && close.getText().length() > 0);
		close.performClick();
		assertTrue(guide.isFinishing());
	}

	@Test
	public void theLastPageClosesAfterTheDeviceTurns() {
		Activity guide = StartApp.launch(Duration.ofSeconds(5), false);
		ViewPager pager = guide.findViewById(R.id.navigation_pager);
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false); // the user swipes to the last page
		idle(Duration.ofSeconds(1));
		Activity turned = StartApp.recreate(guide); // the user turns the device there
		idle(Duration.ofSeconds(1));
		Button close = page(turned.findViewById(R.id.navigation_pager)).findViewById(R.id.btnClose);
		assertTrue(close.isShown());
		close.performClick();
		assertTrue(turned.isFinishing());
	}
}
