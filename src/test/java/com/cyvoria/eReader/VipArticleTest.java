package com.cyvoria.eReader;

import static com.cyvoria.eReader.MemberJoinsTest.fragment;
import static com.cyvoria.eReader.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import androidx.test.platform.app.InstrumentationRegistry;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.ArticleLoadingFragment;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A paid member's VIP article link (chapter/<id>) shows the article loading page, then opens the article in the PDF reader; its end page lists recommended articles. */
@RunWith(RobolectricTestRunner.class)
public class VipArticleTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void vipArticleLinkShowsTheLoadingPageThenOpensTheArticleInTheReader() throws Exception {
		MainActivityV5 main = StartApp.loginAs("vip@test.example", "vip-pass");
		assertTrue(until(() -> !PersonalLogic.getInstance().isTrialUser())); // the account's packages have come
		// the OS hands the link to SplashActivity; MainActivityV5 is singleTask, so Splash's intent reaches the running main screen
		Activity splash = StartApp.start(new Intent(Intent.ACTION_VIEW, Uri.parse("hamibook://chapter/600101"))
				.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName()));
		Intent toMain = null;
		for (int i = 0; i < 60 && toMain == null; i++) {
			StartApp.idle(Duration.ofMillis(500));
			StartApp.answerDialogs(splash);
			Intent next = shadowOf(splash).getNextStartedActivity();
			if (next != null && MainActivityV5.class.getName().equals(next.getComponent().getClassName())) toMain = next;
		}
		assertNotNull(toMain);
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, toMain);

		assertTrue(until(() -> fragment(main, ArticleLoadingFragment.class) != null && fragment(main, ArticleLoadingFragment.class).isAdded()));
		View loading = fragment(main, ArticleLoadingFragment.class).getView();
		assertEquals(View.VISIBLE, loading.findViewById(R.id.iv_article_loading_animation).getVisibility());
		assertEquals(View.GONE, loading.findViewById(R.id.ll_article_loading_fail).getVisibility());

		AtomicReference<Intent> reader = new AtomicReference<>();
		assertTrue(until(() -> {
			Intent next = shadowOf(main).getNextStartedActivity();
			if (next != null && next.getComponent() != null && NewPurePdfActivity.class.getName().equals(next.getComponent().getClassName())) reader.set(next);
			return reader.get() != null;
		}));
		Activity pdf = StartApp.start(reader.get());
		assertTrue(pdf instanceof NewPurePdfActivity);
		assertEquals("600101", reader.get().getStringExtra("articleID"));
		pdf.onWindowFocusChanged(true); // the system gives the shown window focus; StartApp does not
		// the reader shows the article: its chapter's title, one page (the chapter alone, not the whole book)
		assertTrue(StartApp.texts(pdf).toString(), until(() -> StartApp.texts(pdf).contains("Start small") && StartApp.texts(pdf).contains("共1頁")));
		assertTrue(until(() -> fragment(main, ArticleLoadingFragment.class) == null));
		// a swipe past its page shows the article's end page, listing the other articles of its selection (600102, The Morning Fog's Chapter 2)
		ImportReads.swipe(pdf.findViewById(R.id.previewPager));
		assertTrue(StartApp.texts(pdf).toString(), until(() -> StartApp.texts(pdf).contains("Chapter 2")));
	}
}
