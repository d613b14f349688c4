package com.cyvoria.eReader.util.events.RequestEvent;

/**
 * The form the Downloader posts; same data as util.events.DownloadProgressEvent.
 */
public class DownloadProgressEvent extends com.cyvoria.eReader.util.events.DownloadProgressEvent {
	public DownloadProgressEvent(String urlstrId, int percentage, int total) {
		super(urlstrId, percentage, total);
	}
}
