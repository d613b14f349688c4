/*
 * Reports a SUCCESS or FAIL outcome with the list of favourite book ids it concerns.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏列表event
 */
public class RequestEventGetFavorite {

    public enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;
    public List<String> bookIDs;


    /**
     * Starts with an empty list, so receivers can iterate bookIDs without a null check; the other
     * constructor stores whatever list it is given.
     */
    public RequestEventGetFavorite(EventType type) {
        this.type = type;
        bookIDs = new ArrayList<>();
    }

    public RequestEventGetFavorite(EventType type, List<String> bookIDs){
        this.type = type;
        this.bookIDs = bookIDs;
    }


}
