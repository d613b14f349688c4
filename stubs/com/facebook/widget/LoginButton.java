// Stand-in for com.facebook.widget.LoginButton of the Facebook 3.x SDK (not rebuilt): a button whose click starts no Facebook login.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import java.util.List;

public class LoginButton extends Button {

	public LoginButton(Context context) {
		super(context);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFragment(Fragment fragment) {
	}

	public void setReadPermissions(List<String> permissions) {
	}
}
