/*
 * Wraps an article's text together with a result code.
 */
package com.cyvoria.eReader.server.data;

public class ServerArticleContent {
	
	private Article article;
	private String resultCode;
	
	public Article getArticle() {
		return article;
	}

	public void setArticle(Article article) {
		this.article = article;
	}
	
	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	/**
	 * Non-static inner class, so creating one needs an enclosing ServerArticleContent instance.
	 */
	public class Article{
		public String content;
	}
}
