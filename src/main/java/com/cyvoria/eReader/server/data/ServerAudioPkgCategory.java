package com.cyvoria.eReader.server.data;

import java.util.Map;

public class ServerAudioPkgCategory {

	private int code;
	private Data data;

	public int getCode() {
		return code;
	}

	public Data getData() {
		return data;
	}

	/** Categories keyed by package id, then by category id. */
	public static class Data {

		public Map<String, Map<String, ServerPkgCategoryObj>> pkg;
	}

	public static class ServerPkgCategoryObj {

		public String id;
		public String name;
	}
}
