/*
 * Builds the About screen, picking a pad or phone layout from SystemManager, showing the app name
 * with its version, and wiring a back button that pops the fragment back stack. Tapping the logo
 * enough times flips a static debug flag and copies it into SystemManager.DBG_MSG.
 */
package com.cyvoria.eReader.fragment.setting;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.SystemManager;

public class AboutFragment extends BaseFragment {

	private LinearLayout rootLayout;
	/**
	 * Counts logo taps for this instance only, so a recreated fragment starts again from zero.
	 */
	private int debugClickCount;
	private int testingLabIpClickCount;

	/**
	 * Static, so the toggled value outlives this fragment and can be read anywhere in the process.
	 */
	public static boolean DEBUG_MODE_OPEN = false;
	private final static int DEBUG_ACTIVATE_COUNT = 10;
	private final static int DEBUG_ACTIVATE_TESTING_LAB = 6;

	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		if(SystemManager.getInstance().isPad()) {
			rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_about_pad, null);
		} else {
			rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_about_phone, null);
		}

		LinearLayout layout = rootLayout.findViewById(R.id.layout);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		Button backBtn = rootLayout.findViewById(R.id.btGoBack);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("Fate", "close AboutFragment");
				requireActivity().getSupportFragmentManager().popBackStack();
			}
		});

		TextView tvVersion = rootLayout.findViewById(R.id.tvAboutVersion);
		ImageView imCompanyLogo = rootLayout.findViewById(R.id.about_img);
		imCompanyLogo.setVisibility(View.VISIBLE);
		imCompanyLogo.setBackgroundResource(R.drawable.about);

		// Tapping the logo repeatedly toggles debug mode
		imCompanyLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Example: the tenth tap reaches DEBUG_ACTIVATE_COUNT, flips the flag and resets
				// the count to 0, so ten more taps are needed to flip it back.
				debugClickCount++;
				if(debugClickCount >= DEBUG_ACTIVATE_COUNT) {
					DEBUG_MODE_OPEN = !DEBUG_MODE_OPEN;
					SystemManager.DBG_MSG = DEBUG_MODE_OPEN;
					debugClickCount = 0;
					Toast.makeText(getActivity(), "debug mode: " + DEBUG_MODE_OPEN, Toast.LENGTH_LONG).show();
				}
			}
		});

		tvVersion.setText(getString(R.string.app_name_hami) + " " + getString(R.string.current_app_version_txt));

		// Returning true consumes every touch that reaches the root, so taps on empty areas do not
		// fall through to views behind this fragment.
		rootLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		return rootLayout;
	}
}
