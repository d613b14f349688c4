/*
 * Holds one article entry as received: text fields for ids, links, picture size and counts, and
 * three booleans for the like, read and read-later flags.
 */
package com.cyvoria.eReader.server.data;

public class ServerArticle {

	private String id;
	private String title;
	private String subtitle;
	private String pic;
	/**
	 * Width and height are text, so they must be parsed before any layout math; they are null when
	 * unset.
	 */
	private String picWidth;
	private String picHeight;
	private String source_user;
	private String link;
	/**
	 * Counts are held as text, not ints.
	 */
	private String likeCount;
	private String readCount;
	private String readLaterCount;
	/**
	 * The modification time is kept as text in the format it was received in.
	 */
	private String modified_date_t;
	private String sourceLogo;
	private String category;
	/**
	 * The booleans read false when unset, which cannot be told apart from an explicit false.
	 */
	private boolean isLike;
	private boolean isRead;
	private boolean isLater;

	/**
	 * Getters only, with no setters, so other code can read but not change an instance.
	 */
	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getPic() {
		return pic;
	}

	public String getPicWidth() {
		return picWidth;
	}

	public String getPicHeight() {
		return picHeight;
	}

	public String getSource_user() {
		return source_user;
	}

	public String getLink() {
		return link;
	}

	public String getLikeCount() {
		return likeCount;
	}

	public String getReadCount() {
		return readCount;
	}

	public String getReadLaterCount() {
		return readLaterCount;
	}

	public String getModified_date_t() {
		return modified_date_t;
	}

	public String getSourceLogo() {
		return sourceLogo;
	}

	public String getCategory() {
		return category;
	}

	public boolean isLike() {
		return isLike;
	}

	public boolean isRead() {
		return isRead;
	}

	public boolean isLater() {
		return isLater;
	}
}
