package com.cyvoria.eReader;

import static com.cyvoria.eReader.MemberJoinsTest.fragment;
import static com.cyvoria.eReader.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.ArticleLoadingFragment;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleBlogFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleOMIAFragmentV5;
import com.cyvoria.eReader.service.OverProcessService;
import com.cyvoria.eReader.viewer.view.ArticleFinishRecommandListViewV5;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A paid member's home shows its OMIA and blog modules, each article's picture with its words. The member's VIP article link (chapter/<id>) shows the article loading page, then opens the article in the PDF reader; its end page lists recommended articles, which open there too; an article on a book's later chapter shows its page as well. A link to an article the server lacks shows the loading page's fail row instead. */
@RunWith(RobolectricTestRunner.class)
public class VipArticleTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	/** The OS hands the article link to SplashActivity; MainActivityV5 is singleTask, so Splash's intent reaches the running main screen. Returns the article loading page. */
	private static View followLink(MainActivityV5 main, String articleId) throws Exception {
		Activity splash = StartApp.start(new Intent(Intent.ACTION_VIEW, Uri.parse("hamibook://chapter/" + articleId))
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
		return fragment(main, ArticleLoadingFragment.class).getView();
	}

	/** The PDF reader the main screen opens next, started and focused. */
	private static Activity nextReader(MainActivityV5 main, String articleId) throws Exception {
		AtomicReference<Intent> reader = new AtomicReference<>();
		assertTrue(until(() -> {
			Intent next = shadowOf(main).getNextStartedActivity();
			if (next != null && next.getComponent() != null && NewPurePdfActivity.class.getName().equals(next.getComponent().getClassName())) reader.set(next);
			return reader.get() != null;
		}));
		Activity pdf = StartApp.start(reader.get());
		assertTrue(pdf instanceof NewPurePdfActivity);
		assertEquals(articleId, reader.get().getStringExtra("articleID"));
		pdf.onWindowFocusChanged(true); // the system gives the shown window focus; StartApp does not
		return pdf;
	}

	/** The user scrolls the home to the item's picture: it shows whole, under its module's title, at most of the item's width, with its title and subtitle right under it. */
	private static void showsWithWords(View module, View item, int picture, int words, int sub) {
		View pic = item.findViewById(picture), main = item.findViewById(words), under = item.findViewById(sub);
		pic.requestRectangleOnScreen(new Rect(0, 0, pic.getWidth(), pic.getHeight()), true);
		StartApp.idle(Duration.ofMillis(500));
		Rect shown = new Rect(), title = new Rect();
		assertTrue(module.findViewById(R.id.txLabel).getGlobalVisibleRect(title) && pic.getGlobalVisibleRect(shown) && title.bottom <= shown.top && shown.height() == pic.getHeight()
				&& pic.getWidth() > item.getWidth() / 2 && main.getTop() == pic.getBottom() && under.getTop() == main.getBottom() && main.getLeft() >= pic.getLeft() && main.getRight() <= pic.getRight()
				&& !StartApp.wholeWords(main).isEmpty() && !StartApp.wholeWords(under).isEmpty());
	}

	@Test
	public void vipArticleLinkShowsTheLoadingPageThenOpensTheArticleInTheReader() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// what Android does when the reader binds the app's own OverProcessService: it gets the service's binder
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OverProcessService.class),
				Robolectric.setupService(OverProcessService.class).onBind(null));
		MainActivityV5 main = StartApp.loginAs("vip@test.example", "vip-pass");
		assertTrue(until(() -> !PersonalLogic.getInstance().isTrialUser())); // the account's packages have come
		// the home's OMIA (活動專區) and blog (精選文章) modules show their first article
		assertTrue(until(() -> fragment(main, ModuleOMIAFragmentV5.class) != null && ((RecyclerView) fragment(main, ModuleOMIAFragmentV5.class).requireView().findViewById(R.id.rvMain)).findViewHolderForAdapterPosition(1) != null
				&& fragment(main, ModuleBlogFragmentV5.class) != null && fragment(main, ModuleBlogFragmentV5.class).requireView().findViewById(R.id.txMainLabel1).isShown()));
		View omia = fragment(main, ModuleOMIAFragmentV5.class).requireView(), blog = fragment(main, ModuleBlogFragmentV5.class).requireView();
		showsWithWords(omia, ((RecyclerView) omia.findViewById(R.id.rvMain)).findViewHolderForAdapterPosition(1).itemView, R.id.imgCover, R.id.txMainLabel, R.id.txSubLabel);
		showsWithWords(blog, blog, R.id.imgCover1, R.id.txMainLabel1, R.id.txSubLabel1);
		// a link to an article the server does not have: the loading page shows its fail row; the user goes back
		View failing = followLink(main, "600999");
		assertTrue(until(() -> failing.findViewById(R.id.ll_article_loading_fail).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, failing.findViewById(R.id.iv_article_loading_animation).getVisibility());
		failing.findViewById(R.id.iv_article_loading_back_btn).performClick();
		assertTrue(until(() -> fragment(main, ArticleLoadingFragment.class) == null));

		View loading = followLink(main, "600101");
		assertEquals(View.VISIBLE, loading.findViewById(R.id.iv_article_loading_animation).getVisibility());
		assertEquals(View.GONE, loading.findViewById(R.id.ll_article_loading_fail).getVisibility());

		Activity pdf = nextReader(main, "600101");
		// the reader shows the article: its chapter's title, one page (the chapter alone, not the whole book)
		assertTrue(StartApp.texts(pdf).toString(), until(() -> StartApp.texts(pdf).contains("Start small") && StartApp.texts(pdf).contains("共1頁")));
		assertTrue(until(() -> fragment(main, ArticleLoadingFragment.class) == null));
		// a swipe past its page shows the article's end page, listing the other articles of its selection (600102, 河邊歌謠's "Upstream", on a PDF book too)
		ImportReads.swipe(pdf.findViewById(R.id.previewPager));
		assertTrue(StartApp.texts(pdf).toString(), until(() -> StartApp.texts(pdf).contains("Upstream")));
		// tapping it opens that article in the reader too
		ImportReads.find(pdf.getWindow().getDecorView(), ArticleFinishRecommandListViewV5.class).performClick();
		Activity next = nextReader(main, "600102");
		assertTrue(StartApp.texts(next).toString(), until(() -> StartApp.texts(next).contains("Upstream") && StartApp.texts(next).contains("共1頁")));
		// its end page lists 600103, an article on a later chapter (900102's chapter 2, the book's page 2): it shows its page too
		ImportReads.swipe(next.findViewById(R.id.previewPager));
		assertTrue(StartApp.texts(next).toString(), until(() -> StartApp.texts(next).contains("Keep going")));
		ArrayList<View> rows = new ArrayList<>();
		next.getWindow().getDecorView().findViewsWithText(rows, "Keep going", View.FIND_VIEWS_WITH_TEXT);
		((View) rows.get(0).getParent()).performClick();
		Activity later = nextReader(main, "600103");
		ViewPager pager = later.findViewById(R.id.previewPager);
		assertTrue("page drawn", until(() -> pager.getAdapter() != null && ImportReads.rendered(pager)));
	}
}
