/*
 * Holds one imported book record as public fields, with nested types for the title, cover images,
 * publisher, authors and categories, and a toString that prints every field on its own line for
 * logging. Every scalar value, page, edition and publishedDate among them, is kept as a string, so
 * nothing here checks or converts its content.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerBookImportBookInfo {
	public String id;
	public String updateTime;
	public String isbn;
	public String description;
	public String bookId;
	public String publishedDate;
	public String issn;
	public String page;
	public String edition;
	public String language;
	public String issueNo;
	public String specification;
	public String direction;
	public List<CategoryData> category;
	public TitleData title;
	public ImageData image;
	public PublisherData publisher;
	public List<AuthorData> author;

	public List<String> subTitle;

	/**
	 * Non-static inner class, as are the four below, so creating one with new needs an enclosing
	 * ServerBookImportBookInfo instance.
	 */
	public class TitleData {
		public String original;
		public String english;

		@Override
		public String toString() {
			// A null part prints as the word null: with original "A" and no english this yields {
			// original : A , english : null };.
			return "{ original : " + original + " , english : " + english
					+ " };";
		}
	}

	public class ImageData {
		public String frontCover;
		public String backCover;

		@Override
		public String toString() {
			return "{ frontCover : " + frontCover + " , backCover : "
					+ backCover + " };";
		}

	}

	public class PublisherData {
		public String id;
		public String name;

		@Override
		public String toString() {
			return "{ id : " + id + " , name : " + name + " };";
		}

	}

	public class AuthorData {
		public String id;
		public String name;

		@Override
		public String toString() {
			return "{ id : " + id + " , name : " + name + " };";
		}

	}

	public class CategoryData {
		public String id;
		public String name;

		@Override
		public String toString() {
			return "{ id : " + id + " , name : " + name + " };";
		}
	}

	@Override
	public String toString() {
		// The null checks give the same text that plain concatenation would, since Java prints a
		// null reference as null; category is concatenated directly and so uses List.toString,
		// which calls each CategoryData.toString in turn.
		String ret = "ServerBookImportBookInfo : " + "\n" + " id = " + id + "\n"
				+ " updateTime = " + updateTime + "\n" + " isbn = " + isbn
				+ "\n" + " description = " + description + "\n" + " bookId = "
				+ bookId + "\n" + " publishedDate = " + publishedDate + "\n"
				+ " issn = " + issn + "\n" + " page = " + page + "\n"
				+ " edition = " + edition + "\n" + " language = " + language
				+ "\n" + " issueNo = " + issueNo + "\n" + " specification = "
				+ specification + "\n" + " direction = " + direction + "\n"
				+ " category = " + category + "\n" + " title = " + ((title != null) ? title.toString() : null)
				+ "\n" + " image = " + ((image != null) ? image.toString() : null) + "\n" + " publisher = "
				+ ((publisher != null) ? publisher.toString() : null) + "\n" + " author = "
				+ ((author != null) ? author.toString() : null) + "\n"
				+ " subTitle = " + ((subTitle != null) ? subTitle.toString() : null);
		return ret;
	}
}
