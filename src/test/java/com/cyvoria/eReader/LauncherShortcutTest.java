package com.cyvoria.eReader;

import static com.cyvoria.eReader.MemberJoinsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import com.cyvoria.eReader.fragment.MainFooterFragmentV5;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A member's launcher shortcut "resume last playback" (res/xml/shortcuts.xml) opens the audio tab. */
@RunWith(RobolectricTestRunner.class)
public class LauncherShortcutTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void resumeLastPlaybackShortcutOpensTheAudioTab() throws InterruptedException {
		loggedIn();
		Activity shown = follow(new Intent(Intent.ACTION_VIEW).putExtra("featureName", "resume_last_playback"), MainActivityV5.class);
		assertTrue(shown.getClass().getName(), shown instanceof MainActivityV5);
		StartApp.idle(java.time.Duration.ofSeconds(2));
		assertEquals(6, fragment((MainActivityV5) shown, MainFooterFragmentV5.class).getCurrentPosition());
	}
}
