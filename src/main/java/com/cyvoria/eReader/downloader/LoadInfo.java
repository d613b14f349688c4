package com.cyvoria.eReader.downloader;

/**
 * Sizes of one download as Downloader computes them: total file size, bytes already completed,
 * the local id and the stored content extra.
 */
public class LoadInfo {
    public int fileSize;
    public int compeleteSize;
    public String urlstrId;
    public String contentExtra;

    public LoadInfo(int fileSize, int compeleteSize, String urlstrId, String contentExtra) {
        this.fileSize = fileSize;
        this.compeleteSize = compeleteSize;
        this.urlstrId = urlstrId;
        this.contentExtra = contentExtra;
    }

    @Override
    public String toString() {
        return "LoadInfo [fileSize=" + fileSize + ", compeleteSize=" + compeleteSize + ", urlstrId=" + urlstrId + ", contentExtra=" + contentExtra + "]";
    }
}
