/*
 * Holds a search keyword that starts as an empty string and changes only through the setter, which
 * also accepts null.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

public class SearchBookEvent {

    private String searchKeyword = "";

    public void setSearchKeyword(String searchKeyword) {
        this.searchKeyword = searchKeyword;
    }

    public String getSearchKeyword() {
        return searchKeyword;
    }

}
