/*
 * A plain LinearLayout subclass whose two constructors only pass through to the superclass, for
 * use from code or XML.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MyDocumentLayout extends LinearLayout {


	public MyDocumentLayout(Context context) {
		super(context);
	}

	public MyDocumentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

}
