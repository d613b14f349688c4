/*
 * Base screen for reading views: it closes the screen when the parent start step throws a runtime
 * error, posts the current user's last-read sync state each time the screen stops, and shows
 * messages in a styled dialog.
 */
package com.cyvoria.eReader;

import android.os.Bundle;

import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.fragment.setting.TipsDialogFragmentV5;
import com.cyvoria.eReader.manager.SystemManager;

public class BaseReaderActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
        } catch (RuntimeException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onStop() {
        // Runs before super.onStop, while the activity has not yet finished stopping.
        SyncNotesLogic.getInstance().postUserBookLastReadNSyncId(
                SystemManager.getInstance().getCurrentUser(), false);

        super.onStop();
    }

    public void showToast(String msg){
        TipsDialogFragmentV5 dialog = TipsDialogFragmentV5.newInstance(R.style.KollectDialog);
        dialog.setMsg(msg);
        dialog.show(getSupportFragmentManager(), "");
    }
}
