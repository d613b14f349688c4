/*
 * Holds a code, a message and an AudioData payload.
 */
package com.cyvoria.eReader.server.data;

public class ServerAudioDownloadLog {

	public String code;
	public String msg;
	public AudioData data;

	public static class AudioData {
		public static class audio_id {
		}
	}
}
