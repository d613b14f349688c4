package com.cyvoria.eReader;

public class BuildFlag {
	/** 紀錄APP 主要行為 */
	public static final boolean OPEN_COMMUNICATION_LOG = false;

    /** 紀錄檢查SQL執行 */
	public static final boolean OPEN_DETAIL_SQL_LOG = false;
	/**
	 * Compile-time constants: code guarded by these false flags is left out of the build.
	 */
	public static final boolean openDetailLog = false;
	/** LOG 記憶體資訊 */
	public static final boolean OPEN_MEMORY_LOG = false;
	/** LOG 下載器 */
	public static final boolean OPEN_DOWNLOADER_LOG_HTTP_HEADER = false;
	/** LOG 圖片下載器 */
	public static final boolean OPEN_IMAGELOADER_LOG = false;
	/** LOG 圖片下載器 log http header */
	public static final boolean OPEN_IMAGELOADER_LOG_HTTP_HEADER = false;
	public static final boolean OPEN_DRAW_PDF_VIEW = false;
	public static final boolean OPEN_ACTIVITY_STATE_LOG = false;
	/** Test login screen instead of the real one; off in every build. */
	public static final boolean OEPN_FAKE_LOGIN = false;
	public static final boolean OPEN_FRAGMENT_STATE_LOG = false;
	/** THIRD PARTY */
	public static final boolean PICASSO_DEBUG = false;

    // 紀錄每個request時間
	public static final boolean OPEN_REQUEST_TIME_LOG = false;

    // Firebase Analytics
	public static final boolean USE_FIREBASE_ANALYTICS = true;

    /**
     * Non-final flags can be switched at runtime, unlike the constants above.
     */
    public static boolean openLog = false;

    /**
     * 是否自動把asset底下的檔案copy到sdcard
     */
    public static boolean IS_AUTO_COPY_FILE = false;
    /**
     * These runtime switches default to off except AR support.
     */
    public static boolean OPEN_CP_READER = false;

    public static boolean IS_DEMO_LIMIT_ON = false;
    public static boolean SUPPORT_AR = true;
    /**
     * 是否開啟新的 PDF Viewer
     */
    public static boolean OPEN_NEW_PDF_READER = false;
    public static boolean OPEN_SYNC_PUSH_LIST_MSG = false;
    public static boolean OPEN_PRINT_SYNC_BOOK_LIST_MSG = false;
}
