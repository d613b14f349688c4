/*
 * Builds absolute endpoint URLs by appending a relative path to one of two fixed base domains.
 * Every getter re-reads the inherited isStage() preference on each call. It returns the staging
 * domain when that flag is set and production otherwise, so a switch takes effect on the next URL
 * request without a restart. Neither isTest() nor isHttps() is consulted; the scheme is part of
 * each domain string. Callers receive raw templates and must fill any %s placeholders or append
 * segments themselves.
 */
package com.cyvoria.eReader.manager.communication;

public class PisApiURL extends ApiURL {
    private static final String SYNC_READING = "pis/reading";
    private static final String SYNC_USER_KNOTES = "pis/knote";
    /**
     * Paths ending in a slash are returned with the slash intact, so whatever a caller appends
     * becomes the next path segment.
     */
    private static final String SYNC_USER_BOOKMARK = "pis/knote/bookmark/";
    private static final String SYNC_USER_DRAWLINE = "pis/knote/annotation/";
    private static final String SYNC_USER_BOOKMEMO = "pis/knote/cropping/";
    private static final String SYNC_USER_BOOKTUYA = "pis/knote/draw/";
    private static final String UNCOLLECT_ARTICLES = "pis/article/later";
    private static final String GET_PREFERENCE = "preference/startup";
    /**
     * Same path as SYNC_READING, so GetSendReadingLogUrl and GetReadingUrl return identical
     * strings.
     */
    private static final String SEND_READING_LOG = "pis/reading";
    private static final String SEND_ERROR_BACK = "pis/errback";
    /**
     * Two placeholders, the segment after pis/article/ and the idList query value:
     * String.format(url, "x", "7,9") yields the domain plus pis/article/x?idList=7,9, and nothing
     * here URL-encodes the arguments.
     */
    private static final String GET_ARTICLE_INTERACTION = "pis/article/%s?idList=%s";
    /**
     * Three placeholders, filled in order into three consecutive path segments.
     */
    private static final String EDIT_ARTICLE_INTERACTION = "pis/article/%s/%s/%s";
    private static final String POST_BOOK_INFO = "pis/book/";
    /**
     * One placeholder for the segment after pis/book/, whereas POST_BOOK_INFO instead ends in a
     * bare slash.
     */
    private static final String PUT_BOOK_INFO = "pis/book/%s";
    private static final String POST_USER_UPGRADE = "pis/upgrade/";
    private static final String SYNC_USER_BOOKLASTREAD = "pis/reading/progress/";

    //服務主機位址
    private static final String PRODUCTION_DOMAIN = "https://api.example/";
    @Deprecated
    private static final String TESTING_DOMAIN = "http://lab.api.example:8080/";
    /**
     * Both domains end with a slash and no path starts with one, so plain concatenation yields a
     * single separator between them.
     */
    private static final String STAGING_DOMAIN = "https://staging.api.example/";


    public static String GetSyncUserKNotes() {
        if (isStage()) {
            return STAGING_DOMAIN + SYNC_USER_KNOTES;
        }
        return PRODUCTION_DOMAIN + SYNC_USER_KNOTES;
    }


    public static String GetSyncUserBookDrawLine() {
        if (isStage()) {
            return STAGING_DOMAIN + SYNC_USER_DRAWLINE;
        }
        return PRODUCTION_DOMAIN + SYNC_USER_DRAWLINE;
    }

    public static String GetSyncUserBookMark() {
        if (isStage()) {
            return STAGING_DOMAIN + SYNC_USER_BOOKMARK;
        }
        return PRODUCTION_DOMAIN + SYNC_USER_BOOKMARK;
    }

    public static String GetSyncUserBookMemo() {
        if (isStage()) {
            return STAGING_DOMAIN + SYNC_USER_BOOKMEMO;
        }
        return PRODUCTION_DOMAIN + SYNC_USER_BOOKMEMO;
    }

    public static String GetSyncUserBookTuYa() {
        if (isStage()) {
            return STAGING_DOMAIN + SYNC_USER_BOOKTUYA;
        }
        return PRODUCTION_DOMAIN + SYNC_USER_BOOKTUYA;
    }

    public static String GetPreferenceUrl() {
        if (isStage()) {
            return STAGING_DOMAIN + GET_PREFERENCE;
        }
        return PRODUCTION_DOMAIN + GET_PREFERENCE;
    }

    public static String GetSendReadingLogUrl() {
        if (isStage()) {
            return STAGING_DOMAIN + SEND_READING_LOG;
        }
        return PRODUCTION_DOMAIN + SEND_READING_LOG;
    }

    public static String GetSyncUserBookLastRead() {
        if (isStage()) {
            return STAGING_DOMAIN + SYNC_USER_BOOKLASTREAD;
        }
        return PRODUCTION_DOMAIN + SYNC_USER_BOOKLASTREAD;
    }

    public static String GetReadingUrl() {
        if (isStage()) {
            return STAGING_DOMAIN + SYNC_READING;
        }
        return PRODUCTION_DOMAIN + SYNC_READING;
    }

    public static String GetSendErrorBackUrl() {
        if (isStage()) {
            return STAGING_DOMAIN + SEND_ERROR_BACK;
        }
        return PRODUCTION_DOMAIN + SEND_ERROR_BACK;
    }


    /**
     * Returns the unformatted template; sending it without String.format would send the literal %s
     * characters.
     */
    public static String GetWebArticleInteractionUrl() {
        if (isStage()) {
            return STAGING_DOMAIN + GET_ARTICLE_INTERACTION;
        }
        return PRODUCTION_DOMAIN + GET_ARTICLE_INTERACTION;
    }


    public static String editWebArticleInteractionUrl() {
        if (isStage()) {
            return STAGING_DOMAIN + EDIT_ARTICLE_INTERACTION;
        }
        return PRODUCTION_DOMAIN + EDIT_ARTICLE_INTERACTION;
    }

    public static String uncollectArticleUrl() {
        if (isStage()) {
            return STAGING_DOMAIN + UNCOLLECT_ARTICLES;
        }
        return PRODUCTION_DOMAIN + UNCOLLECT_ARTICLES;
    }


    public static String postBookInfo() {
        if (isStage()) {
            return STAGING_DOMAIN + POST_BOOK_INFO;
        }
        return PRODUCTION_DOMAIN + POST_BOOK_INFO;
    }

    public static String putBookInfo() {
        if (isStage()) {
            return STAGING_DOMAIN + PUT_BOOK_INFO;
        }
        return PRODUCTION_DOMAIN + PUT_BOOK_INFO;
    }

    /**
     * @return server url
     */
    public static String postUserUpgrade() {
        if (isStage()) {
            return STAGING_DOMAIN + POST_USER_UPGRADE;
        }
        return PRODUCTION_DOMAIN + POST_USER_UPGRADE;
    }

}
