package com.cyvoria.eReader.server.data;

import com.cyvoria.eReader.data.TtsAudio;
import java.util.List;

/** TTS audio links of a book; bookId is set by the request, not sent by the server. */
public class ServerTtsLink {

	private int resultCode;
	private List<TtsAudio> data;
	private transient String bookId;

	public int getResultCode() {
		return resultCode;
	}

	public List<TtsAudio> getData() {
		return data;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}
}
