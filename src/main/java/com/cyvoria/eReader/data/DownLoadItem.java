/*
 * Holds the state of one download queue entry in public mutable fields. These cover where the file
 * comes from and where it goes, which book or chapter it belongs to, and its queue and progress
 * values.
 */
package com.cyvoria.eReader.data;

public class DownLoadItem {
    public int _id;
    public String userId;

    public String bookId;
    public String chapterId;
    public String chapter;

    public String cacheFilePath = "";
    public String saveFilePath = "";
    /**
     * Defaults to the text "url", while both file paths default to "", so an unset url is not
     * empty.
     */
    public String url = "url";
    public String urlFileName;
    public String fileName;
    public String itemId;
    public String packageId;
    public String notes;
    public String orderId;
    public String bookName;
    public int rank;

    public int queueType;
    public int queueState;
    public int downloadType;
    /**
     * Unlike isTrial and isEDM, this Boolean has no default and starts as null. Unboxing it in a
     * condition before it is set throws NullPointerException.
     */
    public Boolean isDownloadAll;
    public Boolean isTrial = false;
    public Boolean isEDM = false;
    public int downloadState;
    public int format;

    public float queueProgress;
    public int articleType;
    public String articleBookId;
    public int fileSize;
    public int orderType;
    public int shelftype;
    public int pageNo;

    public boolean isCollectArticle = false;
    public boolean isRealTime;
    public String special_reader;
}
