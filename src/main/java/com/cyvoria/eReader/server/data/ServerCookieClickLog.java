/*
 * Holds a response's code and msg, both public strings, without accessors.
 */
package com.cyvoria.eReader.server.data;

public class ServerCookieClickLog {

    public String code;
    public String msg;
}
