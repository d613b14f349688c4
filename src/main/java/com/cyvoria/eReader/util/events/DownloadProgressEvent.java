package com.cyvoria.eReader.util.events;

/**
 * Download progress of one book: its id, percentage and total size in bytes.
 * The Downloader posts the RequestEvent subclass; Otto also hands it to subscribers of this class.
 */
public class DownloadProgressEvent {
	private String urlstrId;
	private int percentage;
	private int total;

	public DownloadProgressEvent(String urlstrId, int percentage, int total) {
		this.urlstrId = urlstrId;
		this.percentage = percentage;
		this.total = total;
	}

	public String getUrlstrId() {
		return urlstrId;
	}

	public int getPercentage() {
		return percentage;
	}

	public int getTotal() {
		return total;
	}

	@Override
	public String toString() {
		return "DownloadProgressEvent{urlstrId=" + urlstrId + ", percentage=" + percentage + ", total=" + total + "}";
	}
}
