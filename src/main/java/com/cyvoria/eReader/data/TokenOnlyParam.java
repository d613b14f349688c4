/*
 * Adds public user id and package id fields to the inherited tokens; the constructor takes the two
 * ids before the two tokens.
 */
package com.cyvoria.eReader.data;

public class TokenOnlyParam extends MissionCommonRequestParam {
    public  String userId;
    public  String packageId;

    public TokenOnlyParam(String userId,String packageId,String X_CSRF_TOKEN, String X_AUTH_TOKEN) {
        super(X_CSRF_TOKEN, X_AUTH_TOKEN);
        this.userId = userId;
        this.packageId = packageId;
    }

}
