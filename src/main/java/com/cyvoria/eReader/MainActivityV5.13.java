package com.cyvoria.eReader;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.AudioInfo;
import com.cyvoria.eReader.data.WorldBookDayUserLocationParam;
import com.cyvoria.eReader.fragment.MainFooterFragmentV5;
import com.cyvoria.eReader.fragment.audio.AudioAlbumFragment;
import com.cyvoria.eReader.fragment.audio.AudioPlayerFragment;
import com.cyvoria.eReader.fragment.audio.AudioTrackTextFragment;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.LocationUtil;
import com.cyvoria.eReader.util.PlayerManager;
import com.cyvoria.eReader.util.events.ActionEvent.ARShowLBSUserLoginDlgEvent;
import com.cyvoria.eReader.util.events.ActionEvent.CouponExchangeFinishEvent;
import com.cyvoria.eReader.util.events.ActionEvent.LBSLoginSuccessEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAlbumPageResumeEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerIndexChangedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerPlayStateChangedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyGPSLocationDoneEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyPauseAudioPlayerByReaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshHomeModuleEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowAudioAlbumEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowAudioPlayerEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowAudioTrackTextEvent;
import com.cyvoria.eReader.util.events.BusProvider;

import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * Main screen activity. Handles showing the audio player, track text and album fragments,
 * permission results, GPS and LBS login events, audio notifications and the audio download log.
 */
@SuppressWarnings("deprecation")
public class MainActivityV5 extends AppCompatActivity implements OnFragmentAction, LoaderManager.LoaderCallbacks<Cursor>
{

    // ==========================================
    // 1. 常數與靜態變數
    // ==========================================
    private static final String TAG;

    private boolean isViveGlassesSdkInitialized = false;

    // ==========================================
    // 2. UI 元件與 Fragment
    // ==========================================
    protected MainFooterFragmentV5 mFooterFragment;

    protected WeakReference<AudioPlayerFragment> mAudioPlayerFragment;
    protected WeakReference<AudioTrackTextFragment> mAudioTrackTextFragment;

    // ==========================================
    // 3. 資料與狀態管理變數
    // ==========================================
    private String qrcodeFromWeb;
    private Intent missionIntent;
    protected static H mHandler;
    private static PlayerManager playerManager;
    public static int MSG_UPDATE_AUDIO_PLAY_STATUS;

    // ==========================================
    // 擴充 UI 元件 (播放器、目錄等)
    // ==========================================

    public void showAudioPlayer(String packageId) {
        AudioPlayerFragment fragment = new AudioPlayerFragment();
        Bundle args = new Bundle();
        args.putString("PackageId", packageId);
        fragment.setArguments(args);
        // Only a weak reference is held. The FragmentManager owns the fragment, and this field
        // turns to null once the fragment is gone and collected.
        mAudioPlayerFragment = new WeakReference<>(fragment);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.bottom_in, R.anim.bottom_out, R.anim.bottom_in, R.anim.bottom_out);
        transaction.add(R.id.main_full_layout, fragment);
        transaction.addToBackStack(null);
        transaction.commit();

        // Running the commit at once puts the fragment into the FragmentManager before the method
        // returns. isAudioPlayerFragmentExist depends on that, so it does not miss a fragment
        // whose commit is still pending and then open a second player.
        getSupportFragmentManager().executePendingTransactions();
    }

    public void showAudioTrackText() {
        // This reference is weak. It is read straight back on the next lines and relies on the
        // fragment still being reachable at that moment.
        mAudioTrackTextFragment = new WeakReference<>(new AudioTrackTextFragment());

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.bottom_in, R.anim.bottom_out, R.anim.bottom_in, R.anim.bottom_out);
        transaction.add(R.id.main_full_layout, mAudioTrackTextFragment.get());
        transaction.addToBackStack(null);
        transaction.commit();

        getSupportFragmentManager().executePendingTransactions();
    }

    public void showAudioAlbum(String packageId, String categoryId, String productId) {
        Log.d(TAG, "showAudioAlbum: packageId=" + packageId + ", categoryId=" + categoryId + ", productId=" + productId);
        FragmentManager fm = getSupportFragmentManager();

        // The tag is built from productId, so two albums with different products can still stack.
        // A null productId gives "AudioAlbum_null".
        String tag = "AudioAlbum_" + productId;
        Fragment existing = fm.findFragmentByTag(tag);
        if (existing != null) {
            Log.w("AudioAlbum", "Fragment 已存在，攔截重複建立");
            return;
        }

        AudioAlbumFragment fragment = AudioAlbumFragment.getInstance(packageId, categoryId, productId);
        // This uses replace, unlike the player and track-text methods, which use add. It removes
        // whatever sits in main_full_layout, and the back stack restores it. There is no
        // executePendingTransactions call, so a second request made before the commit runs will
        // not see this tag.
        fm.beginTransaction()
                .replace(R.id.main_full_layout, fragment, tag)
                .addToBackStack(null)
                .commit();
    }

    public void startUpdateAudioPlayStatus() {
        // Removing first keeps at most one status update pending, so calling this again only
        // restarts the 500 ms delay.
        mHandler.removeMessages(MSG_UPDATE_AUDIO_PLAY_STATUS);
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_AUDIO_PLAY_STATUS, 500);
    }

    // ==========================================
    // 事件監聽器 (Otto Events)
    // ==========================================

    public void onNotifyShowAudioPlayerEvent(NotifyShowAudioPlayerEvent event) {
        // The 500 ms delay and the check inside the callback run after any earlier pending show
        // has finished. This avoids adding duplicate player fragments when events arrive in
        // bursts. The player must still be running when the callback fires.
        mHandler.postDelayed(() -> {
            if (playerManager != null && playerManager.isRunning()
                    && !isAudioPlayerFragmentExist()) {
                showAudioPlayer(event.packageId);
            }
        }, 500);
    }

    public void onNotifyShowAudioTrackTextEvent(NotifyShowAudioTrackTextEvent event) {
        mHandler.postDelayed(() -> {
            if (!isAudioTrackTextFragmentExist()) {
                showAudioTrackText();
            }
        }, 500);
    }

    public void onNotifyShowAudioAlbumEvent(NotifyShowAudioAlbumEvent event) {
        mHandler.postDelayed(() -> {
            if (!isAudioAlbumFragmentExist()) {
                showAudioAlbum(event.packageId, event.categoryId, event.productId);
            }
        }, 500);
    }

    /**
     * This matches any AudioAlbumFragment no matter the product, so a second album event is
     * dropped while one is showing. showAudioAlbum's tag check is narrower.
     */
    private boolean isAudioAlbumFragmentExist() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AudioAlbumFragment) return true;
        }
        return false;
    }

    private boolean isAudioPlayerFragmentExist() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AudioPlayerFragment) return true;
        }
        return false;
    }

    private boolean isAudioTrackTextFragmentExist() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AudioTrackTextFragment) return true;
        }
        return false;
    }

    private void checkIfUserDeniedPermanently(String[] permissions) {
        // 檢查這兩個權限中，是否有任何一個已經被永久拒絕 (勾選了"不再詢問")
        for (String permission : permissions) {
            // This returns false both for "don't ask again" and when no request has been made yet.
            // Any permission in that state opens the settings dialog.
            if (!shouldShowRequestPermissionRationale(permission)) {
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("功能權限受限")
                        .setMessage("您先前關閉了關鍵權限且設定不再詢問。請前往應用程式設定手動開啟「藍牙與麥克風」權限，以利眼鏡正常連線。")
                        .setPositiveButton("前往設定", (dialog, which) -> {
                            // 導向系統設定頁面
                            android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            android.net.Uri uri = android.net.Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        })
                        .setNegativeButton("取消", null)
                        .show();
                // Only one dialog is shown even when several permissions are permanently denied.
                return; // 只要有一個被永久拒絕，顯示一次警示即可跳出
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_DEFAULT) {
            // Only the first result is checked. An empty result array, which happens when the
            // request is cancelled, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // 已授權
            } else
            {
                // 權限被拒絕
                Toast.makeText(this, "需要定位權限才能提供完整服務", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_LBSBUTTON) {
            // 主流程：User 按 LBS 定位鍵
            LocationUtil.getInstance().fetchCurrentLocation(this, "", requestCode);
        } else if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_LBSQRCODE) {
            // 掃 QRCode 後定位
            LocationUtil.getInstance().fetchCurrentLocation(this, qrcodeFromWeb, requestCode);
        } else if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_EDUBUTTON) {
            // 主流程：User 按 Edu LBS 定位鍵
            LocationUtil.getInstance().fetchCurrentLocation(this, "", requestCode);
        } else if (requestCode == 2101) {
            // 藍牙與麥克風權限 (眼鏡連線)
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                Log.d(TAG, "使用者已授權藍牙與麥克風，正在開啟功能並部署連線...");
                UserPreferencesManager.getInstance().setPrefSupportViveGlasses(true);
                // The flag reflects whether the connection started, not only whether the
                // permission was granted.
                isViveGlassesSdkInitialized = initViveGlassesConnection(); // 呼叫連線 SDK 並存入變數

            } else {
                Log.w(TAG, "使用者拒絕了藍牙或麥克風權限");
                Toast.makeText(this, "需要藍牙與麥克風權限才能正常使用眼鏡語音功能", Toast.LENGTH_SHORT).show();
                UserPreferencesManager.getInstance().setPrefSupportViveGlasses(false);
                isViveGlassesSdkInitialized = false; // 確保旗標為 false
                // This runs only on denial, so the settings dialog is never shown after a
                // successful grant.
                checkIfUserDeniedPermanently(permissions);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onNotifyGPSLocationDoneEvent(NotifyGPSLocationDoneEvent event) {
        if (event.getLocation() != null) {
            int requestCode = event.getRequestCode();
            String qrCode = event.getQrCode();
            // The LBS button and QR-code paths both log in with the QR code carried on the event.
            // The button path supplies "" when it fetches the location.
            if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_LBSBUTTON) {
                // LBS login
                BookShelfLogic.getInstance().doLBSLogin(this, qrCode);
            } else if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_LBSQRCODE) {
                // LBS login
                BookShelfLogic.getInstance().doLBSLogin(this, qrCode);
            } else if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_EDUBUTTON) {
                // Edu login
                BookShelfLogic.getInstance().doEduLogin(this);
            } else if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_WORLD_BOOK_DAY) {
                String accountId = SystemManager.getInstance().getCurrentUser();
                UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(accountId);
                // The location is sent only when the current account has a non-empty mission
                // token. Otherwise the fix is dropped without any message.
                if (missionToken != null && missionToken.getX_AUTH_TOKEN() != null && !missionToken.getX_AUTH_TOKEN().isEmpty()) {
                    Location location = event.getLocation();
                    WorldBookDayUserLocationParam param = new WorldBookDayUserLocationParam(missionToken.getX_AUTH_TOKEN(), location.getLatitude(), location.getLongitude());
                    SyncDataLogic.getInstance().sendWorldBookDayUserLocation(param);
                }
            }
        }
    }

    public void onNotifyCouponExchangeFinish(CouponExchangeFinishEvent event) {
        if (event.isSuccess) {
            if (mHandler != null)
                mHandler.post(() -> {
                    // The original position is read before the footer is moved to tab 1, so
                    // changeShelf receives the tab being left. When there is no footer it gets -1.
                    int originalPosition = mFooterFragment != null ? mFooterFragment.getCurrentPosition() : -1;

                    // 更新 footer 的選取位置與按鈕狀態
                    if (mFooterFragment != null) {
                        mFooterFragment.setCurrentPosition(1);
                        mFooterFragment.refreshBtn(1);
                    }

                    changeShelf(originalPosition, 1, null, null);
                });

            if (event.isUpdateNeeded) {
                // This waits 2 s before syncing the book list. requireNonNull fails here if
                // mHandler is null, even though the post above checks for null.
                Objects.requireNonNull(mHandler).postDelayed(() -> SyncDataLogic.getInstance().syncBookList(this, false),
                        2000);
            }
        }
    }

    public Intent getMissionIntent() {
        return missionIntent;
    }

    public void setMissionIntent(Intent missionIntent) {
        this.missionIntent = missionIntent;
    }

    public void onNotifyAudioPlayerPlayStateChangedEvent(NotifyAudioPlayerPlayStateChangedEvent event) {
        // ENDED always cancels the notification. The error dialog is added only when playback
        // stopped because of an error.
        if (event.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.ENDED) {
            cancelAudioNotification();
            // 播放中斷要提示使用者
            if (event.isErrorStopped) {
                if (mHandler != null)
                    mHandler.postDelayed(() -> {
                        KollectDialogFragment kollectDialogFragment = KollectDialogFragment.newInstance(2,
                                R.style.KollectDialog);
                        kollectDialogFragment.setTitle(getString(R.string.audio_player_error_stop_message));
                        kollectDialogFragment.setLeftButton(getString(R.string.reader_button_no), view1 -> kollectDialogFragment.dismiss());
                        kollectDialogFragment.setRightButton(getString(R.string.reader_button_ok), view1 -> kollectDialogFragment.dismiss());
                        kollectDialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");
                        BusProvider.getInstance().post(new NotifyAlbumPageResumeEvent());
                    }, 1000);
            }

            Objects.requireNonNull(mHandler).post(() -> {
                if (mFooterFragment != null && mFooterFragment.isAdded()) {
                    mFooterFragment.refreshAudioTabButton();
                }
            });
        } else if (event.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.CHANGED) {
            if (playerManager != null) {
                if (playerManager.isRunning()) {
                    // The notification shows the opposite action of the current state: "pause"
                    // while playing and "play" while paused.
                    buildAudioNotification((playerManager.isPlaying() ? "action_audio_book_pause" : "action_audio_book_play"));
                } else {
                    cancelAudioNotification();
                }

                mHandler.post(() -> {
                    if (mFooterFragment != null && mFooterFragment.isAdded()) {
                        mFooterFragment.refreshAudioTabButton();
                    }
                });
            }
        } else if (event.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.START) {
            if (playerManager != null) {
                loadNotificationLargeIcon();
            }
        }
    }

    public void onNotifyAudioPlayerIndexChangedEvent(NotifyAudioPlayerIndexChangedEvent event) {
        if (playerManager != null) {
            if (playerManager.isRunning()) {
                buildAudioNotification((playerManager.isPlaying() ? "action_audio_book_pause" : "action_audio_book_play"));
            } else {
                cancelAudioNotification();
            }
        }
    }

    public void onNotifyPauseAudioPlayerByReaderEvent(NotifyPauseAudioPlayerByReaderEvent event) {
        if (playerManager != null && playerManager.isRunning()) {
            // This pauses without firing the player's own state event, so the notification and
            // footer are updated here directly. The notification is cancelled even when nothing
            // was playing.
            playerManager.PauseWithoutNotify();
        }
        cancelAudioNotification();
        // Refresh the footer's audio tab button state
        mHandler.post(() -> {
            if (mFooterFragment != null && mFooterFragment.isAdded()) {
                mFooterFragment.refreshAudioTabButton();
            }
        });
    }

    public void onNotifyARShowLBSUserLoginDlgEvent(ARShowLBSUserLoginDlgEvent event) {
        mHandler.postDelayed(() -> BookLogic.getInstance().showExperienceLimitDlg(this, getResources().getString(R.string.experience_dialog_limit_msg_1)), 1000);
    }

    // LBS 登入成功後，若有 redirect Uri 則開啟
    public void onLBSLoginSuccessEvent(LBSLoginSuccessEvent event) {

        // The dialog is shown on every successful login, before any redirect happens.
        show423Dialog();

        String tpuRedriectUri = event.getTpuRedriectUri();
        if (tpuRedriectUri != null && !tpuRedriectUri.isEmpty()) {
            tpuRedriectUri = "hamibook://" + tpuRedriectUri;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tpuRedriectUri));
            startActivity(intent);
        }
    }

    private void sendUserAudioDownloadLog() {
        AudioInfo mAudioInfo = getCurrentAudioInfo();

        if (mAudioInfo != null) {
            // String.valueOf keeps a numeric product_id from becoming a null string.
            String productId = String.valueOf(mAudioInfo.product_id);
            // Only the first part of the default package pair is used.
            String packageId = BookShelfLogic.getInstance().getDefaultPackage().first;

            String userId = SystemManager.getInstance().getCurrentUser();
            String sessionId = UserPreferencesManager.getInstance().getSessionId();
            StringBuilder strRent = new StringBuilder();

            // This runs a database query on the calling thread. Each package id becomes part of
            // the "&rent=" query fragment.
            Cursor packages = BookDBManager.getInst().getUserAllPackageOnId(userId);
            if (packages != null) {
                if (packages.getCount() > 0) {
                    strRent.append("&rent=");
                    packages.moveToFirst();
                    for (int i = 0; i < packages.getCount(); i++) {
                        String id = packages.getString(packages.getColumnIndex("packageId"));
                        if (id != null && !id.isEmpty()) {
                            // A comma is added after every id except the one at the last cursor
                            // row. If that last row's id is null or empty, the string ends with a
                            // stray comma. For ids "a","b" the result is "&rent=a,b".
                            if (i == packages.getCount() - 1) {
                                strRent.append(id);
                            } else {
                                strRent.append(id).append(",");
                            }
                        }
                        packages.moveToNext();
                    }
                } else {
                    // An empty package list and a null cursor both report "free", so the server
                    // cannot tell them apart.
                    strRent.append("&rent=").append("free");
                }
                // The cursor is closed here only on the non-null path. An exception inside the
                // loop would leave it open.
                packages.close();
            } else {
                strRent.append("&rent=").append("free");
            }

            SyncDataLogic.getInstance().sendUserAudioDownloadLogV5(productId, sessionId, packageId, strRent.toString(), 0);
        }
    }

    public void onNotifyRefreshHomeModuleEvent(NotifyRefreshHomeModuleEvent event) {
        mHandler.postDelayed(() -> {
            Fragment current = getCurrentContentFragment();
            // The refresh applies only when the main page is the current content fragment at the
            // moment the 500 ms delay ends.
            if (current instanceof MainPageFragmentV5) {
                ((MainPageFragmentV5) current).refresh();
            }
        }, 500);
    }

    // ==========================================
    // 7. 背景與工具方法 (Notification, Resources)
    // ==========================================
    private void loadNotificationLargeIcon() {
        AudioInfo mNowAudioInfo = getCurrentAudioInfo();
        if (mNowAudioInfo != null) {
            String iconPath = mNowAudioInfo.cover_path;
            // The icon download starts only when a current track has a cover path.
            if (iconPath != null) {
                new DownloadImageTask(this).execute(iconPath);
            }
        }
    }

    private PendingIntent generateAction(String action) {
        Intent it = new Intent();
        it.setAction(action);

        // Every action shares request code 1 and differs only in the Intent action, so
        // FLAG_UPDATE_CURRENT reuses one PendingIntent per action string instead of piling up new
        // ones. FLAG_IMMUTABLE keeps receivers from changing the intent.
        return PendingIntent.getBroadcast(this, 1, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
