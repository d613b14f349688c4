package com.cyvoria.eReader.fragment.bookshelf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.BookShelfCoverAdapter;
import com.cyvoria.eReader.adapter.BookShelfListAdapter;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;

import java.util.ArrayList;

/**
 * Base for local bookshelf lists. Subclasses supply the loader, start it and name the shelf type;
 * this class builds the shared list, adapters and padding views.
 */
public abstract class BaseLocalFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener {
    public static final String TAG = "BaseLocalFragment";
    /**
     * Delay in milliseconds between view creation and the first startLoader call.
     */
    public static final int LOADER_DELAY = 350;
    protected Handler mHandler;
    protected static final String KEY_CATEGORY = "category";
    protected static final String KEY_PACKAGE = "package";
    protected ArrayList<String> chkBookids;
    protected FrameLayout mainLayout;
    protected ImageView emptyView;
    protected View emptyBg;
    protected ListView coverModeList;
    protected SparseBooleanArray swipeOpenStatusSparseBooleanArray;
    protected BookShelfCoverAdapter localCoverAdapter;
    protected BookShelfListAdapter localListAdapter;
    protected ShePair category;
    protected ShePair pkg;
    protected View bottomCoverPaddingView;
    protected View bottomListPaddingView;

    protected BaseLocalFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle args = getArguments();
        // Bound to the main looper so the delayed loader start runs on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        // getArguments() is used without a null check, so this fragment must be created with
        // arguments holding both keys.
        category = (ShePair) args.getParcelable(KEY_CATEGORY);
        pkg = (ShePair) args.getParcelable(KEY_PACKAGE);
        View view = inflater.inflate(R.layout.fragment_local, container, false);
        // Guard kept from older inflate paths; with a non-null layout id inflate normally returns
        // a view.
        if (view == null) return null;
        emptyBg = view.findViewById(R.id.local_bg_view);
        mainLayout = (FrameLayout) view.findViewById(R.id.main_fram);
        coverModeList = (ListView) view.findViewById(R.id.local_cover_mode);
        emptyView = (ImageView) view.findViewById(R.id.emptyView);
        emptyView.setImageBitmap(BitmapUtil.readBitmap(getActivity(), R.drawable.cue_noneadd));

        /** add header padding view */
        View headerView = new View(getActivity());
        // Empty header the height of header_height, so the first row is not hidden under the top
        // bar.
        AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.header_height));
        headerView.setLayoutParams(headerParams);

        /** add footer padding view */
        bottomCoverPaddingView = new View(getActivity());
        bottomCoverPaddingView.setBackgroundResource(R.drawable.fragment_local_layout_bg);
        // Footer height matches tool_height, so the last row can scroll clear of the bottom
        // toolbar.
        AbsListView.LayoutParams footerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.tool_height));
        bottomCoverPaddingView.setLayoutParams(footerParams);
        // No parent is passed, so layout params are set by hand below; AbsListView params are
        // required for list children.
        bottomListPaddingView = inflater.inflate(R.layout.footer_bookself_for_list, null);
        bottomListPaddingView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.tool_height)));

        // Only the header is added here; the footers are created but left for subclasses to attach
        // per display mode.
        coverModeList.addHeaderView(headerView);
        swipeOpenStatusSparseBooleanArray = new SparseBooleanArray();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both adapters start with a null cursor; the loader swaps in data later. They are built
        // here, not in onCreateView, so the views already exist.
        localCoverAdapter = new BookShelfCoverAdapter(getActivity(), null, R.layout.item_bookshelf_cover, getBookSelfType());
        localListAdapter = new BookShelfListAdapter(getActivity(), null, R.layout.item_bookshelf_list, getBookSelfType());

        // Cover mode is the default adapter; the list adapter is kept ready for a mode switch.
        coverModeList.setAdapter(localCoverAdapter);
        coverModeList.setOnScrollListener(this);
        initLoader();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The adapters are unregistered on pause but not re-registered here, so subclasses must
        // register them again on resume.
        if (localCoverAdapter != null) {
            LogUtil.e("localCoverAdapter unRegisterOtto");
            localCoverAdapter.unRegisterOtto();
        }
        if (localListAdapter != null) {
            LogUtil.e("localListAdapter unRegisterOtto");
            localListAdapter.unRegisterOtto();
        }
    }

    private void initLoader() {
        // The start is postponed by LOADER_DELAY. isAdded() skips the start if the fragment was
        // detached during the wait.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    startLoader();
                }
            }
        }, LOADER_DELAY);
    }

    @Override
    public abstract Loader<Cursor> onCreateLoader(int id, Bundle args);

    public abstract void startLoader();

    protected OnFragmentAction onFragmentAction;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Fails at attach time rather than on first use if the host activity lacks
            // OnFragmentAction.
            onFragmentAction = (OnFragmentAction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentAction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment holds no reference to its old activity.
        onFragmentAction = null;
    }

    public abstract BookLogic.BookSelfType getBookSelfType();
}
