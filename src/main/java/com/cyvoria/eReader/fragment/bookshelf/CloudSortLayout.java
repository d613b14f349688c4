/*
 * Builds the cloud shelf's sort panel and marks the saved choice in each of its two groups:
 * formats and packages. Each row shows a name and a check icon. setSortViewLayout must run first:
 * it stores the fragment and rebuilds two static maps from name hash to check icon, which
 * setCloudSortOption fills and showSortChk reads. Tapping a row moves the check, saves the row
 * name through PersonalLogic and calls the fragment's onItemClick(-1, group). The state is static,
 * so a later setSortViewLayout call replaces the maps and the fragment for every row built before
 * it.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.PersonalLogic;

import java.util.Map;

public class CloudSortLayout {
	/**
	 * The last fragment passed to setSortViewLayout; a tap only saves and notifies while this is
	 * non-null.
	 */
	private static CloudFragment fragment = null;
	public static final int ACTION_CLOUD_FOMAT = 0;
	public static final int ACTION_CLOUD_PACKAGE = 1;
	/**
	 * Check icons are keyed by the hashCode of the row name, so names with equal hashes share one
	 * entry and the later row replaces the earlier one.
	 */
	private static SparseArray<ImageView> formatChk = null;
	private static SparseArray<ImageView> pkgChk = null;

	public static void setSortViewLayout(CloudFragment fragment, boolean isLogin, Map<String, String> pkgs, View container) {
		CloudSortLayout.fragment = fragment;
		formatChk = new SparseArray<ImageView>();
		pkgChk = new SparseArray<ImageView>();

		View layoutF0 = container.findViewById(R.id.sort_format_all);
		View layoutF1 = container.findViewById(R.id.sort_format_pdf);
		View layoutF2 = container.findViewById(R.id.sort_format_epub);
		// The all-formats row is registered under the empty name, the same key that showSortChk
		// falls back to when no saved format matches a row.
		String all = "";

		String pdf = HBApplication.getAppContext().getResources().getString(R.string.sort_pdf);
		String ePub = HBApplication.getAppContext().getResources().getString(R.string.sort_epub);

		setCloudSortOption(layoutF0, all, ACTION_CLOUD_FOMAT);
		setCloudSortOption(layoutF1, pdf, ACTION_CLOUD_FOMAT);
		setCloudSortOption(layoutF2, ePub, ACTION_CLOUD_FOMAT);
		
		
		View line = container.findViewById(R.id.sort_separate);
		View layoutP0 = container.findViewById(R.id.sort_pkg_all);
		View layoutP1 = container.findViewById(R.id.sort_pkg_normal);
		String allPkg = HBApplication.getAppContext().getResources().getString(R.string.pkg_all);
		String normal = HBApplication.getAppContext().getResources().getString(R.string.pkg_normal);
		setCloudSortOption(layoutP0, allPkg, ACTION_CLOUD_PACKAGE);
		setCloudSortOption(layoutP1, normal, ACTION_CLOUD_PACKAGE);
		
		// A signed-in user gets one inflated row per entry in pkgs, appended in the map's
		// iteration order. Otherwise the separator and both fixed package rows are hidden, though
		// their icons stay registered in pkgChk.
		if(isLogin){
			LinearLayout layout1 = (LinearLayout) container.findViewById(R.id.sort_layout);
			
			for (String pkgId : pkgs.keySet()) {
				String pkgName = pkgs.get(pkgId);
				View newPkg = LayoutInflater.from(container.getContext()).inflate(R.layout.item_sort_action, null);
				layout1.addView(newPkg);
				setCloudSortOption(newPkg, pkgName, ACTION_CLOUD_PACKAGE);
			}
			
		} else {
			line.setVisibility(View.GONE);
			layoutP0.setVisibility(View.GONE);
			layoutP1.setVisibility(View.GONE);
		}
		
		// Both saved values are hashed here, so they must be non-null; a saved name that matches
		// no row gets the fallback check.
		String formatStr = PersonalLogic.getInstance().getLastCloudFormat();
		String pkgStr = PersonalLogic.getInstance().getLastCloudPackage();

		showSortChk(ACTION_CLOUD_FOMAT, formatStr.hashCode());
		showSortChk(ACTION_CLOUD_PACKAGE, pkgStr.hashCode());

	}

	private static void setCloudSortOption(View layout, String name, final int actionid) {

		TextView optionName = (TextView) layout.findViewById(R.id.action_tv);
		optionName.setText(name);
		if (actionid == ACTION_CLOUD_FOMAT) {
			formatChk.put(name.hashCode(), (ImageView) layout.findViewById(R.id.action_iv));
		} else if (ACTION_CLOUD_PACKAGE == actionid) {
			pkgChk.put(name.hashCode(), (ImageView) layout.findViewById(R.id.action_iv));
		}
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The check moves even when no fragment is set; saving the name and the callback
				// need one.
				CloudSortLayout.showSortChk(actionid, name.hashCode());
				if (CloudSortLayout.fragment != null) {
					if (actionid == ACTION_CLOUD_FOMAT) {
						PersonalLogic.getInstance().setLastCloudFormat(name);
					} else if (ACTION_CLOUD_PACKAGE == actionid) {
						PersonalLogic.getInstance().setLastCloudPackage(name);
					}
					CloudSortLayout.fragment.onItemClick(-1, actionid);
				}

			}
		});
	}

	/**
	 * Hides every icon in the chosen group, then shows the one keyed by hashCode, else the one
	 * keyed by the empty name, else none; an actionId other than the two constants changes
	 * nothing.
	 */
	private static void showSortChk(int actionId, int hashCode) {
		String defaultStr = "";
		if (actionId == ACTION_CLOUD_FOMAT) {
			int sychkSize = formatChk.size();
			for (int i = 0; i < sychkSize; i++) {
				formatChk.get(formatChk.keyAt(i)).setVisibility(View.INVISIBLE);
			}

			if (null != formatChk.get(hashCode)) {
				formatChk.get(hashCode).setVisibility(View.VISIBLE);
			} else {
				if (null != formatChk.get(defaultStr.hashCode())) {
					formatChk.get(defaultStr.hashCode()).setVisibility(View.VISIBLE);
				}
			}

		} else if (actionId == ACTION_CLOUD_PACKAGE) {
			int sychkSize = pkgChk.size();
			for (int i = 0; i < sychkSize; i++) {
				pkgChk.get(pkgChk.keyAt(i)).setVisibility(View.INVISIBLE);
			}

			if (null != pkgChk.get(hashCode)) {
				pkgChk.get(hashCode).setVisibility(View.VISIBLE);
			} else {
				if (null != pkgChk.get(defaultStr.hashCode())) {
					pkgChk.get(defaultStr.hashCode()).setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
