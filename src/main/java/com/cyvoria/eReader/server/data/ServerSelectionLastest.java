/*
 * Reply holding one integer count, read through getCount.
 */
package com.cyvoria.eReader.server.data;

public class ServerSelectionLastest {

	private int count;

	public int getCount() {
		return count;
	}
}
