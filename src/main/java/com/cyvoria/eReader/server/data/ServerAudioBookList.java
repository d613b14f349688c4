/*
 * Wraps an audio list reply: an int code plus a Data object whose audios list holds Audio entries.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerAudioBookList {

	private int code;
	private Data data;

	public int getCode() {
		return code;
	}

	public Data getData() {
		return data;
	}

	/**
	 * Setters let code replace the data, or its list, after the object is built.
	 */
	public void setData(Data data) {
		this.data = data;
	}

	public static class Data {

		private List<Audio> audios;

		public List<Audio> getAudios() {
			return audios;
		}

		public void setAudios(List<Audio> audios) {
			this.audios = audios;
		}
	}
}
