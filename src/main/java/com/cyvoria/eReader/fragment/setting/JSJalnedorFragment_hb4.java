/*
 * Embeds an offer-wall view built by the ADAService SDK into a settings sub-screen, keyed by the
 * media ID and the member serial number from UserPreferencesManager. onCreateView inflates the
 * layout, then runs findViews, setListener and init in that order. setListener and init both use
 * the views that findViews stores in fields. Back pops one screen; on phones, close sets
 * SettingFragment.closeFromSubFragment and pops two.
 */
package com.cyvoria.eReader.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.BaseDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;

import net.adways.appdriver.sdk.ADAService;

public class JSJalnedorFragment_hb4 extends BaseDialogFragment implements
		View.OnClickListener {

	private final static String TAG = JSJalnedorFragment_hb4.class.getSimpleName();
	private LinearLayout rootLayout;
	private RelativeLayout rlContainer;

	private Button btClose, btGoBack;
	private TextView mHeaderTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootLayout = (LinearLayout) inflater.inflate(
				R.layout.fragment_jsadways_hb4, null);
		LinearLayout fl = (LinearLayout) rootLayout.findViewById(R.id.layout);
		fl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		findViews();
		setListener();
		init();

		return rootLayout;
	}

	/**
	 * Asks the SDK for the offer-wall view, using the activity, the mMediaID field and the member
	 * SN, and adds it to rl_adcontainer so that it fills the container. addView appends, so each
	 * run adds one more child.
	 */
	private void init() {	
		mHeaderTitle.setText(R.string.setting_jsadways_title);
		String MemberSN = UserPreferencesManager.getInstance().getSN();

		View view = ADAService.getOfferWallLayout(getActivity(),
				UserPreferencesManager.getInstance().mMediaID, MemberSN);
		
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		rlContainer.addView(view, param);
	}

	private void setListener() {
		btGoBack.setOnClickListener(this);
		// On a pad btClose is still found but gets no listener.
		if (!SystemManager.getInstance().isPad()) {
			btClose.setOnClickListener(this);
		}
	}

	private void findViews() {
		rlContainer = (RelativeLayout) rootLayout
				.findViewById(R.id.rl_adcontainer);

		btGoBack = (Button) rootLayout.findViewById(R.id.btGoBack);
		btClose = (Button) rootLayout.findViewById(R.id.btClose);
		mHeaderTitle = (TextView) rootLayout
				.findViewById(R.id.fragment_header_title);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btGoBack:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.btClose:
			// The pad check is repeated here, so a close click on a pad pops nothing.
			if (!SystemManager.getInstance().isPad()) {
				SettingFragment.closeFromSubFragment = true;
				getActivity().getSupportFragmentManager().popBackStack();
				getActivity().getSupportFragmentManager().popBackStack();
			}
			break;
		}
	}
}
