/*
 * A single notification that a layout is ready.
 */
package com.cyvoria.eReader.fragment.books;

public interface RecyclerViewReadyCallback {
    void onLayoutReady();
}
