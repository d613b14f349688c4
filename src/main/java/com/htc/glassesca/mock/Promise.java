/*
 * Keeps the outcome of an asynchronous operation in public fields and passes it to the callback
 * given at construction. Every reject overload ends in reject(code, msg), so only a code and a
 * message reach the callback.
 */
package com.htc.glassesca.mock;

import java.util.Map;

public class Promise {

    public boolean isResolved = false;
    public Object  resolvedValue;

    public boolean isRejected = false;
    public String  errorCode;
    public String  errorMessage;

    /**
     * Called by resolve and by every reject overload; the constructor stores it as given.
     */
    PromiseCallback callback;

    public Promise(PromiseCallback cb) {
        callback = cb;

    }

    public void resolve(Object info) {
        resolvedValue = info;
        isResolved = true;

        callback.resolved(info);
    }

    public void reject(String code, String msg) {
        errorCode = code;
        errorMessage = msg;
        isRejected = true;

        callback.rejected(code, msg);
    }

    public void reject(String code, String msg, Throwable error) {
        reject(code, msg);
    }

    public void reject(String code, Throwable error) {
        reject(code, error.getMessage());
    }

    /**
     * Overloads without a code use E_UNKNOWN. Throwable overloads pass only getMessage(), and any
     * map or extra throwable argument is dropped.
     */
    public void reject(Throwable error) {
        reject("E_UNKNOWN", error.getMessage());
    }

    public void reject(String msg) {
        reject("E_UNKNOWN", msg);
    }

    public void reject(String code, String msg, Map<String, String> map) {
        reject(code, msg);
    }

    public void reject(String code, Throwable err, Map<String, String> map) {
        reject(code, err.getMessage());
    }

    public void reject(String code, String msg, Throwable err, Map<String, String> map) {
        reject(code, msg);
    }

    /**
     * Both hooks do nothing by default, so a subclass overrides only the outcome it cares about.
     */
    public static abstract class PromiseCallback {
        void resolved(Object value) {};

        void rejected(String code, String err) {};
    }
}
