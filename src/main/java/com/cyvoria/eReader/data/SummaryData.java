/*
 * Immutable summary entry: an int type, a chapter number kept as a string, a title and a content
 * string, all set only by the constructor and read through getters.
 */
package com.cyvoria.eReader.data;

public class SummaryData {

    private int type;
    private String chapter_no;
    private String title;
    private String content;

    public SummaryData(int type, String chapter_no, String title, String content) {
        this.type = type;
        this.chapter_no = chapter_no;
        this.title = title;
        this.content = content;
    }


    public int getType() {
        return type;
    }

    public String getChapter_no() {
        return chapter_no;
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }
}
