/*
 * One welcome page made of a picture plus start and end times, all kept as strings.
 */
package com.cyvoria.eReader.server.data;

public class ServerWelcome {

	private String start_time;
	private String end_time;
	private String pic;

	public String getStart_time() {
		return start_time;
	}

	public String getEnd_time() {
		return end_time;
	}

	public String getPic() {
		return pic;
	}
}
