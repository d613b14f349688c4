/*
 * Notification listener that logs each removed notification under the "###" tag and otherwise
 * leaves removal and connection handling to the platform superclass.
 */
package com.cyvoria.eReader.service;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

public class MyNotificationListenerService extends NotificationListenerService {

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
        Log.d("###","MyNotificationListenerService --------------------------------------> onNotificationRemoved");
    }
    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // 監聽器已連接
    }
}
