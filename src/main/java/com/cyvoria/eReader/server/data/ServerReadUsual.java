/*
 * Wraps a response with code, msg and a Data object holding book and audio lists. The two clone
 * methods copy those lists element by element through each item's clone().
 */
package com.cyvoria.eReader.server.data;

import java.util.ArrayList;
import java.util.List;

public class ServerReadUsual {
    public int code;
    public String msg;
    public Data data;



    /**
     * Always returns a list and never null: it is empty when data or books is missing or empty.
     */
    public List<ServerBook> cloneBooks() {
        List<ServerBook> list = new ArrayList<>();
        if (data != null && data.books != null && data.books.size() != 0) {
            for (ServerBook s : data.books) {
                list.add(s.clone());
            }
        }

        return list;
    }

    /**
     * Unlike cloneBooks, returns null instead of an empty list when data or audios is missing or
     * empty, so callers must null-check.
     */
    public List<Audio> cloneAudios() {
        List<Audio> list = new ArrayList<>();
        if (data != null && data.audios != null && data.audios.size() != 0) {
            for (Audio s : data.audios) {
                list.add(s.clone());
            }
            return list;
        } else {
            return null;
        }

    }



    public static class Data {
        public List<ServerBook> books;
        public List<Audio> audios;
    }
}
