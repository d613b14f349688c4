/*
 * Holds a search keyword with a count and a text size that stay null until assigned.
 */
package com.cyvoria.eReader.db.book.data;

/**
 * 搜索关键词
 * */
public class BookSearch
{

    public Integer searchCount;

    public String keyword;

    public Integer textSize;

}
