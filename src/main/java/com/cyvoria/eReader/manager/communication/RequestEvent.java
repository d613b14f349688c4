/*
 * Groups, as nested enums, the states that each kind of server request reports, one enum per
 * request. Most share START, END, SUCCEED and ERROR. Others add TIMEOUT, PAUSE, SESSION_FAIL or
 * TOKEN_FAIL, and a few carry states of their own. Constant order varies between enums, so
 * ordinal() positions do not line up across them.
 */
package com.cyvoria.eReader.manager.communication;

public enum RequestEvent
{
	/**
	 * The bare semicolon gives the outer enum zero constants, so it cannot be instantiated and
	 * serves only as a namespace for the nested types.
	 */
	;

	public enum GetAllBookList
	{
		START, SUCCEED, ERROR , TIMEOUT , END, PAUSE
	}

	public enum GetPushList
	{
		START, END, SUCCEED, ERROR
	}

	public enum GetAppVersion
	{
		START, END, SUCCEED, ERROR, TIMEOUT, PAUSE,SESSION_FAIL
	}

	public enum GetPreference
	{
		START, END, SUCCEED, ERROR
	}

	public enum GetBookInfo
	{
		/**
		 * DESCRIPTION is an extra state beyond the usual four and appears in no other enum here.
		 */
		START, END,ERROR,SUCCEED, DESCRIPTION
	}

	public enum OrderBookNotification
	{
		START, END, SUCCEED, ERROR
	}

	public enum DeleteOrderBookNotification
	{
		START, END, SUCCEED, ERROR
	}

	public enum FileDownload
	{
		/**
		 * END is declared before START, so ordinal order here is not lifecycle order; FAIL sits
		 * beside the more specific BOOK_ states, and the trailing comma is legal Java.
		 */
		END, START, EXTRACTING, FAIL, SUCCEED,
		BOOK_NOT_FOUNT, BOOK_DOWNLOAD_ISXML, BOOK_FILESYSTEM_ERROR,
		BOOK_NETWORK_ERROR, BOOK_START_DOWNLOAD, BOOK_EXTRACT_ERROR,
	}

	public enum GetBookList
	{
		/**
		 * Has no SUCCEED; FINISH and CONTINUE stand in its place, so code written against other
		 * enums' SUCCEED does not carry over.
		 */
		START, END, FINISH, CONTINUE, ERROR, TIMEOUT, PAUSE, SESSION_FAIL
	}

	public enum GetIDMapper
	{
		START, END, SUCCEED, ERROR
	}

	public enum GetBannerInfo
	{
		START, END, SUCCEED, ERROR
	}

	public enum GetMRPackageList
	{
		START, END, SUCCEED, ERROR, TIMEOUT, PAUSE,SESSION_FAIL,
	}
	
	public enum GetSubscription
	{
		START, END, SUCCEED, ERROR, TIMEOUT, PAUSE,SESSION_FAIL,
	}

	public enum GetTrialBook
	{
		START, END, SUCCEED, ERROR, TIMEOUT
	}

	public enum GetRecommendBook
	{
		START, END, SUCCEED, ERROR, TIMEOUT, PAUSE,SESSION_FAIL
	}

	public enum GetRecommendKeyword
	{
		START, END, SUCCEED, ERROR, TIMEOUT, PAUSE,SESSION_FAIL
	}

	/**
	 * Keeps FAILED as an outcome separate from both ERROR and TIMEOUT.
	 */
	public enum Login
	{
		START, END, SUCCEED, ERROR, TIMEOUT, FAILED
	}

	public enum GetWelecomeList
	{
		START, END, ERROR, SUCCEED
	}
	
	public enum GetRecommendArticle
	{
		START, END, SUCCEED, ERROR, TIMEOUT, PAUSE,SESSION_FAIL
	}
	
	public enum GetRecommendArticleTypes
	{
		START, END, SUCCEED, ERROR, TIMEOUT, PAUSE,SESSION_FAIL
	}
	
	public enum GetWebArticles
	{
		START, END, SUCCEED, ERROR, TIMEOUT, PAUSE,SESSION_FAIL
	}
	
	public enum GetWebArticleInteraction
	{
		/**
		 * Unlike its neighbours, this enum and EditWebArticleInteraction have no SESSION_FAIL.
		 */
		START, END, SUCCEED, ERROR, TIMEOUT, PAUSE
	}
	
	public enum EditWebArticleInteraction
	{
		START, END, SUCCEED, ERROR, TIMEOUT, PAUSE
	}
	
	public enum GetArticleContent
	{
		START, END, SUCCEED, ERROR, TIMEOUT, PAUSE,SESSION_FAIL
	}

	public enum GetWebArticleTypes
	{
		START, END, SUCCEED, ERROR, TIMEOUT, PAUSE,SESSION_FAIL
	}
	
	public enum SendReadLogToServer
	{
		START, END, SUCCEED, ERROR
	}

	public enum GetServerIP
	{
		START, END, SUCCEED, ERROR
	}

	public enum GetBookStructure
	{
		START, END, SUCCEED, ERROR
	}

	public enum GetPisReading
	{
		START, END, SUCCEED, ERROR
	}
	
	public enum GetCouponTicket
	{
		START, END, SUCCEED, ERROR, TIMEOUT
	}
	
	public enum UploadGCMToken
	{
		START, END, SUCCEED, ERROR, TIMEOUT
	}
		
	public enum GetSelectionLastest{
		START, END, SUCCEED, ERROR , TIMEOUT
	}
	
    public enum SendErrorBackToServer {
		/**
		 * The semicolon after the last constant is optional because no members follow, so removing
		 * it changes nothing.
		 */
		START, END, SUCCEED, ERROR;
	}
    
	public enum GetUserRentHistory {
		START, END, SUCCEED, ERROR, TIMEOUT, PAUSE, SESSION_FAIL;		
	}

	public enum SendVisitWebSite {
		START, END, SUCCEED, ERROR, TIMEOUT, PAUSE, SESSION_FAIL;
	}

	public enum SessionKey2OTP {
		START, END, SUCCEED, ERROR, TIMEOUT, PAUSE,SESSION_FAIL;
	}

	public enum OTP2SessionKey {
		START, END, SUCCEED, ERROR, TIMEOUT, PAUSE,SESSION_FAIL;
	}

	public enum PisPostBookInfo {
		START, END, SUCCEED, ERROR, TIMEOUT, PAUSE;
	}

	public enum PisPutBookInfo {
		START, END, SUCCEED, ERROR, TIMEOUT, PAUSE;
	}

	public enum PisPostUserUpgrade {
		/**
		 * The only Pis-prefixed enum with SESSION_FAIL; the post and put book-info enums stop at
		 * PAUSE.
		 */
		START, END, SUCCEED, ERROR, TIMEOUT, PAUSE, SESSION_FAIL;
	}
	//單次下載書籍
	public enum GetSingleBookV5 {
		START, END, SUCCEED, ERROR;
	}
	//用戶下載記錄
	public enum GetUserDownloadRecordV5 {
		START, END, SUCCEED, ERROR;
	}
	//購買推薦書籍
	public enum GetUserBuyRecommendV5 {
		START, END, SUCCEED, ERROR;
	}
	//取得最新活動
	public enum GetBannerArticlePackageV5 {
		START, END, SUCCEED, ERROR;
	}

	public enum GetMissionAuthTokenV5 {
		START, END, SUCCEED, ERROR;
	}
	//登出取得權杖
	public enum GetMissionLogoutV5 {
		/**
		 * The mission enums from here through GetMissionExchangeRecordV5 add TOKEN_FAIL, and none
		 * of them has TIMEOUT or SESSION_FAIL.
		 */
		START, END, SUCCEED, ERROR, TOKEN_FAIL;
	}
	//取得目前點數
	public enum GetMissionPointV5 {
		START, END, SUCCEED, ERROR, TOKEN_FAIL;
	}
	//檢查用戶活動狀態
	public enum GetMissionActivityV5 {
		START, END, SUCCEED, ERROR, TOKEN_FAIL;
	}

	// 取得最新活動內容
	public enum GetMissionActivityContentV5 {
		START, END, SUCCEED, ERROR, TOKEN_FAIL;
	}

	// 每日完成簽到
	public enum GetMissionSignInV5 {
		START, END, SUCCEED, ERROR, TOKEN_FAIL;
	}

	//取得待領獎品
	public enum GetMissionAwardsV5 {
		START, END, SUCCEED, ERROR, TOKEN_FAIL;
	}
	//下載動態條碼
	public enum GetMissionExchangeV5 {
		START, END, SUCCEED, ERROR, TOKEN_FAIL;
	}
	// 兌換獎品
	public enum GetMissionDoExchangeV5 {
		START, END, SUCCEED, ERROR, TOKEN_FAIL;
	}
	// 取得兌換紀錄
	public enum GetMissionExchangeRecordV5 {
		START, END, SUCCEED, ERROR, TOKEN_FAIL;
	}
	//將推播點擊紀錄傳至後台
	public enum SetPushClickLogV5 {
		START, END, SUCCEED, ERROR;
	}

	public enum GetMissionOTPV5 {
		/**
		 * Unlike the mission enums above it, this one has no TOKEN_FAIL.
		 */
		START, END, SUCCEED, ERROR;
	}

	public enum GetBlogCategoriesV5 {
		START, END, SUCCEED, ERROR;
	}
	//查詢指定類型文章
	public enum GetBlogCategoryDataV5 {
		START, END, SUCCEED, ERROR;
	}
	//書籍下載紀錄
	public enum SendUserDownloadLogV5 {
		START, END, SUCCEED, ERROR;
	}
	//建議購買書籍
	public enum GetSuggestBooksV5 {
		START, END, SUCCEED, ERROR;
	}

	public enum GetAudioPkgCategoryV5 {
		START, END, SUCCEED, ERROR;
	}
	//音頻目錄下全部書籍
	public enum GetAudioBookListV5 {
		START, END, SUCCEED, ERROR;
	}

	public enum GetAudioInfoV5 {
		START, END, SUCCEED, ERROR;
	}
	//世界書日上傳用戶位置
	public enum SendWorldWookDayUserLocationV5 {
		START, END, SUCCEED, ERROR;
	}
	//Cookie推播日誌
	public enum SendCookieClickLogV5 {
		START, END, SUCCEED, ERROR;
	}

	//v5 Recommender
	public enum GetRecommenderV5 {
		START, END, SUCCEED, ERROR;
	}

	//omia
	public enum GetOMIAEventArticle {
		/**
		 * From here to the end, each enum carries only START, END, SUCCEED and ERROR.
		 */
		START, END, SUCCEED, ERROR;
	}

    //omia
    public enum GetOMIAEventArticleRecommend {
        START, END, SUCCEED, ERROR;
    }

    public enum GetSummary {
        START, END, SUCCEED, ERROR;
    }

    public enum GetHomeModeData {
        /**
         * Appending new constants at the end of an enum keeps the existing ordinal() values
         * unchanged.
         */
        START, END, SUCCEED, ERROR;
    }


}
