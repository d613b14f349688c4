/*
 * Lists each request kind the communication layer uses and gives each one a text label through its
 * own toString override. The label, not the constant, is what travels: ResultCodeReciver reads a
 * "request type" string from a broadcast and compares it with String.equals against labels such as
 * GET_BOOK_LIST or ORDER_BOOK_NOTIFICATION. It also uses the REQUEST_RESULT_CODE label as the
 * broadcast action it listens for. Most labels equal the constant name; where one does not, the
 * label is what must match.
 */
package com.cyvoria.eReader.manager.communication;

/**
 * Every constant has a body, so each one is compiled as an anonymous subclass of RequestType, and
 * getClass() on a constant does not return RequestType.class; use getDeclaringClass() when the
 * enum type itself is needed. name() is final and still returns the identifier, while toString()
 * returns the label, and valueOf(String) looks a constant up by name(), never by label. Adding or
 * moving constants changes ordinal() values and the order of values().
 */
public enum RequestType {
    /**
     * One of the two labels that isOrderRequest in ResultCodeReciver accepts. When a reader
     * activity receives result code "-1" or "1" for it, a short toast saying the feature is
     * unavailable is shown; other activities ignore that result.
     */
    DELETE_ORDER_BOOK_NOTIFICATION {
        @Override
        public String toString() {
            return "DELETE_ORDER_BOOK_NOTIFICATION";
        }
    },
    FILE_DOWNLOAD {
        @Override
        public String toString() {
            return "FILE_DOWNLOAD";
        }
    },
    /**
     * First of three labels that isBookListRequest accepts. A "-1" result for it in the main or
     * dialog activity records APP_SESSION_KEY_FAIL for the current user and opens either the
     * experience-ended dialog or the logout dialog. In the splash activity it records the same
     * state and sets the session-fail preference without showing a dialog.
     */
    GET_APP_VERSION {
        @Override
        public String toString() {
            return "GET_APP_VERSION";
        }
    },
    GET_BOOK_INFO {
        @Override
        public String toString() {
            return "GET_BOOK_INFO";
        }
    },
    /**
     * The match is on the exact label, so GET_BOOK_LIST_V5 and GET_ALL_BOOK_LIST, whose labels
     * differ, do not trigger the session-failure handling that this constant does.
     */
    GET_BOOK_LIST {
        @Override
        public String toString() {
            return "GET_BOOK_LIST";
        }
    },
    /**
     * Third label in the book-list set. Changing this label without changing the sender would
     * silently drop the session-failure handling for it, because the string comparison is the only
     * link between the two.
     */
    GET_MR_PACKAGE_LIST {
        @Override
        public String toString() {
            return "GET_MR_PACKAGE_LIST";
        }
    },
    GET_SUBSCRIPTION {
        @Override
        public String toString() {
            return "GET_SUBSCRIPTION";
        }
    },
    GET_ID_MAPPER {
        @Override
        public String toString() {
            return "GET_ID_MAPPER";
        }
    },
    GET_PUSH_LIST {
        @Override
        public String toString() {
            return "GET_PUSH_LIST";
        }
    },
    GET_RECOMMEND_KEYWORD {
        @Override
        public String toString() {
            return "GET_RECOMMEND_KEYWORD";
        }
    },
    GET_RECOMMEND_ARTICLE {
        @Override
        public String toString() {
            return "GET_RECOMMEND_ARTICLE";
        }
    },
    GET_RECOMMEND_ARTICLE_TYPE {
        @Override
        public String toString() {
            return "GET_RECOMMEND_ARTICLE_TYPE";
        }
    },
    GET_WEB_ARTICLE {
        @Override
        public String toString() {
            return "GET_WEB_ARTICLE";
        }
    },
    GET_WEB_ARTICLE_TYPES {
        @Override
        public String toString() {
            return "GET_WEB_ARTICLE_TYPES";
        }
    },
    GET_WEB_ARTICLE_INTERACTION {
        @Override
        public String toString() {
            return "GET_WEB_ARTICLE_INTERACTION";
        }
    },
    POST_WEB_ARTICLE_INTERACTION {
        @Override
        public String toString() {
            return "POST_WEB_ARTICLE_INTERACTION";
        }
    },
    DELETE_WEB_ARTICLE_INTERACTION {
        @Override
        public String toString() {
            return "DELETE_WEB_ARTICLE_INTERACTION";
        }
    },
    UNCOLLECT_ARTICLES {
        @Override
        public String toString() {
            return "UNCOLLECT_ARTICLES";
        }
    },
    GET_WEB_ARTICLE_CONTENT {
        @Override
        public String toString() {
            return "GET_WEB_ARTICLE_CONTENT";
        }
    },
    GET_USER_RENT_HISTOY {
        @Override
        public String toString() {
            return "GET_USER_RENT_HISTOY";
        }
    },
    GET_RECOMMEND_BOOK {
        @Override
        public String toString() {
            return "GET_RECOMMEND_BOOK";
        }
    },
    GET_TRAIL_BOOK {
        @Override
        public String toString() {
            return "GET_TRAIL_BOOK";
        }
    },
    GET_WELECOME_LIST {
        @Override
        public String toString() {
            return "GET_WELECOME_LIST";
        }
    },
    /**
     * Second order label checked by isOrderRequest. String.equals is case-sensitive, so a
     * broadcast whose request type is, for example, "order_book_notification" would not match and
     * no toast would appear.
     */
    ORDER_BOOK_NOTIFICATION {
        @Override
        public String toString() {
            return "ORDER_BOOK_NOTIFICATION";
        }
    },
    GET_ALL_BOOK_LIST {
        @Override
        public String toString() {
            return "GET_ALL_BOOK_LIST";
        }
    },
    GET_PKG_BOOK_LIST_ONLY {
        @Override
        public String toString() {
            return "GET_PKG_BOOK_LIST_ONLY";
        }
    },
    SEND_LOG_TO_SERVER {
        @Override
        public String toString() {
            return "SEND_LOG_TO_SERVER";
        }
    },
    SEND_ERROR_BACK_TO_SERVER {
        @Override
        public String toString() {
            return "SEND_ERROR_BACK_TO_SERVER";
        }
    },
    /**
     * Its label is the action of the IntentFilter in ResultCodeReciver.registerReceiver, so only
     * broadcasts whose action equals "REQUEST_RESULT_CODE" reach the result-code receiver.
     * Changing it on one side only stops all result-code handling.
     */
    REQUEST_RESULT_CODE {
        @Override
        public String toString() {
            return "REQUEST_RESULT_CODE";
        }
    },
    GET_SERVER_IP {
        @Override
        public String toString() {
            return "GET_SERVER_IP";
        }
    },
    GET_BOOK_STRUCTURE {
        @Override
        public String toString() {
            return "GET_BOOK_STRUCTURE";
        }
    },
    GET_PREFERENCE {
        @Override
        public String toString() {
            return "GET_PREFERENCE";
        }
    },
    GET_PIS_READING {
        @Override
        public String toString() {
            return "GET_PIS_READING";
        }
    },
    GET_COUPON_TICKET {
        @Override
        public String toString() {
            return "GET_COUPON_TICKET";
        }
    },
    UPLOAD_GCM_TOKEN {
        @Override
        public String toString() {
            return "UPLOAD_GCM_TOKEN";
        }
    },
    SEND_VISIT_WEB_SITE {
        @Override
        public String toString() {
            return "SEND_VISIT_WEB_SITE";
        }
    },
    GET_SELECTION_LASTEST {
        @Override
        public String toString() {
            return "GET_SELECTION_LASTEST";
        }
    },
    GET_SELECTION_SINGLE_ARTICLE {
        @Override
        public String toString() {
            return "GET_SELECTION_SINGLE_ARTICLE";
        }
    },
    GET_SELECTION_SINGLE_ARTICLE_RECOMMEND {
        @Override
        public String toString() {
            return "GET_SELECTION_SINGLE_ARTICLE_RECOMMEND";
        }
    },
    SESSION_KEY_2_OTP {
        @Override
        public String toString() {
            return "SESSION_KEY_2_OTP";
        }
    },
    OTP_2_SESSION_KEY {
        @Override
        public String toString() {
            return "OTP_2_SESSION_KEY";
        }
    },
    PIS_POST_USER_UPGRADE {
        @Override
        public String toString() {
            return "PIS_POST_USER_UPGRADE";
        }
    },
    GET_BOOK_SHELF_TYPE {
        @Override
        public String toString() {
            return "GET_BOOK_SHELF_TYPE";
        }
    },
    SYNC_PKG_CATEGORY {
        @Override
        public String toString() {
            return "SYNC_PKG_CATEGORY";
        }
    },
    GET_BOOK_LIST_V5 {
        @Override
        public String toString() {
            return "GET_BOOK_LIST_V5";
        }
    },
    GET_BANNER_INFO {
        @Override
        public String toString() {
            return "GET_BANNER_INFO";
        }
    },
    GET_SINGLE_BOOK_V5 {
        @Override
        public String toString() {
            return "GET_SINGLE_BOOK_V5";
        }
    },
    GET_USER_DOWNLOAD_RECORD_V5 {
        @Override
        public String toString() {
            return "GET_USER_DOWNLOAD_RECORD_V5";
        }
    },
    GET_USER_BUY_RECOMMEND_V5 {
        @Override
        public String toString() {
            return "GET_USER_BUY_RECOMMEND_V5";
        }
    },
    GET_BANNER_ARTICLE_PACKAGE_V5 {
        @Override
        public String toString() {
            return "GET_BANNER_ARTICLE_PACKAGE_V5";
        }
    },
    /**
     * The label keeps the lowercase v and reads "GET_MISSION_AUTH_TOKEN_v5"; with case-sensitive
     * comparison, text ending in "_V5" does not match it.
     */
    GET_MISSION_AUTH_TOKEN_v5 {
        @Override
        public String toString() {
            return "GET_MISSION_AUTH_TOKEN_v5";
        }
    },
    /**
     * Same lowercase suffix as the constant above, carried into the label unchanged.
     */
    GET_MISSION_POINTS_v5 {
        @Override
        public String toString() {
            return "GET_MISSION_POINTS_v5";
        }
    },
    GET_MISSION_ACTIVITY_V5 {
        @Override
        public String toString() {
            return "GET_MISSION_ACTIVITY_V5";
        }
    },
    GET_MISSION_ACTIVITY_CONTENT_V5 {
        @Override
        public String toString() {
            return "GET_MISSION_ACTIVITY_CONTENT_V5";
        }
    },
    GET_MISSION_SIGNIN_V5 {
        @Override
        public String toString() {
            return "GET_MISSION_SIGNIN_V5";
        }
    },
    GET_MISSION_AWARDS_V5 {
        @Override
        public String toString() {
            return "GET_MISSION_AWARDS_V5";
        }
    },
    GET_MISSION_AWARDS_CONTENT_V5 {
        @Override
        public String toString() {
            return "GET_MISSION_AWARDS_CONTENT_V5";
        }
    },
    GET_MISSION_EXCHANGE_RECORD_V5 {
        @Override
        public String toString() {
            return "GET_MISSION_EXCHANGE_RECORD_V5";
        }
    },
    GET_MISSION_DOEXCHANGE_V5 {
        @Override
        public String toString() {
            return "GET_MISSION_DOEXCHANGE_V5";
        }
    },
    GET_MISSION_EXCHANGE_V5 {
        @Override
        public String toString() {
            return "GET_MISSION_EXCHANGE_V5";
        }
    },
    GET_MISSION_ACTIVITY_SEARCH_LIST_V5 {
        @Override
        public String toString() {
            return "GET_MISSION_ACTIVITY_SEARCH_LIST_V5";
        }
    },
    GET_MISSION_ACTIVITY_ANSWER_DOWNLOAD_LIST_V5 {
        @Override
        public String toString() {
            return "GET_MISSION_ACTIVITY_ANSWER_DOWNLOAD_LIST_V5";
        }
    },
    GET_MISSION_OTP_V5 {
        @Override
        public String toString() {
            return "GET_MISSION_OTP_V5";
        }
    },
    SET_PUSH_CLICK_LOG_V5 {
        @Override
        public String toString() {
            return "SET_PUSH_CLICK_LOG_V5";
        }
    },
    GET_BLOG_CATEGORIES_V5 {
        @Override
        public String toString() {
            return "GET_BLOG_CATEGORIES_V5";
        }
    },
    GET_BLOG_CATEGORY_DATA_V5 {
        @Override
        public String toString() {
            return "GET_BLOG_CATEGORY_DATA_V5";
        }
    },
    SET_USER_DOWNLOAD_LOG_V5 {
        @Override
        public String toString() {
            return "SET_USER_DOWNLOAD_LOG_V5";
        }
    },
    SET_AUDIO_DOWNLOAD_LOG_V5 {
        @Override
        public String toString() {
            return "SET_AUDIO_DOWNLOAD_LOG_V5";
        }
    },
    GET_SUGGEST_BOOKS_V5 {
        @Override
        public String toString() {
            return "GET_SUGGEST_BOOKS_V5";
        }
    },
    GET_IAP_INFO {
        @Override
        public String toString() {
            return "GET_IAP_INFO";
        }
    },
    SEND_IAP_RECEIPT {
        @Override
        public String toString() {
            return "SEND_IAP_RECEIPT";
        }
    },
    /**
     * The label drops the suffix and is "GET_AUDIO_PKGCATEGORY", so name() and toString() differ.
     * RequestType.valueOf(GET_AUDIO_PKGCATEGORY_V5.toString()) throws IllegalArgumentException, so
     * any lookup from a received label must search by toString().
     */
    GET_AUDIO_PKGCATEGORY_V5 {
        @Override
        public String toString() {
            return "GET_AUDIO_PKGCATEGORY";
        }
    },
    GET_AUDIO_BOOKLIST_V5 {
        @Override
        public String toString() {
            return "GET_AUDIO_BOOKLIST_V5";
        }
    },
    GET_AUDIO_INFO_V5 {
        @Override
        public String toString() {
            return "GET_AUDIO_INFO_V5";
        }
    },
    GET_LISTEN_BOOKLIST {
        @Override
        public String toString() {
            return "GET_LISTEN_BOOKLIST";
        }
    },
    SEND_WORLD_BOOK_DAY_USER_LOCATION_V5 {
        @Override
        public String toString() {
            return "SEND_WORLD_BOOK_DAY_USER_LOCATION_V5";
        }
    },
    GET_AR_DATA_V5 {
        @Override
        public String toString() {
            return "GET_AR_DATA_V5";
        }
    },
    SET_COOKIE_CLICK_LOG_V5 {
        @Override
        public String toString() {
            return "SET_COOKIE_CLICK_LOG_V5";
        }
    },
    HIDE_BOOK_DOWNLOAD_LOG_V5 {
        @Override
        public String toString() {
            return "HIDE_BOOK_DOWNLOAD_LOG_V5";
        }
    },
    GET_RECOMMENDER_V5 {
        @Override
        public String toString() {
            return "GET_RECOMMENDER_V5";
        }
    },
    GET_COMPANY_AR_DATA {
        @Override
        public String toString() {
            return "GET_COMPANY_AR_DATA";
        }
    },
    /**
     * The label "GET_DOWNLOAD_BOOK_JPG" shares little wording with the constant name. Code that
     * receives this text has to map it back through toString(), because valueOf would not find it.
     */
    GET_3D_BOOK_JPG {
        @Override
        public String toString() {
            return "GET_DOWNLOAD_BOOK_JPG";
        }
    },
    GET_NEW_AR_OBJ_ZIP {
        @Override
        public String toString() {
            return "GET_NEW_AR_OBJ_ZIP";
        }
    },
    GET_OMIA_EVENT_ARTICLE {
        @Override
        public String toString() {
            return "GET_OMIA_EVENT_ARTICLE";
        }
    },
    GET_OMIA_EVENT_ARTICLE_RECOMMEND {
        @Override
        public String toString() {
            return "GET_OMIA_EVENT_ARTICLE_RECOMMEND";
        }
    },
    FAMILY_CHECK {
        @Override
        public String toString() {
            return "FAMILY_CHECK";
        }
    },
    GET_POPULAR {
        @Override
        public String toString() {
            return "GET_POPULAR";
        }
    },
    GET_NEW_RELEASE {
        @Override
        public String toString() {
            return "GET_NEW_RELEASE";
        }
    },
    GET_FAVORITE {
        @Override
        public String toString() {
            return "GET_FAVORITE";
        }
    },
    GET_READ_USUAL {
        @Override
        public String toString() {
            return "GET_READ_USUAL";
        }
    },
    GET_HOME_DATA {
        @Override
        public String toString() {
            return "GET_HOME_DATA";
        }
    },
    GET_BOOK_SEARCH_RESULT {
        @Override
        public String toString() {
            return "GET_BOOK_SEARCH_RESULT";
        }
    },
    SET_PRIVACY_STATEMENT_CONFIRM_LOG {
        @Override
        public String toString() {
            return "SET_PRIVACY_STATEMENT_CONFIRM_LOG";
        }
    },
    GET_SUMMARY {
        @Override
        public String toString() {
            return "GET_SUMMARY";
        }
    },
    GET_TTS_AUDIO {
        @Override
        public String toString() {
            return "GET_TTS_AUDIO";
        }
    },
    GET_HAMIKO_INFO {
        @Override
        public String toString() {
            return "GET_HAMIKO_INFO";
        }
    },
    /**
     * Last constant, so no semicolon follows; adding fields or methods to the enum would require
     * one after this body.
     */
    GET_HOME_MODE_DATA {
        @Override
        public String toString() {
            return "GET_HOME_MODE_DATA";
        }
    }
}
