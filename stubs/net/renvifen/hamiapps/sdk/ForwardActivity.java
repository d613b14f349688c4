// Stand-in for net.renvifen.hamiapps.sdk.ForwardActivity (client of the app store's licence server): the licence is always refused, so the
// target activity is never started and this activity finishes.
package net.renvifen.hamiapps.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public abstract class ForwardActivity extends Activity {

	/** The activity that would be started once the licence is accepted. */
	public abstract Class<?> getTargetActivity();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Toast.makeText(this, "License check failed.", Toast.LENGTH_LONG).show();
		finish();
	}
}
