/*
 * A settings screen showing three on/off notification preferences as buttons, each with a
 * background that reflects its stored value and a tap that flips that value. onCreateView inflates
 * the layout, binds the views and attaches click listeners. onViewCreated then paints each button
 * from UserPreferencesManager and registers a system back-press callback. A tap reads the current
 * flag, stores its inverse, repaints the button and logs an event; when the flag was on, it also
 * cancels notifications of that kind that are already shown.
 */
package com.cyvoria.eReader.fragment.setting;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.DialogActivity;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.BaseDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;

public class NotifyManagementFragment extends BaseDialogFragment implements View.OnClickListener {
    private static final String TAG = "NotifyManagementFragment";

    /**
     * Main-looper handler created in onCreateView; setBtnStatus and showToast post through it and
     * do nothing while it is still null.
     */
    private Handler mHandler;

    private View rootLayout;
    private TextView mHeaderTitle;
    private LinearLayout btnBack;
    private Button btnUnread, btnDiscount, btnAudioStatusbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mHandler = new Handler(Looper.getMainLooper());

        // Inflated with a null parent, so layout params declared on the XML root are not applied
        // from a container.
        rootLayout = inflater.inflate(R.layout.fragment_notify_management, null);
        // Returning true consumes every touch on the root, so touches do not fall through to views
        // beneath this screen.
        rootLayout.setOnTouchListener((view, motionEvent) -> true);

        // Match constraints to its parent
        ((ConstraintLayout) rootLayout.findViewById(R.id.layout)).setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // getViews must run before setListener, which null-checks each view and would otherwise
        // attach no listeners.
        getViews();
        setListener(true);

        return rootLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Button states are painted here, but setBtnStatus only posts to the handler, so the
        // backgrounds change on a later main-loop pass.
        init();

        // Bound to the view lifecycle owner, so this callback is dropped when the view is
        // destroyed and system back reaches exitFragment only while the view exists.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                exitFragment();
            }
        });
    }

    private void init() {
        setBtnStatus(btnUnread, UserPreferencesManager.getInstance().getIsNotifyUnread());
        setBtnStatus(btnDiscount, UserPreferencesManager.getInstance().getIsNotifyDiscount());
        setBtnStatus(btnAudioStatusbar, UserPreferencesManager.getInstance().getIsNotifyAudioStatusbar());
    }

    private void getViews() {
        mHeaderTitle = rootLayout.findViewById(R.id.fragment_header_title);
        mHeaderTitle.setText(getString(R.string.setting_page_notify_management));

        btnBack = rootLayout.findViewById(R.id.btGoBack);
        btnUnread = rootLayout.findViewById(R.id.btn_notify_unread);
        btnDiscount = rootLayout.findViewById(R.id.btn_notify_discount);
        btnAudioStatusbar = rootLayout.findViewById(R.id.btn_notify_audio_statusbar);

        // On tablets (except the ASUS CZ1000), keep the back button out of sight
        if (SystemManager.getInstance().isPad() && !SystemManager.getInstance().isASUS_CZ1000())
            btnBack.setVisibility(View.INVISIBLE);
    }

    /**
     * With isSet true this fragment becomes the click listener of each bound view; with false the
     * listeners are cleared, which onDestroyView relies on.
     */
    private void setListener(boolean isSet) {
        if (btnBack != null) btnBack.setOnClickListener(isSet ? this : null);
        if (btnUnread != null) btnUnread.setOnClickListener(isSet ? this : null);
        if (btnDiscount != null) btnDiscount.setOnClickListener(isSet ? this : null);
        if (btnAudioStatusbar != null) btnAudioStatusbar.setOnClickListener(isSet ? this : null);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btGoBack) {
            exitFragment();
        } else if (v.getId() == R.id.btn_notify_unread) {
            // All three branches follow the same toggle: read the stored flag, store its inverse,
            // then repaint with the new value. For example, a stored true becomes false, the
            // button shows setting_close, action_notify_off is logged, and notification 1 is
            // cancelled through SyncDataLogic.
            boolean isNotifyUnread = UserPreferencesManager.getInstance().getIsNotifyUnread();
            UserPreferencesManager.getInstance().setIsNotifyUnread(!isNotifyUnread);
            setBtnStatus(btnUnread, !isNotifyUnread);

            // FireBase
            HBApplication.setFirebaseLogEvent(getString(R.string.category_notify_unread), getString(isNotifyUnread ? R.string.action_notify_off : R.string.action_notify_on), "", "");

            // Cancel current notification
            if (isNotifyUnread)
                SyncDataLogic.getInstance().cancelNotification(getActivity(), 1);
        } else if (v.getId() == R.id.btn_notify_discount) {
            // Same toggle for the discount flag; turning it off cancels notification 0 through
            // SyncDataLogic.
            boolean isNotifyDiscount = UserPreferencesManager.getInstance().getIsNotifyDiscount();
            UserPreferencesManager.getInstance().setIsNotifyDiscount(!isNotifyDiscount);
            setBtnStatus(btnDiscount, !isNotifyDiscount);

            // FireBase
            HBApplication.setFirebaseLogEvent(getString(R.string.category_notify_promotion), getString(isNotifyDiscount ? R.string.action_notify_off : R.string.action_notify_on), "", "");

            // Cancel current notification
            if (isNotifyDiscount)
                SyncDataLogic.getInstance().cancelNotification(getActivity(), 0);
        } else if (v.getId() == R.id.btn_notify_audio_statusbar) {
            boolean isNotifyAudioStatusbar = UserPreferencesManager.getInstance().getIsNotifyAudioStatusbar();
            UserPreferencesManager.getInstance().setIsNotifyAudioStatusbar(!isNotifyAudioStatusbar);
            setBtnStatus(btnAudioStatusbar, !isNotifyAudioStatusbar);

            // FireBase
            HBApplication.setFirebaseLogEvent(getString(R.string.category_notify_audio_statusbar), getString(isNotifyAudioStatusbar ? R.string.action_notify_off : R.string.action_notify_on), "", "");

            // Cancel current notification
            if (isNotifyAudioStatusbar) {
                // Cancelling runs only when switching off (old value true). This branch calls the
                // system NotificationManager directly and cancels three fixed IDs instead of going
                // through SyncDataLogic.
                NotificationManager notificationManager = (NotificationManager)HBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(11);
                notificationManager.cancel(22);
                notificationManager.cancel(33);
            }
        }
    }

    /**
     * Shared by the header button and system back. It finishes the whole host when that host is a
     * DialogActivity; otherwise it pops one back-stack entry. requireActivity throws if the
     * fragment is detached.
     */
    private void exitFragment() {
        // Finish the activity
        if (requireActivity() instanceof DialogActivity)
            requireActivity().finish();
        else
            requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Posts the change rather than setting the background now, and silently skips a null view or a
     * handler not yet created. Both parameters are final because the Runnable captures them.
     */
    private void setBtnStatus(final View view, final boolean isOpen) {
        if (mHandler != null && view != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    view.setBackgroundResource(isOpen ? R.drawable.setting_open : R.drawable.setting_close);
                }
            });
        }
    }

    private void showToast(final String msg) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Listeners are cleared before super so the buttons no longer hold a reference to this
        // fragment once its view is torn down.
        setListener(false);

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
