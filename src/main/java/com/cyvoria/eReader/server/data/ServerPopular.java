/*
 * Holds a popular-items reply with lists of books, audios and articles. It offers three copy
 * helpers that clone each element into a new list.
 */
package com.cyvoria.eReader.server.data;

import com.cyvoria.eReader.server.data.ServerOMIAEventArticle.ArticleData;

import java.util.ArrayList;
import java.util.List;

public class ServerPopular {

	public int code;
	public String msg;
	public PopularData data;

	/**
	 * PopularData reuses ArticleData from ServerOMIAEventArticle, so its clone behavior applies to
	 * omias.
	 */
	public static class PopularData {
		public List<ServerBook> books;
		public List<Audio> audios;
		public List<ArticleData> omias;
	}

	/**
	 * Always returns a list; it is empty when there are no books.
	 */
	public List<ServerBook> cloneBooks() {
		List<ServerBook> result = new ArrayList<ServerBook>();
		if (data != null && data.books != null && data.books.size() != 0) {
			for (ServerBook book : data.books) {
				result.add(book.clone());
			}
		}
		return result;
	}

	/**
	 * Returns null, not an empty list, when data or audios is null or empty, so callers must treat
	 * the two list helpers differently.
	 */
	public List<Audio> cloneAudios() {
		List<Audio> result = new ArrayList<Audio>();
		if (data != null && data.audios != null && data.audios.size() != 0) {
			for (Audio audio : data.audios) {
				result.add(audio.clone());
			}
		} else {
			return null;
		}
		return result;
	}

	/**
	 * Like cloneAudios, this returns null when there are no articles. Each element goes through
	 * ArticleData.clone, which copies every field shallowly, and a null element throws
	 * NullPointerException.
	 */
	public List<ArticleData> cloneOmias() {
		List<ArticleData> result = new ArrayList<ArticleData>();
		if (data != null && data.omias != null && data.omias.size() != 0) {
			for (ArticleData article : data.omias) {
				result.add(article.clone());
			}
		} else {
			return null;
		}
		return result;
	}
}
