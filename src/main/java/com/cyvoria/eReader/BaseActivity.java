package com.cyvoria.eReader;

/**
 * App-level base of the screens; the lifecycle tracing lives in zk.android.activity.BaseActivity.
 */
public class BaseActivity extends zk.android.activity.BaseActivity {
}
