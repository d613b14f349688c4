/*
 * Defines key strings for stored settings and tips, and a record that pairs a name and a user id
 * with five free string slots.
 */
package com.cyvoria.eReader.db.book.data;

/**
 * 设置/提示
 * */
public class Preference
{

    /**
     * Marked deprecated, so the compiler warns wherever it is used.
     */
    @Deprecated
    public static final String NAME_PUSH_MSG_STATUS = "push_msg_status";
    
    /**
     * Each constant's value is its name after the NAME_ prefix in lower case; for example,
     * NAME_OPERATION_TIPS_MODE holds "operation_tips_mode".
     */
    public static final String NAME_OPERATION_TIPS_AR_SCENE17_01 = "operation_tips_ar_scene17_01";
    public static final String NAME_OPERATION_TIPS_AR_SCENE17_02 = "operation_tips_ar_scene17_02";
    
    public static final String NAME_OPERATION_TIPS_BOOK_AR_GIRL = "operation_tips_book_ar_girl";
    public static final String NAME_OPERATION_TIPS_BOOK_LIST = "operation_tips_book_list";
    public static final String NAME_OPERATION_TIPS_BOOK_SHELF_AR = "operation_tips_book_shelf_ar";
    public static final String NAME_OPERATION_TIPS_DOWNLOAD_MANAGER = "operation_tips_download_manager";
    public static final String NAME_OPERATION_TIPS_BOOK_SHELF_DOWNLOADED = "operation_tips_book_shelf_downloaded";
    public static final String NAME_OPERATION_TIPS_BOOK_SHELF_IMPORT = "operation_tips_book_shelf_import";
    public static final String NAME_OPERATION_TIPS_AUDIO_BOOK_ALBUM = "operation_tips_audio_book_album";
    public static final String NAME_OPERATION_TIPS_BLOG = "operation_tips_blog";
    public static final String NAME_OPERATION_TIPS_MODE = "operation_tips_mode";
    public static final String NAME_OPERATION_TIPS_BOOK_INFO_AR = "operation_tips_book_info_ar";
    public static final String NAME_OPERATION_TIPS_BOOK_INFO_BOOK = "operation_tips_book_info_book";
    public static final String NAME_OPERATION_TIPS_BOOK_INFO_SERIES = "operation_tips_book_info_series";
    public static final String NAME_OPERATION_TIPS_RECOMMEND_ARTICLE = "operation_tips_recommend_article";
    public static final String NAME_OPERATION_TIPS_READER_ARTICLE = "operation_tips_reader_article";
    /**
     * The _PAD keys are distinct strings from their plain counterparts.
     */
    public static final String NAME_OPERATION_TIPS_READER_ARTICLE_PAD = "operation_tips_reader_article_pad";
    public static final String NAME_OPERATION_TIPS_READER_BOOK = "operation_tips_reader_book";
    public static final String NAME_OPERATION_TIPS_READER_BOOK_PAD = "operation_tips_reader_book_pad";

    public static final String NAME_OPERATION_TIPS_AUDIO_BOOK_PLAYER = "operation_tips_audio_book_player";

    public static final String NAME_OPERATION_TIPS_EPUB_TTS = "operation_tips_epub_tts";
    public static final String NAME_OPERATION_TIPS_UNLOGIN = "operation_tips_unlogin";
    public static final String NAME_OPERATION_TIPS_MISSION = "operation_tips_mission";

    /**
     * name is a plain field, and nothing in this class checks that it matches one of the constants
     * above.
     */
    public String name;

    /**
     * userId is also a plain string with no default, so a record can exist without a user.
     */
    public String userId;

    /**
     * data_1 to data_5 are untyped string slots; their meaning is not fixed here and depends on
     * the caller.
     */
    public String data_1;

    public String data_2;

    public String data_3;
    
    public String data_4;
    
    public String data_5;

}
