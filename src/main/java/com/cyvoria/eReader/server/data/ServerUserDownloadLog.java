/*
 * Holds a single resultCode String, which reads null when absent.
 */
package com.cyvoria.eReader.server.data;

public class ServerUserDownloadLog {
    public String resultCode;
}
