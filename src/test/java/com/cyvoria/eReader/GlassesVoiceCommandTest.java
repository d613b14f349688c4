/*
 * Sets up paired, worn VIVE glasses and a companion service the app can bind to, turns on the
 * glasses option, logs in, then checks the link and the voice flow. glasses() builds the
 * Bluetooth, audio-output and bind-service fakes and returns the service, through which each test
 * speaks phrases with hear(). The first test drives the footer and the audio player by voice; the
 * second makes the first bind throw and checks that a launcher intent reconnects.
 */
package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import androidx.fragment.app.Fragment;
import com.cyvoria.eReader.fragment.MainFooterFragmentV5;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.htc.viveglass.sdk.ViveGlass;
import java.time.Duration;
import java.util.Collections;
import androidx.test.platform.app.InstrumentationRegistry;
import com.cyvoria.eReader.viveglass.ViveGlassesKitManager;
import glasses.CompanionServiceStandIn;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Settings' VIVE glasses toggle on: the start connects the glasses, and a spoken command starts its listening flow. */
@RunWith(RobolectricTestRunner.class)
public class GlassesVoiceCommandTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	/** The app's process ends: its glasses link goes with it. */
	@After
	public void appEnds() {
		StartApp.end();
		// The manager's singleton and the SDK's static adapter outlive the ended app, so both are
		// set to null here; otherwise a link made by one test could carry into the next.
		ReflectionHelpers.setStaticField(ViveGlassesKitManager.class, "instance", null);
		ViveGlass.adapter = null;
	}

	/** Paired, worn glasses and their companion app's service. */
	private static CompanionServiceStandIn glasses() {
		Application app = RuntimeEnvironment.getApplication();
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(true);
		BluetoothDevice eagle = bt.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(eagle).setName("VIVE Eagle");
		shadowOf(bt).setBondedDevices(Collections.singleton(eagle));
		AudioDeviceInfo a2dp = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build();
		// The A2DP output's name lives on its port object, so it is set through reflection to
		// match the bonded device's name, VIVE Eagle.
		ReflectionHelpers.setField(ReflectionHelpers.getField(a2dp, "mPort"), "mName", "VIVE Eagle");
		shadowOf(app.getSystemService(AudioManager.class)).setOutputDevices(Collections.singletonList(a2dp));

		String action = "com.htc.viveglass.action.GLASSES_SERVICE";
		ComponentName companion = new ComponentName("companion.standin", CompanionServiceStandIn.class.getName());
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(companion);
		shadowOf(app.getPackageManager()).addIntentFilterForService(companion, new IntentFilter(action));
		CompanionServiceStandIn service = new CompanionServiceStandIn();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(companion), companion, service);
		return service;
	}

	@Test
	public void spokenCommandFromGlassesStartsItsListeningFlow() throws Exception {
		CompanionServiceStandIn glasses = glasses();
		// The option is stored before login, so the start-up that the login drives already sees
		// it.
		UserPreferencesManager.getInstance().setPrefSupportViveGlasses(true);
		MainActivityV5 top = StartApp.loginAs("vip@test.example", "vip-pass"); // the audio package's member
		assertTrue(ViveGlass.adapter.isConnected());
		String user = com.cyvoria.eReader.manager.SystemManager.getInstance().getCurrentUser(); // the listening lists the phrases open are in (till then the app says to try later)
		// Both the commute and the bedtime lists must be non-empty before speaking, since the
		// spoken phrases pick from them.
		assertTrue(until(() -> !UserPreferencesManager.getInstance().getPrefListenBooklist(user, UserPreferencesManager.LISTEN_TYPE.COMMUTE).isEmpty()
				&& !UserPreferencesManager.getInstance().getPrefListenBooklist(user, UserPreferencesManager.LISTEN_TYPE.BEDTIME).isEmpty()));

		boolean heard = false; // transcription starts 2.5 s after the link is up
		// Up to 50 tries, each idling the looper 500 ms and sleeping 100 ms of real time, which
		// covers the 2.5 s delay with room to spare; hear() is retried while it returns false.
		for (int i = 0; i < 50 && !heard; i++) {
			idle(Duration.ofMillis(500));
			heard = glasses.hear("我想聽通勤必聽"); // from commute_listening_keys
			if (!heard) Thread.sleep(100);
		}
		assertTrue(heard);
		idle(Duration.ofSeconds(1));
		MainFooterFragmentV5 footer = null;
		for (Fragment f : top.getSupportFragmentManager().getFragments()) {
			if (f instanceof MainFooterFragmentV5) footer = (MainFooterFragmentV5) f;
		}
		// The footer is the last MainFooterFragmentV5 among the activity's fragments; if none is
		// added it stays null and this line throws.
		assertEquals(6, footer.getCurrentPosition()); // the audiobook shelf
		// On failure the message is the latest toast's text, which shows what the app said instead
		// of playing.
		assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), until(() -> MainActivityV5.getPlayerManager() != null
				&& MainActivityV5.getPlayerManager().isPlaying())); // the commute list's album plays
		assertEquals("Harbor Commute", MainActivityV5.getCurrentAudioInfo().product_name);

		top.findViewById(R.id.main_footer_home_btn).performClick(); // Harbor Commute's page stays
		assertTrue(glasses.hear("睡前")); // the bedtime list's album opens and plays
		assertTrue(until(() -> top.getSupportFragmentManager().findFragmentByTag("AudioAlbum_AU00009002") != null && MainActivityV5.getCurrentAudioInfo() != null
				&& "Night River".equals(MainActivityV5.getCurrentAudioInfo().product_name) && MainActivityV5.getPlayerManager().isPlaying()));
		assertEquals("[Night River]", StartApp.wholeWords(top.getSupportFragmentManager().findFragmentByTag("AudioAlbum_AU00009002")
				.getView().findViewById(R.id.tv_product_name)).toString()); // its page shows its own title
	}

	/** The companion app refuses the first bind; when the user opens the app again, the glasses connect. */
	@Test
	public void glassesConnectWhenTheAppIsOpenedAgainAfterARefusedBind() throws Exception {
		glasses();
		Application app = RuntimeEnvironment.getApplication();
		// From here every bindService call throws this SecurityException, so the login's start-up
		// cannot link.
		shadowOf(app).setThrowInBindService(new SecurityException("Not allowed to bind to service"));
		UserPreferencesManager.getInstance().setPrefSupportViveGlasses(true);
		MainActivityV5 top = StartApp.loginAs("vip@test.example", "vip-pass");
		assertFalse(ViveGlass.adapter.isConnected());

		shadowOf(app).setThrowInBindService(null);
		// A MAIN/LAUNCHER intent delivered to the running activity acts as the user reopening the
		// app from the launcher; the bind no longer throws, so the link can come up.
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(top,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)); // from the launcher
		assertTrue(until(() -> ViveGlass.adapter.isConnected()));
	}
}
