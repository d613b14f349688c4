/*
 * Logs in a member, waits for the home page's Hamiko container to show, taps its image, then finds
 * HamikoFragment by its tag and the WebView inside its container. The loaded URL must be the
 * ChatBot page with a chatbot-token query, and fetching that URL directly must return a page that
 * greets the member.
 */
package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.loginAs;
import static com.cyvoria.eReader.StartApp.until;
import static com.cyvoria.eReader.StartApp.idle;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.cyvoria.eReader.fragment.HamikoFragment;
import java.time.Duration;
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



	/**
	 * Depth-first search from v: returns v itself if it is a WebView, else the first WebView found
	 * among its children in order, or null when the subtree holds none.
	 */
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
		// The tap waits until the container's visibility is VISIBLE, polled by until().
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
		// The whole response body is read and decoded as UTF-8 before the greeting is looked for.
		String page = new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		assertTrue(page, page.contains("Hello, Member"));
	}
}
