package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.launch;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import com.cyvoria.eReader.fragment.audio.AudioBookFragment;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfFragment;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.fragment.mission.MissionFragment;
import com.cyvoria.eReader.fragment.setting.SettingFragmentV5;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The footer switches the main screen between its six tabs. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void footerSwitchesBetweenTheSixTabs() {
		MainActivityV5 main = (MainActivityV5) launch(Duration.ofSeconds(15), true);
		int[] buttons = { R.id.main_footer_shelf_btn, R.id.main_footer_setting_btn, R.id.main_footer_mission_btn,
				R.id.main_footer_blog_btn, R.id.main_footer_audio_btn, R.id.main_footer_home_btn };
		Class<?>[] shown = { BookShelfFragment.class, SettingFragmentV5.class, MissionFragment.class,
				BlogArticleFragment.class, AudioBookFragment.class, MainPageFragmentV5.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			idle(Duration.ofSeconds(2));
			Fragment f = main.getCurrentContentFragment();
			assertTrue("tab " + i + ": " + f, shown[i].isInstance(f) && f.isResumed());
		}
	}
}
