/*
 * Adds a user id and a record type to the two tokens handed to the MissionCommonRequestParam
 * constructor; both are fixed at construction.
 */
package com.cyvoria.eReader.data;

public class MissionExchangeRecordRequestParam extends MissionCommonRequestParam {
    /**
     * The ordinal is stored as the recordType column of MissionExchangeRecord ("0" is points).
     */
    public enum EXCHANGE_RECORD_TYPE {
        /**
         * Ordinals follow declaration order (POINTS 0, EXCHANGES 1, COUPONS 2), so inserting or
         * reordering constants changes which stored value each one matches.
         */
        POINTS, EXCHANGES, COUPONS
    }

    private String userId;
    private EXCHANGE_RECORD_TYPE type;

    public MissionExchangeRecordRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String userId, EXCHANGE_RECORD_TYPE type) {
        super(X_CSRF_TOKEN, X_AUTH_TOKEN);
        this.userId = userId;
        this.type = type;
    }

    public String getUserId() {
        return userId;
    }

    public EXCHANGE_RECORD_TYPE getType() {
        return type;
    }
}
