/*
 * Holds an audio detail reply as nested objects. The reply has an int code and a Data object with
 * a list of AudioInfo. Each AudioInfo has the product's text fields, three long values and a list
 * of AudioTrack entries.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerAudioInfo {

	private int code;
	private Data data;

	public int getCode() {
		return code;
	}

	public Data getData() {
		return data;
	}

	/**
	 * Data, and its audios list, may be null when unset; check both before iterating.
	 */
	public static class Data {

		private List<AudioInfo> audios;

		public List<AudioInfo> getAudios() {
			return audios;
		}
	}

	/**
	 * Getters return the held list itself, not a copy, so changes made through getAudio_tracks
	 * show in this object.
	 */
	public static class AudioInfo {

		private String product_id;
		private String product_name;
		private String cover_path;
		private String cat_id;
		private String author;
		private String author_ori;
		private String cp;
		private String cp_ori;
		private String desc;
		/**
		 * This class does not fix a unit for online_date, offline_date and released; they read 0
		 * when unset.
		 */
		private long online_date;
		private long offline_date;
		private long released;
		private List<AudioTrack> audio_tracks;

		public String getProduct_id() {
			return product_id;
		}

		public String getProduct_name() {
			return product_name;
		}

		public String getCover_path() {
			return cover_path;
		}

		public String getCat_id() {
			return cat_id;
		}

		public String getAuthor() {
			return author;
		}

		public String getAuthor_ori() {
			return author_ori;
		}

		public String getCp() {
			return cp;
		}

		public String getCp_ori() {
			return cp_ori;
		}

		public String getDesc() {
			return desc;
		}

		public long getOnline_date() {
			return online_date;
		}

		public long getOffline_date() {
			return offline_date;
		}

		public long getReleased() {
			return released;
		}

		public List<AudioTrack> getAudio_tracks() {
			return audio_tracks;
		}
	}

	/** file_length is a number sent as text. */
	public static class AudioTrack {

		/**
		 * id and priority are ints and read 0 when unset, so a zero cannot be told apart from a
		 * missing value.
		 */
		private int id;
		private int priority;
		private String name;
		private String content;
		private String url;
		private String file_length;

		public int getId() {
			return id;
		}

		public int getPriority() {
			return priority;
		}

		public String getName() {
			return name;
		}

		public String getContent() {
			return content;
		}

		public String getUrl() {
			return url;
		}

		public String getFile_length() {
			return file_length;
		}
	}
}
