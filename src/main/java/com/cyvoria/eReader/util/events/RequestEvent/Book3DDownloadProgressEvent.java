/*
 * Immutable progress report for a 3D book download, carrying a percentage and a size, both fixed
 * when the object is constructed.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

public class Book3DDownloadProgressEvent {
    private int percentage;
    private int size;
    public Book3DDownloadProgressEvent(int percentage,int size){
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
