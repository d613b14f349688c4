/*
 * Plain holder for everything parsed from a meta info file: fixed section ranges, plus lists of
 * pages-node, object and page entries with their declared counts.
 */
package com.cyvoria.eReader.util.shepdflib;

import java.util.LinkedList;

/**
 * PDF meta info struct
 */

public class ShePDFMetaInfo {
    public Location header;
    public Location footer;
    public Location trailer;
    public Location xref;
    public Location rootNode;
    public int pagesNodeCount;
    public LinkedList<Location> pagesNodes;
    public int objCount;
    public LinkedList<Location> objs;
    public int pageCount;
    public LinkedList<PageInfo> pages;

    public ShePDFMetaInfo() {

        objs = new LinkedList<>();
        pagesNodes = new LinkedList<>();
        pages = new LinkedList<>();
    }

    /**
     * Empties the three lists only; fixed ranges and counts keep their values.
     */
    public void clear() {
        objs.clear();
        pagesNodes.clear();
        pages.clear();
    }
}
