/*
 * Holds a new-release reply whose Data has lists of ServerBook and Audio. It also offers two
 * helpers that copy those lists element by element through each element's clone.
 */
package com.cyvoria.eReader.server.data;

import java.util.ArrayList;
import java.util.List;

public class ServerNewRelease {
    public int code;
    public String msg;

    public Data data;

    public static class Data {
        public List<ServerBook> books;
        public List<Audio> audios;
    }

    /**
     * Builds a fresh list and adds book.clone() for each book. It returns an empty list, never
     * null, when data or books is null or empty, and a null element in books would throw
     * NullPointerException.
     */
    public List<ServerBook> cloneBooks() {
        List<ServerBook> result = new ArrayList<ServerBook>();
        if (data != null && data.books != null && data.books.size() != 0) {
            for (ServerBook book : data.books) {
                result.add(book.clone());
            }
        }
        return result;
    }

    /**
     * Unlike cloneBooks, this returns null rather than an empty list when data or audios is null
     * or empty. Callers must check for null before iterating.
     */
    public List<Audio> cloneAudios() {
        List<Audio> result = new ArrayList<Audio>();
        if (data != null && data.audios != null && data.audios.size() != 0) {
            for (Audio audio : data.audios) {
                result.add(audio.clone());
            }
        } else {
            return null;
        }
        return result;
    }

}
