package com.cyvoria.eReader.fragment;

import android.content.res.Configuration;

import androidx.loader.app.LoaderManager;

import com.cyvoria.eReader.fragment.bookshelf.module.DATA_TYPE;
import com.cyvoria.eReader.manager.FlagsPreferencesManager;
import com.cyvoria.eReader.manager.SystemManager;

/**
 * App-level base of the fragments; the lifecycle tracing lives in zk.android.fragment.BaseFragment.
 */
public class BaseFragment extends zk.android.fragment.BaseFragment {
    /**
     * Set by subclasses while their loaders are running, so they destroy them only once.
     */
    protected boolean isLoaderExist = false;
    /**
     * Set once removeAllCallbacks has run; subclasses then destroy their loaders after the next
     * delivery instead of keeping them.
     */
    protected boolean isAllCallbackRemoved = false;

    /**
     * Called before the fragment is switched away from; subclasses holding a Handler override this
     * to drop pending posts and call super.
     */
    public void removeAllCallbacks() {
        isAllCallbackRemoved = true;
    }

    /**
     * Subclasses call this from delayed posts; a fragment removed meanwhile has had its loaders
     * destroyed with it, and its ViewModels can no longer be reached, so there is nothing to do.
     */
    protected void destroyLoader(int id) {
        if (isFragmentOutOfActivity()) return;
        LoaderManager.getInstance(this).destroyLoader(id);
    }

    /**
     * True when the fragment is no longer added to an activity.
     */
    protected boolean isFragmentOutOfActivity() {
        return !isAdded() || getActivity() == null;
    }

    /**
     * True once the books of this ISBN (series) have been fetched for the user.
     */
    protected boolean isSeriesBooksFetched(String userId, String isbn) {
        return FlagsPreferencesManager.getInstance().getPrefTimeToGetBooksByIsbn(userId, isbn) > 0;
    }

    /**
     * Grid column count for the current orientation.
     */
    public int getGridSpanCount(DATA_TYPE type) {
        return getGridSpanCount(type, getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Books and audio: 5 columns on a landscape pad, 3 on a portrait pad, 2 on a phone. OMIA: 2 on
     * a pad, 1 on a phone.
     */
    public int getGridSpanCount(DATA_TYPE type, boolean isLandscape) {
        boolean isPad = SystemManager.getInstance().isPad();
        switch (type) {
            case AUDIO:
            case BOOK:
                return isPad ? (isLandscape ? 5 : 3) : 2;
            case OMIA:
                return isPad ? 2 : 1;
        }
        return 0;
    }
}
