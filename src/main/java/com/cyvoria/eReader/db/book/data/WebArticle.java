package com.cyvoria.eReader.db.book.data;

/**
 * Holder for one web article; identity is articleId alone, the other fields are ignored by equals.
 */
public class WebArticle {
	public String articleId;
	public String categoryId;
	public String title;
	public String subTitle;
	public String pic;
	/**
	 * -1 marks an unknown picture size, so 0 can be told apart from an unset value.
	 */
	public int picWidth = -1;
	public int picHeight = -1;
	public String link;
	public String priority;
	public String lastModiftedTime;
	public String sourceName;
	public String userId;
	public Boolean isRead;
	public Boolean isLike;
	public Boolean isCollected;
	public int readCount;
	public int likeCount;
	public int collectCount;
	public int downloadState = -1;//0没下载，1正在下载，2已下载
	public float downloadProgress = 0;

	/**
	 * equals and hashCode both rest on articleId alone; a null articleId on the other side
	 * never matches, even another null.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof WebArticle) {
			String id = ((WebArticle) o).articleId;
			if (id == null){
				return false;
			}else{
				return id.equals(articleId);
			}
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return articleId == null ? 0 : articleId.hashCode();
	}
}
