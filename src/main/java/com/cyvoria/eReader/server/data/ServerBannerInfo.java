/*
 * Describes one banner: title, picture and link, target device and platform, priority, type and a
 * start-to-end window. All fields are text, with getters only.
 */
package com.cyvoria.eReader.server.data;

public class ServerBannerInfo {

	private String id;
	private String title;
	private String pic;
	private String url;
	private String device;
	/**
	 * priority is text, so comparing it as a string puts "10" before "9"; parse it for numeric
	 * order.
	 */
	private String priority;
	private String start_time;
	private String end_time;
	private String type;
	private String platform;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getPic() {
		return pic;
	}

	public String getUrl() {
		return url;
	}

	public String getDevice() {
		return device;
	}

	public String getPriority() {
		return priority;
	}

	public String getStart_time() {
		return start_time;
	}

	public String getEnd_time() {
		return end_time;
	}

	public String getType() {
		return type;
	}

	public String getPlatform() {
		return platform;
	}
}
