/*
 * Holds the order URL, theme description and button label of a banner article, each null until its
 * setter runs and returned exactly as stored.
 */
package com.cyvoria.eReader.db.book.data;

/**
 * banner 文章的相关信息
 */
public class BannerArticleRelatedInfo {
	private String mOrderUrl;
	private String mThemeDescription;
	private String mButtonName;

	public String getOrderUrl() {
		return mOrderUrl;
	}

	public void setOrderUrl(String mOrderUrl) {
		this.mOrderUrl = mOrderUrl;
	}

	public String getThemeDescription() {
		return mThemeDescription;
	}

	public void setThemeDescription(String mThemeDescription) {
		this.mThemeDescription = mThemeDescription;
	}

	public String getButtonName() {
		return mButtonName;
	}

	public void setButtonName(String mButtonName) {
		this.mButtonName = mButtonName;
	}
}
