/*
 * Reports the SUCCESS or FAIL outcome in a public type field that the constructor sets.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

/**
 * 目录书籍分类信息处理完毕
 */
public class RequestEventGetBlogCategories {

    public RequestEventGetBlogCategories(EventType type){
        this.type = type;
    }
    public static enum EventType{
        SUCCESS,FAIL
    }
    public EventType type;
}
