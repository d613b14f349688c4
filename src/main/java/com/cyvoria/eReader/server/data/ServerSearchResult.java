/*
 * Holds a search response made of code, msg and a Data object with three separate BookResult
 * lists. Each BookResult is a set of plain String fields with no methods.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerSearchResult {

    public int code;
    public String msg;
    public Data data;


    public static class Data {
        public List<BookResult> user_books;
        public List<BookResult> rent_books;
        public List<BookResult> single_books;
    }

    public static class BookResult {


        public String book_id;
        public String book_name;
        public String book_author;
        public String cp;
        public String format;
        public String store_page;
        public String cover_path;

    }
}
