/*
 * Reply holding one list of welcome pages, read through getPages.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerWelcomes {

	private List<ServerWelcome> pages;

	public List<ServerWelcome> getPages() {
		return pages;
	}
}
