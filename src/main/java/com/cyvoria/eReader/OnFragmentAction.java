/*
 * Contract that a host implements so fragments can add fragments, start login and reach its
 * Activity.
 */
package com.cyvoria.eReader;

import android.app.Activity;

import androidx.fragment.app.Fragment;

public interface OnFragmentAction {

	public void addFragment(Fragment fragment, int... options);

	public void login();
	
	public Activity getActivity();
}
