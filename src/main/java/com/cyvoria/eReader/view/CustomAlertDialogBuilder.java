/*
 * Builds a non-cancelable dialog with a message, up to three buttons and an optional text field,
 * and closes every other such dialog whenever one closes. The constructor used decides which
 * single listener is stored. onCreate uses that listener to pick the CustomCategoriesView
 * constructor, so the listener type fixes the whole shape of the dialog. show registers a receiver
 * on the app-wide LocalBroadcastManager, and dismiss or cancel unregisters it and broadcasts the
 * close action. Every other showing dialog then dismisses and broadcasts again until none is left.
 * Each button tap calls the stored listener and then dismisses.
 */
package com.cyvoria.eReader.view;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;

public class CustomAlertDialogBuilder extends Dialog {
    /**
     * After construction only one of the three listeners is non-null, and which one is set picks
     * the layout in onCreate.
     */
    protected CustomAlertDialogBuilder.CustomAlertDialogListener mListener;
    protected CustomInputAlertDialogListener mInputListener;
    protected MultiBtnCustomAlertDialogListener mMultiListener;
    protected Context mContext;
    protected String mContent;
    /**
     * A null or "" button name hides the matching button in CustomCategoriesView.init.
     */
    protected String leftBtnName;
    protected String rightBtnName;
    protected String centerBtnName;
    /**
     * Built in onCreate and null before the first show.
     */
    protected CustomCategoriesView mView;
    /**
     * Holds the listener last passed to setOnDismissListener; Dialog is given the same listener.
     */
    protected DialogInterface.OnDismissListener osDissmissListener;

    protected LocalBroadcastManager mLocalBroadcastManager;
    private static final String ACTION_CLOSE_ALL_DIALOGS = "CLOSE_ALL_DIALOGS";
    /**
     * Dismisses on the close-all action only while showing, so a dialog that is registered but not
     * on screen does not dismiss and re-broadcast.
     */
    protected BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case ACTION_CLOSE_ALL_DIALOGS:
                    if (isShowing()) {
                        dismiss();
                    }
                    break;
            }
        }
    };
    /**
     * Actions the receiver listens for; registerTheBroadCast adds each one to the filter.
     */
    String[] ACTIONS_LIST = {ACTION_CLOSE_ALL_DIALOGS};

    /**
     * Single-button dialog: rightBtnName is set to "", so the right button is hidden.
     * setCancelable(false) stops Back and outside touches from closing it, leaving the buttons and
     * dismiss or cancel calls.
     */
    public CustomAlertDialogBuilder(Context context, int themeResId, String msg, String leftBtnName, CustomAlertDialogBuilder.CustomAlertDialogListener listener) {
        super(context, themeResId);
        mContext = context;
        mContent = msg;
        this.leftBtnName = leftBtnName;
        this.rightBtnName = "";
        mListener = listener;
        setCancelable(false);
        // Passes this dialog to the application singleton through setDialogRef on every
        // construction, before it is shown.
        HBApplication.getInstance().setDialogRef(this);
    }

    /**
     * Same as above, but it stores the input listener, which makes the text field visible and
     * passes the field's text to the callbacks.
     */
    public CustomAlertDialogBuilder(Context context, int themeResId, String msg, String leftBtnName, CustomInputAlertDialogListener listener) {
        super(context, themeResId);
        mContext = context;
        mContent = msg;
        this.leftBtnName = leftBtnName;
        this.rightBtnName = "";
        mInputListener = listener;
        setCancelable(false);
        HBApplication.getInstance().setDialogRef(this);
    }

    /**
     * Two-button dialog; a null or "" name still hides that button.
     */
    public CustomAlertDialogBuilder(Context context, int themeResId, String msg, String leftBtnName, String rightBtnName, CustomAlertDialogListener listener) {
        super(context, themeResId);
        mContext = context;
        mContent = msg;
        this.leftBtnName = leftBtnName;
        this.rightBtnName = rightBtnName;
        mListener = listener;
        setCancelable(false);
        HBApplication.getInstance().setDialogRef(this);
    }

    public CustomAlertDialogBuilder(Context context, int themeResId, String msg, String leftBtnName, String rightBtnName, CustomInputAlertDialogListener listener) {
        super(context, themeResId);
        mContext = context;
        mContent = msg;
        this.leftBtnName = leftBtnName;
        this.rightBtnName = rightBtnName;
        mInputListener = listener;
        setCancelable(false);
        HBApplication.getInstance().setDialogRef(this);
    }

    /**
     * Only constructor that sets centerBtnName, so only it can show the center button and widen
     * the dialog to 340dp.
     */
    public CustomAlertDialogBuilder(Context context, int themeResId, String msg, String leftBtnName, String rightBtnName, String centerBtnName, MultiBtnCustomAlertDialogListener listener) {
        super(context, themeResId);
        mContext = context;
        mContent = msg;
        this.leftBtnName = leftBtnName;
        this.rightBtnName = rightBtnName;
        this.centerBtnName = centerBtnName;
        mMultiListener = listener;
        setCancelable(false);
        HBApplication.getInstance().setDialogRef(this);
    }

    private void registerTheBroadCast() {
        // LocalBroadcastManager.getInstance keys on the application context, so every dialog gets
        // the same manager and hears the other dialogs' broadcasts.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getContext());

        final IntentFilter intentFilter = new IntentFilter();
        for (String action : ACTIONS_LIST) {
            intentFilter.addAction(action);
        }

        // Registered on each show and removed by dismiss or cancel, so the receiver is live only
        // between those calls.
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private void unregisterBroadCast() {
        mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
    }


    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        osDissmissListener = listener;
        super.setOnDismissListener(listener);
    }

    /**
     * Dialog calls this the first time the dialog is shown. The input listener takes precedence
     * over the multi listener, which takes precedence over the plain one, though each constructor
     * sets only one. If every listener is null, the plain view is built and the buttons just
     * dismiss.
     */
    protected void onCreate(Bundle savedInstanceState) {
        if (mInputListener != null) {
            mView = new CustomAlertDialogBuilder.CustomCategoriesView(mContext, mContent, leftBtnName, rightBtnName, mInputListener);
        } else if (mMultiListener != null) {
            mView = new CustomAlertDialogBuilder.CustomCategoriesView(mContext, mContent, leftBtnName, rightBtnName, centerBtnName,mMultiListener);
        } else {
            mView = new CustomAlertDialogBuilder.CustomCategoriesView(mContext, mContent, leftBtnName, rightBtnName, mListener);
        }
        setContentView(mView);
    }

    @Override
    public void show() {
        // Registers first, so the receiver is in place by the time the dialog is on screen.
        registerTheBroadCast();
        super.show();
    }

    /**
     * The receiver is removed before the close-all broadcast is sent, so this dialog does not get
     * its own broadcast. Every other showing dialog still hears it and dismisses, and each of
     * those sends its own broadcast in turn. Calling this before show skips the receiver and the
     * broadcast, since mLocalBroadcastManager is still null.
     */
    public void dismiss() {
        if (mLocalBroadcastManager != null) {
            unregisterBroadCast();
            mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_CLOSE_ALL_DIALOGS));
        }
        super.dismiss();
    }

    @Override
    public void cancel() {
        // Sends the same close-all broadcast as dismiss, after unregistering, before the
        // superclass cancel runs.
        if (mLocalBroadcastManager != null) {
            unregisterBroadCast();
            mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_CLOSE_ALL_DIALOGS));
        }
        super.cancel();
    }


    /**
     * Used for dialogs with the text field; both callbacks get the field's text as it is when the
     * button is tapped.
     */
    public interface CustomInputAlertDialogListener {
        void onLeftBtnOnClick(String msg);

        void onRightBtnOnClick(String msg);
    }

    public interface CustomAlertDialogListener {
        void onLeftBtnOnClick();

        void onRightBtnOnClick();
    }

    /**
     * Three-button variant; only this listener has a center callback.
     */
    public interface MultiBtnCustomAlertDialogListener {
        void onLeftBtnOnClick();

        void onRightBtnOnClick();

        void onCenterBtnOnClick();
    }

    /**
     * Content view built in onCreate from R.layout.custom_alert_dialog. It copies the message, the
     * names and one listener from the dialog and wires the buttons to them.
     */
    private class CustomCategoriesView extends LinearLayout {
        protected TextView mContentTv;
        protected EditText mInputETv;
        protected Button mLeftBtn;
        protected String mLeftBtnName;
        protected String mRightBtnName;
        protected Button mRightBtn;
        protected CustomAlertDialogBuilder.CustomAlertDialogListener mCusListener;
        protected Button mCenterBtn;
        protected CustomAlertDialogBuilder.CustomInputAlertDialogListener mCusInputListener;
        protected CustomAlertDialogBuilder.MultiBtnCustomAlertDialogListener mCusMultiListener;
        protected String mContent;
        protected String mCenterBtnName;

        public CustomCategoriesView(Context context, String msg, String leftBtnName, String rightBtnName, CustomAlertDialogBuilder.CustomAlertDialogListener listener) {
            super(context);
            mContent = msg;
            mCusListener = listener;
            mLeftBtnName = leftBtnName;
            mRightBtnName = rightBtnName;
            init();
        }

        public CustomCategoriesView(Context context, String msg, String leftBtnName, String rightBtnName, CustomAlertDialogBuilder.CustomInputAlertDialogListener listener) {
            super(context);
            mContent = msg;
            mCusInputListener = listener;
            mLeftBtnName = leftBtnName;
            mRightBtnName = rightBtnName;
            init();
        }

        public CustomCategoriesView(Context context, String msg, String leftBtnName, String rightBtnName, String centerBtnName, CustomAlertDialogBuilder.MultiBtnCustomAlertDialogListener listener) {
            super(context);
            mContent = msg;
            mCusMultiListener = listener;
            mLeftBtnName = leftBtnName;
            mRightBtnName = rightBtnName;
            mCenterBtnName = centerBtnName;
            init();
        }

        private void init() {
            // Inflates into this LinearLayout, so each findViewById below searches the inflated
            // layout.
            LayoutInflater.from(this.getContext()).inflate(R.layout.custom_alert_dialog, this);
            // A non-null center name widens the root layout to 340dp in pixels, even when the name
            // is "" and the center button is then hidden.
            if (mCenterBtnName != null) {
                int size = SystemManager.getInstance().convertDpToPixel(340);
                final LinearLayout rootLayout = findViewById(R.id.custom_dialog_root_layout);
                ViewGroup.LayoutParams layoutParams = rootLayout.getLayoutParams();
                layoutParams.width = size;
                rootLayout.setLayoutParams(layoutParams);
            }
            mContentTv = findViewById(R.id.custom_alert_title);
            mLeftBtn = findViewById(R.id.custom_button_cancel);
            mRightBtn = findViewById(R.id.custom_button_finish);
            mCenterBtn = findViewById(R.id.custom_button_center);
            mInputETv = findViewById(R.id.custom_input_editTxV);
            // The text field shows only for the input listener.
            if (mCusInputListener != null) {
                mInputETv.setVisibility(View.VISIBLE);
            } else {
                mInputETv.setVisibility(View.GONE);
            }

            mContentTv.setText(mContent);
            mLeftBtn.setText(mLeftBtnName);
            mRightBtn.setText(mRightBtnName);
            mCenterBtn.setText(mCenterBtnName);
            mRightBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At most one listener is non-null, so one callback runs. The tap then calls
                    // the outer dialog's dismiss, which also broadcasts close-all to the other
                    // dialogs.
                    if (mCusListener != null) {
                        mCusListener.onRightBtnOnClick();
                    }
                    if (mCusInputListener != null) {
                        // Reads the field's text at tap time, so it includes everything typed so
                        // far.
                        mCusInputListener.onRightBtnOnClick(mInputETv.getEditableText().toString());
                    }
                    if (mCusMultiListener != null) {
                        mCusMultiListener.onRightBtnOnClick();
                    }
                    dismiss();
                }
            });
            mLeftBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCusListener != null) {
                        mCusListener.onLeftBtnOnClick();
                    }
                    if (mCusInputListener != null) {
                        mCusInputListener.onLeftBtnOnClick(mInputETv.getEditableText().toString());
                    }
                    if (mCusMultiListener != null) {
                        mCusMultiListener.onLeftBtnOnClick();
                    }
                    dismiss();
                }
            });
            mCenterBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the multi listener has a center callback; with any other listener the
                    // center button just closes the dialog, though it stays hidden unless a center
                    // name is given.
                    if (mCusMultiListener != null) {
                        mCusMultiListener.onCenterBtnOnClick();
                    }
                    dismiss();
                }
            });
            // Buttons are hidden for null or "" names; the center button is also set visible
            // explicitly when it has a name.
            if (mLeftBtnName == null || "".equals(mLeftBtnName)) {
                mLeftBtn.setVisibility(View.GONE);
            }
            if (mRightBtnName == null || "".equals(mRightBtnName)) {
                mRightBtn.setVisibility(View.GONE);
            }
            if (mCenterBtnName == null || "".equals(mCenterBtnName)) {
                mCenterBtn.setVisibility(View.GONE);
            } else {
                mCenterBtn.setVisibility(View.VISIBLE);
            }
            // The whole button bar is hidden only when both left and right names are null, not
            // merely empty. The one-name constructors set rightBtnName to "", so this needs a
            // caller to pass null for both names to a two-name constructor. The message then gets
            // a fixed 60dp height.
            if (mLeftBtnName == null && mRightBtnName == null) {
                findViewById(R.id.custom_button_layout).setVisibility(View.GONE);
                ViewGroup.LayoutParams prms = mContentTv.getLayoutParams();
                prms.height = SystemManager.getInstance().convertDpToPixel(60);
                mContentTv.setLayoutParams(prms);
            }
        }
    }

}
