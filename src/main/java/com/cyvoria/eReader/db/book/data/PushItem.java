package com.cyvoria.eReader.db.book.data;

/**
 * A received push message; only its row id is used.
 */
public class PushItem {
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
