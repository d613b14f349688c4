/*
 * Holds oldAccount and sheId Strings. toString prints each one on its own labelled line.
 */
package com.cyvoria.eReader.server.data;

public class ServerUserUpgrade {
    public String oldAccount;
    public String sheId;

    @Override
    public String toString() {
        return "ServerUserUpgrade : \n" +
                " oldAccount = "+oldAccount+" \n" +
                " sheId = "  +sheId;
    }
}
