/*
 * Mutable holder for the details of one failed request, handed to RequestListener.onFail and
 * readable later through Request.getRequestError. It carries an error kind, message, code, numeric
 * status, note, an optional stream and an arbitrary extra object. Before anything is set, the kind
 * is EXCEPTION, the strings are empty and the status is 0.
 */
package zk.android.networking;

import java.io.InputStream;

/**
 * Encapsulate Request Error
 */
public class RequestError {

    /**
     * Distinguishes a general exception from connection and timeout failures.
     */
    public static enum ErrorType {
        EXCEPTION,
        CONNECTION,
        TIMEOUT
    }

    private ErrorType mErrorType = ErrorType.EXCEPTION;
    private String mErrorMsg = "";
    private String mErrorCode = "";
    /**
     * Left at 0 by the one-argument constructor.
     */
    private int mStatusCode;
    private String mNoteMsg = "";

    private InputStream inputStream;
    private String randomViewID = "";

    /**
     * A null type is ignored and the EXCEPTION default is kept; every constructor applies the same
     * rule.
     */
    public RequestError(ErrorType errorType) {
        if (errorType != null)
            this.mErrorType = errorType;
    }

    public RequestError(ErrorType errorType, int statusCode) {
        if (errorType != null)
            this.mErrorType = errorType;
        this.mStatusCode = statusCode;
    }

    public RequestError(ErrorType errorType, int statusCode, String errorMsg) {
        if (errorType != null)
            this.mErrorType = errorType;
        this.mStatusCode = statusCode;
        // Stored as given, so a null message replaces the empty-string default.
        this.mErrorMsg = errorMsg;
    }

    public RequestError(ErrorType errorType, int statusCode, String errorCode, String errorMsg) {
        if (errorType != null)
            this.mErrorType = errorType;
        this.mStatusCode = statusCode;
        this.mErrorCode = errorCode;
        this.mErrorMsg = errorMsg;
    }

    public String getRandomViewID() {
        return randomViewID;
    }

    public void setRandomViewID(String randomViewID) {
        this.randomViewID = randomViewID;
    }

    public ErrorType getErrorType() {
        return mErrorType;
    }

    /**
     * Unlike the constructors, this setter accepts null and stores it.
     */
    public void setErrorType(ErrorType errorType) {
        this.mErrorType = errorType;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }

    public void setErrorMsg(String msg) {
        this.mErrorMsg = msg;
    }

    public void setErrorCode(String code) {
        this.mErrorCode = code;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    /**
     * Reads the same field that the constructors fill from their statusCode argument.
     */
    public int getResponseCode() {
        return mStatusCode;
    }

    public void setResponseCode(int statusCode) {
        this.mStatusCode = statusCode;
    }

    public String getNoteMsg() {
        return mNoteMsg;
    }

    public void setNoteMsg(String msg) {
        this.mNoteMsg = msg;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * The stream is kept by reference; this class neither reads nor closes it.
     */
    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * Free-form attachment for a caller's own data; nothing in this class reads it.
     */
    private Object mExtendObject;

    public void setExtendObject(Object extendObject) {
        this.mExtendObject = extendObject;
    }

    public Object getExtendObject() {
        return this.mExtendObject;
    }
}
