/*
 * Holds one page's byte range in the remote PDF plus the object indexes that page uses.
 */
package com.cyvoria.eReader.util.shepdflib;

import java.util.LinkedList;

/**
 * page info struct.
 */

public class PageInfo {
    public Location loc;
    public int objCountInPage;
    public LinkedList<Integer> objsInPage;

    public PageInfo() {
        loc = new Location();
        objsInPage = new LinkedList<>();
    }
}
