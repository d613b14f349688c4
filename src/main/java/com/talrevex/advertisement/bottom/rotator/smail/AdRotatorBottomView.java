/*
 * Bottom ad container whose work all lives in Init_AdRotatorBottomView. The host must forward its
 * onResume and onPause calls to start and stop rotation.
 */
package com.talrevex.advertisement.bottom.rotator.smail;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AdRotatorBottomView extends RelativeLayout {

	private Init_AdRotatorBottomView handler;

	public AdRotatorBottomView(Context context) {
		super(context);
		init(context);
	}

	public AdRotatorBottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		handler = new Init_AdRotatorBottomView();
		handler.init(context, this);
	}

	public void onResume() {
		handler.onResume();
	}

	public void onPause() {
		handler.onPause();
	}
}
