/*
 * Builds a side menu that starts hidden and is shown or hidden by toggleMenu. Its items either
 * switch the host activity's ViewPager page and mark the matching item selected, start a book list
 * sync, or add a search, notification or settings fragment through the host's OnFragmentAction.
 * Every click ends with toggleMenu, so the menu closes after each choice. It also shows the last
 * update time taken from PersonalLogic.
 */
package com.cyvoria.eReader.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.DialogActivity;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.notify.UserPhoneNotifyMsgFragment;
import com.cyvoria.eReader.fragment.search.SearchFragment;
import com.cyvoria.eReader.fragment.setting.SettingFragment;
import com.cyvoria.eReader.manager.SystemManager;

public class MenuFragment extends BaseFragment implements View.OnClickListener {
	private OnFragmentAction onFragmentAction;

	/**
	 * The host activity must implement OnFragmentAction; otherwise attaching fails with a
	 * ClassCastException naming the activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			onFragmentAction = (OnFragmentAction) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentAction");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_menu, container, false);

		// bind button onClick event
		view.findViewById(R.id.menu_search).setOnClickListener(this);
		view.findViewById(R.id.menu_recommend).setOnClickListener(this);
		view.findViewById(R.id.menu_bookshelf).setOnClickListener(this);
		view.findViewById(R.id.menu_personal).setOnClickListener(this);
		view.findViewById(R.id.menu_sync).setOnClickListener(this);
		view.findViewById(R.id.menu_notify).setOnClickListener(this);
		view.findViewById(R.id.menu_setting).setOnClickListener(this);

		return view;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// default hide menu
		final FragmentTransaction ft = this.getFragmentManager().beginTransaction();
		// The menu starts hidden; toggleMenu shows it later.
		ft.hide(this);
		ft.commit();

		// Fills in the update time here because setUpdateTime reads through getView, which is set
		// only once the view exists.
		setUpdateTime();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.menu_search) {
			if (onFragmentAction != null)
				onFragmentAction.addFragment(new SearchFragment(), R.anim.bottom_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.bottom_out);

		} else if (id == R.id.menu_recommend) {
			// Page positions start at 0 while setSelect indices start at 1: recommend is page 0
			// and index 1.
			switchPage(0);
			setSelect(1);

		} else if (id == R.id.menu_bookshelf) {
			switchPage(1);
			setSelect(2);

		} else if (id == R.id.menu_personal) {
			switchPage(2);
			setSelect(3);

		} else if (id == R.id.menu_sync) {
			// Sync runs without changing page or selection.
			SyncDataLogic.getInstance().syncBookList(false);

		} else if (id == R.id.menu_notify) {
			if (onFragmentAction != null)
				onFragmentAction.addFragment(new UserPhoneNotifyMsgFragment(), R.anim.bottom_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.bottom_out);

		} else if (id == R.id.menu_setting) {
			// on pads the settings open in a dialog activity
			if (SystemManager.getInstance().isPad()) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("Type", 0);
				intent.putExtras(bundle);
				intent.setClass(getActivity(), DialogActivity.class);
				getActivity().startActivity(intent);
			} else if (onFragmentAction != null)
				onFragmentAction.addFragment(new SettingFragment(), R.anim.bottom_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.bottom_out);
		}

		// hide menu
		toggleMenu();
	}

	/**
	 * Clears the three page items and selects the one for index 1, 2 or 3; any other index leaves
	 * none selected.
	 */
	private void setSelect(int index) {
		// reset select
		getView().findViewById(R.id.menu_recommend).setSelected(false);
		getView().findViewById(R.id.menu_bookshelf).setSelected(false);
		getView().findViewById(R.id.menu_personal).setSelected(false);

		// set select
		switch (index) {
		case 1:
			getView().findViewById(R.id.menu_recommend).setSelected(true);
			break;
		case 2:
			getView().findViewById(R.id.menu_bookshelf).setSelected(true);
			break;
		case 3:
			getView().findViewById(R.id.menu_personal).setSelected(true);
			break;
		default:
			break;
		}
	}

	private void switchPage(int position) {
		// Looks the pager up in the host activity's layout, so that layout must contain
		// main_view_pager.
		ViewPager viewPager = (ViewPager) getActivity().findViewById(R.id.main_view_pager);
		viewPager.setCurrentItem(position);
	}

	public void toggleMenu() {
		final FragmentTransaction ft = this.getFragmentManager().beginTransaction();
		// Hides when visible and shows when hidden; if the fragment is neither, such as before it
		// is added, the transaction commits with no change.
		if (this.isVisible())
			ft.hide(this);
		else if (this.isHidden())
			ft.show(this);
		ft.commit();
		// Runs the transaction at once, so isVisible and isHidden already reflect the change on
		// the next call.
		this.getFragmentManager().executePendingTransactions();
	}

	public void setUpdateTime() {
		final TextView updateTime = (TextView) getView().findViewById(R.id.menu_update_time);

		// The text view may be absent from the layout; then nothing is set.
		if (updateTime != null) {
			String result = PersonalLogic.getInstance().getLastUpdateString();
			updateTime.setText(result);
		}
	}

}
