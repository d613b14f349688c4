/*
 * Pairs a SUCCESS or FAIL outcome with the ServerOMIAEventArticle payload passed by the sender;
 * both are public fields that the constructor sets.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

import com.cyvoria.eReader.server.data.ServerOMIAEventArticle;

public class RequestEventGetOMIAEventArticleRecommend {

    public enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;

    public ServerOMIAEventArticle articles;

    public RequestEventGetOMIAEventArticleRecommend(EventType type, ServerOMIAEventArticle articles){
        this.type = type;
        this.articles = articles;
    }

}
