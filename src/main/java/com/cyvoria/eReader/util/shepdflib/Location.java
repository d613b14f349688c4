package com.cyvoria.eReader.util.shepdflib;

/**
 * Offset & Length struct
 */

public class Location {
    /**
     * Byte offset and byte count of one region in the PDF file.
     */
    public int start;
    public int len;
}
