/*
 * Holds one recommended article with its ids, display data, counts, timing strings, flags and
 * download state in public fields.
 */
package com.cyvoria.eReader.db.book.data;

/**
 * 推荐文章
 * 
 * */
public class RecommendArticle
{

    public String recommendId;

    public String categoryId;

    public String userId;

    public String bookId;

    public String pdfBookId;

    /**
     * chapter is a string that starts empty, unlike the int chapter in ChapterDetail.
     */
    public String chapter = "";

    public String summary;

    public String title;

    public String picURL;

    public String description;

    public String name;

    public String packageId;

    public int collectCount;

    public int readCount;

    public int likeCount;

    public String LOGO;

    public String bgColor;

    public String priority;

    public int rank = -1;

    public String startTime;

    public String endTime;

    public String clickTime;

    /**
     * available is a string here, while RecommendBook keeps it as a Boolean.
     */
    public String available;

    public Boolean isCollected;

    public Boolean isRead;

    public Boolean isLike;

    public int downloadedStatus = -1;

    public int picWidth = -1;

    public int picHeight = -1;

    /**
     * Leaves recommendId null; the public field can be assigned afterwards.
     */
    public RecommendArticle()
    {

    }

    public RecommendArticle(String recommendId)
    {
        this.recommendId = recommendId;
    }

    public String getRecommendId()
    {
        return recommendId;
    }

    /**
     * downloadState and downloadedStatus above are separate fields, and both start at -1.
     */
    public int downloadState=-1;
    
    public float downloadProgress=0;
    
    public String chapterId;
}
