/*
 * Singleton bridge between the app and the glasses SDK, created by init and fetched by
 * getInstance; only an instance built in the main process gets an SDK object. startConnection
 * calls connect() only when a bonded Bluetooth device and an A2DP output both have "VIVE" in their
 * names. The SDK callback then updates the isConnected and isConnecting flags and passes
 * connection, speech and key events to the one registered listener. On each change to connected,
 * prepareAndStartTranscription takes audio focus, clears any old audio and transcription, and
 * restarts transcription 2.5 s later on the main thread. speakText shows the text at once and
 * speaks it 500 ms later, after checking the link again.
 */
package com.cyvoria.eReader.viveglass;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.cyvoria.eReader.manager.SystemManager;
import com.htc.viveglass.sdk.CaptureEvent;
import com.htc.viveglass.sdk.ConnectionState;
import com.htc.viveglass.sdk.ImagePayload;
import com.htc.viveglass.sdk.KeyEvent;
import com.htc.viveglass.sdk.Permission;
import com.htc.viveglass.sdk.PermissionResult;
import com.htc.viveglass.sdk.SynthesisEvent;
import com.htc.viveglass.sdk.TranscribedEvent;
import com.htc.viveglass.sdk.ViveGlass;
import com.htc.viveglass.sdk.ViveGlassError;
import com.htc.viveglass.sdk.ViveGlassKit;
import com.htc.viveglass.sdk.client.ViveGlassClientCallback;

import java.util.Locale;
import java.util.Set;

public class ViveGlassesKitManager {

    private static final String TAG = ViveGlassesKitManager.class.getSimpleName();

    /**
     * Set only inside init under the class lock; stays null until init is called with a non-null
     * context.
     */
    private static ViveGlassesKitManager instance;
    public static final int REQUEST_VIVE_GLASSES_PERMISSIONS = 2101;
    private final Context appContext;
    private final ViveGlass viveGlass;
    /**
     * Bound to the main looper, so every toast and every delayed transcription or speech runnable
     * runs on the main thread, whatever thread scheduled it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ViveGlassListener glassListener;
    /**
     * Mirrors the last state the SDK callback reported; the SDK's own isConnected() must agree
     * with it before transcription or speech goes ahead.
     */
    private boolean isConnected = false;
    /**
     * Set just before connect() and cleared by any state change or by an exception from connect(),
     * so overlapping startConnection calls return early.
     */
    private boolean isConnecting = false;
    private final ViveGlassClientCallback viveGlassClientCallback;

    private ViveGlassesKitManager(Context context) {
        this.appContext = context.getApplicationContext();

        // Outside the main process both final fields stay null; startConnection,
        // prepareAndStartTranscription and speakText check viveGlass for null and return early.
        if (!SystemManager.isMainProcess(context)) {
            Log.e(TAG, "❌ [多程序防禦] 禁止在非主進程初始化 ViveGlassesKitManager 核心！");
            this.viveGlass = null;
            this.viveGlassClientCallback = null;
            return;
        }
        // 初始化 SDK 必要的底層通訊轉接器 Adapter
        ViveGlass.adapter = new ViveGlassKit(this.appContext);
        // The SDK's static adapter is assigned just before this instance is created.
        this.viveGlass = new ViveGlass();

        this.viveGlassClientCallback = new ViveGlassClientCallback() {

            @Override
            public void onConnectionStateChanged(ConnectionState state) {
                // Cleared on every reported state, failures included, so a later startConnection
                // can try again.
                isConnecting = false; // 每次狀態變更就解鎖

                if (state == ConnectionState.CONNECTED) {
                    // Only the change from disconnected to connected starts transcription and
                    // tells the listener, so repeated CONNECTED reports do not restart the
                    // microphone.
                    if (!isConnected) {
                        isConnected = true;
                        Log.d(TAG, "對接 VIVE Connect 成功！已進入事件監聽狀態。");

                        // 清空殘留通道，延遲 2.5 秒後再啟動麥克風聽取
                        prepareAndStartTranscription();

                        if (glassListener != null) {
                            glassListener.onConnectionChanged(true);
                        }
                    }
                } else {
                    // A non-connected state while already disconnected is ignored;
                    // startConnection's own failure paths report false instead.
                    if (isConnected) {
                        Log.d(TAG, "與 VIVE Connect 中斷連線，狀態: " + state);
                        isConnected = false;
                        if (glassListener != null) {
                            glassListener.onConnectionChanged(false);
                        }
                    }
                }
            }

            @Override
            public void onImageCaptured(CaptureEvent event, ImagePayload payload) {

            }

            @Override
            public void onSpeechTranscribed(TranscribedEvent event, String text) {
                Log.d(TAG, "收到語音事件! Text: " + text);
                // Events are dropped when no listener is registered.
                if (glassListener != null) {
                    Log.d(TAG, "傳送語音事件給MainActivityV5! Text: " + text);
                    glassListener.onSpeechTranscribed(text);
                }
            }

            @Override
            public void onTextSpoken(SynthesisEvent event) {
            }

            @Override
            public void onKeyEvent(KeyEvent event) {
                Log.d(TAG, "收到眼鏡按鍵事件: " + event);
                if (glassListener != null) {
                    glassListener.onKeyEvent(event);
                }
            }

            @Override
            public void onPermissionResult(Permission permission, PermissionResult result) {
                if (permission == null || result == null) {
                    return;
                }
                Log.d(TAG, "onPermissionResult: Permission: [" + permission + "], Result : [" + result + "]");

                // Any result other than GRANT only logs and shows a toast; the toast goes through
                // the main handler so it can be shown from whatever thread delivers the callback.
                if (result != PermissionResult.GRANT) {
                    // 拒絕時可提示使用者
                    Log.e(TAG, "Vive Eagle專用連接套件權限被拒絕。");
                    mainHandler.post(() -> {
                        Toast.makeText(appContext, "智慧眼鏡功能未完全授權，請確認手機設定！", Toast.LENGTH_LONG).show();
                    });
                }
            }
        };
    }

    /**
     * Returns null before init, so callers must check the result.
     */
    public static ViveGlassesKitManager getInstance() {
        synchronized (ViveGlassesKitManager.class) {
            if (instance != null) {
                return instance;
            }
        }
        Log.e(TAG, "ViveGlassesKitManager 尚未初始化！請先呼叫 init(Context)");
        return null;
    }

    /**
     * A null context is ignored, and calls after the first are no-ops, so the first call's process
     * check decides for the whole process.
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            return;
        }
        if (instance == null) {
            instance = new ViveGlassesKitManager(context.getApplicationContext());
            Log.i(TAG, "ViveGlassesKitManager 單例初始化成功。");
        }
    }

    /**
     * Holds one listener; a new call replaces the old one, and null stops event delivery.
     */
    public void setViveGlassListener(ViveGlassListener glassListener) {
        this.glassListener = glassListener;
    }

    // ================= 連接輔助方法 =================

    public void startConnection() {
        if (viveGlass == null) return;

        // 1. 如果 SDK 正在連接中，直接跳過重複動作
        if (isConnecting) {
            if (viveGlass.isConnected()) {
                isConnecting = false;
            }
        }
        if (isConnecting) {
            Log.d(TAG, "SDK 正在對接中，跳過重複連接。");
            return;
        }

        // With both flags true the handshake is skipped; prepareAndStartTranscription calls back
        // here only when they are not both true, so the two methods cannot loop.
        if (viveGlass.isConnected() && isConnected) {
            Log.i(TAG, "眼鏡連線依然穩固，略過 connect() 握手，直接啟動語音...");
            prepareAndStartTranscription();
            return;
        }

        // 2. 手機系統配對探針
        if (!isGlassesPairedInSystem()) {
            // 系統藍牙未配對該眼鏡，回報失敗
            isConnecting = false;
            // Both failure paths report false to the listener even if it was already told the
            // glasses were disconnected.
            if (glassListener != null) glassListener.onConnectionChanged(false);
        } else {
            // 3. 實體配戴探針
            if (isGlassesCurrentlyWorn()) {
                // 4. 發起連線
                Log.w(TAG, "偵測到連線中斷，使用唯一通道發起 connect()");
                isConnecting = true;
                try {
                    // The result comes later through viveGlassClientCallback, which clears
                    // isConnecting.
                    viveGlass.connect(viveGlassClientCallback);
                } catch (Exception e) {
                    Log.e(TAG, "viveGlass.connect() 發生異常: " + e.getMessage());
                    isConnecting = false;
                }
            } else {
                // 未偵測到配戴：回報失敗
                isConnecting = false;
                if (glassListener != null) glassListener.onConnectionChanged(false);
            }
        }
    }


    /**
     * 啟動眼鏡麥克風聽取：先清空殘留通道，延遲 2500ms 後再啟動；未連線時改為觸發重新連線。
     */
    public void prepareAndStartTranscription() {
        if (viveGlass == null) {
            Log.e(TAG, "無法執行語音恢復：viveGlass 實例尚未初始化！");
            return;
        }

        // 1. 檢查手機端權限
        if (!SystemManager.checkGlassesPermissionsOnly(appContext)) {
            Log.e(TAG, "手機端權限（藍牙/錄音）尚未核准，中斷啟動並放棄發射！");
            return;
        }
        // Each call that passes this check schedules its own delayed start, and none is cancelled,
        // so two calls within 2.5 s start transcription twice.
        if (viveGlass.isConnected() && isConnected) {
            Log.d(TAG, "prepareAndStartTranscription() 鏈路健全，開始清空緩衝區...");

            // 強制向 Android 系統索取獨佔音訊焦點
            requestSystemAudioFocus(appContext);

            // 2. 停止音訊串流與語音聽寫，清空殘留
            try {
                // Streaming is stopped only when active, while transcription is always stopped; an
                // exception here is logged and the delayed start is still scheduled.
                if (viveGlass.isAudioStreaming()) {
                    Log.d(TAG, "viveGlass.stopAudioStreaming()");
                    viveGlass.stopAudioStreaming();
                }
                viveGlass.stopTranscription();
                Log.d(TAG, "viveGlass.stopTranscription()");
            } catch (Exception e) {
                Log.e(TAG, "清除殘留通道時發生異常: " + e.getMessage());
            }

            // 3. 延遲 2500ms 後再啟動
            mainHandler.postDelayed(() -> {
                // 4. 確保沒有在延遲期間被拔除
                if (!viveGlass.isConnected() || !isConnected) {
                    // The link is checked again because it can drop during the 2500 ms wait.
                    Log.w(TAG, "延時結束時發現眼鏡已拔下，取消發射 startTranscription");
                    return;
                }

                // 5. 啟動麥克風監聽
                try {
                    Log.d(TAG, "2500ms 延時結束，正式呼叫 SDK 啟動麥克風監聽...");
                    viveGlass.startTranscription(true);
                    Log.d(TAG, "viveGlass.startTranscription(true) 成功發射，未發生異常。");
                    mainHandler.post(() -> {
                        // 提示使用者
                        Toast.makeText(appContext, "聽書語音助理已就緒", Toast.LENGTH_LONG).show();
                    });

                } catch (ViveGlassError.GlassesPermissionDeniedException e) {
                    // 💡 捕捉到硬體端麥克風權限被拒絕
                    Log.e(TAG, "[硬體權限錯誤攔截] VIVE Glasses 眼鏡端的麥克風硬體權限被使用者或系統拒絕！", e);
                    // Only this exception shows a toast; any other SDK failure is just logged.
                    mainHandler.post(() -> {
                        Toast.makeText(appContext, "語音聲控聽書需要麥克風權限，請至「VIVE Connect」應用程式中開啟。", Toast.LENGTH_LONG).show();
                    });

                } catch (Exception e) {
                    // 💡 其他 SDK 異常
                    Log.e(TAG, "[硬體未知錯誤攔截] 啟動語音監聽時發生未知的 SDK 異常: " + e.getMessage(), e);
                }
            }, 2500L);

        } else {
            // 偵測到未連線，觸發自動重新連線流程
            Log.w(TAG, "檢測到未連線，觸發自動重新連線流程...");
            Log.d(TAG, "prepareAndStartTranscription(), viveGlass.isConnected() = " + viveGlass.isConnected());
            Log.d(TAG, "prepareAndStartTranscription(), isConnected = " + isConnected);
            // Attempts a reconnect; if it succeeds, the callback's connected change calls this
            // method again.
            this.startConnection();
        }
    }

    /**
     * 向系統請求獨佔的暫時音訊焦點
     */
    private void requestSystemAudioFocus(Context context) {
        // The return value of requestAudioFocus is not checked, so the caller goes on whether or
        // not focus was granted.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE) // 導航語音指引
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            audioManager.requestAudioFocus(new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setAudioAttributes(playbackAttributes)
                    .build());
            Log.d(TAG, "已向 Android 系統強制要求獨佔音訊焦點 (API 26+)");
        }
    }

    /**
     * 在系統已配對的藍牙裝置中尋找 VIVE 眼鏡，並攔截 getBondedDevices 可能拋出的異常
     */
    private boolean isGlassesPairedInSystem() {
        // Returns true at the first bonded device whose name contains "VIVE", such as "VIVE
        // Eagle"; returns false when the service or adapter is missing, Bluetooth is off, nothing
        // matches, or getBondedDevices throws.
        BluetoothManager btManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (btManager == null) {
            return false;
        }
        BluetoothAdapter adapter = btManager.getAdapter();
        if (adapter != null && adapter.isEnabled()) {
            try {
                Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
                if (bondedDevices != null) {
                    for (BluetoothDevice device : bondedDevices) {
                        // 💡 直接比對裝置名稱以抓取 "VIVE Eagle"
                        String name = device.getName();
                        if (name != null && (name.contains("VIVE Eagle") || name.contains("VIVE"))) {
                            Log.d(TAG, "找到合法的眼鏡配對紀錄: " + name + " [" + device.getAddress() + "]");
                            return true;
                        }
                    }
                }
            } catch (IllegalArgumentException iae) {
                Log.e(TAG, "getBondedDevices 發生 Android 14 藍牙位址類型 Bug: " + iae.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "getBondedDevices 發生其他異常: " + e.getMessage());
            }
        } else {
            Log.w(TAG, "手機藍牙未開啟，無法連線。");
        }
        return false;
    }

    /**
     * 透過藍牙 A2DP 音訊輸出裝置判斷是否正在配戴眼鏡
     */
    private boolean isGlassesCurrentlyWorn() {
        AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return false;
        }
        // Checks the current output devices at call time, and counts the glasses as worn only
        // while one of them is a Bluetooth A2DP output.
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        if (devices != null) {
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    String productName = device.getProductName().toString();
                    // A product name such as "VIVE Eagle" passes because it contains "VIVE".
                    if (productName.contains("VIVE Eagle") || productName.contains("VIVE")) {
                        Log.d(TAG, "物理配戴確認：偵測到 VIVE 眼鏡音訊通道已就緒。");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // ================= 語音播報 =================

    public int speakText(String textToSpeak, Locale locale) {
        // Returns -1 for null or blank text or when disconnected, and 0 when speech is scheduled;
        // the SDK's own result is only logged.
        if (textToSpeak == null || textToSpeak.trim().isEmpty()) {
            Log.w(TAG, "speakText: 傳入的文字為空，取消播放。");
            return -1;
        }

        // 1. 播報前先確認連線狀態
        if (viveGlass == null || !viveGlass.isConnected() || !isConnected) {
            Log.e(TAG, "speakText 失敗：智慧眼鏡目前處於斷線狀態，無法播放。");
            return -1;
        }

        // 2. 利用 Toast 向使用者顯示即將播報的字句
        mainHandler.post(() -> {
            Toast.makeText(appContext, textToSpeak, Toast.LENGTH_LONG).show();
        });

        // 3. 延遲 500ms 後再播報
        mainHandler.postDelayed(() -> {
            // 💡 延遲結束後，再次確認連線存活
            if (!viveGlass.isConnected() || !isConnected) {
                Log.w(TAG, "TTS 延時結束時發現眼鏡已失效，取消播報。");
                return;
            }

            // Focus is requested again right before speaking, not when the speech is scheduled.
            requestSystemAudioFocus(appContext);

            // 4. 呼叫原廠 speakText API
            try {
                Log.i(TAG, "◤500ms 冷卻結束！解鎖 GMS 死鎖，正式播報: [" + textToSpeak + "] ◢");
                Log.d(TAG, "原廠 SDK speakText 執行結果碼: " + viveGlass.speakText(textToSpeak, locale));
            } catch (Exception e) {
                Log.e(TAG, "呼叫原廠 speakText 異常: " + e.getMessage());
            }
        }, 500L);

        return 0;
    }

}
