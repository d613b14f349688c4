/*
 * Lists three download-format choices and stores the one tapped as the current user's default.
 * onCreateView inflates the layout, calls getViews to find and wire the views, then calls refresh.
 * refresh reads the saved format back through BookLogic and highlights the matching row. A row
 * click writes the choice through UserPreferencesManager and then calls refresh again, so the
 * highlight shows the value read back from BookLogic rather than the row that was tapped.
 */
package com.cyvoria.eReader.fragment.setting;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.fragment.BaseDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;

public class DownloadFormatFragment extends BaseDialogFragment implements
		View.OnClickListener {

	@SuppressWarnings("unused")
	private static final String TAG = DownloadFormatFragment.class
			.getSimpleName();

	/**
	 * Display labels for the formats, in the order ask-each-time, ePub, PDF; public and static, so
	 * they can be read without an instance.
	 */
	public static String strDownloadFormat[] = { "每次下載時詢問", "ePub", "PDF" };

	/* Resources */
	private LinearLayout rootLayout;

	private Handler mHandler;
	private Button mBackBtn, mCloseBtn;
	private TextView mHeaderTitle, tvEpub, tvPDF, tvRunTimeAsk;
	private RelativeLayout rlEpub, rlPDF, rlRunTimeAsk;

	public DownloadFormatFragment() {
	}

	/**
	 * Paints the selected row's text #575a60 and the other two #999999; for example a stored pdf
	 * leaves tvPDF dark and tvEpub and tvRunTimeAsk grey. An enum value not listed falls to
	 * default and leaves all colours as they were. It touches the text views, so getViews must
	 * have run first.
	 */
	private void refresh() {
		String userid = SystemManager.getInstance().getCurrentUser();
		UserPreferencesManager.DownloadFormat format = BookLogic.getInstance()
				.getBookDownloadFormat(userid);

		switch (format) {
		case Runtime_ask:
			tvEpub.setTextColor(Color.parseColor("#999999"));
			tvPDF.setTextColor(Color.parseColor("#999999"));
			tvRunTimeAsk.setTextColor(Color.parseColor("#575a60"));
			break;
		case epub:
			tvEpub.setTextColor(Color.parseColor("#575a60"));
			tvPDF.setTextColor(Color.parseColor("#999999"));
			tvRunTimeAsk.setTextColor(Color.parseColor("#999999"));
			break;
		case pdf:
			tvEpub.setTextColor(Color.parseColor("#999999"));
			tvPDF.setTextColor(Color.parseColor("#575a60"));
			tvRunTimeAsk.setTextColor(Color.parseColor("#999999"));
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootLayout = (LinearLayout) inflater.inflate(
				R.layout.fragment_download_format, null);

		// Returning true consumes touches that reach the root layout, so they go no further than
		// this screen.
		rootLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		LinearLayout fl = (LinearLayout) rootLayout.findViewById(R.id.layout);
		// Forces the inner layout to fill the parent in both directions, whatever the XML sets.
		fl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		getViews();

		rootLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back pops only this screen.
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		// Runs after getViews, so the text views it colours exist.
		refresh();
		return rootLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void getViews() {
		mBackBtn = (Button) rootLayout.findViewById(R.id.btGoBack);

		mHeaderTitle = (TextView) rootLayout
				.findViewById(R.id.fragment_header_title);
		mHeaderTitle.setText("預設下載格式");

		tvEpub = (TextView) rootLayout.findViewById(R.id.tvEpub);
		tvPDF = (TextView) rootLayout.findViewById(R.id.tvPDF);
		tvRunTimeAsk = (TextView) rootLayout.findViewById(R.id.tvRunTimeAsk);

		rlEpub = (RelativeLayout) rootLayout.findViewById(R.id.rlEpub);
		rlPDF = (RelativeLayout) rootLayout.findViewById(R.id.rlPDF);
		rlRunTimeAsk = (RelativeLayout) rootLayout
				.findViewById(R.id.rlRunTimeAsk);

		// The close button is looked up and wired only on phones; on a pad mCloseBtn stays null.
		if (!SystemManager.getInstance().isPad()) {
			mCloseBtn = (Button) rootLayout.findViewById(R.id.btClose);
			mCloseBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag is set before the two pops, which remove this screen and the one
					// beneath it; JsJalnedorClauseFragment reads it in onCreateAnimation to pick
					// the right_out animation.
					SettingFragment.closeFromSubFragment = true;
					getActivity().getSupportFragmentManager().popBackStack();
					getActivity().getSupportFragmentManager().popBackStack();
				}
			});
		}

		rlEpub.setOnClickListener(this);
		rlPDF.setOnClickListener(this);
		rlRunTimeAsk.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String userid = SystemManager.getInstance().getCurrentUser();
		// Each row id maps to one enum value; an unmatched id saves nothing, but refresh still
		// runs.
		switch (v.getId()) {
		case R.id.rlEpub:
			UserPreferencesManager.getInstance().setDownloadFormat(userid,
					UserPreferencesManager.DownloadFormat.epub);
			break;
		case R.id.rlPDF:
			UserPreferencesManager.getInstance().setDownloadFormat(userid,
					UserPreferencesManager.DownloadFormat.pdf);
			break;
		case R.id.rlRunTimeAsk:
			UserPreferencesManager.getInstance().setDownloadFormat(userid,
					UserPreferencesManager.DownloadFormat.Runtime_ask);
			break;
		}

		refresh();
	}
}
