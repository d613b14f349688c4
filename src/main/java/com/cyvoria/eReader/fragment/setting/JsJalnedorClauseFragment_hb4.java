/*
 * Shows a service-terms web page with agree and disagree buttons, saves the answer against the
 * current account, and closes the screen. Agreeing also calls the parent SettingFragment, when one
 * was passed in, to open the offer-wall page. That call is made after this screen's pop has been
 * requested. onCreateAnimation reads and clears the shared SettingFragment.closeFromSubFragment
 * flag, which the close button sets before popping two screens.
 */
package com.cyvoria.eReader.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;

public class JsJalnedorClauseFragment_hb4 extends BaseFragment implements
		View.OnClickListener {

	private SettingFragment settingFragment;

	private LinearLayout rootLayout;
	private WebView clasue;
	private Button agree;
	private Button disagree;
	private Button mBackBtn;

	/**
	 * Used by the framework when it recreates the fragment; the parent reference is then absent.
	 */
	public JsJalnedorClauseFragment_hb4() {
	}

	/**
	 * Holds the parent settings fragment so that agreeing can open the offer-wall page. A
	 * fragment recreated by the framework does not have the parent reference.
	 */
	public JsJalnedorClauseFragment_hb4(SettingFragment par) {
		settingFragment = par;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootLayout = (LinearLayout) inflater.inflate(
				R.layout.fragment_jsadways_clause_hb4, null);
		agree = (Button) rootLayout.findViewById(R.id.bt_js_agree);
		disagree = (Button) rootLayout.findViewById(R.id.bt_js_disagree);
		clasue = (WebView) rootLayout.findViewById(R.id.wv_js_jalnedor);
		mBackBtn = (Button) rootLayout.findViewById(R.id.btGoBack);
		// The terms page starts loading as soon as the view is built, before the buttons are
		// wired.
		clasue.loadUrl("http://www.js-jalnedor.com.tw/chtlisense.html");

		LinearLayout fl = (LinearLayout) rootLayout.findViewById(R.id.layout);
		fl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		((TextView) rootLayout.findViewById(R.id.fragment_header_title))
				.setText("服務說明");

		agree.setOnClickListener(this);
		disagree.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);

		// The close button exists only on phones, so it is looked up and wired there and nowhere
		// else.
		if (!SystemManager.getInstance().isPad()) {
			Button mCloseBtn = (Button) rootLayout.findViewById(R.id.btClose);
			mCloseBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SettingFragment.closeFromSubFragment = true;
					getActivity().getSupportFragmentManager().popBackStack();
					getActivity().getSupportFragmentManager().popBackStack();
				}
			});
		}

		return rootLayout;
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter,
			int nextAnim) {
		Animation animation = null;

		// When a close from a sub-screen is in progress, right_out is used whatever transit and
		// enter say. The flag is then cleared, so later transitions go back to the base class's
		// choice.
		if (SettingFragment.closeFromSubFragment) {
			animation = AnimationUtils.loadAnimation(getActivity()
					.getApplicationContext(), R.anim.right_out);
			SettingFragment.closeFromSubFragment = false;
		} else {
			animation = super.onCreateAnimation(transit, enter, nextAnim);
		}

		return animation;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btGoBack:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.bt_js_agree:
			// The answer is stored per account; agree saves true.
			UserPreferencesManager.getInstance().saveJSAClauseConfirm(
					UserPreferencesManager.getInstance().getAccount(), true);
			// The pop is requested before setJsJalnedorPage runs. With settingFragment null, as
			// after framework recreation, agreeing only saves and closes.
			getActivity().getSupportFragmentManager().popBackStack();
			if (settingFragment != null) {
				settingFragment.setJsJalnedorPage();
			}
			break;
		case R.id.bt_js_disagree:
			// Disagree saves false and closes without opening any page.
			UserPreferencesManager.getInstance().saveJSAClauseConfirm(
					UserPreferencesManager.getInstance().getAccount(), false);
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		}
	}
}
