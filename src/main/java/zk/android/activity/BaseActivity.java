/*
 * Base activity that, on creation, asks MemoryLog for a monitor tied to this activity and, when
 * DEBUG is on, logs each lifecycle callback under the tag "ActivityState" with the subclass name.
 */
package zk.android.activity;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
	/**
	 * Resolved at construction from the runtime class, so each subclass logs its own simple name.
	 */
	protected String LOGTAG = getClass().getSimpleName();

	// debug
	public static boolean DEBUG=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns null and starts nothing unless MemoryLog.DEBUG is set; the result is not kept
		// here.
		MemoryLog.getInstance(this);
		if (DEBUG)
			Log.d("ActivityState", LOGTAG + " onCreate");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (DEBUG)
			Log.d("ActivityState", LOGTAG + " onResume");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (DEBUG)
			Log.d("ActivityState", LOGTAG + " onRestart");
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (DEBUG)
			Log.d("ActivityState", LOGTAG + " onPause");
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (DEBUG)
			Log.d("ActivityState", LOGTAG + " onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (DEBUG)
			Log.d("ActivityState", LOGTAG + " onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (DEBUG)
			Log.d("ActivityState", LOGTAG + " onDestroy");
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (DEBUG)
			Log.d("ActivityState", LOGTAG + " onLowMemory");
	}

}
