/*
 * Reply with a text result code and a data block that splits into a guide and a book. The guide
 * has only content, while the book has content plus a list of chapters. Each chapter carries its
 * number as a string, a title and content.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerSummary {

	private String resultCode;
	private Data data;

	public String getResultCode() {
		return resultCode;
	}

	public Data getData() {
		return data;
	}

	public static class Data {

		private Guide guide;
		private Book book;

		public Guide getGuide() {
			return guide;
		}

		public Book getBook() {
			return book;
		}
	}

	public static class Guide {

		private String content;

		public String getContent() {
			return content;
		}
	}

	public static class Book {

		private String content;
		private List<Chapter> chapters;

		public String getContent() {
			return content;
		}

		public List<Chapter> getChapters() {
			return chapters;
		}
	}

	public static class Chapter {

		/**
		 * The chapter number is text; sort only after parsing, as "10" precedes "2" as a string.
		 */
		private String chapter_no;
		private String title;
		private String content;

		public String getChapter_no() {
			return chapter_no;
		}

		public String getTitle() {
			return title;
		}

		public String getContent() {
			return content;
		}
	}
}
