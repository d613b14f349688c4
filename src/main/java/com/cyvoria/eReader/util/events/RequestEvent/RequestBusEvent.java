/*
 * Describes one stage of a request, such as START, SUCCEED, ERROR, TIMEOUT, END or PAUSE, for the
 * request identified by its class and numeric id. The constructor fixes that identity and stage.
 * The message, response code and a payload of any type are attached afterwards through setters. A
 * receiver can compare getRequestClass and getRequestId with its own request to decide whether the
 * event concerns it.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class RequestBusEvent {

    public static enum Event{
        START,SUCCEED,ERROR,TIMEOUT,END,PAUSE
    }

    /**
     * -1 marks a response code that was never set, and it stays -1 until setResponseCode is
     * called.
     */
    private int mResponseCode = -1;
    private int mResponseType = -1;
    /**
     * Starts empty rather than null, so getMessage returns an empty string until setMessage is
     * called.
     */
    private String mMessage = "";
    private Event mEvent;
    private long mRequestId;
    private Class<?> mRequestClass;
    /**
     * Untyped payload that is null until setData is called; receivers must cast it to the type the
     * sender stored.
     */
    private Object data;

    public RequestBusEvent(Class<?> requestClass, long requestId, Event event){
        mRequestClass = requestClass;
        mRequestId = requestId;
        mEvent = event;
    }

    public long getRequestId() {
        return mRequestId;
    }

    public Class<?> getRequestClass() {
        return mRequestClass;
    }

    public Event getRequestEvent() {
        return mEvent;
    }

    public void setMessage(String msg){
        mMessage = msg;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setResponseCode(int code){
        mResponseCode = code;
    }

    public int getResponseCode(){
        return mResponseCode;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Serialises every field with Gson, writing the request Class as its name, so toString
        // depends on data being serialisable.
        return new GsonBuilder().registerTypeAdapter(Class.class, new JsonSerializer<Class<?>>() {
            @Override
            public JsonElement serialize(Class<?> src, Type typeOfSrc, JsonSerializationContext context) {
                return new JsonPrimitive(src.getName());
            }
        }).create().toJson(this,RequestBusEvent.class);
    }



}
