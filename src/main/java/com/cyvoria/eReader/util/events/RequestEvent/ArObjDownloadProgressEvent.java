/*
 * Immutable progress report for an AR object download, carrying a percentage and a size, both
 * fixed when the object is constructed.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

public class ArObjDownloadProgressEvent {
    private int percentage;
    private int size;
    public ArObjDownloadProgressEvent(int percentage,int size){
        this.percentage = percentage;
        this.size = size;
    }

    public int getPercentage() {
        return percentage;
    }
    public int getSize() {
        return size;
    }
}
