package com.cyvoria.eReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.db.book.BookDB4;
import com.cyvoria.eReader.manager.db.BookDBManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a start, as Android does it when the user taps the launcher icon: the manifest's
 * Application is created by Robolectric, the MAIN/LAUNCHER activity starts, the permissions it asks
 * for are granted as a user would, and each activity it starts is started in turn while the main
 * looper runs past the delays. {@code mvn -q test -Dtest=StartApp} prints the screen and saves it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** What the device has and Robolectric lacks, set before the Application is created. */
	@BeforeClass
	public static void device() throws Exception {
		DeviceKeyStore.install();
		backend.BackendStandIn.start();
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * Starts the app from its launcher and returns the activity that shows after the given (looper)
	 * time. An activity that finishes hands its result back to the one that started it; with
	 * closeGuide the user closes the first-run guide when it shows.
	 */
	public static Activity launch(Duration settle, boolean closeGuide) {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName()), settle, closeGuide);
	}

	/** As launch, from the intent given (what another part of the app or the OS starts) instead of the launcher's. */
	static Activity launch(Intent first, Duration settle, boolean closeGuide) {
		installProviders();
		Deque<Activity> stack = new ArrayDeque<>();
		Deque<Integer> requests = new ArrayDeque<>();
		stack.push(start(first));
		requests.push(-1);
		for (long step = settle.toMillis() / 500; step > 0 && !stack.isEmpty(); step--) {
			idle(Duration.ofMillis(500));
			Activity top = stack.peek();
			answerDialogs(top);
			if (closeGuide && top instanceof com.cyvoria.eReader.activity.NavigationActivity) {
				top.findViewById(R.id.navigation_close_btn).performClick();
			}
			org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
			if (next != null) {
				Activity started = start(next.intent);
				if (started != null) {
					stack.push(started);
					requests.push(next.requestCode);
				}
			} else if (top.isFinishing() && stack.size() > 1) {
				stack.pop();
				int request = requests.pop();
				if (request >= 0) {
					shadowOf(stack.peek()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
				}
			}
		}
		return stack.peek();
	}

	private static android.app.Application installed;

	/**
	 * As the app's process starts, before any of its code runs, the system creates the manifest's providers, and they open the
	 * database. Robolectric creates a provider only when it is first used, on that thread and with the application of that moment:
	 * a worker thread of the app's start then races the splash, which replaces the database the providers opened, and an earlier
	 * test's thread that uses one between two tests leaves it with no context or the last test's.
	 */
	private static void installProviders() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		if (installed == app) return; // a second launch within the test: the process lives on
		installed = app;
		try {
			for (android.content.pm.ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
				Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(android.content.ContentProvider.class)).create(p);
			}
		} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static final Deque<ActivityController<? extends Activity>> started = new ArrayDeque<>();

	/**
	 * The app's process ends: the system destroys the activities started, the last first, its threads stop, and the database
	 * helper goes with them. The app's singletons (its event bus among them) outlive a test within one JVM, so a class whose tests
	 * each start the app ends it after each test; a helper kept would give the next test's first provider the last test's database
	 * file. The app's threads can't be stopped from here: the work they are at (a download, a request's answer) is let end, so that
	 * none uses a provider or the helper between two tests; those that wait for work stay.
	 */
	static void end() {
		while (!started.isEmpty()) started.pop().destroy();
		for (int i = 0, idle = 0; idle < 2 && i < 300; i++) { // two looks in a row, 100 ms apart, for at most 30 s
			java.util.concurrent.locks.LockSupport.parkNanos(100_000_000L);
			idle = appAtWork() ? 0 : idle + 1;
		}
		ReflectionHelpers.setStaticField(BookDB4.class, "openHelper", null);
	}

	/** Whether another thread runs the app's code (its classes on the thread's stack) other than waiting, untimed, for work. */
	private static boolean appAtWork() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey() == Thread.currentThread() || t.getKey().getState() == Thread.State.WAITING) continue;
			for (StackTraceElement f : t.getValue()) {
				if (f.getClassName().startsWith("com.cyvoria.") || f.getClassName().startsWith("com.weldevan.") || f.getClassName().startsWith("zk.android.")) return true;
			}
		}
		return false;
	}

	static Activity start(Intent intent) {
		System.out.println("started: " + intent);
		if (intent.getComponent() == null) {
			android.content.pm.ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			if (r == null) return null; // another app's screen (browser, store): not on this host
			intent.setComponent(r.getComponentInfo().getComponentName());
		}
		try {
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			started.push(Robolectric.buildActivity(c, intent).setup());
			return started.peek().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The user turns the device: the system saves the activity's state, destroys it and makes it again from that state; the new one. */
	static Activity recreate(Activity a) {
		for (ActivityController<? extends Activity> c : started) {
			if (c.get() == a) return c.recreate().get();
		}
		throw new IllegalStateException(a + " was not started");
	}

	/** The system stops and destroys an activity that finished, as its screen goes: it no longer hears the app's events. */
	static void ended(Activity a) {
		for (ActivityController<? extends Activity> c : started) {
			if (c.get() == a) {
				started.remove(c);
				c.pause().stop().destroy();
				return;
			}
		}
	}

	/** The user leaves the app: back on the main screen, then 確定 at its place on 是否離開程式？; the system ends the finished activity. */
	static void leave(Activity main) throws InterruptedException {
		assertTrue(until(() -> tipClosed(main)));
		((FragmentActivity) main).getOnBackPressedDispatcher().onBackPressed();
		FragmentManager fm = ((FragmentActivity) main).getSupportFragmentManager();
		assertTrue(until(() -> dialogTitled(fm, "是否離開程式") != null));
		View ok = dialogTitled(fm, "是否離開程式").getView().findViewById(R.id.kollect_dailog_btn_right);
		MemberJoinsTest.touch(ok.getRootView(), SearchTest.shownWhole(ok));
		assertTrue(main.isFinishing());
		ended(main);
	}

	private static Object answered;

	/** The user presses the right (OK) button of a dialog and grants what the activity then asks for. */
	static void answerDialogs(Activity a) {
		if (!(a instanceof FragmentActivity)) return;
		for (androidx.fragment.app.Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
			if (f instanceof DialogFragment && f.getView() != null) {
				View ok = f.getView().findViewById(R.id.kollect_dailog_btn_right);
				if (ok != null) ok.performClick();
			}
		}
		idle(Duration.ZERO);
		org.robolectric.shadows.ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
		if (req != null && req != answered) {
			answered = req;
			shadowOf(a.getApplication()).grantPermissions(req.requestedPermissions);
			int[] granted = new int[req.requestedPermissions.length];
			java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
			a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, granted);
		}
	}

	public static void idle(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	/** Runs the main looper until done holds, for at most 300 rounds (30 s of its clock, and at least 30 s of real time: longer on a busy machine); whether it holds. */
	public static boolean until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			idle(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		return done.getAsBoolean();
	}

	/** What the login page's WebView meets: the page at url answers a redirect (the form sent or the link followed); its Location. */
	static String redirect(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}

	/** The WebView of the login screen starts loading url, as it does when the page redirects. */
	static void pageStarted(Activity login, String url) {
		WebView web = ImportReads.find(login.getWindow().getDecorView(), WebView.class);
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
	}

	/** The dialog (of the activity or of its fragments) whose title holds title, or null. */
	static DialogFragment dialogTitled(FragmentManager fm, String title) {
		for (Fragment f : fm.getFragments()) {
			if (f instanceof DialogFragment && f.getView() != null) {
				TextView t = f.getView().findViewById(R.id.kollect_dailog_title);
				if (t != null && t.getText().toString().contains(title)) return (DialogFragment) f;
			}
			DialogFragment inner = f.isAdded() ? dialogTitled(f.getChildFragmentManager(), title) : null;
			if (inner != null) return inner;
		}
		return null;
	}

	/** The user taps the member login on home, opens the own-account page, signs in there and taps 確定 on "您已成功登入。"; an account without a current package cancels the renewal reminder that follows. */
	static void webLogin(Activity main, String account, String password) throws Exception {
		main.findViewById(R.id.btn_login_member).performClick();
		Activity login = start(shadowOf(main).getNextStartedActivity());
		shadowOf(main).getNextStartedActivityForResult(); // the same page, started for its result: taken, so that the next launch doesn't open it again
		login.findViewById(R.id.btn_show_own_login).performClick();
		idle(Duration.ofSeconds(1));
		pageStarted(login, redirect("https://feed.readhub.example/users/loginFromWeb/submit",
				"account=" + URLEncoder.encode(account, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")));
		FragmentManager fm = ((FragmentActivity) login).getSupportFragmentManager();
		assertTrue(until(() -> dialogTitled(fm, "您已成功登入。") != null));
		dialogTitled(fm, "您已成功登入。").getView().findViewById(R.id.kollect_dailog_btn_left).performClick();
		assertTrue(PersonalLogic.getInstance().isLogin() && login.isFinishing());
		ended(login);
		if (!BookDBManager.getInst().isPaidUser(SystemManager.getInstance().getCurrentUser())) { // no current package: the user cancels the renewal reminder
			FragmentManager home = ((FragmentActivity) main).getSupportFragmentManager();
			assertTrue(until(() -> dialogTitled(home, "已終止") != null));
			dialogTitled(home, "已終止").getView().findViewById(R.id.kollect_dailog_btn_left).performClick();
		}
	}

	/** From the launcher, the member logs in through the web login page; returns the main screen. */
	public static MainActivityV5 loginAs(String account, String password) throws InterruptedException {
		MainActivityV5 main = (MainActivityV5) launch(Duration.ofSeconds(20), true);
		try {
			webLogin(main, account, password);
		} catch (InterruptedException | AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		idle(Duration.ofSeconds(3));
		return main;
	}

	/** The user opens the shelf tab and picks a shelf by its name in the header's drop-down. */
	static void pickShelf(Activity main, int name) {
		main.findViewById(R.id.main_footer_shelf_btn).performClick();
		idle(Duration.ofSeconds(2));
		main.findViewById(R.id.main_header_title_layout).performClick();
		idle(Duration.ofSeconds(1));
		ListView shelves = main.findViewById(R.id.shelf_list_view);
		for (int i = 0; i < shelves.getAdapter().getCount(); i++) {
			if (main.getString(name).equals(((BookShelfTabItem) shelves.getAdapter().getItem(i)).typeName)) {
				shelves.performItemClick(shelves.getAdapter().getView(i, null, shelves), i, i);
				idle(Duration.ofSeconds(2));
				return;
			}
		}
		throw new AssertionError("no shelf " + main.getString(name));
	}

	/** The first book's cell on a shelf's list, as the screen lays it out. */
	static View firstBookCell(Activity main, int listId) throws InterruptedException {
		RecyclerView list = main.findViewById(listId);
		View[] cell = new View[1];
		assertTrue("a book on the shelf", until(() -> {
			if (list.isLayoutRequested() || list.hasPendingAdapterUpdates()) return false; // the screen's next frame binds the cells anew
			for (int i = 0; i < list.getChildCount() && cell[0] == null; i++) {
				if (list.getChildAt(i).hasOnClickListeners()) cell[0] = list.getChildAt(i); // header cells are blank
			}
			return cell[0] != null;
		}));
		return cell[0];
	}

	/** The user taps the first book on a shelf's list; what the tap started. */
	static Intent tapFirstBook(Activity main, int listId) throws InterruptedException {
		View cell = firstBookCell(main, listId);
		while (shadowOf(main).getNextStartedActivity() != null) ; // what was started before
		cell.performClick();
		idle(Duration.ofSeconds(3));
		return shadowOf(main).getNextStartedActivity();
	}

	/** The book's info page opens; the user touches 下載 at its place, and the page closes once the book is down. */
	static void downloadFromInfo(Activity main, String book) throws InterruptedException {
		BookShelfLogic.getInstance().openBookInfo(book, main, BookLogic.BookSelfType.Cloud, false, "", "", "");
		Activity info = start(shadowOf(main).getNextStartedActivity());
		View download = info.findViewById(R.id.rl_download_read);
		assertTrue(until(download::isShown));
		assertTrue(until(() -> tipClosed(info)));
		android.graphics.Rect place = new android.graphics.Rect();
		assertTrue("下載 on the screen", download.getGlobalVisibleRect(place) && place.height() == download.getHeight());
		MemberJoinsTest.touch(download.getRootView(), place); // the user touches 下載 at its place
		assertTrue(until(() -> DownloadLogic.getInstance().isBookDownloaded(book)));
		info.finish();
		idle(Duration.ofSeconds(1));
	}

	/**
	 * The member (given the package for 30 days) logs in, downloads the book from its info page (a touch on 下載), goes back,
	 * opens the bookshelf tab and taps the book there; its reader, shown and settled.
	 */
	static Activity downloadAndOpenFromShelf(String account, String password, String pkg, String book) throws Exception {
		backend.BackendStandIn.rent(account, pkg, "paid", 30);
		Activity main = loginAs(account, password);
		assertTrue(until(() -> BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), book) != null));
		downloadFromInfo(main, book);

		main.findViewById(R.id.main_footer_shelf_btn).performClick();
		idle(Duration.ofSeconds(3));
		Activity reader = start(tapFirstBook(main, R.id.rvBook));
		reader.onWindowFocusChanged(true); // the system gives the shown window focus; StartApp does not
		ImportReads.settle();
		return reader;
	}

	/** The texts that show on the activity's screen, in layout order. */
	public static List<String> texts(Activity a) {
		List<String> out = new ArrayList<>();
		collect(a.getWindow().getDecorView(), out);
		return out;
	}

	static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
		}
	}

	/** The words shown in v and its children; one cut short (lines below its bottom edge, wider than its padding's width, ellipsized) fails. */
	static List<String> wholeWords(View v) {
		List<String> out = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			TextView t = (TextView) v;
			android.text.Layout l = t.getLayout();
			boolean whole = t.getCompoundPaddingTop() + l.getHeight() <= t.getHeight();
			for (int i = 0; i < l.getLineCount(); i++) {
				whole &= l.getEllipsisCount(i) == 0 && l.getLineWidth(i) <= t.getWidth() - t.getCompoundPaddingLeft() - t.getCompoundPaddingRight();
			}
			assertTrue("\"" + t.getText() + "\" shows whole", whole);
			out.add(t.getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(wholeWords(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}

	/** Whether no tip lies over the screen; if one does, the user taps the screen's middle. */
	static boolean tipClosed(Activity top) {
		View tip = top.findViewById(R.id.operation_tips_root_layout);
		if (tip == null || !tip.isShown()) return true;
		ImportReads.tap(top.getWindow().getDecorView(), 0.5f);
		return false;
	}

	public static File screenshot(Activity a, String name) throws Exception {
		View decor = a.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		File out = new File("target/screenshots/" + name + ".png");
		out.getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(out)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		return out;
	}

	@Test
	public void start() throws Exception {
		Activity top = launch(Duration.ofSeconds(15), true);
		assertTrue("the first-run tip lies over the screen and closes on taps", until(() -> tipClosed(top)));
		System.out.println("showing: " + top.getClass().getName());
		System.out.println("texts: " + texts(top));
		System.out.println("screen: " + screenshot(top, "start-app").getAbsolutePath());
		assertEquals(false, top.isFinishing());
		ViewGroup bar = (ViewGroup) ((ViewGroup) top.findViewById(R.id.main_header_layout)).getChildAt(0);
		for (int i = 0, right = 0; i < bar.getChildCount(); i++) { // the header's controls lie side by side in one bar, each showing its word
			View c = bar.getChildAt(i);
			if (c.getVisibility() != View.VISIBLE) continue;
			assertTrue("header control " + i, c.getLeft() >= right && c.getTop() >= 0 && c.getBottom() <= bar.getHeight() && !wholeWords(c).isEmpty());
			right = c.getRight();
		}
		View panel = top.findViewById(R.id.main_notification_layout); // the guest's login panel lies above the home's modules
		assertTrue(wholeWords(panel).contains(top.getString(R.string.sweep_login_member)) && panel.getBottom() <= top.findViewById(R.id.laySwipe).getTop());
		ArrayList<View> titles = new ArrayList<>(); // the first module: 推薦雜誌, the trial books recommended in the guest's package
		assertTrue(until(() -> { titles.clear(); top.findViewById(R.id.moduleContainer).findViewsWithText(titles, top.getString(R.string.mainpage_module_recommend_magz), View.FIND_VIEWS_WITH_TEXT); return !titles.isEmpty() && titles.get(0).isShown(); }));
		View title = titles.get(0), helper = top.findViewById(R.id.hamikoContainer);
		android.graphics.Rect shown = new android.graphics.Rect(), helped = new android.graphics.Rect(); // the first module's title shows whole, the helper beside it
		assertTrue(wholeWords(title).contains(top.getString(R.string.mainpage_module_recommend_magz)) && title.getGlobalVisibleRect(shown) && shown.height() == title.getHeight()
				&& !(helper.getGlobalVisibleRect(helped) && android.graphics.Rect.intersects(shown, helped)));
		RecyclerView list = ((View) title.getParent()).findViewById(R.id.rvMain); // under its title the module's list shows its first book whole
		RecyclerView.ViewHolder book = list.findViewHolderForAdapterPosition(1);
		assertTrue(title.getBottom() <= list.getTop() && book != null && book.itemView.getGlobalVisibleRect(shown) && shown.height() == book.itemView.getHeight() && shown.width() == book.itemView.getWidth() && shown.height() > 0);
	}
}
