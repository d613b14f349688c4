/*
 * Pairs an ADD or DELETE action with the uniqueId2 string it applies to; both are public fields
 * that stay mutable after construction.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

public class NotifyEventAddOrDeleteFollowAudioBook {
    public static enum EventType{
        ADD,DELETE
    }
    public EventType type;
    public String uniqueId2;
    public NotifyEventAddOrDeleteFollowAudioBook(EventType type, String uniqueId2){
        this.type = type;
        this.uniqueId2 = uniqueId2;
    }
}
