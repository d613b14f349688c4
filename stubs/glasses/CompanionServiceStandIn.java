// Stand-in for the glasses companion app's IViveGlassClient service, which ViveGlassKit binds by its intent action:
// it answers connect with CONNECTED, grants the glasses' permissions, hear(text) sends what the glasses' microphone
// transcribed while transcription runs, press(key) sends a key of the glasses (the AI key) to the bound client, and it
// keeps what speakText asked the glasses to say (spoken()). Only a test registers it for the bind.
package glasses;

import android.os.RemoteException;

import com.htc.viveglass.sdk.AudioChannel;
import com.htc.viveglass.sdk.ConnectionState;
import com.htc.viveglass.sdk.DeviceInfo;
import com.htc.viveglass.sdk.IViveGlassClient;
import com.htc.viveglass.sdk.IViveGlassClientCallback;
import com.htc.viveglass.sdk.ImageQuality;
import com.htc.viveglass.sdk.KeyEvent;
import com.htc.viveglass.sdk.Microphone;
import com.htc.viveglass.sdk.Permission;
import com.htc.viveglass.sdk.PermissionResult;
import com.htc.viveglass.sdk.TranscribedEvent;
import com.htc.viveglass.sdk.VideoQuality;

public class CompanionServiceStandIn extends IViveGlassClient.Stub {
	private volatile IViveGlassClientCallback client;
	private volatile boolean transcribing;
	private final java.util.List<String> spoken = new java.util.concurrent.CopyOnWriteArrayList<>();

	/** The glasses hear text; false when no client is transcribing. */
	public boolean hear(String text) throws RemoteException {
		IViveGlassClientCallback c = client;
		if (c == null || !transcribing) return false;
		c.onTranscribed(TranscribedEvent.SUCCESS, text);
		return true;
	}

	/** The user presses a key of the glasses (the AI key); false when no client is bound. */
	public boolean press(KeyEvent key) throws RemoteException {
		IViveGlassClientCallback c = client;
		if (c == null) return false;
		c.onKeyEvent(key);
		return true;
	}

	/** What the glasses were asked to say, in order. */
	public java.util.List<String> spoken() {
		return spoken;
	}

	@Override public void connect(IViveGlassClientCallback c) throws RemoteException {
		client = c;
		c.onConnectionStateUpdate(ConnectionState.CONNECTED);
	}
	@Override public void disconnect() throws RemoteException {
		IViveGlassClientCallback c = client;
		client = null;
		transcribing = false;
		if (c != null) c.onConnectionStateUpdate(ConnectionState.DISCONNECTED);
	}
	@Override public void startTranscription(boolean vadVoiceCommandEnabled) { transcribing = true; }
	@Override public void stopTranscription() { transcribing = false; }
	@Override public PermissionResult checkPermission(Permission permission) { return PermissionResult.GRANT; }
	@Override public PermissionResult grantPermission(Permission permission) { return PermissionResult.GRANT; }
	@Override public boolean isPutOn() { return true; }
	@Override public String getUserPreferredLocale() { return "zh-TW"; }
	@Override public void captureImage(ImageQuality quality) {}
	@Override public void startAudioStreaming(Microphone mic, int bufferId, int channelCount, AudioChannel channel) {}
	@Override public void stopAudioStreaming() {}
	@Override public void startVideoStreaming(VideoQuality quality) {}
	@Override public void stopVideoStreaming() {}
	@Override public void speakText(String text, String locale) { spoken.add(text); }
	@Override public boolean isStreaming() { return false; }
	@Override public boolean isVideoStreaming() { return false; }
	@Override public boolean isAudioStreaming() { return false; }
	@Override public int getBatteryLevel() { return 100; }
	@Override public DeviceInfo getDeviceInfo() { return null; }
}
