package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.launch;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.cyvoria.eReader.business.logic.CommunicationLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.HamikoFragment;
import com.cyvoria.eReader.fragment.setting.LoginFragment;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Hamiko, the chatbot: an account that has it opens it from the home page, and its page is the store's ChatBot page. */
@RunWith(RobolectricTestRunner.class)
public class HamikoTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	static boolean until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			idle(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		return done.getAsBoolean();
	}

	/** The member logs in through the web login page (its form's redirect finishes the login); returns the main screen. */
	static MainActivityV5 loginAs(String account, String password) throws InterruptedException {
		MainActivityV5 main = (MainActivityV5) launch(Duration.ofSeconds(20), true);
		main.findViewById(R.id.btn_login_member).performClick();
		Activity login = StartApp.start(shadowOf(main).getNextStartedActivity());
		login.findViewById(R.id.btn_show_own_login).performClick();
		idle(Duration.ofSeconds(1));
		CommunicationLogic.getInstance().postFeedLogin(backend.BackendStandIn.signIn(account, password), LoginFragment.LoginType.CHT);
		assertTrue(until(() -> PersonalLogic.getInstance().isLogin()));
		login.finish();
		idle(Duration.ofSeconds(3));
		return main;
	}

	private static WebView webView(View v) {
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = webView(((ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		}
		return null;
	}

	@Test
	public void memberWithTheChatbotOpensHamikoFromHome() throws Exception {
		MainActivityV5 main = loginAs("member@test.example", "member-pass");
		View hamiko = main.findViewById(R.id.imgHamiko);
		assertTrue(until(() -> main.findViewById(R.id.hamikoContainer).getVisibility() == View.VISIBLE));
		hamiko.performClick();
		idle(Duration.ofSeconds(2));
		HamikoFragment f = (HamikoFragment) main.getSupportFragmentManager().findFragmentByTag("HamikoFragment");
		assertNotNull(f);
		assertTrue(f.isVisible());
		WebView web = webView(f.getView().findViewById(R.id.webviewContainer));
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://www.bookstore.example/ChatBot?chatbot-token="));
		// the page the WebView loads greets the member
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		String page = new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		assertTrue(page, page.contains("Hello, Member"));
	}
}
