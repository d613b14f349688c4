/*
 * Pairs a SUCCESS or FAIL outcome with the recommended-articles payload; the fields use an m
 * prefix, unlike the type and data fields of most sibling events.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

import com.cyvoria.eReader.server.data.ServerRecommendArticles;

/**
 * 文章信息获取
 */
public class RequestEventGetArticleInfo {

    public enum GetArticleInfoType {
        SUCCESS, FAIL
    }

    public GetArticleInfoType mType;
    public ServerRecommendArticles mRecommendArticles;

    public RequestEventGetArticleInfo(GetArticleInfoType type, ServerRecommendArticles recommendArticles){
        mType = type;
        mRecommendArticles = recommendArticles;
    }
}
