/*
 * Holds a response made of an int code, a message and a BooklistData payload, which groups three
 * separate lists of ServerAudioInfo.AudioInfo named newest, commute and bedtime. It only offers
 * getters and setters, and nothing is initialised.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerListenBooklist {

	private int code;
	private BooklistData data;
	private String msg;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public BooklistData getData() {
		return data;
	}

	public void setData(BooklistData data) {
		this.data = data;
	}


	/**
	 * Static nested, so it can be created without an enclosing ServerListenBooklist. The three
	 * lists are independent, and any of them stays null until set.
	 */
	public static class BooklistData {

		private List<ServerAudioInfo.AudioInfo> newest;
		private List<ServerAudioInfo.AudioInfo> commute;
		private List<ServerAudioInfo.AudioInfo> bedtime;

		public List<ServerAudioInfo.AudioInfo> getNewest() {
			return newest;
		}

		public void setNewest(List<ServerAudioInfo.AudioInfo> newest) {
			this.newest = newest;
		}

		public List<ServerAudioInfo.AudioInfo> getCommute() {
			return commute;
		}

		public void setCommute(List<ServerAudioInfo.AudioInfo> commute) {
			this.commute = commute;
		}

		public List<ServerAudioInfo.AudioInfo> getBedtime() {
			return bedtime;
		}

		public void setBedtime(List<ServerAudioInfo.AudioInfo> bedtime) {
			this.bedtime = bedtime;
		}
	}

}
