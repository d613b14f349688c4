/*
 * Reports a SUCCESS or FAIL outcome, optionally with the OTP string received.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

/**
 * 零元购 OTP获取
 */
public class RequestEventGetMissionOTP {

    public enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;

    /**
     * Stays empty when the one-argument constructor is used, so getOtp never returns null from
     * that path.
     */
    private String otp = "";


    public RequestEventGetMissionOTP(EventType type){
        this.type = type;
    }

    public RequestEventGetMissionOTP(EventType type, String otp){
        this.type = type;
        this.otp = otp;
    }

    public String getOtp() {
        return otp;
    }
}
