/*
 * Shows the personal analysis screen. It places a MyReportFragment child into the report container
 * and may start a reading-report sync. The child is first looked up by its tag, so an instance the
 * child manager already holds is reused. The sync is skipped while the stored sync time for the
 * current user is less than 60 seconds old.
 */
package com.cyvoria.eReader.fragment.personal;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;

public class AnalysisFragment extends BaseFragment {

	public final static String TAG = AnalysisFragment.class.getSimpleName();

	public static AnalysisFragment newInstance() {
		return new AnalysisFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_analysis, null);
		setView();

		checkSyncPisReadingReport();

		return view;
	}

	/**
	 * 是否要去更新PIS 阅读报告(上传和请求)
	 */
	private synchronized void checkSyncPisReadingReport() {
		String currentUser = SystemManager.getInstance().getCurrentUser();
		long lastGotTime = UserPreferencesManager.getInstance()
				.getPisReadingRepoetSyncTime(currentUser);
		long nowTime = System.currentTimeMillis();

		// Example: if the last sync was stored at 10,000 ms and now is 65,000 ms, the gap is
		// 55,000, so nothing runs. At 71,000 ms the gap is 61,000, and the sync runs.
		if ((nowTime - lastGotTime) > 60 * 1000) {
			// 更新超过60秒,去上传并重新获取
			SyncDataLogic.getInstance().syncLogAndGetReadReport();
			// 存储更新时间
			UserPreferencesManager.getInstance().setPisReadingRepoetSyncTime(
					currentUser);
		}
	}

	/**
	 * init
	 */
	private void setView() {
		Fragment fragment = getChildFragmentManager().findFragmentByTag(
				MyReportFragment.TAG);

		if (fragment == null)
			fragment = MyReportFragment.newInstance();

		replaceFragment(R.id.personal_myreport_layout, fragment,
				MyReportFragment.TAG);
	}

	/**
	 * replace Fragment
	 */
	private void replaceFragment(int id, Fragment fragment, String tag) {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(id, fragment, tag);
		ft.commit();
		// Running pending transactions at once means the child is attached and can be found by tag
		// as soon as this returns.
		getChildFragmentManager().executePendingTransactions();
	}

}
