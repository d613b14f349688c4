/*
 * Carries an auth token with a latitude and longitude, fixed at construction and read only through
 * getters; it does not extend MissionCommonRequestParam and has no CSRF token.
 */
package com.cyvoria.eReader.data;

public class WorldBookDayUserLocationParam {

    private String X_AUTH_TOKEN;
    private double lat;
    private double lng;

    public WorldBookDayUserLocationParam(String X_AUTH_TOKEN, double lat, double lng) {
        this.X_AUTH_TOKEN = X_AUTH_TOKEN;
        this.lat = lat;
        this.lng = lng;
    }

    public String getX_AUTH_TOKEN() {
        return X_AUTH_TOKEN;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
