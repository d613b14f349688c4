/*
 * When Firebase issues a new instance ID token, this service stores it in user preferences and
 * then asks the sync logic to upload it.
 */
package com.cyvoria.eReader;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.LogUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService
{
    private static final String TAG = MyInstanceIDListenerService.class.getSimpleName();

    @Override
    public void onTokenRefresh()
    {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // Only an event message is logged, not the token value.
        LogUtil.d(TAG, "Refreshed token received");

        // Saving comes before the upload call, and uploadGCMToken receives no token argument.
        UserPreferencesManager.getInstance().saveGCMToken(refreshedToken);
        SyncDataLogic.getInstance().uploadGCMToken();
    }
}
