/*
 * Reports the SUCCESS or FAIL outcome in a public type field that the constructor sets.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

/**
 * 获取目录书籍分类信息
 *
 */
public class RequestEventGetBlogCategoryData {

    public RequestEventGetBlogCategoryData(EventType type){
        this.type = type;
    }
    public enum EventType{
        SUCCESS,FAIL
    }
    public EventType type;
}
