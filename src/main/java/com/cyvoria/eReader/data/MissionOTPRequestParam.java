/*
 * Request parameters made of only the CSRF and auth tokens held by MissionCommonRequestParam.
 */
package com.cyvoria.eReader.data;

public class MissionOTPRequestParam extends MissionCommonRequestParam {

    public MissionOTPRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN) {
        super(X_CSRF_TOKEN, X_AUTH_TOKEN);
    }
}
