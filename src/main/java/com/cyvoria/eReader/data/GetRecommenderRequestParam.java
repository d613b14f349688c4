/*
 * Carries a user id and a recommender post id for a recommendation request, plus four boost
 * weights and a result limit that start at fixed defaults. Every setter returns this, so calls can
 * be chained after construction.
 */
package com.cyvoria.eReader.data;

public class GetRecommenderRequestParam extends MissionCommonRequestParam {
    private String userId;
    private int recommender_post_id;
    /**
     * Defaults that the constructor does not take: terms 1, title 1, rank feature 2, day 7, limit
     * 3.
     */
    private int terms_boost = 1;
    private int title_boost = 1;
    private int rank_feature_boost = 2;
    private int day_boost = 7;
    private int limit = 3;

    /**
     * Sets only userId and recommender_post_id. For example, new GetRecommenderRequestParam(csrf,
     * auth, "u", 5).setLimit(10) ends with limit 10 and every boost still at its default.
     */
    public GetRecommenderRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String userId, int recommender_post_id) {
        super(X_CSRF_TOKEN, X_AUTH_TOKEN);
        this.userId = userId;
        this.recommender_post_id = recommender_post_id;
    }

    public String getUserId() {
        return userId;
    }

    public GetRecommenderRequestParam setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public int getRecommender_post_id() {
        return recommender_post_id;
    }

    public GetRecommenderRequestParam setRecommender_post_id(int recommender_post_id) {
        this.recommender_post_id = recommender_post_id;
        return this;
    }

    public int getTerms_boost() {
        return terms_boost;
    }

    public GetRecommenderRequestParam setTerms_boost(int terms_boost) {
        this.terms_boost = terms_boost;
        return this;
    }

    public int getTitle_boost() {
        return title_boost;
    }

    public GetRecommenderRequestParam setTitle_boost(int title_boost) {
        this.title_boost = title_boost;
        return this;
    }

    public int getRank_feature_boost() {
        return rank_feature_boost;
    }

    public GetRecommenderRequestParam setRank_feature_boost(int rank_feature_boost) {
        this.rank_feature_boost = rank_feature_boost;
        return this;
    }

    public int getDay_boost() {
        return day_boost;
    }

    public GetRecommenderRequestParam setDay_boost(int day_boost) {
        this.day_boost = day_boost;
        return this;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * No range check is made, so a zero or negative limit is stored as given; the same holds for
     * every boost setter.
     */
    public GetRecommenderRequestParam setLimit(int limit) {
        this.limit = limit;
        return this;
    }
}
