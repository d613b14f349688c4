/*
 * Starts the app twice from the launcher through StartApp.launch and checks that the main screen
 * ends up showing the home. magazinesMade registers callbacks before the first launch, so each
 * MainActivityV5 created afterwards adds its recommend-magazine module views to one shared
 * counter, which the test reads after the first main screen. shows and showsHome poll the current
 * content fragment's place, visibility and lit footer tab. shows is also used by other tests.
 */
package com.cyvoria.eReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvoria.eReader.activity.NavigationActivity;
import com.cyvoria.eReader.fragment.MainFooterFragmentV5;
import com.cyvoria.eReader.fragment.MainHeaderFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleRecommendMagzFragmentV5;
import static com.cyvoria.eReader.StartApp.launch;
import static com.cyvoria.eReader.StartApp.until;

import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start from the launcher icon: through Splash and the first-run guide to the main screen, which shows the home; a later start shows it again. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	/**
	 * Searches only the activity's top-level fragments, not child fragments, and returns the first
	 * of the type or null. The cast makes any activity other than MainActivityV5 throw
	 * ClassCastException.
	 */
	private static <T extends Fragment> T find(Activity a, Class<T> type) {
		for (Fragment f : ((MainActivityV5) a).getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) return type.cast(f);
		}
		return null;
	}

	/** Whether main_content_layout shows the page and the footer lights the page's tab. */
	static boolean shows(MainActivityV5 main, Class<? extends Fragment> page, int tab) {
		Fragment f = main.getCurrentContentFragment();
		// The page's view must be a direct child of main_content_layout, not merely somewhere in
		// the window. isShown also requires every ancestor to be visible.
		return page.isInstance(f) && f.getView() != null && f.getView().getParent() == main.findViewById(R.id.main_content_layout)
				&& f.getView().isShown() && main.findViewById(tab).isSelected();
	}

	/** Whether the home shows, 推薦 lit, and its 推薦雜誌 module shows its first book's cover (not the blank cover under it). */
	private static boolean showsHome(MainActivityV5 main) {
		if (!shows(main, MainPageFragmentV5.class, R.id.main_footer_home_btn)) return false;
		// The first recommend-magazine module with a view decides the result, because the loop
		// returns on it. Modules still lacking a view are skipped, so an unbuilt home gives false.
		for (Fragment f : main.getCurrentContentFragment().getChildFragmentManager().getFragments()) {
			if (!(f instanceof ModuleRecommendMagzFragmentV5) || f.getView() == null) continue;
			TextView title = f.getView().findViewById(R.id.txLabel);
			// The holder is null until the list has laid out that row, which gives false. The
			// caller's polling then retries.
			RecyclerView.ViewHolder book = ((RecyclerView) f.getView().findViewById(R.id.rvMain)).findViewHolderForAdapterPosition(1); // after the list's header
			ImageView cover = book == null ? null : book.itemView.findViewById(R.id.imgCover);
			return title.isShown() && main.getString(R.string.mainpage_module_recommend_magz).contentEquals(title.getText())
					&& cover != null && cover.isShown() && cover.getDrawable() instanceof BitmapDrawable;
		}
		return false;
	}

	/** How many 推薦雜誌 modules the main screens started from now on put on the screen. */
	private static int[] magazinesMade() {
		// A one-element array lets the anonymous callback increment the count while the caller
		// keeps a reference to read it later.
		int[] made = {0};
		FragmentManager.FragmentLifecycleCallbacks count = new FragmentManager.FragmentLifecycleCallbacks() {
			@Override public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle saved) { if (f instanceof ModuleRecommendMagzFragmentV5) made[0]++; }
		};
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			// Registering before the activity's onCreate counts fragments added during creation.
			// The recursive flag includes child fragments, which is where the module lives inside
			// the home page.
			@Override public void onActivityPreCreated(Activity a, Bundle saved) { if (a instanceof MainActivityV5) ((MainActivityV5) a).getSupportFragmentManager().registerFragmentLifecycleCallbacks(count, true); }
			public void onActivityCreated(Activity a, Bundle saved) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle out) {}
			public void onActivityDestroyed(Activity a) {}
		});
		return made;
	}

	@Test
	public void launcherReachesMainActivityWithHeaderAndFooter() throws InterruptedException {
		int[] magazines = magazinesMade();
		// On a first run the launch ends on the guide instead of the main screen.
		assertTrue(launch(Duration.ofSeconds(10), false) instanceof NavigationActivity);
		Activity top = launch(Duration.ofSeconds(15), false); // a later run: no guide
		assertTrue(top.getClass().getName(), top instanceof MainActivityV5);
		assertNotNull(find(top, MainHeaderFragmentV5.class));
		MainFooterFragmentV5 footer = find(top, MainFooterFragmentV5.class);
		assertNotNull(footer.getListener());
		assertEquals(1, footer.getCurrentPosition());
		assertTrue("the home", until(() -> showsHome((MainActivityV5) top)));
		// The counter covers every MainActivityV5 created since registration. A value of 1 means
		// the home's module view was built once and not rebuilt, for example by a recreated
		// activity.
		assertEquals("the first start builds the home once", 1, magazines[0]);

		StartApp.leave(top); // the guest leaves the app and starts it again
		// The cast expects the relaunch to land directly on the main screen. Any other activity
		// throws ClassCastException.
		MainActivityV5 again = (MainActivityV5) launch(Duration.ofSeconds(15), false);
		assertTrue("the home again", until(() -> showsHome(again)));
	}
}
