/*
 * Raises a warning flag and clears it after a delay on a daemon Timer thread, so the timer does
 * not keep the JVM running.
 */
package com.cyvoria.eReader.data;

import java.util.Timer;
import java.util.TimerTask;

public class ScreenOverlayWarningNotifyObj {

    /**
     * volatile so that a reset made on the timer thread is seen by threads calling isShowWarning.
     */
    private volatile boolean showWarning = false;
    private Timer timer = new Timer(true);

    /**
     * The timeout is in milliseconds; Timer.schedule throws IllegalArgumentException for a
     * negative delay.
     */
    public void showWarning(long timeout) {

        showWarning = true;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                showWarning = false;
            }
        }, timeout);

    }

    public boolean isShowWarning() {
        return showWarning;
    }
}
