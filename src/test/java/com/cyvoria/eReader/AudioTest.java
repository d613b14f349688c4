package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.loginAs;
import static com.cyvoria.eReader.StartApp.until;
import static com.cyvoria.eReader.StartApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.cyvoria.eReader.fragment.audio.AudioPlayerFragment;
import com.cyvoria.eReader.fragment.audio.AudioTrackTextFragment;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Audio books: the audio tab lists the package's books, an album lists its tracks, a track plays in the player screen and the notification pauses it; Next looks disabled on the last track. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp") // a phone's screen: the album list needs room below the header and footer
public class AudioTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	/** The visible view that shows the text, or null. */
	static View withText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = withText(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** Clicks the text's view or the first clickable parent, as a tap on it does. */
	static void tap(View v) {
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
		v.performClick();
	}

	/** The player screen when it shows, or null. */
	static View player(MainActivityV5 main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof AudioPlayerFragment && f.isResumed() && f.getView().isShown()) return f.getView();
		}
		return null;
	}

	/** The drawable the player's play/pause button shows. */
	static int playPause(View player) {
		return shadowOf(((ImageView) player.findViewById(R.id.imgPlayPause)).getDrawable()).getCreatedFromResId();
	}

	/** The view's rect on the screen, where it shows whole. */
	static Rect whole(View v) {
		Rect r = new Rect();
		assertTrue(v + " shows whole", v.getGlobalVisibleRect(r) && r.width() == v.getWidth() && r.height() == v.getHeight() && r.height() > 0);
		return r;
	}

	/** The view's place in the laid-out, unattached root. */
	static Rect in(ViewGroup root, int id) {
		View v = root.findViewById(id);
		Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
		root.offsetDescendantRectToMyCoords(v, r);
		assertTrue(v + " at " + r, r.width() > 0 && r.height() > 0 && new Rect(0, 0, root.getWidth(), root.getHeight()).contains(r));
		return r;
	}

	/** The colour the control's picture shows in its present state. */
	static int color(View control) {
		return ((android.graphics.drawable.GradientDrawable) ((ImageView) control).getDrawable().getCurrent()).getColor().getDefaultColor();
	}

	@Test
	public void albumTrackPlaysAndTheNotificationPausesIt() throws Exception {
		backend.BackendStandIn.rent("member@test.example", "PKG_10001", "paid", 30);
		MainActivityV5 main = loginAs("member@test.example", "member-pass");
		main.findViewById(R.id.main_footer_audio_btn).performClick();
		View decor = main.getWindow().getDecorView();
		assertTrue(StartApp.texts(main).toString(), until(() -> withText(decor, "Fog Tales") != null));
		tap(withText(decor, "Fog Tales"));
		assertTrue(StartApp.texts(main).toString(), until(() -> withText(decor, "Part 1") != null));
		View album = (View) main.findViewById(R.id.audio_album_header).getParent(), name = withText(album, "Part 1"), row = (View) name.getParent();
		SearchTest.coversTheWindow(album); // a page of its own over the main screen, as the album opened from the home is
		assertEquals("[Fog Tales]", StartApp.wholeWords(album.findViewById(R.id.tv_product_name)).toString());
		whole(album.findViewById(R.id.iv_cover));
		Rect icon = whole(row.findViewById(R.id.iv_action_icon)), title = whole(name), length = whole(row.findViewById(R.id.tv_file_length));
		assertTrue("the track's icon, title and length side by side", icon.right <= title.left && title.right <= length.left && !StartApp.wholeWords(row).isEmpty());
		MemberJoinsTest.touch(decor, whole(row)); // the user's finger on the track's row
		assertTrue(until(() -> MainActivityV5.getPlayerManager() != null && MainActivityV5.getPlayerManager().isPlaying()));
		assertTrue("player screen shown", until(() -> player(main) != null));
		View player = player(main);
		assertEquals("Fog Tales", ((TextView) player.findViewById(R.id.txAlbumTitle)).getText().toString());
		assertNotNull(withText(player, "Part 1"));
		assertEquals(R.drawable.audio_pause, playPause(player));
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// the collapsed notification, 48dp high as the shade gives it: cover, the name over the description, the pause button at the end
		Context app = main.getApplicationContext(); // as the shade does, not the activity's AppCompat views
		ViewGroup shade = new android.widget.FrameLayout(app);
		shade.addView(shadowOf(nm).getNotification(11).contentView.apply(app, shade));
		float dp = main.getResources().getDisplayMetrics().density;
		shade.measure(View.MeasureSpec.makeMeasureSpec((int) (320 * dp), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int) (48 * dp), View.MeasureSpec.EXACTLY));
		shade.layout(0, 0, shade.getMeasuredWidth(), shade.getMeasuredHeight());
		Rect cover = in(shade, R.id.imgCover), named = in(shade, R.id.txBookName), desc = in(shade, R.id.txDescription), pause = in(shade, R.id.btnAction);
		assertTrue(cover + " " + named + " " + desc + " " + pause, cover.right <= named.left && named.bottom <= desc.top && named.right <= pause.left && desc.right <= pause.left);
		assertEquals("[Fog Tales]", StartApp.wholeWords(shade.findViewById(R.id.txBookName)).toString());
		assertEquals(R.drawable.notification_pause, shadowOf(((ImageView) shade.findViewById(R.id.btnAction)).getDrawable()).getCreatedFromResId());
		main.sendBroadcast(new Intent("action_audio_book_pause")); // the notification's pause button
		idle(Duration.ofSeconds(1));
		assertFalse(MainActivityV5.getPlayerManager().isPlaying());
		assertEquals(R.drawable.audio_play, playPause(player));
		// the speed menu: an opaque panel of the five speeds, one a row each; a touch on 1.5x sets it
		MemberJoinsTest.touch(decor, whole(player.findViewById(R.id.rlSpeed)));
		android.widget.PopupWindow menu = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View panel = menu.getContentView();
		assertTrue(menu.isShowing() && panel.getBackground().getOpacity() == android.graphics.PixelFormat.OPAQUE);
		String[] speeds = {"2.0x", "1.5x", "1.0x", "0.8x", "0.5x"};
		int[] options = {R.id.rl_audio_speed_option1, R.id.rl_audio_speed_option2, R.id.rl_audio_speed_option3, R.id.rl_audio_speed_option4, R.id.rl_audio_speed_option5};
		for (int i = 0, top = 0; i < 5; i++) { // top to bottom in the code's order, each 48dp high
			Rect o = whole(panel.findViewById(options[i]));
			assertTrue(o + " under " + top, o.top >= top && o.height() >= 48 * dp);
			assertEquals("[" + speeds[i] + "]", StartApp.wholeWords(panel.findViewById(options[i])).toString());
			top = o.bottom;
		}
		MemberJoinsTest.touch(panel.getRootView(), whole(panel.findViewById(R.id.rl_audio_speed_option2)));
		assertTrue(!menu.isShowing() && MainActivityV5.getPlayerManager().getSpeed() == 1.5f);
		assertEquals("[1.5x]", StartApp.wholeWords(player.findViewById(R.id.txSpeed)).toString());
		// 文字: the track's text page, showing the track's own text, covers the player, its back control and title in its top bar, the mini bar at its foot; back closes it
		MemberJoinsTest.touch(decor, whole(player.findViewById(R.id.textContainer)));
		AudioTrackTextFragment text = MemberJoinsTest.fragment(main, AudioTrackTextFragment.class);
		View page = text.getView(), back = page.findViewById(R.id.rlback);
		Rect covered = SettingsPagesTest.at(player), p = SettingsPagesTest.at(page);
		assertTrue(p + " covers " + covered, p.equals(covered) && ((android.graphics.drawable.ColorDrawable) page.getBackground()).getAlpha() == 255 && page.isClickable());
		Rect b = SearchTest.shownWhole(back), t = SearchTest.shownWhole(page.findViewById(R.id.txAlbumTitle)), words = whole(page.findViewById(R.id.textScrollView)), bar = whole(page.findViewById(R.id.minibar));
		assertTrue(b + " " + t + " " + words + " " + bar, b.top == p.top && b.left == 0 && t.left >= b.right && words.top >= b.bottom && bar.bottom == p.bottom);
		assertTrue(((ImageView) ((ViewGroup) back).getChildAt(0)).getDrawable() != null && StartApp.wholeWords(page.findViewById(R.id.txAlbumTitle)).contains("Part 1"));
		assertEquals("Fog rolled over the harbor before dawn, and the lamps along the pier glowed like small moons.", // the track's text in the catalogue
				StartApp.wholeWords(page.findViewById(R.id.txTextContent)).get(0).trim());
		MemberJoinsTest.touch(decor, b);
		assertTrue(!text.isAdded() && player(main) != null);
		MemberJoinsTest.touch(decor, whole(player.findViewById(R.id.imgMinimize))); // back to the album, its mini bar under the tracks
		assertTrue(until(() -> player(main) == null && album.findViewById(R.id.minibar).isShown()));
		MemberJoinsTest.touch(decor, whole(album.findViewById(R.id.imgPlayPause))); // the mini bar's play button
		assertTrue(MainActivityV5.getPlayerManager().isPlaying());
		MemberJoinsTest.touch(decor, whole(album.findViewById(R.id.txTrackName))); // the bar opens the player
		assertTrue(until(() -> player(main) != null));
		// Next (enabled on Part 1) plays Part 2, the last track: Next then looks disabled, unlike Forward, and a touch on it does nothing
		View shown = player(main), next = shown.findViewById(R.id.imgNext), forward = shown.findViewById(R.id.imgForward15s);
		assertTrue(next.isEnabled() && color(next) == color(forward));
		MemberJoinsTest.touch(decor, whole(next));
		assertTrue(until(() -> MainActivityV5.getPlayerManager().getCurIndex() == 1 && !next.isEnabled()));
		assertTrue(forward.isEnabled() && color(next) != color(forward));
		int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
		MemberJoinsTest.touch(decor, whole(next));
		assertEquals(1, MainActivityV5.getPlayerManager().getCurIndex());
		assertEquals(toasts, org.robolectric.shadows.ShadowToast.shownToastCount()); // not even its "no next track" note
		// back closes the player, then the album: the audio tab shows again, 有聲書 lit
		main.getOnBackPressedDispatcher().onBackPressed();
		assertTrue(until(() -> player(main) == null && album.isShown()));
		main.getOnBackPressedDispatcher().onBackPressed();
		assertTrue(until(() -> !album.isShown() && StartTest.shows(main, com.cyvoria.eReader.fragment.audio.AudioBookFragment.class, R.id.main_footer_audio_btn) && withText(decor, "Fog Tales") != null));
	}
}
