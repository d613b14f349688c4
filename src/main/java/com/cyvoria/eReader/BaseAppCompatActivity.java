package com.cyvoria.eReader;

/**
 * AppCompat base of the series book screen; the lifecycle tracing lives in
 * zk.android.activity.BaseActivity.
 */
public class BaseAppCompatActivity extends zk.android.activity.BaseActivity {
}
