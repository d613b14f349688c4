/*
 * Supplies LoginActivity as the target activity that the ForwardActivity base class asks for.
 */
package com.weldevan.eReader.login;

import com.weldevan.hami.reader.LoginActivity;

import net.renvifen.hamiapps.sdk.ForwardActivity;

public class CheckLicense extends ForwardActivity {

	@Override
	public Class<?> getTargetActivity() {
		return LoginActivity.class;
	}

}
