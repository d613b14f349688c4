/*
 * Pairs a SUCCESS or FAIL outcome with the OMIAEventArticleExtraParam that the request was made
 * with, so receivers can see which parameters the outcome belongs to.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

import com.cyvoria.eReader.data.GetOMIAEventArticleRequestParam;

public class RequestEventGetOMIAEventArticle {
    public enum EventType {
        SUCCESS, FAIL
    }

    public EventType type;
    public GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam extraParam;
    public RequestEventGetOMIAEventArticle(EventType type, GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam extraParam) {
        this.type = type;
        this.extraParam = extraParam;
    }
}
