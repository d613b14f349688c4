/*
 * Read-only reply of a numeric code and a list of followed books or series.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerFavorite {

	private int code;
	private List<ServerUserSeriesBook> data;

	public int getCode() {
		return code;
	}

	public List<ServerUserSeriesBook> getData() {
		return data;
	}
}
