/*
 * Holds an audio stream URL with an int language, type and chapter number, all set by the
 * constructor and changeable through setters. Here the chapter number is an int, while SummaryData
 * keeps its chapter number as a string.
 */
package com.cyvoria.eReader.data;

public class TtsAudio {
    private int lang;
    private String stream_url;
    private int type;
    private int chapter_no;

    public TtsAudio(int lang, String stream_url, int type, int chapter_no){
        this.lang = lang;
        this.stream_url = stream_url;
        this.type = type;
        this.chapter_no = chapter_no;
    }

    public int getLang() {
        return lang;
    }

    public void setLang(int lang) {
        this.lang = lang;
    }

    public String getStream_url() {
        return stream_url;
    }

    public void setStream_url(String stream_url) {
        this.stream_url = stream_url;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getChapter_no() {
        return chapter_no;
    }

    public void setChapter_no(int chapter_no) {
        this.chapter_no = chapter_no;
    }
}
