/*
 * Carries the SUCCESS or FAIL result of a SessionKey2OTP request along with a message string
 * chosen by the sender.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

public class RequestEventSessionKey2OTP
{
    public enum EventType {
        SUCCESS, FAIL
    }
    public EventType type;
    public String message ;

    public RequestEventSessionKey2OTP(EventType type, String message) {
        this.type = type;
        this.message = message;
    }
}
