/*
 * Shows one mission activity. On view creation it reads the mission id, type and expiry flag from
 * the arguments, and asks SyncDataLogic to fetch the activity content, plus the sign-in record for
 * check-in types. It then starts three cursor loaders for the content row, the sign-in rows and
 * the book list, and each loader's result fills its own part of the view in onLoadFinished. A bus
 * handler, registered only while the fragment is resumed, reacts to sign-in results with toasts,
 * follow-up syncs and a requery of the sign-in loader. The action button either signs in or opens
 * the activity's web page, depending on the type.
 */
package com.cyvoria.eReader.fragment.mission;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.MissionContentActivity;
import com.cyvoria.eReader.adapter.MissionActivityDownloadAdapter;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionSignIn;
import com.squareup.otto.Subscribe;

/**
 * 活動任務內容 (MissionContentActivity 內)：說明、簽到次數、指定書單與參加按鈕。
 */
public class MissionActivityFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Loader ids; onCreateLoader and onLoadFinished branch on them, and any id other than the two
     * below is treated as content.
     */
    private static final int LOADER_CONTENT = 0;
    private static final int LOADER_SIGN_IN = 1;
    private static final int LOADER_DOWNLOAD_LIST = 2;

    private String mUserId;
    private String mDataId;
    private MissionFragment.MissionActivityType mType;
    private boolean mIsExpired;
    /**
     * Set from the content row's activity_url and null until that row loads, so for non-check-in
     * types the action button does nothing before then.
     */
    private String mActivityUrl;

    private TextView mTitle;
    private TextView mDescription;
    private TextView mSignInCount;
    private ImageView mImage;
    private Button mActionBtn;
    private MissionActivityDownloadAdapter mDownloadAdapter;

    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void onMissionSignIn(RequestEventGetMissionSignIn event) {
            // The bus is shared, so results for other missions are ignored.
            if (!mDataId.equals(event.missionId)) return;
            // A successful sign-in triggers three follow-up syncs: the sign-in record for this
            // mission, the activity list and the points.
            if (event.type == RequestEventGetMissionSignIn.EventType.SET_SUCCESS) {
                Toast.makeText(getActivity(), R.string.mission_signin_done, Toast.LENGTH_SHORT).show();
                SyncDataLogic.getInstance().syncMissionSignInRecord(mDataId, false);
                SyncDataLogic.getInstance().sendMissionActivityRequest();
                SyncDataLogic.getInstance().syncMissionPointsV5();
            } else if (event.type == RequestEventGetMissionSignIn.EventType.SET_FAIL) {
                Toast.makeText(getActivity(), R.string.mission_signin_fail, Toast.LENGTH_SHORT).show();
            } else if (event.type == RequestEventGetMissionSignIn.EventType.GET_SUCCESS) {
                // restartLoader is used rather than initLoader, so the sign-in rows are queried
                // again instead of the last cursor being reused.
                LoaderManager.getInstance(MissionActivityFragment.this).restartLoader(LOADER_SIGN_IN, null, MissionActivityFragment.this);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_mission_activity, container, false);
        Bundle args = requireArguments();
        mUserId = SystemManager.getInstance().getCurrentUser();
        mDataId = args.getString(MissionContentActivity.PARAM_MISSION_ID);
        mType = (MissionFragment.MissionActivityType) args.getSerializable(MissionContentActivity.PARAM_ACTIVITY_TYPE);
        mIsExpired = args.getBoolean(MissionContentActivity.PARAM_ACTIVITY_ISEXPIRED);

        mTitle = rootView.findViewById(R.id.mission_activity_title);
        mDescription = rootView.findViewById(R.id.mission_activity_description);
        mSignInCount = rootView.findViewById(R.id.mission_activity_signin_count);
        mImage = rootView.findViewById(R.id.mission_activity_image);
        mActionBtn = rootView.findViewById(R.id.mission_activity_action_btn);
        rootView.findViewById(R.id.mission_activity_close_btn).setOnClickListener(v -> requireActivity().finish());
        // An expired activity keeps the button but disables it; the list adapter is given the same
        // flag.
        mActionBtn.setEnabled(!mIsExpired);
        mActionBtn.setOnClickListener(v -> onAction());

        ListView bookList = rootView.findViewById(R.id.mission_activity_book_list);
        // The adapter starts without a cursor, and rows arrive from LOADER_DOWNLOAD_LIST. A book
        // click opens its info page tagged with the mission category, and the last argument flags
        // the OMIA type.
        mDownloadAdapter = new MissionActivityDownloadAdapter(getActivity(), null, 0, mIsExpired,
                (isClicked, userId, bookId) -> BookShelfLogic.getInstance().openBookInfo(bookId, requireActivity(),
                        BookLogic.BookSelfType.NONE, null, null, getString(R.string.category_mission)),
                mType == MissionFragment.MissionActivityType.OMIA);
        bookList.setAdapter(mDownloadAdapter);

        // Fetch requests go out before the loaders start; the loaders show what the local database
        // holds when they run.
        SyncDataLogic.getInstance().getMissionActivityContent(mType, mDataId,
                args.getString(MissionContentActivity.PARAM_IMAGE_POINTER), args.getString(MissionContentActivity.PARAM_AWARDS_POINTS));
        // Only the two check-in types have a sign-in record; onAction passes true where this call
        // passes false.
        if (isCheckIn()) SyncDataLogic.getInstance().syncMissionSignInRecord(mDataId, false);

        LoaderManager lm = LoaderManager.getInstance(this);
        // initLoader reuses a loader that survived view recreation and redelivers its last cursor.
        lm.initLoader(LOADER_CONTENT, null, this);
        lm.initLoader(LOADER_SIGN_IN, null, this);
        lm.initLoader(LOADER_DOWNLOAD_LIST, null, this);
        return rootView;
    }

    private boolean isCheckIn()
    {
        return mType == MissionFragment.MissionActivityType.CHECKIN_3 || mType == MissionFragment.MissionActivityType.CHECKIN_7;
    }

    private void onAction()
    {
        // Check-in types sign in through the sync call; other types open activity_url once it has
        // loaded, and do nothing while it is null or empty.
        if (isCheckIn()) {
            SyncDataLogic.getInstance().syncMissionSignInRecord(mDataId, true);
        } else if (mActivityUrl != null && !mActivityUrl.isEmpty()) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mActivityUrl)));
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered only while resumed, so bus events posted while the fragment is paused are not
        // delivered to this handler.
        BusProvider.getInstance().register(mEventBusHandler);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        BusProvider.getInstance().unregister(mEventBusHandler);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        if (id == LOADER_SIGN_IN) return BookShelfLogic.getInstance().getMissionActivitySignInLoader(mUserId, mDataId);
        if (id == LOADER_DOWNLOAD_LIST) return BookShelfLogic.getInstance().getMissionActivityDownloadListLoader(mUserId, mDataId);
        // The fallback branch serves LOADER_CONTENT.
        return BookShelfLogic.getInstance().getMissionActivityContentLoader(mUserId, mDataId);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor c)
    {
        if (loader.getId() == LOADER_DOWNLOAD_LIST) {
            // swapCursor rather than changeCursor, because the loader owns and closes its cursors.
            mDownloadAdapter.swapCursor(c);
        } else if (loader.getId() == LOADER_SIGN_IN) {
            // The count is the number of sign-in rows, so three rows show 3, and a null cursor
            // counts as 0.
            int count = c == null ? 0 : c.getCount();
            // The text is set for every type but shown only for the check-in types.
            mSignInCount.setVisibility(isCheckIn() ? View.VISIBLE : View.GONE);
            mSignInCount.setText(getString(R.string.mission_activity_signin_count, count));
        } else if (c != null && c.moveToFirst()) {
            mTitle.setText(c.getString(c.getColumnIndexOrThrow("title")));
            String description = c.getString(c.getColumnIndexOrThrow("description"));
            mDescription.setText(description == null ? "" : Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT));
            String label = c.getString(c.getColumnIndexOrThrow("button_label"));
            // A missing or empty label hides the button instead of showing a blank one.
            mActionBtn.setVisibility(label == null || label.isEmpty() ? View.GONE : View.VISIBLE);
            mActionBtn.setText(label);
            mActivityUrl = c.getString(c.getColumnIndexOrThrow("activity_url"));
            String image = c.getString(c.getColumnIndexOrThrow("image_pointer"));
            if (image != null && !image.isEmpty()) {
                // A pointer without an http prefix has FeedApiURL.getMissionDomain() put in front
                // of it; https addresses also start with http and pass through unchanged.
                Glide.with(mImage).load(image.startsWith("http") ? image : FeedApiURL.getMissionDomain() + image).fitCenter().into(mImage);
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader)
    {
        // Only the list adapter holds a cursor; the other loaders' values were copied into views
        // and remain after a reset.
        if (loader.getId() == LOADER_DOWNLOAD_LIST) mDownloadAdapter.swapCursor(null);
    }
}
