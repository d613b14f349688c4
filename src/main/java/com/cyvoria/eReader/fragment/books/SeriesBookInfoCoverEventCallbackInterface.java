/*
 * Reports a cover click by its position index.
 */
package com.cyvoria.eReader.fragment.books;

public interface SeriesBookInfoCoverEventCallbackInterface {
    void onCoverClicked(int position);
}
