/*
 * Abstract base holding the CSRF and auth tokens that every mission request class passes to this
 * constructor. The setters return the base type, so chaining from a subclass reaches only base
 * methods unless the result is cast.
 */
package com.cyvoria.eReader.data;

public abstract class MissionCommonRequestParam {

    protected String X_CSRF_TOKEN;
    protected String X_AUTH_TOKEN;

    public MissionCommonRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN) {
        this.X_CSRF_TOKEN = X_CSRF_TOKEN;
        this.X_AUTH_TOKEN = X_AUTH_TOKEN;
    }

    public String getX_CSRF_TOKEN() {
        return X_CSRF_TOKEN;
    }

    public String getX_AUTH_TOKEN() {
        return X_AUTH_TOKEN;
    }

    public MissionCommonRequestParam setX_CSRF_TOKEN(String x_CSRF_TOKEN) {
        X_CSRF_TOKEN = x_CSRF_TOKEN;
        return this;
    }

    public MissionCommonRequestParam setX_AUTH_TOKEN(String x_AUTH_TOKEN) {
        X_AUTH_TOKEN = x_AUTH_TOKEN;
        return this;
    }
}
