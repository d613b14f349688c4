/*
 * Holds one recommended book. Its recommendId is private and set only by the constructor, while
 * the other fields are public and written directly.
 */
package com.cyvoria.eReader.db.book.data;

/**
 * 推荐书籍
 * 
 * */
public class RecommendBook
{

    private String recommendId;

    public String bookId;

    public String pic;

    public String title;

    public String description;

    public String name;

    public String packageId;

    public String priority;

    public String bgColor;

    public String picURL;

    public int rank = -1;

    public String startTime;

    public String endTime;

    public Boolean available;

    /**
     * picWidth, picHeight and rank start at -1, and available starts null, until assigned.
     */
    public int picWidth = -1;

    public int picHeight = -1;

    public RecommendBook(String recommendId)
    {
        this.recommendId = recommendId;
    }

    public String getRecommendId()
    {
        return recommendId;
    }
}
