package com.cyvoria.eReader.server.data;

import java.util.ArrayList;
import java.util.List;

/** Book-info reply; callers use only the first book. */
public class ServerBookInfos {

	private String resultCode;
	private List<ServerBookInfo> books;

	public String getResultCode() {
		return resultCode;
	}

	public List<ServerBookInfo> getBooks() {
		return books;
	}

	/** Copies the reply and its book list; the books themselves are shared. */
	@Override
	public ServerBookInfos clone() {
		ServerBookInfos copy = new ServerBookInfos();
		copy.resultCode = resultCode;
		if (books != null) {
			copy.books = new ArrayList<ServerBookInfo>(books);
		}
		return copy;
	}
}
