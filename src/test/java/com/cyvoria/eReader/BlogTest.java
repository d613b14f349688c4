package com.cyvoria.eReader;

import static com.cyvoria.eReader.MemberJoinsTest.fragment;
import static com.cyvoria.eReader.StartApp.loginAs;
import static com.cyvoria.eReader.StartApp.until;
import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.cyvoria.eReader.activity.BlogArticleReaderActivity;
import com.cyvoria.eReader.business.logic.CommunicationLogic;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleBlogFragmentV5;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.viewer.blog.BlogJSClient;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Blog home lists the posts of its three categories (1190, 88888888, the newest), each module with its title; a member opens a post (from the blog and from the home's blog module) in the article reader, where its recommended list opens (rows side by side: picture, title over excerpt) and closes and its read-aloud menu shows stop, and its back closes it (the ended reader no longer held by the app's broadcasts), a guest is asked to log in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // words measured as drawn
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the guest first: the app's singletons keep a login within one JVM
public class BlogTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	/** The guest's main screen, left on the app's event bus, would take the member's login too and show the renewal reminder there instead. */
	@After
	public void appEnds() {
		StartApp.end();
	}

	/** Opens the blog tab and returns the feature title of its first module once the category's posts show. */
	private static TextView firstPost(MainActivityV5 main) throws InterruptedException {
		main.findViewById(R.id.main_footer_blog_btn).performClick();
		idle(Duration.ofSeconds(2));
		assertTrue(until(() -> main.findViewById(R.id.module_1) != null
				&& "Why fog stories work".equals(((TextView) main.findViewById(R.id.module_1).findViewById(R.id.tv_feature_title)).getText().toString())));
		return main.findViewById(R.id.module_1).findViewById(R.id.tv_feature_title);
	}

	/** The text of a module's view, once the module shows. */
	private static String text(MainActivityV5 main, int module, int view) {
		View m = main.findViewById(module);
		return m.isShown() && m.findViewById(view) != null ? ((TextView) m.findViewById(view)).getText().toString() : null;
	}

	/** The view's rect on the screen, where it shows whole with size. */
	private static Rect whole(View v) {
		Rect r = new Rect();
		assertTrue(v + " shows whole", v.getGlobalVisibleRect(r) && r.width() == v.getWidth() && r.height() == v.getHeight() && r.height() > 0);
		return r;
	}

	/** The article reader the main screen started shows the post's page (its URL) in its WebView; its back control shows at the top and a touch on it closes the reader. */
	private static void readsThenGoesBack(MainActivityV5 main, String url) throws InterruptedException {
		Intent reader = shadowOf(main).getNextStartedActivity();
		assertNotNull(reader);
		assertEquals(BlogArticleReaderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(url, reader.getStringExtra("BUNDLE_BLOG_ARTICLE_URL"));
		BlogArticleReaderActivity activity = (BlogArticleReaderActivity) StartApp.start(reader);
		idle(Duration.ofSeconds(1));
		assertTrue(!activity.isFinishing());
		View window = activity.getWindow().getDecorView(), web = ImportReads.find(window, android.webkit.WebView.class);
		assertEquals(url, shadowOf((android.webkit.WebView) web).getLastLoadedUrl());
		Rect back = whole(activity.findViewById(R.id.blog_article_reader_back_btn)), page = whole(activity.findViewById(R.id.blog_article_reader_contents_layout)); // the article's frame (Robolectric lays no WebView out)
		assertTrue(back.top >= 0 && back.bottom <= page.top && back.left >= 0); // above the article, inside the window
		recommendsAndReadsAloud(activity, page);
		MemberJoinsTest.touch(window, back);
		assertTrue(activity.isFinishing());
		idle(Duration.ofSeconds(1));
		StartApp.ended(activity); // the system ends the closed reader: the app's local broadcasts no longer hold it
		java.util.Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()), "mReceivers");
		assertFalse(receivers.containsKey(ReflectionHelpers.getField(activity, "session2OtpReceiver")));
	}

	/**
	 * The post's recommended list (the other posts): its bar lies at the article's foot, a touch on its arrow opens the list under it,
	 * one on its close hides it. Once the page's script gives the post's text, a touch on the read-aloud button pops up its menu, stop with its picture.
	 */
	private static void recommendsAndReadsAloud(BlogArticleReaderActivity activity, Rect page) throws InterruptedException {
		View window = activity.getWindow().getDecorView(), arrow = activity.findViewById(R.id.layout_arrow), list = activity.findViewById(R.id.rv_recommend_list);
		assertTrue(until(arrow::isShown));
		ThreadPoolExecutor requests = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(CommunicationLogic.getInstance(), "reqMgr"), "priQmgr"), "mExecutor");
		assertTrue(until(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty())); // a reader touches once the article has loaded: its requests all answered (a preempted one may answer twice) and shown
		idle(Duration.ofSeconds(1));
		assertTrue(SearchTest.shownWhole(arrow).bottom == page.bottom && !list.isShown());
		MemberJoinsTest.touch(window, SearchTest.shownWhole(arrow));
		assertTrue(list.isShown() && ((ViewGroup) list).getChildCount() > 0);
		assertTrue(SearchTest.shownWhole(list).bottom == page.bottom && SearchTest.shownWhole(list).top >= SearchTest.shownWhole(arrow).bottom);
		int rows = 0; // its rows shown whole: the picture left of the title, the title over the excerpt, both words whole; more than one in the list
		for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
			View row = ((ViewGroup) list).getChildAt(i);
			Rect r = new Rect();
			if (!row.getGlobalVisibleRect(r) || r.height() != row.getHeight()) continue;
			Rect picture = whole(row.findViewById(R.id.iv_article_icon)), title = whole(row.findViewById(R.id.tv_name)), excerpt = whole(row.findViewById(R.id.tv_desc));
			assertTrue(picture.right <= title.left && picture.right <= excerpt.left && title.bottom <= excerpt.top && StartApp.wholeWords(row).size() == 2);
			rows++;
		}
		assertTrue(rows + " rows", rows > 1);
		MemberJoinsTest.touch(window, SearchTest.shownWhole(activity.findViewById(R.id.layout_close)));
		assertFalse(arrow.isShown());
		((BlogJSClient) shadowOf(ImportReads.find(window, WebView.class)).getJavascriptInterface("BlogJS")).onGetBodyText("Fog hides the setting."); // the page's script answers the reader's getBodyText
		idle(Duration.ofSeconds(1));
		ViewGroup contents = activity.findViewById(R.id.blog_article_reader_contents_layout);
		View speaker = contents.getChildAt(contents.getChildCount() - 1); // added last, at the article's foot
		MemberJoinsTest.touch(window, SearchTest.shownWhole(speaker));
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ImageView stop = menu.getContentView().findViewById(R.id.btn_tts_stop);
		assertTrue(menu.isShowing() && stop.getDrawable() != null);
		SearchTest.shownWhole(stop);
		MemberJoinsTest.touch(window, SearchTest.shownWhole(speaker));
		assertFalse(menu.isShowing());
	}

	@Test
	public void memberOpensAPostInTheArticleReader() throws Exception {
		MainActivityV5 main = loginAs("reader@test.example", "reader-pass");
		shadowOf(main).clearNextStartedActivities();
		// on the home, the blog module (精選文章): a touch on its first post's picture opens that post, not a page named by its book id
		assertTrue(until(() -> fragment(main, ModuleBlogFragmentV5.class) != null && fragment(main, ModuleBlogFragmentV5.class).requireView().findViewById(R.id.txMainLabel1).isShown()));
		assertTrue(until(() -> StartApp.tipClosed(main))); // the user taps the first-run tip away
		View home = fragment(main, ModuleBlogFragmentV5.class).requireView(), picture = home.findViewById(R.id.imgCover1);
		picture.requestRectangleOnScreen(new Rect(0, 0, picture.getWidth(), picture.getHeight()), true);
		idle(Duration.ofMillis(500));
		String title = ((TextView) home.findViewById(R.id.txMainLabel1)).getText().toString();
		String postId = title.equals("Why fog stories work") ? "501" : title.equals("Reading by the river") ? "502" : title.equals("New in the Reading Pass") ? "503" : title;
		MemberJoinsTest.touch(main.getWindow().getDecorView(), whole(picture));
		readsThenGoesBack(main, "https://app.blog.bookapp.example/?p=" + postId);

		firstPost(main).performClick();
		idle(Duration.ofSeconds(1));
		readsThenGoesBack(main, "https://app.blog.bookapp.example/?p=501");
		// back on the blog, the user taps the News tab: its posts list under the tabs
		ViewGroup tabs = main.findViewById(R.id.recycler_tab_layout);
		ImportReads.tap(tabs.getChildAt(1), 0.5f);
		assertTrue(until(() -> StartApp.texts(main).contains("New in the Reading Pass") && main.findViewById(R.id.book_listV).isShown()));
		assertTrue(underTabs(main, R.id.book_listV));
		View list = main.findViewById(R.id.book_listV), post = ((ViewGroup) list).getChildAt(1); // its first post: the picture and the title whole in the list
		Rect listed = new Rect(), shown = new Rect();
		list.getGlobalVisibleRect(listed);
		assertTrue(StartApp.wholeWords(post.findViewById(R.id.item_summary)).contains("New in the Reading Pass"));
		for (int id : new int[] { R.id.item_cover, R.id.item_summary }) {
			View v = post.findViewById(id);
			assertTrue(v.getGlobalVisibleRect(shown) && shown.height() == v.getHeight() && shown.height() > 0 && listed.contains(shown));
		}
	}

	/** Whether the blog's view lies under its category tab strip and shows with height on the screen. */
	private static boolean underTabs(MainActivityV5 main, int id) {
		Rect tabs = new Rect(), shown = new Rect();
		return main.findViewById(R.id.category_list_layout).getGlobalVisibleRect(tabs) && main.findViewById(id).getGlobalVisibleRect(shown) && shown.top >= tabs.bottom && shown.height() > 0;
	}

	@Test
	public void guestIsAskedToLogIn() throws Exception {
		MainActivityV5 main = (MainActivityV5) launch(Duration.ofSeconds(20), true);
		shadowOf(main).clearNextStartedActivities();
		TextView first = firstPost(main);
		// the other two modules: the category 88888888 and the newest posts (top10), each with its title and "view all"
		assertTrue(until(() -> "New in the Reading Pass".equals(text(main, R.id.module_2, R.id.tv_feature_title))
				&& "New in the Reading Pass".equals(text(main, R.id.module_3, R.id.tv_feature_title))
				&& "Reading by the river".equals(text(main, R.id.module_3, R.id.tv_item1_title))));
		for (int m : new int[] { R.id.module_1, R.id.module_2, R.id.module_3 }) {
			assertEquals(main.getString(R.string.label_blog_article), text(main, m, R.id.tv_module_title));
			assertEquals(main.getString(R.string.layouts_blog_view_all), text(main, m, R.id.tv_view_all));
		}
		assertTrue(underTabs(main, R.id.blogHomeContainer)); // the home's modules lie under the category tabs
		first.performClick();
		idle(Duration.ofSeconds(1));
		assertNull(shadowOf(main).getNextStartedActivity());
		KollectDialogFragment dialog = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof KollectDialogFragment) dialog = (KollectDialogFragment) f;
		assertNotNull("login dialog", dialog);
		assertTrue(StartApp.texts(main).toString(), dialog.getView().getVisibility() == View.VISIBLE);
	}
}
