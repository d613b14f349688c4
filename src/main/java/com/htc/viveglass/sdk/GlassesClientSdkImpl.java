/*
 * Forwards commands for the glasses, such as capture, audio and video streaming, speech,
 * transcription, state queries and permissions, to BaseClient's run helpers as a method-name
 * string plus arguments. Start and action calls return -1 without dispatching when isConnected is
 * false, and 0 once the call is handed to run. Stop calls and queries skip that check. Queries use
 * the typed runAnd helpers, and object results are type-checked before they are returned.
 */
package com.htc.viveglass.sdk;

import android.app.Activity;
import android.content.Context;

import com.htc.viveglass.sdk.client.ViveGlassClientCallback;
import com.htc.viveglasses.sdk.R;

import java.util.Locale;

class GlassesClientSdkImpl extends BaseClient {
    private final static String TAG = "GlassesClientSdkImpl";
    private final static String TARGET_INTERFACENAME = "com.htc.viveglass.sdk.IViveGlassClient";

    /**
     * Constructor
     */
    public GlassesClientSdkImpl(Context context, String actionName, IViveGlassClientCallback.Stub listener) {
        // The constructor hands the actionName and TARGET_INTERFACENAME strings and the listener
        // to BaseClient unchanged; this class only logs them.
        super(context, TAG, actionName, TARGET_INTERFACENAME, listener);
        Log.d(TAG, "GlassesClientSdkImpl() actionName " + actionName);
        Log.d(TAG, "GlassesClientSdkImpl() interface " + TARGET_INTERFACENAME);
    }

    @Override
    public final void connect(ViveGlassClientCallback clientCallback) {
        Log.d(TAG, "connect()++");
        super.connect(clientCallback);
        Log.d(TAG, "connect()--");
    }

    /**
     * Capture an image from Glasses camera
     */
    public int captureImage(final ImageQuality imageQuality) {
        // The -1 return happens before any call is made. A 0 return only means run was invoked,
        // because run's outcome is not inspected.
        if (!isConnected()) {
            return -1;
        }

        Log.d(TAG, "captureImage()++");
        run("captureImage", imageQuality);
        Log.d(TAG, "captureImage()--");
        return 0;
    }

    /**
     * Start Audio streaming from Glasses microphone
     */
    public int startAudioStreaming(final Microphone microphone, final int bitRate, final int sampleRate,
            final AudioChannel channel) {
        if (!isConnected()) {
            return -1;
        }

        Log.d(TAG, "startAudioStreaming()++");
        run("startAudioStreaming", microphone, bitRate, sampleRate, channel);
        Log.d(TAG, "startAudioStreaming()--");
        return 0;
    }

    /**
     * Stop Audio streaming
     */
    public void stopAudioStreaming() {
        // Unlike the start calls, this sends the stop request even when isConnected would be
        // false, and returns nothing to report the outcome.
        Log.d(TAG, "stopAudioStreaming()++");
        run("stopAudioStreaming");
        Log.d(TAG, "stopAudioStreaming()--");
    }

    /**
     * Start Video streaming from Glasses camera
     */
    public int startVideoStreaming(final VideoQuality videoQuality) {
        if (!isConnected()) {
            return -1;
        }
        run("startVideoStreaming", videoQuality);
        return 0;
    }

    /**
     * Stop Video streaming
     */
    public void stopVideoStreaming() {
        // This call has no connection check, matching stopAudioStreaming.
        run("stopVideoStreaming");
    }

    public int speakText(final String text, final Locale locale) {
        if (!isConnected()) {
            return -1;
        }
        // The locale travels as a BCP 47 tag string, for example "en-US", not as a Locale object.
        // A null locale throws NullPointerException here, before anything is sent.
        run("speakText", text, locale.toLanguageTag());
        return 0;
    }

    public int startTranscription(final boolean cloud) {
        if (!isConnected()) {
            return -1;
        }
        run("startTranscription", cloud);
        return 0;
    }

    /**
     * This method is package-private, while startTranscription is public, so outside callers can
     * start transcription but cannot stop it through this class.
     */
    void stopTranscription() {
        run("stopTranscription");
    }

    public boolean isVideoStreaming() {
        return runAndBoolean("isVideoStreaming");
    }

    public boolean isAudioStreaming() {
        return runAndBoolean("isAudioStreaming");
    }

    public boolean isPutOn() {
        return runAndBoolean("isPutOn");
    }

    public Locale getUserPreferredLocale() {
        // This reverses the toLanguageTag encoding used by speakText, so a returned "fr-FR"
        // becomes the French (France) locale.
        return Locale.forLanguageTag(runAndString("getUserPreferredLocale"));
    }

    public int getBatteryLevel() {
        return runAndInt("getBatteryLevel");
    }

    public DeviceInfo getDeviceInfo() {
        Log.i(TAG, "getDeviceInfo()++");
        Object result = runAndObject("getDeviceInfo");
        DeviceInfo info = null;
        // Any other result, including null, leaves info null, so callers must handle a null
        // DeviceInfo.
        if (result instanceof DeviceInfo) {
            info = (DeviceInfo) result;
        }
        Log.i(TAG, "getDeviceInfo()--" + info);
        return info;
    }

    public PermissionResult checkPermission(final Permission permission) {
        Log.i(TAG, "checkPermission(" + permission + ")++");
        Object result = runAndObject("checkPermission", permission);
        if (result instanceof PermissionResult) {
            PermissionResult permResult = (PermissionResult) result;
            Log.i(TAG, "checkPermission(" + permission + ")--" + permResult);
            return permResult;
        } else {
            return PermissionResult.DENIED;
        }
    }

    public PermissionResult grantPermission(final Permission permission) {
        Log.i(TAG, "grantPermission(" + permission + ")++");
        Object result = runAndObject("grantPermission", permission);
        if (result instanceof PermissionResult) {
            PermissionResult permResult = (PermissionResult) result;
            Log.i(TAG, "grantPermission(" + permission + ")--" + permResult);
            return permResult;
        } else {
            // This uses the same DENIED fallback as checkPermission.
            return PermissionResult.DENIED;
        }
    }

    public void requestPermission(final Activity activity, final Permission permission) {
        String desc = mContext.getString(R.string.alert_grantpermission_description);
        // The microphone label is the default, so a permission other than MICROPHONE or CAMERA
        // still fills the placeholder in the desc format string.
        String permStr = mContext.getString(R.string.permission_microphone);
        if (permission == Permission.MICROPHONE) {
            permStr = mContext.getString(R.string.permission_microphone);
        } else if (permission == Permission.CAMERA) {
            permStr = mContext.getString(R.string.permission_camera);
        }
        DialogUtils.showConfirmationDialog(activity, R.string.alert_grantpermission_title,
                String.format(desc, permStr), new DialogUtils.DialogResultListener() {
                    @Override
                    public void onResult(boolean result) {
                        // The grant is requested only when the dialog reports true. Its
                        // PermissionResult is discarded, so the caller must call checkPermission
                        // afterwards to learn the outcome.
                        if (result) {
                            grantPermission(permission);
                        }
                    }
                });
    }
}
