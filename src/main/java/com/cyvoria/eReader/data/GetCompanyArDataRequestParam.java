/*
 * Carries a branch id next to the two tokens in MissionCommonRequestParam; the id is fixed at
 * construction.
 */
package com.cyvoria.eReader.data;

public class GetCompanyArDataRequestParam extends MissionCommonRequestParam {
    private String mBranchId;

    public GetCompanyArDataRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String branch_id) {
        super(X_CSRF_TOKEN, X_AUTH_TOKEN);
        this.mBranchId = branch_id;
    }
    public String getBranchId() { return mBranchId; }
}
