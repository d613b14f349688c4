/*
 * Holds an icon string and a title string, with getters only.
 */
package com.cyvoria.eReader.server.data;

public class ServerHamikoInfo {

	private String icon;
	private String title;

	public String getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}
}
