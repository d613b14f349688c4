/*
 * Shows one award. On view creation it reads the award id and type data from the arguments, asks
 * SyncDataLogic to fetch the award content, and starts two loaders: one queries the MissionAwards
 * table for this user and award, and the other loads the award's resources. The award row fills
 * the title, description, expiry notice, image and action button, while the resources row supplies
 * only the serial number. The action button opens its pointer only when that pointer is an http
 * address.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.MissionContentActivity;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;

/**
 * 獎勵內容 (MissionContentActivity 內)：說明、期限、兌換序號與使用按鈕。
 */
public class MissionAwardsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * LOADER_RESOURCES is matched explicitly; any other id loads the award row.
     */
    private static final int LOADER_AWARD = 0;
    private static final int LOADER_RESOURCES = 1;

    private String mUserId;
    private String mDataId;
    /**
     * Filled from action_pointer when the award row loads and null before that, so early clicks do
     * nothing.
     */
    private String mActionPointer;

    private TextView mTitle;
    private TextView mDescription;
    private TextView mNotice;
    private TextView mSerial;
    private ImageView mImage;
    private Button mActionBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_mission_awards, container, false);
        Bundle args = requireArguments();
        mUserId = SystemManager.getInstance().getCurrentUser();
        mDataId = args.getString(MissionContentActivity.PARAM_MISSION_ID);

        mTitle = rootView.findViewById(R.id.mission_awards_title);
        mDescription = rootView.findViewById(R.id.mission_awards_description);
        mNotice = rootView.findViewById(R.id.mission_awards_notice);
        mSerial = rootView.findViewById(R.id.mission_awards_serial);
        mImage = rootView.findViewById(R.id.mission_awards_image);
        mActionBtn = rootView.findViewById(R.id.mission_awards_action_btn);
        rootView.findViewById(R.id.mission_awards_close_btn).setOnClickListener(v -> requireActivity().finish());
        mActionBtn.setOnClickListener(v -> {
            // Only pointers starting with http, which covers https, are opened; any other value is
            // ignored.
            if (mActionPointer != null && mActionPointer.startsWith("http")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mActionPointer)));
            }
        });

        // The argument values are forwarded unchanged, and the awards type is cast from the
        // serialized extra.
        SyncDataLogic.getInstance().getMissionAwardsContent(
                (MissionFragment.MissionAwardsType) args.getSerializable(MissionContentActivity.PARAM_AWARDS_TYPE), mDataId,
                args.getString(MissionContentActivity.PARAM_IMAGE_TYPE), args.getString(MissionContentActivity.PARAM_IMAGE_POINTER),
                args.getString(MissionContentActivity.PARAM_AWARDS_POINTS));

        LoaderManager.getInstance(this).initLoader(LOADER_AWARD, null, this);
        LoaderManager.getInstance(this).initLoader(LOADER_RESOURCES, null, this);
        return rootView;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        if (id == LOADER_RESOURCES) return BookShelfLogic.getInstance().getMissionAwardResourecsLoader(mUserId, mDataId);
        // The selection arguments bind userId and dataId, so only this user's row for this award
        // matches.
        return new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_MissionAwards, null,
                "userId = ? AND dataId = ?", new String[]{mUserId, mDataId}, null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor c)
    {
        // A null or empty cursor from either loader leaves the views untouched, so the serial
        // keeps its layout state until a row arrives.
        if (c == null || !c.moveToFirst()) return;
        if (loader.getId() == LOADER_RESOURCES) {
            String serial = c.getString(c.getColumnIndexOrThrow("serial_no"));
            // An empty serial hides the field instead of showing a blank line.
            mSerial.setVisibility(serial == null || serial.isEmpty() ? View.GONE : View.VISIBLE);
            mSerial.setText(serial);
            return;
        }
        mTitle.setText(c.getString(c.getColumnIndexOrThrow("title")));
        String description = c.getString(c.getColumnIndexOrThrow("description"));
        mDescription.setText(description == null ? "" : Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT));
        // The expiration text goes into the formatted string unchanged; no date parsing happens
        // here.
        mNotice.setText(getString(R.string.mission_awards_date, c.getString(c.getColumnIndexOrThrow("expiration"))));
        String label = c.getString(c.getColumnIndexOrThrow("button_label"));
        mActionPointer = c.getString(c.getColumnIndexOrThrow("action_pointer"));
        // The button is shown only with a non-empty label, and its pointer is read from the same
        // row.
        mActionBtn.setVisibility(label == null || label.isEmpty() ? View.GONE : View.VISIBLE);
        mActionBtn.setText(label);
        String image = c.getString(c.getColumnIndexOrThrow("image_pointer"));
        if (image != null && !image.isEmpty()) {
            // Image pointers without an http prefix get the mission domain put in front; absolute
            // http or https addresses load as they are.
            Glide.with(mImage).load(image.startsWith("http") ? image : FeedApiURL.getMissionDomain() + image).fitCenter().into(mImage);
        }
    }

    /**
     * Nothing here holds the cursors, so values already copied into the views stay after a reset.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader)
    {
    }
}
