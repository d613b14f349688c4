/*
 * Shows one custom category's books as a bookshelf, filtered by a category and package pair, and
 * saves its filter choices. newInstance puts the custom category id into the arguments;
 * onCreateView reads it back and hands it to the toolbar. Each filter or mode change saves "-11",
 * that id, the category, the package and the mode ordinal through saveShelfPref. startLoader
 * re-queries through a single loader whose cursor feeds both the list and cover adapters.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.database.Cursor;
import android.os.Bundle;
import androidx.loader.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvoria.eReader.MainActivityEx;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.ToolBarFragment;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.ShePair;

public class CustomCategoryShelfFragment extends BaseLocalFragment {

	private String customCategoryId;
	private static final int LOADER_ID_LOCAL_CUSTOM_CATEGORY = 0;
	public static final String KEY_CUSTOMCATEGORYID = "key_customCategorId";
	private boolean isStartToolbarLoader = false;

	public static CustomCategoryShelfFragment newInstance(String customCategoryId,
			ShePair category, ShePair pkg, int displayMode) {
		CustomCategoryShelfFragment fragment = new CustomCategoryShelfFragment();
		fragment.setFilter(category, pkg, displayMode);
		// Keeps any existing arguments, so the id is added beside them rather than replacing them.
		Bundle bundle = fragment.getArguments();
		if(bundle == null){
			bundle = new Bundle();
		}
		bundle.putString(KEY_CUSTOMCATEGORYID, customCategoryId);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void unsubscription() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		setToolBar(mode, ToolBarFragment.TOOLBAR_TYPE.CATEGORY);

		Bundle args = getArguments();
		// If the fragment was made without arguments, getArguments() returns null and this line
		// throws.
		customCategoryId = args.getString(KEY_CUSTOMCATEGORYID);
		tbf.setcustomCategoryId(customCategoryId);

		return view;
	}

	@Override
	public void onCategoryClick(ShePair categoryData) {
		super.onCategoryClick(categoryData);

		Log.i(getClass().getSimpleName(), "onCategoryClick(" + categoryData.first + ", " + categoryData.second + ")");
		// Saves the newly clicked category together with the package still held in pkg.
		BookShelfLogic.getInstance().saveShelfPref("-11", customCategoryId, categoryData, pkg, mode.ordinal());
	}

	@Override
	public void onPkgClick(ShePair pkgData) {
		super.onPkgClick(pkgData);

		Log.i(getClass().getSimpleName(), "onPkgClick(" + pkgData.first + ", " + pkgData.second + ")");
		BookShelfLogic.getInstance().saveShelfPref("-11", customCategoryId, category, pkgData, mode.ordinal());
	}

	@Override
	public void startLoader() {
		if (isAdded()) {
			// restartLoader drops the previous query so onCreateLoader runs again with the current
			// category and package; the isAdded guard is needed because getLoaderManager requires
			// an attached fragment.
			getLoaderManager().restartLoader(LOADER_ID_LOCAL_CUSTOM_CATEGORY, null, this);
		}
	}

	@Override
	public void stopLoader() {
		if (isAdded()) {
			getLoaderManager().destroyLoader(LOADER_ID_LOCAL_CUSTOM_CATEGORY);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		String categoryId = category.first;
		String pkgId = pkg.first;

		if (id == LOADER_ID_LOCAL_CUSTOM_CATEGORY) {
			// Any other id gets a null loader.
			loader = BookShelfLogic.getInstance().getCustomCategoryContentLoader(customCategoryId, categoryId, pkgId);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		if (loader.getId() == LOADER_ID_LOCAL_CUSTOM_CATEGORY) {

			MainActivityEx act = castMainActivityEx();
			if (act != null) {
				// The menu's custom-category entry is refreshed on every finished load, before the
				// adapters take the new cursor.
				act.getMenuFragment().refreshCustomCategory();
			}

			localListAdapter.swapCursor(data);
			localCoverAdapter.swapCursor(data);
		}

		// The toolbar loader starts on the first finished load only; the flag is kept per
		// instance.
		if (!isStartToolbarLoader) {
			startToolBarLoader();
			isStartToolbarLoader = true;
		}
		
		restoreScrollPosition();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == LOADER_ID_LOCAL_CUSTOM_CATEGORY) {
			// Null cursors make both adapters let go of the cursor that the loader is releasing.
			localListAdapter.swapCursor(null);
			localCoverAdapter.swapCursor(null);
		}
	}

	@Override
	public void switchToMode(ToolBarFragment.BOOKSHELF_MODE mode) {
		super.switchToMode(mode);
		LogUtil.d("customCategoryId >> " + customCategoryId);
		LogUtil.d("mode >> " + mode.ordinal());
		BookShelfLogic.getInstance().saveShelfPref("-11", customCategoryId, category, pkg, mode.ordinal());
	}

	@Override
	public boolean enableEditMode() {
		if (super.enableEditMode()) {
			tbf.switchType(ToolBarFragment.TOOLBAR_TYPE.CATEGORY);
			return true;
		}
		return false;
	}

	@Override
	public BookLogic.BookSelfType getBookSelfType() {
		return BookLogic.BookSelfType.Custom_Category;
	}
}
