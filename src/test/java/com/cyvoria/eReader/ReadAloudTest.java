package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.until;
import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.service.TTSBaseService;
import com.cyvoria.eReader.service.TTSinBookInfoService;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Read-aloud on a book's info page: a touch on a chapter's listen button starts the read-aloud service with the chapter's HLS address, then, from the bar at the page's foot (its controls each looking their own), in the voice a touch on the tone control picks; the play control looks other paused than reading. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp") // a phone's screen: the chapter list shows below the book's header
public class ReadAloudTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	static View visibleById(View v, int id) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v.getId() == id) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = visibleById(((ViewGroup) v).getChildAt(i), id);
				if (f != null) return f;
			}
		}
		return null;
	}

	@Test
	public void listenStartsTheReadAloudServiceWithTheChaptersStream() throws Exception {
		Activity main = launch(Duration.ofSeconds(20), true);
		BookShelfLogic.getInstance().openBookInfo("900101", main, BookLogic.BookSelfType.Cloud, false, "", "", "");
		Activity info = StartApp.start(shadowOf(main).getNextStartedActivity());
		View decor = info.getWindow().getDecorView();
		assertTrue(StartApp.texts(info).toString(), until(() -> visibleById(decor, R.id.img_tts_status) != null));
		assertTrue(until(() -> StartApp.tipClosed(info)));
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		BookInfoTest.tap(visibleById(decor, R.id.img_tts_status)); // the first chapter's listen button, at its place
		idle(Duration.ofSeconds(1));
		String url = streamStarted();
		assertNotNull(url);
		assertTrue(url, url.startsWith("https://feed.readhub.example/tts-stream/900101/1_"));
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		String playlist = new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.US_ASCII);
		assertTrue(playlist, playlist.startsWith("#EXTM3U") && playlist.contains(".mp3"));

		// the read-aloud bar lies at the page's foot; the user taps its tone control to 童聲 (女聲 → 男聲 → 童聲): the chapter plays on in that voice
		StartApp.screenshot(info, "book-info-read-aloud");
		assertEquals(decor.getHeight(), BookInfoTest.shownWhole(info.findViewById(R.id.ttsPlayerContainer)).bottom);
		TextView tone = toneControl(info);
		int[] controls = {R.id.imgCloseTTS, R.id.imgTTSBackward, R.id.imgTTSPlayPause, R.id.imgTTSForward}; // each looks its own
		for (int i = 0; i < controls.length; i++) {
			for (int j = i + 1; j < controls.length; j++) assertFalse(info.getResources().getResourceEntryName(controls[i]) + " looks like " + info.getResources().getResourceEntryName(controls[j]), look(info.findViewById(controls[i])).sameAs(look(info.findViewById(controls[j]))));
		}
		assertEquals(1, StartApp.wholeWords(tone).size());
		BookInfoTest.tap(tone);
		BookInfoTest.tap(tone);
		idle(Duration.ofSeconds(1));
		assertEquals("童聲", tone.getText().toString());
		url = streamStarted();
		assertEquals("https://feed.readhub.example/tts-stream/900101/1_3.m3u8", url);
		c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		assertTrue(new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.US_ASCII).contains("1_3.mp3"));

		// the service the system starts reads the chapter; a touch on the play control pauses it, and the control then looks other than while reading
		com.cyvoria.eReader.util.STTSState[] state = {null}; // registered after the page's own receiver, so it hears each state after the page does
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(info).registerReceiver(new android.content.BroadcastReceiver() {
			@Override public void onReceive(android.content.Context x, Intent i) { state[0] = (com.cyvoria.eReader.util.STTSState) i.getSerializableExtra(TTSBaseService.EXTRA_STATE); }
		}, new android.content.IntentFilter(TTSBaseService.ACTION_STATE_CHANGED));
		org.robolectric.android.controller.ServiceController<TTSinBookInfoService> service = org.robolectric.Robolectric.buildService(TTSinBookInfoService.class,
				new Intent(TTSBaseService.ACTION_INIT).putExtra(TTSBaseService.EXTRA_URL, url)).create().startCommand(0, 1);
		assertTrue(until(() -> state[0] == com.cyvoria.eReader.util.STTSState.PLAYING));
		View play = info.findViewById(R.id.imgTTSPlayPause);
		android.graphics.Bitmap reading = look(play);
		BookInfoTest.tap(play);
		assertEquals(TTSBaseService.ACTION_PAUSE, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
		assertTrue("play looks plainly other than while reading", plainlyUnlike(reading, look(play)));
		service.destroy();
	}

	/** The read-aloud bar's tone control, lying whole in the bar with the bar's other controls. */
	static TextView toneControl(Activity info) {
		android.graphics.Rect bar = BookInfoTest.shownWhole(info.findViewById(R.id.ttsPlayerContainer));
		for (int id : new int[] {R.id.imgCloseTTS, R.id.imgTTSBackward, R.id.imgTTSPlayPause, R.id.imgTTSForward, R.id.txSpeedOptions, R.id.txToneOptions}) {
			assertTrue(info.getResources().getResourceEntryName(id), bar.contains(BookInfoTest.shownWhole(info.findViewById(id))));
		}
		TextView tone = info.findViewById(R.id.txToneOptions);
		assertTrue(tone.getText().length() > 0); // the voice it plays in
		return tone;
	}

	/** The view as drawn. */
	static android.graphics.Bitmap look(View v) {
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(b));
		return b;
	}

	/** Whether a colour channel differs by more than a quarter of its range in at least a quarter of the pixels (not a mere shade apart). */
	private static boolean plainlyUnlike(android.graphics.Bitmap a, android.graphics.Bitmap b) {
		int unlike = 0;
		for (int x = 0; x < a.getWidth(); x++) {
			for (int y = 0; y < a.getHeight(); y++) {
				int p = a.getPixel(x, y), q = b.getPixel(x, y), most = 0;
				for (int sh = 0; sh < 32; sh += 8) most = Math.max(most, Math.abs((p >>> sh & 255) - (q >>> sh & 255)));
				if (most > 64) unlike++;
			}
		}
		return unlike * 4 >= a.getWidth() * a.getHeight();
	}

	/** The stream address the read-aloud service was last started (INIT) with since the last look, or null. */
	private static String streamStarted() {
		String url = null;
		for (Intent s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); s != null; s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
			if ("stts.action.INIT".equals(s.getAction())) {
				assertEquals(TTSinBookInfoService.class.getName(), s.getComponent().getClassName());
				url = s.getStringExtra("extra_hls_url");
			}
		}
		return url;
	}
}
