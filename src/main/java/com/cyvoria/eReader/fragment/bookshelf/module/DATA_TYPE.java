/*
 * Kinds of shelf content; the latest-books module passes BOOK to size its grid and adapter.
 */
package com.cyvoria.eReader.fragment.bookshelf.module;

public enum DATA_TYPE {
    BOOK,
    AUDIO,
    OMIA
}
