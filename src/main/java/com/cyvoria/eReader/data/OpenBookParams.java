/*
 * Mutable holder of a bookmark id and a drawn-line database id, read and written as public fields;
 * the long starts at 0.
 */
package com.cyvoria.eReader.data;

public class OpenBookParams {

    public String bookMark_id;
    public long drawLine_db_id;
}
