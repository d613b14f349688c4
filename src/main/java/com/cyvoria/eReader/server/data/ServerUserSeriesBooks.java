/*
 * Holds a resultCode String and a list of ServerUserSeriesBook. The fields are public and also
 * have getter/setter pairs that store and return the references unchanged.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerUserSeriesBooks {


    public List<ServerUserSeriesBook> books;
    public String resultCode;

    public List<ServerUserSeriesBook> getBooks() {
        return books;
    }

    public void setBooks(List<ServerUserSeriesBook> books) {
        this.books = books;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }


}
