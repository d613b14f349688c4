/*
 * Carries one zip id, fixed at construction, next to the two tokens held by
 * MissionCommonRequestParam.
 */
package com.cyvoria.eReader.data;

public class GetNewARObjZipRequestParam extends MissionCommonRequestParam {
    private String zipId;

    public GetNewARObjZipRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String zipId) {
        super(X_CSRF_TOKEN, X_AUTH_TOKEN);
        this.zipId = zipId;
    }

    public String getZipId() {
        return zipId;
    }

}
