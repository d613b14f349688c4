package com.cyvoria.eReader.server.data;

/** One push message; push_time is in epoch seconds, sent as text. */
public class ServerPushItem {

	public String id;
	public String title;
	public String content;
	public String data;
	public String push_time;
	public String push_type;
	public String type;
	public String rent_status;
	public String pkg_id;
}
