/*
 * Reply with a numeric code and a list of entries, each holding a title, picture, excerpt, guid,
 * numeric id and book id. The outer reply has getters only, while entries can also be built in
 * code through their constructor.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

/** Blog posts recommended for a post; code 401 means the mission token failed. */
public class ServerRecommendData {

	private int code;
	private List<RecommendData> data;

	public int getCode() {
		return code;
	}

	public List<RecommendData> getData() {
		return data;
	}

	public static class RecommendData {

		private String post_title;
		private String pic;
		private String post_excerpt;
		private String guid;
		private int id;
		private String book_id;

		public String getPost_title() {
			return post_title;
		}

		public String getPic() {
			return pic;
		}

		public String getPost_excerpt() {
			return post_excerpt;
		}

		public String getGuid() {
			return guid;
		}

		public int getId() {
			return id;
		}

		public String getBook_id() {
			return book_id;
		}

		/**
		 * Stores each argument as given into the field of the same name, so an entry made here
		 * reads back exactly like a parsed one.
		 */
		public RecommendData(String post_title, String pic, String post_excerpt, String guid, int id, String book_id) {
			this.post_title = post_title;
			this.pic = pic;
			this.post_excerpt = post_excerpt;
			this.guid = guid;
			this.id = id;
			this.book_id = book_id;
		}
	}
}
