/*
 * Pairs a success flag and an update-needed flag, both assigned by the constructor and left public
 * and mutable.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

public class CouponExchangeFinishEvent {
    public boolean isSuccess;
    public boolean isUpdateNeeded;

    public CouponExchangeFinishEvent(boolean isSuccess, boolean isUpdateNeeded) {
        this.isSuccess = isSuccess;
        this.isUpdateNeeded = isUpdateNeeded;
    }
}
