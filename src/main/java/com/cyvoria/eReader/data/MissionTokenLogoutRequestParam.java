/*
 * Carries only the inherited CSRF and auth tokens from MissionCommonRequestParam.
 */
package com.cyvoria.eReader.data;

public class MissionTokenLogoutRequestParam extends MissionCommonRequestParam {

    public MissionTokenLogoutRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN) {
        super(X_CSRF_TOKEN, X_AUTH_TOKEN);
    }
}
