package com.cyvoria.eReader.util.events.ActionEvent;

/**
 * Carries no data. The event's type alone is the signal.
 */
public class NotifyBookListCancelLoaderEvent {

    /**
     * BookListFragment 因為 onPause 把loading 拿掉
     */
    public NotifyBookListCancelLoaderEvent() {
    }
}
