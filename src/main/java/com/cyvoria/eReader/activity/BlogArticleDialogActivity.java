/*
 * Shows a yes/no dialog over an otherwise empty screen and reports the answer as the activity
 * result. Only the positive button gives RESULT_OK.
 */
package com.cyvoria.eReader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.cyvoria.eReader.BaseActivity;
import com.cyvoria.eReader.R;

/**
 * 部落格朗讀找不到語音引擎時詢問是否安裝；按確定回傳 RESULT_OK。
 */
public class BlogArticleDialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the dialog shows, so the negative button, the back key or a tap outside all
        // return RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        new AlertDialog.Builder(this)
                .setMessage(R.string.blog_tts_engine_install_msg)
                .setPositiveButton(R.string.blog_tts_engine_install_ok, (d, w) -> {
                    setResult(Activity.RESULT_OK);
                    finish();
                })
                .setNegativeButton(R.string.blog_tts_engine_install_cancel, (d, w) -> finish())
                .setOnCancelListener(d -> finish())
                .show();
    }
}
