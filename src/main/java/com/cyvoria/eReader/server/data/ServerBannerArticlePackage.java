/*
 * Holds a theme-pack reply: a text status code and the list of banner article chapters it carries.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

/** Theme-pack reply; code "200" is success. */
public class ServerBannerArticlePackage {

	private String code;
	private List<ServerBannerArticles> chapters;

	public String getCode() {
		return code;
	}

	public List<ServerBannerArticles> getChapters() {
		return chapters;
	}
}
