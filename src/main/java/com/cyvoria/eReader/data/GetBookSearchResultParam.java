/*
 * Carries a search keyword, a page number and a search id in public fields, with the tokens held
 * by MissionCommonRequestParam.
 */
package com.cyvoria.eReader.data;

public class GetBookSearchResultParam extends MissionCommonRequestParam{
    public String userId;
    public String keyword;
    public int page;
    public String searchId;
    /**
     * Unlike the other request params here, this one takes the two tokens last.
     */
    public GetBookSearchResultParam(String userId, String keyword, int page, String searchId, String X_CSRF_TOKEN, String X_AUTH_TOKEN) {
        super(X_CSRF_TOKEN, X_AUTH_TOKEN);
        this.userId = userId;
        this.keyword = keyword;
        this.page = page;
        this.searchId = searchId;
    }
}
