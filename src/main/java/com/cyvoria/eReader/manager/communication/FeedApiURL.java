/*
 * Builds full request URLs for the reader's back-end services by joining a host base, chosen per
 * deployment tier, to a fixed path template. Apart from the two SSO template getters, each getter
 * asks isTest() first, then isStage(), and otherwise falls to the production host, so a run where
 * both checks are true gets the test host. Many results are still String.format-style templates
 * whose %s and %d slots the caller must fill in the exact order the template lists them. Nothing
 * is cached: every call evaluates the tier checks again and concatenates the constants afresh.
 */
package com.cyvoria.eReader.manager.communication;

/**
 * All getters are static and only read the constants below, so no instance is needed; isTest() and
 * isStage() are called unqualified and resolve through the ApiURL superclass.
 */
public class FeedApiURL extends ApiURL {

    /**
     * These three LBS bases are the only public constants in the class; each ends in a slash
     * because the B2C and Analysis paths joined to them have no leading slash.
     */
    public static final String LBS_LOGIN_DOMAIN_STAGING_HTTPS = "https://api.uat.readhub.example/";
    public static final String LBS_LOGIN_DOMAIN_TESTING = "https://api.lab.readhub.example/";
    public static final String LBS_LOGIN_DOMAIN_PRODUCTION = "https://api.readhub.example/";

    ////SSO Domain
    private static final String TESTING_DOMAIN_WITH_SSO = "https://auth.lab.devhub.example/";
    /**
     * The NEW_* auth hosts hold the same text as the matching *_WITH_SSO hosts, but only
     * getOwnRegisterUrl reads the NEW_* set, so editing one set leaves the other untouched.
     */
    private static final String NEW_TESTING_DOMAIN = "https://auth.lab.devhub.example/";
    private static final String STAGING_DOMAIN_WITH_SSO_HTTPS = "https://auth.uat.readhub.example/";
    private static final String PRODUCTION_DOMAIN_WITH_SSO = "https://auth.readhub.example/";
    private static final String NEW_STAGING_DOMAIN_HTTPS = "https://auth.uat.readhub.example/";
    private static final String NEW_PRODUCTION_DOMAIN = "https://auth.readhub.example/";

    //AR Api Domain
    private static final String AR_BOOKCASE_DOMAIN_TESTING_API_V1 = "https://api.lab.readhub.example/api/v1/";
    /**
     * The bare AR_BOOKCASE_DOMAIN_* values lack both the api/v1 segment and the trailing slash;
     * only getMissionDomain returns them, while every other AR-side getter joins its path to the
     * *_API_V1 forms.
     */
    private static final String AR_BOOKCASE_DOMAIN_TESTING = "https://api.lab.readhub.example";
    private static final String AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS = "https://api.uat.readhub.example/api/v1/";
    private static final String AR_BOOKCASE_DOMAIN_STAGING_HTTPS = "https://api.uat.readhub.example";
    private static final String AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 = "https://api.readhub.example/api/v1/";
    private static final String AR_BOOKCASE_DOMAIN_PRODUCTION = "https://api.readhub.example";

    ////feedapi domain
    private static final String TESTING_DOMAIN = "https://feed.lab.devhub.example/";
    /**
     * The *_WITH_FEED_API bases are the plain feed hosts plus feedapi/; each getter picks one of
     * the two per endpoint, and since no path template starts with a slash, both forms must keep
     * their trailing slash.
     */
    private static final String TESTING_DOMAIN_WITH_FEED_API = "https://feed.lab.devhub.example/feedapi/";
    private static final String STAGING_DOMAIN_HTTPS = "https://feed.uat.readhub.example/";
    private static final String STAGING_DOMAIN_WITH_FEED_API_HTTPS = "https://feed.uat.readhub.example/feedapi/";
    private static final String PRODUCTION_DOMAIN = "https://feed.readhub.example/";
    private static final String PRODUCTION_DOMAIN_WITH_FEED_API = "https://feed.readhub.example/feedapi/";

////BookStore domain
    private static final String TESTING_DOMAIN_WITH_BOOKSTORE_API = "https://store.lab.devhub.example/";
    /**
     * The OMIA_* hosts serve only GetOMIAEventArticle and GetOMIAEventArticleRecommend; the
     * testing host uses the http scheme while staging and production use https.
     */
    private static final String OMIA_DOMAIN_TESTING = "http://cms.intranet.example/";
    private static final String OMIA_DOMAIN_PRODUCTION = "https://www.articles.example/";
    private static final String STAGING_DOMAIN_WITH_BOOKSTORE_API = "https://store.lab.devhub.example/";
    private static final String OMIA_DOMAIN_STAGING_HTTPS = "https://uat2.articles.example/";
    private static final String PRODUCTION_DOMAIN_WITH_BOOKSTORE_API = "https://www.bookshop.example/";

    //PushDomain
    private static final String PRODUCTION_PUSH_DOMAIN = "https://push.readhub.example/";

    /**
     * Takes one value, the session key; OTP_2_SESSION_KEY below takes six in the order otp,
     * device, uuid, vendor, model, os_ver.
     */
    private static final String SESSION_KEY_2_OTP = "users/sessionKey2OTP?sessionKey=%s";
    private static final String OTP_2_SESSION_KEY = "users/otp2sessionKey?otp=%s&device=%s&uuid=%s&vendor=%s&model=%s&os_ver=%s";

    /**
     * SSO_FB and SSO_GOOGLE each take three values in the order accessToken, userId, expiration
     * and are rooted on the *_WITH_SSO hosts.
     */
    private static final String SSO_FB = "Facebook/sso?accessToken=%s&userId=%s&expiration=%s";
    private static final String SSO_GOOGLE = "Google/sso?accessToken=%s&userId=%s&expiration=%s";
    /**
     * Starts with '&' so it can follow the three-slot query of SSO_FB or SSO_GOOGLE directly,
     * takes serviceSystemId, serviceSystemKey and urlType, and ends on an empty returnUrl= so a
     * return value can be appended last.
     */
    private static final String SSO_COMMON_PARAMS = "&serviceSystemId=%s&serviceSystemKey=%s&urlType=%s&returnUrl=";
    /**
     * Seven slots in the order device, uuid, vendor, model, os_ver, run_id, branch_id, with
     * platform=1 fixed in the text between os_ver and run_id.
     */
    private static final String SSO_RETURN_URL = "device=%s&uuid=%s&vendor=%s&model=%s&os_ver=%s&platform=1&run_id=%s&branch_id=%s";

    /**
     * Two slots, sessionKey then book_id, joined to the plain feed host.
     */
    private static final String GET_PPDF_PARSE_CONTENT = "books40/getPpdfParseContent?sessionKey=%s&book_id=%s";//Get the parse content for PPDF
    /**
     * Six slots in the order sessionKey, book_id, format, resolution, isTrial, chapterId; all are
     * %s, so numbers or strings both format.
     */
    private static final String GET_BOOK_BY_PAGES = "download/getBookByPages?sessionKey=%s&book_id=%s&format=%s&resolution=%s&isTrial=%s&chapterId=%s";
    private static final String GET_BOOK_BY_FILES = "download/getBookByFiles?sessionKey=%s&book_id=%s&format=%s&isTrial=%s&pkgid=%s&files=%s";
    /**
     * Already begins with feedapi/, which is why its getter joins it to the plain feed host rather
     * than a *_WITH_FEED_API base that would repeat that segment.
     */
    private static final String GET_BOOK_BY_PDF_ONLY_CHAPTER = "feedapi/books/chapters/download?sessionKey=%s&bookID=%s&chapterId=%s&format=%s&pkgid=%s";
    /**
     * Holds exactly the same text as GET_BOOK_BY_PAGES, so GetBookByPagesForPPDFUrl and
     * GetBookByPagesUrl return identical strings for the same tier.
     */
    private static final String GET_BOOK_BY_PAGES_FOR_PPDF = "download/getBookByPages?sessionKey=%s&book_id=%s&format=%s&resolution=%s&isTrial=%s&chapterId=%s";
    private static final String GET_BOOK_INFO = "books50/getBookInfo?device=%s&book_id=%s";
    private static final String GET_RECOMMEND_KEYWORD = "books40/getBookRecommendKeyword";
    private static final String SEND_ORDER_NOTIFICATION_URL = "notifications/orderBookNotification?sessionKey=%s&isbn=%s&originBookID=%s";
    private static final String SEND_CANCEL_ORDER_NOTIFICATION_URL = "notifications/cancelBookNotification?sessionKey=%s&isbn=%s";
    private static final String FAVORITE_CREATE = "favorite/create";
    /**
     * Three slots in the order book_id, type, isbn.
     */
    private static final String FAVORITE_DELETE = "favorite/delete?book_id=%s&type=%s&isbn=%s";

    private static final String GET_BANNER_INFO = "infos/getBannerInfo?device=%s";
    private static final String GET_USER_SERIES_BOOK = "notifications/getUserSeriesBook?sessionKey=%s";
    private static final String GET_WELCOME_PAGE_URL = "infos/getWelcomePage?device=%s";
    private static final String GET_PUSHS_URL = "pushs?device=%s&lastUpdate=%s&sessionKey=%s";
    private static final String GET_RECOMMEND_URL = "months/recommend?device=%s&pkgid=%s";
    private static final String GET_RECOMMEND_BOOK = "months50/recommendBook?pkgid=%s&device=%s&sessionKey=%s";
    private static final String GET_RECOMMEND_CHAPTER = "months40/recommendChapter?sessionKey=%s&device=%s";
    private static final String SEND_USER_LOG = "savelogs/setUserLog";
    private static final String SEND_USER_DOWNLOAD_LOG = "Savelogs/setUserDownloadLog?msisdn=%s&book_id=%s&user_agent=%s&sessionKey=%s&cat_id=%s";
    private static final String SEND_AUDIO_DOWNLOAD_LOG = "userDownloads/audioDownloadLog?&pkg_id=%s&audio_id=%s&user_agent=%s&sessionKey=%s&type=%s";
    private static final String SEND_COOKIE_CLICK_LOG = "userDownloads/cookieClickLog";
    private static final String SEND_WORLD_BOOK_DAY_USER_LOCATION = "backfill/gps";

    private static final String GET_USER_MR_PACKAGE = "users/rent?sessionKey=%s";
    private static final String GET_CURRENT_VERSION = "infos/getCurrentVersion?os=%s";

    private static final String GET_TICKETS = "tickets?sessionKey=%s&type=%s&exps=%s";
    /**
     * Seven slots in the order sessionKey, listType, allResult, startIndex, maxResult, device,
     * lastUpdate.
     */
    private static final String GET_LISTS = "books40/lists?sessionKey=%s&listType=%s&allResult=%s&startIndex=%s&maxResult=%s&device=%s&lastUpdate=%s";
    private static final String GET_PKG = "monthly/pkg?sessionKey=%s";
    /**
     * Format and resolution are %d, so with String.format they need integral arguments such as an
     * int or Long; passing the String "2" there throws IllegalFormatConversionException, while the
     * six %s slots accept any object.
     */
    private static final String GET_BOOK_BY_PARMS = "books/getBookByParms?sessionKey=%s&book_id=%s&format=%d&resolution=%d&device=%s&isTrial=%s&type=%s&pkgid=%s";
    private static final String GET_SERVER_IP = "infos/getServerIp";
    private static final String GET_ID_MAPPER = "books/idMapper";
    private static final String GET_BOOK_STRUCT = "books/getBookStruct?sessionKey=%s&book_id=%s&format=%s&resolution=%s&isTrial=%s";
    private static final String GET_USER_RENT_HISTOEY = "users/rent/history?sessionKey=%s&enddate=%s";
    /**
     * Two slots, cacheId then files, and unlike most book templates here it carries no sessionKey.
     */
    private static final String GET_BOOK_BY_PAGES_340 = "books/getBookByPages?cacheId=%s&files=%s";
    private static final String UPLOAD_GCM_TOKEN = "pushs/savetoken?token=%s&msisdn=%s&device=%s&sessionKey=%s";
    /**
     * startIndex is %d, so String.format(url, key, 40) ends the query in startIndex=40, while a
     * String "40" in that position throws IllegalFormatConversionException.
     */
    private static final String GET_WEB_ARTICLE = "articles?sessionKey=%s&startIndex=%d";
    private static final String GET_WEB_ARTICLE_BY_CATEGORY = "articles?sessionKey=%s&startIndex=%d&category=%s";
    /**
     * The first slot sits in the path before '?', so the article id comes first and sessionKey
     * second; GET_WEB_ARTICLE_DOWNLOAD follows the same order.
     */
    private static final String GET_WEB_ARTICLE_CONTENT = "articles/%s?sessionKey=%s";
    private static final String GET_WEB_ARTICLE_CATEGORIES = "articles/categories";
    private static final String GET_WEB_ARTICLE_DOWNLOAD = "articles/download/%s?sessionKey=%s";
    /**
     * The first slot is a path segment, then sessionKey, then a %d startIndex;
     * GET_SELECTION_RECOMMEND_ARTICLE has the same three-slot shape under selections/recommend/.
     */
    private static final String GET_SELECTION_ARTICLE = "books/selections/%s?sessionKey=%s&startIndex=%d";
    private static final String GET_SELECTION_LASTEST_BY_CATEGORY = "books/selections/latest/%s?sessionKey=%s&category=%s";
    private static final String GET_SELECTION_LASTEST = "books/selections/latest/%s?sessionKey=%s";
    private static final String GET_SELECTION_RECOMMEND_ARTICLE = "books/selections/recommend/%s?sessionKey=%s&startIndex=%d";
    /**
     * Two %d slots for startIndex and maxResult sit between sessionKey and category, so
     * String.format(url, key, 0, 20, cat) gives startIndex=0 and maxResult=20.
     */
    private static final String GET_SELECTION_RECOMMEND_CHAPTER_BY_CATEGORY = "books/selections?sessionKey=%s&startIndex=%d&maxResult=%d&category=%s";
    private static final String GET_SELECTION_RECOMMEND_CHAPTER = "books/selections?sessionKey=%s&startIndex=%d&maxResult=%d";
    private static final String GET_RECOMMEND_ARTICLE_TYPES = "books/selections/categories?sessionKey=%s";
    private static final String GET_NEW_RELEASE = "mobileHome/new_release?pkg_id=%s";
    private static final String GET_OMIA_EVENT_ARTICLE_RECOMMEND = "omia-api/hami-omia-event-article-recommend?book_id=%s&sessionKey=%s";

    /**
     * Eight slots in the order sessionKey, pkg, isbn, lastUpdate, startIndex, maxResult, device,
     * App.
     */
    private static final String GET_BOOK_LISTS_BY_ISBN_V6 = "books50/bookList?sessionKey=%s&pkg=%s&isbn=%s&lastUpdate=%s&startIndex=%s&maxResult=%s&device=%s&App=%s";
    /**
     * Nine slots, and unlike GET_LISTS, allResult and lastUpdate come last here, after category
     * and App, so an argument list built for one of the two templates puts values in the wrong
     * fields of the other.
     */
    private static final String GET_LISTS_V5 = "books50/lists?sessionKey=%s&listType=%s&startIndex=%s&maxResult=%s&device=%s&category=%s&App=%s&allResult=%s&lastUpdate=%s";
    /**
     * Four slots, sessionKey, device, bookid, App; four templates share the books50/bookList path
     * and differ only in which query parameters they send.
     */
    private static final String GET_SINGLE_BOOK_v5 = "books50/bookList?sessionKey=%s&device=%s&bookid=%s&App=%s";
    private static final String GET_BOOK_LISTS_FROM_BOOK_ID_V5 = "books50/bookList?sessionKey=%s&bookid=%s&lastUpdate=%s&startIndex=%s&maxResult=%s&device=%s&App=%s";
    private static final String GET_BOOK_LISTS_V5 = "books50/bookList?sessionKey=%s&pkg=%s&category=%s&lastUpdate=%s&startIndex=%s&maxResult=%s&device=%s&App=%s";
    private static final String GET_USER_DOWNLOAD_LIST = "users/download?sessionKey=%s&days=%s&startIndex=%s&maxResult=%s";
    private static final String GET_USER_BUY_RECOMMEND = "books/buy/recommend?sessionKey=%s";
    private static final String GET_BANNER = "banners50/getHamibookBannerInfo?device=%s";
    /**
     * Its single slot is a path segment after getPackageList/, not a query value.
     */
    private static final String GET_BANNER_PACKAGE = "banner_packages/getPackageList/%s";
    private static final String GET_PKG_CATEGORY = "books50/pkgCategory?sessionKey=%s&device=%s&App=%s&recomd=%s";

    /**
     * Of the mission templates, auth, missions/%s, SignIns, awards/%s, doChange and Records each
     * take one path-segment slot, and the others take no slots.
     */
    private static final String GET_MISSION_AUTH_V5 = "member/auth/%s";
    private static final String GET_MISSION_LOGOUT_V5 = "member/logout";
    private static final String GET_MISSION_POINTS_V5 = "member/pointsAccount";
    private static final String GET_MISSION_ACTIVITY_V5 = "missions";
    private static final String GET_MISSION_ACTIVITY_CONTENT_V5 = "missions/%s";
    private static final String GET_MISSION_SIGNIN_V5 = "member/SignIns/%s";
    private static final String GET_MISSION_AWARDS_V5 = "awards";
    private static final String GET_MISSION_AWARDS_CONTENT_V5 = "awards/%s";
    private static final String GET_MISSION_EXCHANGE_V5 = "pointExchangeMonth/list";
    private static final String GET_MISSION_DOEXCHANGE_V5 = "pointExchangeMonth/doChange/%s";
    private static final String GET_MISSION_RECORD_V5 = "member/Records/%s";
    private static final String GET_MISSION_OTP_V5 = "member/getOTP";

    /**
     * No slots; its getter joins it to the *_API_V1 bases, so the result needs no formatting.
     */
    private static final String GET_HOME_MODE_DATA = "special-zone";

    private static final String SET_PUSH_CLICK_LOG_V5 = "pushs/click_log?month_pushe_id=%s&token=%s&user_id=%s";

    private static final String GET_BLOG_CATEGORIES_V5 = "wordpress_blog/categories";
    private static final String GET_BLOG_CATEGORY_DATA_V5 = "wordpress_blog/wpBlog?category_id=%s";
    private static final String GET_SUGGEST_BOOKS_V5 = "books50/suggest_books?sessionKey=%s";
    private static final String GET_TTS_AUDIO = "books/tts_link?sessionKey=%s&book_id=%s";

    private static final String GET_IAP_INFO = "iap";
    private static final String SEND_IAP_RECEIPT = "iap/receipt";

    //Self-owned login
    private static final String OWN_LOGIN = "users/loginFromWeb?device=%s&uuid=%s&vendor=%s&model=%s&os_ver=%s&run_id=%s&branch_id=%s&loginType=1&App=HamiBook";
    /**
     * No slots, with app fixed in the text; its getter joins it to the NEW_* auth hosts rather
     * than the feed hosts used by the login templates.
     */
    private static final String OWN_REGISTER = "register?app=hbook";

    // Apple user ID login
    private static final String APPLE_LOGIN = "users/loginFromWeb?device=%s&uuid=%s&vendor=%s&model=%s&os_ver=%s&run_id=%s&branch_id=%s&loginType=7&App=HamiBook";
    /**
     * Same path and seven slots as OWN_LOGIN, but with no fixed loginType or App, so whichever
     * values the server assumes for them apply.
     */
    private static final String LOGIN_FROM_WEB = "users/loginFromWeb?device=%s&uuid=%s&vendor=%s&model=%s&os_ver=%s&run_id=%s&branch_id=%s";

    //Audio book API list
    private static final String GET_AUDIO_PKGCATEGORY = "audio/pkgCategory";
    /**
     * Two slots, category then lastUpdate.
     */
    private static final String GET_AUDIO_BOOKLIST = "audio/audioList?category=%s&lastUpdate=%s";
    private static final String GET_AUDIO_Info = "audio/audioInfo?audio_id=%s";
    private static final String GET_LISTEN_BOOKLIST = "audio/getListenBooksList";

    //Ar bookcase API list
    private static final String GET_AR_DATA = "AR/ArDatas?book_id=%s&p_id=%s&zip_id=%s";
    private static final String GET_NEW_AR_OBJ_ZIP = "AR/DownloadArZip?zipid=%s";
    private static final String HIDE_BOOK_DOWNLOAD_LOG = "userDownloads/hideBookLog";
    private static final String GET_AR_DATA_TRIAL = "AR/ArDatasTrial?book_id=%s&p_id=%s&zip_id=%s";
    private static final String GET_COMPANY_AR_DATA = "AR/CompanyArDatas?branch_id=%s";
    private static final String GET_DOWNLOAD_BOOK_JPG = "AR/DownloadBookJpgs?book_id=%s";
    /**
     * The single slot is a path segment after recommender/.
     */
    private static final String GET_RECOMMENDER = "recommender/%s";
    //Library login from the edu entrance
    private static final String LBS_LOGIN_FROM_EDU = "B2C/edu/entrance?device=%s&uuid=%s&vendor=%s&model=%s&os_ver=%s&latlng=%s";
    //Library login through a QR code from the web
    private static final String LBS_LOGIN_FROM_WEB = "B2C/QrCodeLogin?device=%s&uuid=%s&vendor=%s&model=%s&os_ver=%s&latlng=%s";
    /**
     * Takes the same six values as LBS_LOGIN_FROM_WEB, device, uuid, vendor, model, os_ver and
     * latlng, plus qr_code as a seventh and last slot.
     */
    private static final String LBS_LOGIN_FROM_QRCODE = "B2C/QrCodeLogin/scanning/result?device=%s&uuid=%s&vendor=%s&model=%s&os_ver=%s&latlng=%s&qr_code=%s";
    //Library login with an OTP
    private static final String LBS_LOGIN_FROM_TPU = "B2C/LoginFromTPU/loginOTP?device=%s&uuid=%s&vendor=%s&model=%s&os_ver=%s&latlng=%s&otp=%s&username=%s";
    //Get reading analysis
    private static final String GET_READING_ANALYSIS = "Analysis/reading_analysis?sessionKey=%s";
    //Home Mode API
    private static final String GET_POPULAR = "mobileHome/popular";
    private static final String GET_READ_USUAL = "mobileHome/similar_titles";
    /**
     * One slot, third_party_user_name.
     */
    private static final String GET_HOME_DATA = "mobileHome?third_party_user_name=%s";
    private static final String MOBILEHOME_FAVORITE = "mobileHome/favorite";
    /**
     * Two slots, keyword then page.
     */
    private static final String GET_BOOK_SEARCH_RESULT = "recommender/search?keyword=%s&page=%s";
    private static final String SEND_PRIVACY_STATEMENT_CONFIRM_LOG = "member/privacyConfirmation";

    //Family mode check
    private static final String FAMILY_CHECK = "family/check?family_id=%s&member_id=%s&session_key=%s&check_code=%s";

    private static final String GET_OMIA_EVENT_ARTICLE = "omia-api/hami-omia-event-article?sessionKey=%s";
    /**
     * GET_OMIA_EVENT_ARTICLE_V2 has no slots, unlike GET_OMIA_EVENT_ARTICLE, which takes a
     * sessionKey.
     */
    private static final String GET_OMIA_EVENT_ARTICLE_V2 = "omia-api/hami-omia-event-article";

    /**
     * Two slots, token1 then token2.
     */
    private static final String GET_SUMMARY = "api/summary?token1=%s&token2=%s";

    //HAMIKO chatbot
    private static final String GET_HAMIKO = "api2/chatbot/info";

    /**
     * Joins LOGIN_FROM_WEB to the plain feed host, leaving seven slots to fill in the order
     * device, uuid, vendor, model, os_ver, run_id, branch_id.
     */
    public static String GetLoginFromWeb() {
        if (isTest()) {
            return TESTING_DOMAIN + LOGIN_FROM_WEB;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + LOGIN_FROM_WEB;
        } else {
            return PRODUCTION_DOMAIN + LOGIN_FROM_WEB;
        }
    }

    /**
     * One slot, os; formatting the result with "x" ends the query in os=x.
     */
    public static String GetCurrentVersionUrl() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_CURRENT_VERSION;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_CURRENT_VERSION;
        } else {
            return PRODUCTION_DOMAIN + GET_CURRENT_VERSION;
        }
    }

    /**
     * Argument order must follow GET_LISTS, with allResult third; GetListsUrlV5 expects a
     * different order for similar values.
     */
    public static String GetListsUrl() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_LISTS;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_LISTS;
        } else {
            return PRODUCTION_DOMAIN + GET_LISTS;
        }
    }

    /**
     * Three slots with pkgid first, then device, then sessionKey, unlike the many templates here
     * that lead with sessionKey.
     */
    public static String GetRecommendBookUrl() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_RECOMMEND_BOOK;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_RECOMMEND_BOOK;
        } else {
            return PRODUCTION_DOMAIN + GET_RECOMMEND_BOOK;
        }
    }

    /**
     * Uses the feedapi/ base with three slots; String.format(url, key, 0, 20) yields startIndex=0
     * and maxResult=20.
     */
    public static String GetRecommendChapterUrl() {
        if (isTest()) {
            return TESTING_DOMAIN_WITH_FEED_API + GET_SELECTION_RECOMMEND_CHAPTER;
        } else if (isStage()) {
            return STAGING_DOMAIN_WITH_FEED_API_HTTPS + GET_SELECTION_RECOMMEND_CHAPTER;
        } else {
            return PRODUCTION_DOMAIN_WITH_FEED_API + GET_SELECTION_RECOMMEND_CHAPTER;
        }
    }

    /**
     * The first value fills the path segment after books/selections/, then sessionKey, then an
     * integer startIndex.
     */
    public static String GetRecommendArticleUrl() {
        if (isTest()) {
            return TESTING_DOMAIN_WITH_FEED_API + GET_SELECTION_ARTICLE;
        } else if (isStage()) {
            return STAGING_DOMAIN_WITH_FEED_API_HTTPS + GET_SELECTION_ARTICLE;
        } else {
            return PRODUCTION_DOMAIN_WITH_FEED_API + GET_SELECTION_ARTICLE;
        }
    }

    /**
     * Same argument order as GetRecommendArticleUrl, but the path lies under
     * selections/recommend/.
     */
    public static String GetRecommendArticleListUrl() {
        if (isTest()) {
            return TESTING_DOMAIN_WITH_FEED_API + GET_SELECTION_RECOMMEND_ARTICLE;
        } else if (isStage()) {
            return STAGING_DOMAIN_WITH_FEED_API_HTTPS + GET_SELECTION_RECOMMEND_ARTICLE;
        } else {
            return PRODUCTION_DOMAIN_WITH_FEED_API + GET_SELECTION_RECOMMEND_ARTICLE;
        }
    }

    /**
     * Four slots, sessionKey, integer startIndex, integer maxResult, category; the trailing
     * category is the only difference from GetRecommendChapterUrl.
     */
    public static String GetRecommendChapterByCategoryUrl() {
        if (isTest()) {
            return TESTING_DOMAIN_WITH_FEED_API + GET_SELECTION_RECOMMEND_CHAPTER_BY_CATEGORY;
        } else if (isStage()) {
            return STAGING_DOMAIN_WITH_FEED_API_HTTPS + GET_SELECTION_RECOMMEND_CHAPTER_BY_CATEGORY;
        } else {
            return PRODUCTION_DOMAIN_WITH_FEED_API + GET_SELECTION_RECOMMEND_CHAPTER_BY_CATEGORY;
        }
    }

    /**
     * One slot, sessionKey, on the feedapi/ base.
     */
    public static String GetRecommendArticleTypes() {
        if (isTest()) {
            return TESTING_DOMAIN_WITH_FEED_API + GET_RECOMMEND_ARTICLE_TYPES;
        } else if (isStage()) {
            return STAGING_DOMAIN_WITH_FEED_API_HTTPS + GET_RECOMMEND_ARTICLE_TYPES;
        } else {
            return PRODUCTION_DOMAIN_WITH_FEED_API + GET_RECOMMEND_ARTICLE_TYPES;
        }
    }

    /**
     * Two slots, sessionKey and an integer startIndex, on the feedapi/ base.
     */
    public static String GetWebArticlesUrl() {
        if (isTest()) {
            return TESTING_DOMAIN_WITH_FEED_API + GET_WEB_ARTICLE;
        } else if (isStage()) {
            return STAGING_DOMAIN_WITH_FEED_API_HTTPS + GET_WEB_ARTICLE;
        } else {
            return PRODUCTION_DOMAIN_WITH_FEED_API + GET_WEB_ARTICLE;
        }
    }

    /**
     * Argument order is sessionKey, integer startIndex, then category, which is appended after the
     * GetWebArticlesUrl query.
     */
    public static String GetWebArticlesByCategoryUrl() {
        if (isTest()) {
            return TESTING_DOMAIN_WITH_FEED_API + GET_WEB_ARTICLE_BY_CATEGORY;
        } else if (isStage()) {
            return STAGING_DOMAIN_WITH_FEED_API_HTTPS + GET_WEB_ARTICLE_BY_CATEGORY;
        } else {
            return PRODUCTION_DOMAIN_WITH_FEED_API + GET_WEB_ARTICLE_BY_CATEGORY;
        }
    }

    /**
     * The article id goes first because its slot is in the path; sessionKey goes second.
     */
    public static String GetWebArticleContentUrl() {
        if (isTest()) {
            return TESTING_DOMAIN_WITH_FEED_API + GET_WEB_ARTICLE_CONTENT;
        } else if (isStage()) {
            return STAGING_DOMAIN_WITH_FEED_API_HTTPS + GET_WEB_ARTICLE_CONTENT;
        } else {
            return PRODUCTION_DOMAIN_WITH_FEED_API + GET_WEB_ARTICLE_CONTENT;
        }
    }

    /**
     * No slots, so the returned string is already a complete URL.
     */
    public static String GetWebArticlesCategoriesUrl() {
        if (isTest()) {
            return TESTING_DOMAIN_WITH_FEED_API + GET_WEB_ARTICLE_CATEGORIES;
        } else if (isStage()) {
            return STAGING_DOMAIN_WITH_FEED_API_HTTPS + GET_WEB_ARTICLE_CATEGORIES;
        } else {
            return PRODUCTION_DOMAIN_WITH_FEED_API + GET_WEB_ARTICLE_CATEGORIES;
        }
    }

    /**
     * Two slots, sessionKey then enddate, on the feedapi/ base.
     */
    public static String GetUserRentHistoryUrl() {
        if (isTest()) {
            return TESTING_DOMAIN_WITH_FEED_API + GET_USER_RENT_HISTOEY;
        } else if (isStage()) {
            return STAGING_DOMAIN_WITH_FEED_API_HTTPS + GET_USER_RENT_HISTOEY;
        } else {
            return PRODUCTION_DOMAIN_WITH_FEED_API + GET_USER_RENT_HISTOEY;
        }
    }

    /**
     * Two slots on the plain feed host, sessionKey then book_id.
     */
    public static String GetPPDFParseContentUrl() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_PPDF_PARSE_CONTENT;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_PPDF_PARSE_CONTENT;
        } else {
            return PRODUCTION_DOMAIN + GET_PPDF_PARSE_CONTENT;
        }
    }

    /**
     * Six slots, sessionKey, book_id, format, resolution, isTrial, chapterId.
     */
    public static String GetBookByPagesUrl() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_BOOK_BY_PAGES;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_BOOK_BY_PAGES;
        } else {
            return PRODUCTION_DOMAIN + GET_BOOK_BY_PAGES;
        }
    }

    /**
     * Six slots, ending with pkgid and then files.
     */
    public static String GetBookByFilesUrl() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_BOOK_BY_FILES;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_BOOK_BY_FILES;
        } else {
            return PRODUCTION_DOMAIN + GET_BOOK_BY_FILES;
        }
    }

    /**
     * Five slots in the order sessionKey, bookID, chapterId, format, pkgid; the feedapi/ segment
     * comes from the template itself.
     */
    public static String GetBookByPdfOnlyChapter() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_BOOK_BY_PDF_ONLY_CHAPTER;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_BOOK_BY_PDF_ONLY_CHAPTER;
        } else {
            return PRODUCTION_DOMAIN + GET_BOOK_BY_PDF_ONLY_CHAPTER;
        }
    }

    /**
     * Same tier choice and same template text as GetBookByPagesUrl, so both return the same
     * string.
     */
    public static String GetBookByPagesForPPDFUrl() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_BOOK_BY_PAGES_FOR_PPDF;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_BOOK_BY_PAGES_FOR_PPDF;
        } else {
            return PRODUCTION_DOMAIN + GET_BOOK_BY_PAGES_FOR_PPDF;
        }
    }

    /**
     * Two slots, device first, then book_id.
     */
    public static String GetBookInfoUrl() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_BOOK_INFO;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_BOOK_INFO;
        } else {
            return PRODUCTION_DOMAIN + GET_BOOK_INFO;
        }
    }

    /**
     * No slots, so the result needs no formatting.
     */
    public static String GetRecommendKeywordUrl() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_RECOMMEND_KEYWORD;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_RECOMMEND_KEYWORD;
        } else {
            return PRODUCTION_DOMAIN + GET_RECOMMEND_KEYWORD;
        }
    }

    public static String SendOrderNotificationUrl() {
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + FAVORITE_CREATE;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + FAVORITE_CREATE;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + FAVORITE_CREATE;
        }
    }

    public static String SendCancelOrderNotificationUrl() {
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + FAVORITE_DELETE;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + FAVORITE_DELETE;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + FAVORITE_DELETE;
        }
    }

    /**
     * One slot, device.
     */
    public static String GetBannerInfoUrl() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_BANNER_INFO;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_BANNER_INFO;
        } else {
            return PRODUCTION_DOMAIN + GET_BANNER_INFO;
        }
    }

    /**
     * One slot, sessionKey.
     */
    public static String GetUserSeriesBookUrl() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_USER_SERIES_BOOK;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_USER_SERIES_BOOK;
        } else {
            return PRODUCTION_DOMAIN + GET_USER_SERIES_BOOK;
        }
    }

    /**
     * One slot, device.
     */
    public static String GetWelcomePageUrl() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_WELCOME_PAGE_URL;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_WELCOME_PAGE_URL;
        } else {
            return PRODUCTION_DOMAIN + GET_WELCOME_PAGE_URL;
        }
    }

    /**
     * Three slots, device, lastUpdate, sessionKey.
     */
    public static String GetPushsUrl() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_PUSHS_URL;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_PUSHS_URL;
        } else {
            return PRODUCTION_DOMAIN + GET_PUSHS_URL;
        }
    }

    /**
     * Two slots, device then pkgid.
     */
    public static String GetRecommendUrl() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_RECOMMEND_URL;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_RECOMMEND_URL;
        } else {
            return PRODUCTION_DOMAIN + GET_RECOMMEND_URL;
        }
    }

    /**
     * No slots; the path alone is returned on the chosen feed host.
     */
    public static String SendUserLogUrl() {
        if (isTest()) {
            return TESTING_DOMAIN + SEND_USER_LOG;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + SEND_USER_LOG;
        } else {
            return PRODUCTION_DOMAIN + SEND_USER_LOG;
        }
    }

    /**
     * One slot, sessionKey.
     */
    public static String GetPKGUrl() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_PKG;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_PKG;
        } else {
            return PRODUCTION_DOMAIN + GET_PKG;
        }
    }

    /**
     * Eight slots; see GET_BOOK_BY_PARMS for the two that need integers.
     */
    public static String GetBookByParmsUrl() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_BOOK_BY_PARMS;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_BOOK_BY_PARMS;
        } else {
            return PRODUCTION_DOMAIN + GET_BOOK_BY_PARMS;
        }
    }

    /**
     * No slots.
     */
    public static String GetIDMapper() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_ID_MAPPER;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_ID_MAPPER;
        } else {
            return PRODUCTION_DOMAIN + GET_ID_MAPPER;
        }
    }

    /**
     * No slots.
     */
    public static String GetServerIPUrl() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_SERVER_IP;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_SERVER_IP;
        } else {
            return PRODUCTION_DOMAIN + GET_SERVER_IP;
        }
    }

    /**
     * Five slots, sessionKey, book_id, format, resolution, isTrial.
     */
    public static String GetBookStructUrl() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_BOOK_STRUCT;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_BOOK_STRUCT;
        } else {
            return PRODUCTION_DOMAIN + GET_BOOK_STRUCT;
        }
    }

    /**
     * Two slots, cacheId and files, on the plain feed host.
     */
    public static String GetBookByPages340Url() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_BOOK_BY_PAGES_340;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_BOOK_BY_PAGES_340;
        } else {
            return PRODUCTION_DOMAIN + GET_BOOK_BY_PAGES_340;
        }
    }

    /**
     * Five slots, msisdn, book_id, user_agent, sessionKey, cat_id; the path is written with a
     * capital S in Savelogs, unlike SEND_USER_LOG.
     */
    public static String SendUserDownloadLog() {
        if (isTest()) {
            return TESTING_DOMAIN + SEND_USER_DOWNLOAD_LOG;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + SEND_USER_DOWNLOAD_LOG;
        } else {
            return PRODUCTION_DOMAIN + SEND_USER_DOWNLOAD_LOG;
        }
    }

    //Get MR package list
    public static String GetUserMRPackageListUrl() {
        // One slot, sessionKey, on the feedapi/ base.
        if (isTest()) {
            return TESTING_DOMAIN_WITH_FEED_API + GET_USER_MR_PACKAGE;
        } else if (isStage()) {
            return STAGING_DOMAIN_WITH_FEED_API_HTTPS + GET_USER_MR_PACKAGE;
        } else {
            return PRODUCTION_DOMAIN_WITH_FEED_API + GET_USER_MR_PACKAGE;
        }
    }

    //Get Ticket List
    public static String GetTicketsUrl() {
        // Three slots, sessionKey, type, exps.
        if (isTest()) {
            return TESTING_DOMAIN_WITH_FEED_API + GET_TICKETS;
        } else if (isStage()) {
            return STAGING_DOMAIN_WITH_FEED_API_HTTPS + GET_TICKETS;
        } else {
            return PRODUCTION_DOMAIN_WITH_FEED_API + GET_TICKETS;
        }
    }

    //Get web article download
    public static String GetWebArticleDownloadUrl() {
        // The first slot is the path segment after articles/download/, and sessionKey comes
        // second.
        if (isTest()) {
            return TESTING_DOMAIN_WITH_FEED_API + GET_WEB_ARTICLE_DOWNLOAD;
        } else if (isStage()) {
            return STAGING_DOMAIN_WITH_FEED_API_HTTPS + GET_WEB_ARTICLE_DOWNLOAD;
        } else {
            return PRODUCTION_DOMAIN_WITH_FEED_API + GET_WEB_ARTICLE_DOWNLOAD;
        }
    }

    //UPLOAD GCM Token
    public static String UploadGCMToken() {
        // Four slots, token, msisdn, device, sessionKey, on the plain feed host.
        if (isTest()) {
            return TESTING_DOMAIN + UPLOAD_GCM_TOKEN;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + UPLOAD_GCM_TOKEN;
        } else {
            return PRODUCTION_DOMAIN + UPLOAD_GCM_TOKEN;
        }
    }

    //Get selection lastest
    public static String GetSelectionLastest() {
        if (isTest()) {
            // Two slots, path segment then sessionKey.
            return TESTING_DOMAIN_WITH_FEED_API + GET_SELECTION_LASTEST;
        } else if (isStage()) {
            return STAGING_DOMAIN_WITH_FEED_API_HTTPS + GET_SELECTION_LASTEST;
        } else {
            return PRODUCTION_DOMAIN_WITH_FEED_API + GET_SELECTION_LASTEST;
        }
    }

    //Get selection lastest by category
    public static String GetSelectionLatestByCategory() {
        if (isTest()) {
            // Three slots, path segment, sessionKey, category.
            return TESTING_DOMAIN_WITH_FEED_API + GET_SELECTION_LASTEST_BY_CATEGORY;
        } else if (isStage()) {
            return STAGING_DOMAIN_WITH_FEED_API_HTTPS + GET_SELECTION_LASTEST_BY_CATEGORY;
        } else {
            return PRODUCTION_DOMAIN_WITH_FEED_API + GET_SELECTION_LASTEST_BY_CATEGORY;
        }
    }

    /**
     * One slot, sessionKey.
     */
    public static String GetSessionKey2OTP() {
        if (isTest()) {
            return TESTING_DOMAIN + SESSION_KEY_2_OTP;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + SESSION_KEY_2_OTP;
        } else {
            return PRODUCTION_DOMAIN + SESSION_KEY_2_OTP;
        }
    }

    /**
     * Six slots, otp first, then the five device fields.
     */
    public static String GetOTP2SessionKey() {
        if (isTest()) {
            return TESTING_DOMAIN + OTP_2_SESSION_KEY;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + OTP_2_SESSION_KEY;
        } else {
            return PRODUCTION_DOMAIN + OTP_2_SESSION_KEY;
        }
    }

    /**
     * The result stops right after expiration, which is where SSO_COMMON_PARAMS, starting with
     * '&', can be appended.
     */
    public static String GetSSOFBUrl() {
        if (isTest()) {
            return TESTING_DOMAIN_WITH_SSO + SSO_FB;
        } else if (isStage()) {
            return STAGING_DOMAIN_WITH_SSO_HTTPS + SSO_FB;
        } else {
            return PRODUCTION_DOMAIN_WITH_SSO + SSO_FB;
        }
    }

    /**
     * Same three-slot shape and SSO hosts as GetSSOFBUrl, differing only in the path.
     */
    public static String GetSSOGoogleUrl() {
        if (isTest()) {
            return TESTING_DOMAIN_WITH_SSO + SSO_GOOGLE;
        } else if (isStage()) {
            return STAGING_DOMAIN_WITH_SSO_HTTPS + SSO_GOOGLE;
        } else {
            return PRODUCTION_DOMAIN_WITH_SSO + SSO_GOOGLE;
        }
    }

    /**
     * Returns the suffix with no host and no tier check, since it extends an SSO URL rather than
     * standing alone.
     */
    public static String getSSOCommonParam(){
        return SSO_COMMON_PARAMS;
    }

    /**
     * Returns the seven-slot template without a host and without a tier check.
     */
    public static String getSSOReturnUrl(){
        return SSO_RETURN_URL;
    }

    /**
     * The only getter that returns a base with no trailing slash and no api/v1 segment, so any
     * path appended to its result must bring its own leading slash.
     */
    public static String getMissionDomain() {
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_HTTPS;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION;
        }
    }

    public static String GetBookStoreDomainUrl() {
        if (isTest()) {
            return TESTING_DOMAIN_WITH_BOOKSTORE_API;
        } else if (isStage()) {
            return TESTING_DOMAIN_WITH_BOOKSTORE_API;
        } else {
            return PRODUCTION_DOMAIN_WITH_BOOKSTORE_API;
        }
    }

    /**
     * Seven slots, device through branch_id, on the plain feed host.
     */
    public static String getOwnLoginUrl() {
        if (isTest()) {
            return TESTING_DOMAIN + OWN_LOGIN;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + OWN_LOGIN;
        } else {
            return PRODUCTION_DOMAIN + OWN_LOGIN;
        }
    }

    /**
     * No slots; this is the only getter that reads the NEW_* auth hosts.
     */
    public static String getOwnRegisterUrl() {
        if (isTest()) {
            return NEW_TESTING_DOMAIN + OWN_REGISTER;
        } else if (isStage()) {
            return NEW_STAGING_DOMAIN_HTTPS + OWN_REGISTER;
        } else {
            return NEW_PRODUCTION_DOMAIN + OWN_REGISTER;
        }
    }

    /**
     * Same host and seven slots as getOwnLoginUrl.
     */
    public static String getAppleLoginUrl() {
        if (isTest()) {
            return TESTING_DOMAIN + APPLE_LOGIN;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + APPLE_LOGIN;
        } else {
            return PRODUCTION_DOMAIN + APPLE_LOGIN;
        }
    }

    /**
     * Four slots, sessionKey, device, App, recomd.
     */
    public static String getSyncPkgCategory() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_PKG_CATEGORY;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_PKG_CATEGORY;
        } else {
            return PRODUCTION_DOMAIN + GET_PKG_CATEGORY;
        }
    }

    /**
     * One slot, device.
     */
    public static String getBannerUrl() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_BANNER;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_BANNER;
        } else {
            return PRODUCTION_DOMAIN + GET_BANNER;
        }

    }

    /**
     * Eight slots, sessionKey, pkg, category, lastUpdate, startIndex, maxResult, device, App.
     */
    public static String GetBookListUrlV5() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_BOOK_LISTS_V5;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_BOOK_LISTS_V5;
        } else {
            return PRODUCTION_DOMAIN + GET_BOOK_LISTS_V5;
        }
    }

    /**
     * Eight slots like GetBookListUrlV5, but with isbn where that template has category.
     */
    public static String GetBookListByISBNUrlV6() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_BOOK_LISTS_BY_ISBN_V6;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_BOOK_LISTS_BY_ISBN_V6;
        } else {
            return PRODUCTION_DOMAIN + GET_BOOK_LISTS_BY_ISBN_V6;
        }
    }

    /**
     * Seven slots; bookid takes the place of pkg and category.
     */
    public static String GetBookListFromBookIdUrlV5() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_BOOK_LISTS_FROM_BOOK_ID_V5;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_BOOK_LISTS_FROM_BOOK_ID_V5;
        } else {
            return PRODUCTION_DOMAIN + GET_BOOK_LISTS_FROM_BOOK_ID_V5;
        }
    }

    /**
     * Nine slots, ending category, App, allResult, lastUpdate.
     */
    public static String GetListsUrlV5() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_LISTS_V5;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_LISTS_V5;
        } else {
            return PRODUCTION_DOMAIN + GET_LISTS_V5;
        }
    }

    /**
     * Four slots, sessionKey, device, bookid, App.
     */
    public static String GetSingleBookV5() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_SINGLE_BOOK_v5;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_SINGLE_BOOK_v5;
        } else {
            return PRODUCTION_DOMAIN + GET_SINGLE_BOOK_v5;
        }
    }

    /**
     * Four slots, sessionKey, days, startIndex, maxResult, on the feedapi/ base.
     */
    public static String GetUserDownloadListV5() {
        if (isTest()) {
            return TESTING_DOMAIN_WITH_FEED_API + GET_USER_DOWNLOAD_LIST;
        } else if (isStage()) {
            return STAGING_DOMAIN_WITH_FEED_API_HTTPS + GET_USER_DOWNLOAD_LIST;
        } else {
            return PRODUCTION_DOMAIN_WITH_FEED_API + GET_USER_DOWNLOAD_LIST;
        }
    }

    /**
     * One slot, sessionKey, on the feedapi/ base.
     */
    public static String GetUserBuyRecommendV5() {
        if (isTest()) {
            return TESTING_DOMAIN_WITH_FEED_API + GET_USER_BUY_RECOMMEND;
        } else if (isStage()) {
            return STAGING_DOMAIN_WITH_FEED_API_HTTPS + GET_USER_BUY_RECOMMEND;
        } else {
            return PRODUCTION_DOMAIN_WITH_FEED_API + GET_USER_BUY_RECOMMEND;
        }
    }

    /**
     * One slot, filled into the path after getPackageList/.
     */
    public static String GetBannerPackageV5() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_BANNER_PACKAGE;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_BANNER_PACKAGE;
        } else {
            return PRODUCTION_DOMAIN + GET_BANNER_PACKAGE;
        }
    }

    /////////////////////////////Mission V5

    public static String GetMissionAuthTokenV5() {
        // From here through GetMissionOTPV5, every getter joins the *_API_V1 bases; this one takes
        // one path segment after member/auth/.
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + GET_MISSION_AUTH_V5;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + GET_MISSION_AUTH_V5;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + GET_MISSION_AUTH_V5;
        }
    }

    public static String GetMissionLogoutV5() {
        // No slots.
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + GET_MISSION_LOGOUT_V5;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + GET_MISSION_LOGOUT_V5;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + GET_MISSION_LOGOUT_V5;
        }
    }

    public static String GetMissionPointsV5() {
        // No slots.
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + GET_MISSION_POINTS_V5;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + GET_MISSION_POINTS_V5;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + GET_MISSION_POINTS_V5;
        }
    }

    public static String GetMissionActivityV5() {
        // No slots.
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + GET_MISSION_ACTIVITY_V5;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + GET_MISSION_ACTIVITY_V5;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + GET_MISSION_ACTIVITY_V5;
        }
    }

    public static String GetMissionActivityContentV5() {
        // One slot, the segment after missions/.
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + GET_MISSION_ACTIVITY_CONTENT_V5;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + GET_MISSION_ACTIVITY_CONTENT_V5;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + GET_MISSION_ACTIVITY_CONTENT_V5;
        }
    }

    public static String GetMissionSignInV5() {
        // One slot, the segment after member/SignIns/.
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + GET_MISSION_SIGNIN_V5;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + GET_MISSION_SIGNIN_V5;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + GET_MISSION_SIGNIN_V5;
        }
    }

    public static String GetMissionAwardsV5() {
        // No slots.
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + GET_MISSION_AWARDS_V5;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + GET_MISSION_AWARDS_V5;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + GET_MISSION_AWARDS_V5;
        }
    }

    public static String GetMissionAwardsContentV5() {
        // One slot, the segment after awards/.
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + GET_MISSION_AWARDS_CONTENT_V5;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + GET_MISSION_AWARDS_CONTENT_V5;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + GET_MISSION_AWARDS_CONTENT_V5;
        }
    }

    public static String GetMissionExchangeV5() {
        // No slots.
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + GET_MISSION_EXCHANGE_V5;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + GET_MISSION_EXCHANGE_V5;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + GET_MISSION_EXCHANGE_V5;
        }
    }

    public static String GetMissionDoExchangeV5() {
        // One slot, the segment after doChange/.
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + GET_MISSION_DOEXCHANGE_V5;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + GET_MISSION_DOEXCHANGE_V5;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + GET_MISSION_DOEXCHANGE_V5;
        }
    }

    public static String GetMissionExchangeRecordV5() {
        // One slot, the segment after member/Records/.
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + GET_MISSION_RECORD_V5;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + GET_MISSION_RECORD_V5;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + GET_MISSION_RECORD_V5;
        }
    }

    public static String GetMissionOTPV5() {
        // No slots.
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + GET_MISSION_OTP_V5;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + GET_MISSION_OTP_V5;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + GET_MISSION_OTP_V5;
        }
    }

    //Home Mode
    public static String GetHomeModeData() {
        // No slots, on the *_API_V1 bases.
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + GET_HOME_MODE_DATA;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + GET_HOME_MODE_DATA;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + GET_HOME_MODE_DATA;
        }
    }

    /**
     * Three slots, month_pushe_id, token, user_id, on the plain feed host.
     */
    public static String SetPushClickLogV5() {
        if (isTest()) {
            return TESTING_DOMAIN + SET_PUSH_CLICK_LOG_V5;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + SET_PUSH_CLICK_LOG_V5;
        } else {
            return PRODUCTION_DOMAIN + SET_PUSH_CLICK_LOG_V5;
        }
    }

    /**
     * No slots, on the feedapi/ base.
     */
    public static String GetBlogCategoriesV5() {
        if (isTest()) {
            return TESTING_DOMAIN_WITH_FEED_API + GET_BLOG_CATEGORIES_V5;
        } else if (isStage()) {
            return STAGING_DOMAIN_WITH_FEED_API_HTTPS + GET_BLOG_CATEGORIES_V5;
        } else {
            return PRODUCTION_DOMAIN_WITH_FEED_API + GET_BLOG_CATEGORIES_V5;
        }
    }

    /**
     * One slot, category_id.
     */
    public static String GetBlogCategoryDataV5() {
        if (isTest()) {
            return TESTING_DOMAIN_WITH_FEED_API + GET_BLOG_CATEGORY_DATA_V5;
        } else if (isStage()) {
            return STAGING_DOMAIN_WITH_FEED_API_HTTPS + GET_BLOG_CATEGORY_DATA_V5;
        } else {
            return PRODUCTION_DOMAIN_WITH_FEED_API + GET_BLOG_CATEGORY_DATA_V5;
        }
    }




    /**
     * Six slots on the LBS hosts, device, uuid, vendor, model, os_ver, latlng.
     */
    public static String GetLBSLoginFromWeb() {
        if (isTest()) {
            return LBS_LOGIN_DOMAIN_TESTING + LBS_LOGIN_FROM_WEB;
        } else if (isStage()) {
            return LBS_LOGIN_DOMAIN_STAGING_HTTPS + LBS_LOGIN_FROM_WEB;
        } else {
            return LBS_LOGIN_DOMAIN_PRODUCTION + LBS_LOGIN_FROM_WEB;
        }
    }

    /**
     * Seven slots, the same six as GetLBSLoginFromWeb plus qr_code last.
     */
    public static String GetLBSLoginFromQrcode() {
        if (isTest()) {
            return LBS_LOGIN_DOMAIN_TESTING + LBS_LOGIN_FROM_QRCODE;
        } else if (isStage()) {
            return LBS_LOGIN_DOMAIN_STAGING_HTTPS + LBS_LOGIN_FROM_QRCODE;
        } else {
            return LBS_LOGIN_DOMAIN_PRODUCTION + LBS_LOGIN_FROM_QRCODE;
        }
    }

    /**
     * One slot, sessionKey.
     */
    public static String GetSuggestBooksV5() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_SUGGEST_BOOKS_V5;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_SUGGEST_BOOKS_V5;
        } else {
            return PRODUCTION_DOMAIN + GET_SUGGEST_BOOKS_V5;
        }
    }

    /**
     * No slots.
     */
    public static String GetIapInfo() {
        if (isTest()) {
            return TESTING_DOMAIN + GET_IAP_INFO;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + GET_IAP_INFO;
        } else {
            return PRODUCTION_DOMAIN + GET_IAP_INFO;
        }
    }

    /**
     * No slots.
     */
    public static String SendIapReceipt() {
        if (isTest()) {
            return TESTING_DOMAIN + SEND_IAP_RECEIPT;
        } else if (isStage()) {
            return STAGING_DOMAIN_HTTPS + SEND_IAP_RECEIPT;
        } else {
            return PRODUCTION_DOMAIN + SEND_IAP_RECEIPT;
        }
    }

    /**
     * No slots, on the *_API_V1 bases, as are all the audio getters that follow.
     */
    public static String GetAudioPkgCategoryV5() {
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + GET_AUDIO_PKGCATEGORY;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + GET_AUDIO_PKGCATEGORY;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + GET_AUDIO_PKGCATEGORY;
        }
    }

    /**
     * Two slots, category then lastUpdate.
     */
    public static String GetAudioBookListV5() {
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + GET_AUDIO_BOOKLIST;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + GET_AUDIO_BOOKLIST;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + GET_AUDIO_BOOKLIST;
        }
    }

    /**
     * One slot, audio_id.
     */
    public static String GetAudioInfoV5() {
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + GET_AUDIO_Info;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + GET_AUDIO_Info;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + GET_AUDIO_Info;
        }
    }

    /**
     * No slots.
     */
    public static String GetListenBooklist() {
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + GET_LISTEN_BOOKLIST;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + GET_LISTEN_BOOKLIST;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + GET_LISTEN_BOOKLIST;
        }
    }

    /**
     * Five slots, pkg_id, audio_id, user_agent, sessionKey, type.
     */
    public static String SendAudioDownloadLog() {
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + SEND_AUDIO_DOWNLOAD_LOG;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + SEND_AUDIO_DOWNLOAD_LOG;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + SEND_AUDIO_DOWNLOAD_LOG;
        }
    }

    //Send cookie click log
    public static String SendCookieClickLog() {
        // No slots.
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + SEND_COOKIE_CLICK_LOG;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + SEND_COOKIE_CLICK_LOG;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + SEND_COOKIE_CLICK_LOG;
        }
    }

    /**
     * No slots.
     */
    public static String SendWorldBookDayUserLocation() {
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + SEND_WORLD_BOOK_DAY_USER_LOCATION;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + SEND_WORLD_BOOK_DAY_USER_LOCATION;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + SEND_WORLD_BOOK_DAY_USER_LOCATION;
        }
    }

    /**
     * No slots.
     */
    public static String HideBookDownloadLog() {
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + HIDE_BOOK_DOWNLOAD_LOG;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + HIDE_BOOK_DOWNLOAD_LOG;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + HIDE_BOOK_DOWNLOAD_LOG;
        }
    }

    //Ar bookcase API list
    public static String GetArData() {
        // Three slots, book_id, p_id, zip_id.
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + GET_AR_DATA;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + GET_AR_DATA;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + GET_AR_DATA;
        }
    }

    /**
     * Same three slots as GetArData, on the ArDatasTrial path.
     */
    public static String GetArDataTrial() {
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + GET_AR_DATA_TRIAL;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + GET_AR_DATA_TRIAL;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + GET_AR_DATA_TRIAL;
        }
    }

    /**
     * One slot, the path segment after recommender/.
     */
    public static String GetRecommenderV5() {
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + GET_RECOMMENDER;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + GET_RECOMMENDER;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + GET_RECOMMENDER;
        }
    }

    /**
     * One slot, branch_id.
     */
    public static String GetCompanyArData() {
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + GET_COMPANY_AR_DATA;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + GET_COMPANY_AR_DATA;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + GET_COMPANY_AR_DATA;
        }
    }

    /**
     * One slot, book_id.
     */
    public static String Get3DBookJPG() {
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + GET_DOWNLOAD_BOOK_JPG;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + GET_DOWNLOAD_BOOK_JPG;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + GET_DOWNLOAD_BOOK_JPG;
        }
    }

    /**
     * One slot, zipid.
     */
    public static String GetNewARObjZip() {
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + GET_NEW_AR_OBJ_ZIP;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + GET_NEW_AR_OBJ_ZIP;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + GET_NEW_AR_OBJ_ZIP;
        }
    }
    //OMIA event article
    public static String GetOMIAEventArticle() {
        // No slots, so the result needs no formatting.
        if (isTest()) {
            return OMIA_DOMAIN_TESTING + GET_OMIA_EVENT_ARTICLE_V2;
        } else if (isStage()) {
            return OMIA_DOMAIN_STAGING_HTTPS + GET_OMIA_EVENT_ARTICLE_V2;
        } else {
            return OMIA_DOMAIN_PRODUCTION + GET_OMIA_EVENT_ARTICLE_V2;
        }
    }

    //OMIA event article recommend
    public static String GetOMIAEventArticleRecommend() {
        // Two slots, book_id then sessionKey.
        if (isTest()) {
            return OMIA_DOMAIN_TESTING + GET_OMIA_EVENT_ARTICLE_RECOMMEND;
        } else if (isStage()) {
            return OMIA_DOMAIN_STAGING_HTTPS + GET_OMIA_EVENT_ARTICLE_RECOMMEND;
        } else {
            return OMIA_DOMAIN_PRODUCTION + GET_OMIA_EVENT_ARTICLE_RECOMMEND;
        }
    }

    /**
     * Four slots, family_id, member_id, session_key, check_code.
     */
    public static String FamilyCheck() {
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + FAMILY_CHECK;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + FAMILY_CHECK;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + FAMILY_CHECK;
        }
    }

    /**
     * No slots.
     */
    public static String MobileHomeFavorite() {
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + MOBILEHOME_FAVORITE;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + MOBILEHOME_FAVORITE;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + MOBILEHOME_FAVORITE;
        }
    }

    /**
     * No slots.
     */
    public static String GetPopular() {
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + GET_POPULAR;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + GET_POPULAR;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + GET_POPULAR;
        }
    }

    /**
     * One slot, pkg_id.
     */
    public static String GetNewRelease() {
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + GET_NEW_RELEASE;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + GET_NEW_RELEASE;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + GET_NEW_RELEASE;
        }
    }

    /**
     * No slots.
     */
    public static String GetReadUsual() {
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + GET_READ_USUAL;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + GET_READ_USUAL;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + GET_READ_USUAL;
        }
    }

    /**
     * One slot, third_party_user_name.
     */
    public static String GetHomeData() {
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + GET_HOME_DATA;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + GET_HOME_DATA;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + GET_HOME_DATA;
        }
    }

    /**
     * Two slots, keyword then page.
     */
    public static String GetBookSearchResult() {
        if (isTest()) {
            return AR_BOOKCASE_DOMAIN_TESTING_API_V1 + GET_BOOK_SEARCH_RESULT;
        } else if (isStage()) {
            return AR_BOOKCASE_DOMAIN_STAGING_API_V1_HTTPS + GET_BOOK_SEARCH_RESULT;
        } else {
            return AR_BOOKCASE_DOMAIN_PRODUCTION_API_V1 + GET_BOOK_SEARCH_RESULT;
        }
    }

    /**
     * Six slots on the LBS hosts, ending with latlng.
     */
    public static String GetLBSLoginFromEdu() {
        if (isTest()) {
            return LBS_LOGIN_DOMAIN_TESTING + LBS_LOGIN_FROM_EDU;
        } else if (isStage()) {
            return LBS_LOGIN_DOMAIN_STAGING_HTTPS + LBS_LOGIN_FROM_EDU;
        } else {
            return LBS_LOGIN_DOMAIN_PRODUCTION + LBS_LOGIN_FROM_EDU;
        }
    }

    /**
     * Eight slots, the six device and location values, then otp, then username.
     */
    public static String GetLBSLoginFromTpu() {
        if (isTest()) {
            return LBS_LOGIN_DOMAIN_TESTING + LBS_LOGIN_FROM_TPU;
        } else if (isStage()) {
            return LBS_LOGIN_DOMAIN_STAGING_HTTPS + LBS_LOGIN_FROM_TPU;
        } else {
            return LBS_LOGIN_DOMAIN_PRODUCTION + LBS_LOGIN_FROM_TPU;
        }
    }

    /**
     * One slot, sessionKey; it uses the LBS hosts even though the path is not a login.
     */
    public static String GetReadingAnalysis() {
        if (isTest()) {
            return LBS_LOGIN_DOMAIN_TESTING + GET_READING_ANALYSIS;
        } else if (isStage()) {
            return LBS_LOGIN_DOMAIN_STAGING_HTTPS + GET_READING_ANALYSIS;
        } else {
            return LBS_LOGIN_DOMAIN_PRODUCTION + GET_READING_ANALYSIS;
        }
    }

    /**
     * The test and stage hosts are string literals written here rather than shared constants, so
     * editing the constants above does not change them; the test literal uses http, and the stage
     * literal names port 8443 explicitly.
     */
    public static String SendPrivacyStatementConfirmLog() {
        if (isTest()) {
            return "http://store2.lab.devhub.example/" + SEND_PRIVACY_STATEMENT_CONFIRM_LOG;
        } else if (isStage()) {
            return "https://store2.devhub.example:8443/" + SEND_PRIVACY_STATEMENT_CONFIRM_LOG;
        } else {
            return PRODUCTION_DOMAIN_WITH_BOOKSTORE_API + SEND_PRIVACY_STATEMENT_CONFIRM_LOG;
        }
    }

    /**
     * All three hosts are literals inside the method; the result takes two slots, token1 then
     * token2.
     */
    public static String getSummary() {
        if (isTest()) {
            return "https://book.lab.bookshop.example/" + GET_SUMMARY;
        } else if (isStage()) {
            return "https://book.uat.bookshop.example/" + GET_SUMMARY;
        } else {
            return "https://www.bookshop.example/" + GET_SUMMARY;
        }
    }

    /**
     * Two slots, sessionKey then book_id, on the feedapi/ base.
     */
    public static String getTtsAudio() {
        if (isTest()) {
            return TESTING_DOMAIN_WITH_FEED_API + GET_TTS_AUDIO;
        } else if (isStage()) {
            return STAGING_DOMAIN_WITH_FEED_API_HTTPS + GET_TTS_AUDIO;
        } else {
            return PRODUCTION_DOMAIN_WITH_FEED_API + GET_TTS_AUDIO;
        }
    }

    /**
     * No slots; it uses the same three literal hosts as getSummary, so changing a host means
     * editing both methods.
     */
    public static String getHamikoInfo() {
         if (isTest()) {
             return "https://book.lab.bookshop.example/" + GET_HAMIKO;
         } else if (isStage()) {
             return "https://book.uat.bookshop.example/" + GET_HAMIKO;
         } else {
             return "https://www.bookshop.example/" + GET_HAMIKO;
         }
    }
}
