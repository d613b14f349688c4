/*
 * Holds a zip file's name, an int size and a STATUS; the constructor sets all three and there are
 * no setters.
 */
package com.cyvoria.eReader.server.data;

public class Server3DBookImagesZipInfo {

	private String filename;
	private int filesize;
	private STATUS status;

	public Server3DBookImagesZipInfo(String filename, int filesize,
			Server3DBookImagesZipInfo.STATUS status) {
		this.filename = filename;
		this.filesize = filesize;
		this.status = status;
	}

	public String getFilename() {
		return filename;
	}

	public int getFilesize() {
		return filesize;
	}

	public STATUS getStatus() {
		return status;
	}

	/**
	 * The three status values a caller can attach to a zip entry.
	 */
	public enum STATUS {
		FILE_COMPLETE, FILE_INCOMPLETE,SPACE_NOT_ENOUGH;
	}
}
