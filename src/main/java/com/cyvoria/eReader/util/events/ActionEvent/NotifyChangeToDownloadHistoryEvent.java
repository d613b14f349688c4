/*
 * Has no fields; an instance carries nothing beyond its own type.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

/**
 * [通知下載後從首頁捷徑開啟「書櫃」頁面]
 */
public class NotifyChangeToDownloadHistoryEvent {

    public NotifyChangeToDownloadHistoryEvent() {

    }
}
