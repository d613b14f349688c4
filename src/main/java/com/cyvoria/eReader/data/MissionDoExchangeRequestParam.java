/*
 * Parameters for an exchange request: the inherited tokens plus a user id and one
 * MissionExchangeAdapter.DoExchangeData object. Both are set in the constructor and can be
 * replaced with void setters.
 */
package com.cyvoria.eReader.data;

import com.cyvoria.eReader.adapter.MissionExchangeAdapter;

public class MissionDoExchangeRequestParam extends MissionCommonRequestParam {
    private String userId;
    private MissionExchangeAdapter.DoExchangeData doExchangeData;

    public MissionDoExchangeRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String userId,
                                         MissionExchangeAdapter.DoExchangeData data) {
        super(X_CSRF_TOKEN, X_AUTH_TOKEN);
        this.userId = userId;
        // The data object is stored by reference, so later changes to it show up through
        // getDoExchangeData.
        this.doExchangeData = data;
    }

    public String getUserId() {
        return userId;
    }

    public MissionExchangeAdapter.DoExchangeData getDoExchangeData() {
        return doExchangeData;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDoExchangeData(MissionExchangeAdapter.DoExchangeData doExchangeData) {
        this.doExchangeData = doExchangeData;
    }
}
