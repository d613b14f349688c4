package com.cyvoria.eReader;

import static com.cyvoria.eReader.MemberJoinsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import androidx.fragment.app.DialogFragment;
import androidx.test.platform.app.InstrumentationRegistry;
import com.cyvoria.eReader.fragment.MainFooterFragmentV5;
import com.cyvoria.eReader.fragment.audio.AudioBookFragment;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfFragment;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A member's launcher shortcuts (res/xml/shortcuts.xml) open the audio tab. */
@RunWith(RobolectricTestRunner.class)
public class LauncherShortcutTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@After
	public void appEnds() {
		StartApp.end();
	}

	/** reader@test.example leaves the app on 書櫃 and starts it from the commute shortcut: the audio tab shows, 有聲書 lit, and the bookshelf it replaces posts nothing more; the commute album shows its title and track. */
	@Test
	public void commuteShortcutAfterLeavingOnTheShelfOpensTheAudioTab() throws InterruptedException {
		MainActivityV5 main = StartApp.loginAs("reader@test.example", "reader-pass");
		TabsTest.leaveOn(main, R.id.main_footer_shelf_btn, BookShelfFragment.class);
		// the OS's intent through the splash; a post of the bookshelf the shortcut replaces, run on the main thread, would throw in the start
		while (shadowOf(main).getNextStartedActivity() != null) ; // what was started before
		MainActivityV5 again = (MainActivityV5) follow(new Intent(Intent.ACTION_VIEW).putExtra("featureName", "commute_listening"), MainActivityV5.class);
		assertTrue("the audio tab", StartApp.until(() -> StartTest.shows(again, AudioBookFragment.class, R.id.main_footer_audio_btn)));
		// reader@ rents no audio: the shortcut's play of the commute album's track gives the rent reminder, and after 取消 so does a touch on the track
		View track = (View) AudioTest.withText(album(again, "AU00009003", "Harbor Commute"), "Part 1").getParent();
		Supplier<DialogFragment> rent = () -> StartApp.dialogTitled(again.getSupportFragmentManager(), again.getString(R.string.kbook_alert_go_to_rent));
		assertTrue(StartApp.until(() -> rent.get() != null));
		assertTrue(StartApp.until(() -> { // 取消 at its place
			if (rent.get() != null && rent.get().getView().isLaidOut()) AccountLoginTest.press(AccountLoginTest.kollectPanel(rent.get()).findViewById(R.id.kollect_dailog_btn_left));
			return rent.get() == null;
		}));
		assertTrue(StartApp.until(() -> StartApp.tipClosed(again)));
		MemberJoinsTest.touch(again.getWindow().getDecorView(), AudioTest.whole(track));
		assertTrue("the rent reminder", rent.get() != null);
	}

	@Test
	public void resumeLastPlaybackShortcutOpensTheAudioTab() throws InterruptedException {
		StartApp.loginAs("vip@test.example", "vip-pass"); // the audio package's member: its albums play
		Activity shown = follow(new Intent(Intent.ACTION_VIEW).putExtra("featureName", "resume_last_playback"), MainActivityV5.class);
		assertTrue(shown.getClass().getName(), shown instanceof MainActivityV5);
		StartApp.idle(java.time.Duration.ofSeconds(2));
		assertEquals(6, fragment((MainActivityV5) shown, MainFooterFragmentV5.class).getCurrentPosition());
		// a start after the login's: the saved tab (home) it opens gives way to the shortcut's audio tab, which shows, 有聲書 lit
		assertTrue(((MainActivityV5) shown).getCurrentContentFragment() instanceof AudioBookFragment);
		assertTrue(shown.findViewById(R.id.main_footer_audio_btn).isSelected());

		// the album shortcuts, the second after a tap on the home footer: each opens its own album, once the listening lists they open are in (till then the app says to try later)
		String user = com.cyvoria.eReader.manager.SystemManager.getInstance().getCurrentUser();
		assertTrue(StartApp.until(() -> !UserPreferencesManager.getInstance().getPrefListenBooklist(user, UserPreferencesManager.LISTEN_TYPE.COMMUTE).isEmpty()
				&& !UserPreferencesManager.getInstance().getPrefListenBooklist(user, UserPreferencesManager.LISTEN_TYPE.BEDTIME).isEmpty()));
		shortcut((MainActivityV5) shown, "commute_listening", "AU00009003", "Harbor Commute");
		shown.findViewById(R.id.main_footer_home_btn).performClick();
		shortcut((MainActivityV5) shown, "bedtime_reading", "AU00009002", "Night River");
	}

	/** The shortcut's intent through Splash reaches the running (singleTask) main screen, which shows the album with its title and plays it. */
	private static void shortcut(MainActivityV5 main, String feature, String album, String title) throws InterruptedException {
		Activity splash = StartApp.start(new Intent(Intent.ACTION_VIEW).putExtra("featureName", feature)
				.setClassName(main, SplashActivity.class.getName()));
		Intent[] toMain = new Intent[1];
		assertTrue(StartApp.until(() -> {
			if (toMain[0] == null || !toMain[0].hasExtra("bundleType")) toMain[0] = shadowOf(splash).getNextStartedActivity();
			return toMain[0] != null && toMain[0].hasExtra("bundleType");
		}));
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, toMain[0]);
		album(main, album, title);
		assertTrue(title, StartApp.until(() -> MainActivityV5.getCurrentAudioInfo() != null
				&& title.equals(MainActivityV5.getCurrentAudioInfo().product_name) && MainActivityV5.getPlayerManager().isPlaying()));
	}

	/** The album's page once it shows its title, whole, and a track (Part 1). */
	private static View album(MainActivityV5 main, String album, String title) throws InterruptedException {
		Supplier<View> page = () -> main.getSupportFragmentManager().findFragmentByTag("AudioAlbum_" + album) == null ? null : main.getSupportFragmentManager().findFragmentByTag("AudioAlbum_" + album).getView();
		assertTrue(album, StartApp.until(() -> page.get() != null && AudioTest.withText(page.get(), title) != null && AudioTest.withText(page.get(), "Part 1") != null));
		assertEquals("[" + title + "]", StartApp.wholeWords(page.get().findViewById(R.id.tv_product_name)).toString());
		return page.get();
	}
}
