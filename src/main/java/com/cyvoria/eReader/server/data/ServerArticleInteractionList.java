/*
 * Carries a result code plus a list of interaction records, each holding three counts, three
 * booleans and an id. A second inner type holds only the three counts.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerArticleInteractionList {

	private List<ServerArticleInteraction> list;
	private String resultCode;
	
	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public List<ServerArticleInteraction> getList() {
		return list;
	}

	public void setList(List<ServerArticleInteraction> list) {
		this.list = list;
	}

	/**
	 * Non-static, so each record is tied to an enclosing list instance; toString prints one "name
	 * > value" pair per line for debugging.
	 */
	public class ServerArticleInteraction {
		public int readCount;
		public int laterCount;
		public int likeCount;
		public boolean isLater;
		public boolean isRead;
		public boolean isLike;
		public String id;

		@Override
		public String toString() {
			return "ServerArticleInteraction :\nreadCount > " + readCount + "\nlaterCount > " + laterCount
					+ "\nlikeCount > " + likeCount + "\nisLater > " + isLater + "\nisRead > " + isRead + "\nisLike > "
					+ isLike + "\nid > " + id;
		}
	}
	
	/**
	 * Holds only the three counts and is not used by any field or method of the enclosing class.
	 */
	public class ServerArticleInteractionCount {
		public int readCount;
		public int laterCount;
		public int likeCount;

		@Override
		public String toString() {
			return "ServerArticleInteractionCount :\nreadCount > " + readCount + "\nlaterCount > " + laterCount
					+ "\nlikeCount > " + likeCount;
		}
	}
	
}
