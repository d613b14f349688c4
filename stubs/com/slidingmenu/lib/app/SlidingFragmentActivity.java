// Stand-in for com.slidingmenu.lib.app.SlidingFragmentActivity: a FragmentActivity whose window holds a SlidingMenu (menu behind, content above).
package com.slidingmenu.lib.app;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.slidingmenu.lib.SlidingMenu;

/**
 * Unlike the library, this stub raises no error when setBehindContentView is never called during
 * onCreate.
 */
public class SlidingFragmentActivity extends FragmentActivity {
	private SlidingMenu slidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slidingMenu = new SlidingMenu(this);
		super.setContentView(slidingMenu);
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	public void showContent() {
		slidingMenu.showContent();
	}

	public void setBehindContentView(int layoutResID) {
		slidingMenu.getBehindFrame().removeAllViews();
		getLayoutInflater().inflate(layoutResID, slidingMenu.getBehindFrame(), true);
	}

	@Override
	public void setContentView(int layoutResID) {
		slidingMenu.getAboveFrame().removeAllViews();
		getLayoutInflater().inflate(layoutResID, slidingMenu.getAboveFrame(), true);
	}
}
