/*
 * Describes one text selection or highlight: character offsets, the selected text, color, note,
 * record id, chapter and reading percentages. setObj and toObjString read and write a ";;"-joined
 * string of start, end, text and color. toArrayString writes a bracketed list of the quoted
 * offsets, color and id. Marking a highlight for deletion replaces its color with the "delete"
 * marker.
 */
package com.cyvoria.eReader.viewer.newepub;

public class SelectionObj {
    /**
     * -1 marks "not set" here, as it does for _id, percent and percentInChapter.
     */
    private int position = -1;
    private int startOffset = 0;
    private int endOffset = 0;
    private String text = "";
    private String note = "";
    private String color = "#aabbcc";
    private String delColor = "delete";
    /**
     * The same separator is used both to split in setObj and to join in toObjString.
     */
    private String separator = ";;";
    private long _id = -1;

    private String chapter = "";
    private double percent = -1;
    private double percentInChapter = -1;

    public SelectionObj() {}
    public SelectionObj(int position) {
        this.position = position;
    }

    /**
     * Needs at least three fields: "12;;30;;hello;;#ffcc00" sets offsets 12 and 30, text "hello"
     * and that color. With fewer fields nothing changes, a missing or empty fourth field keeps the
     * current color, and a non-numeric offset throws NumberFormatException.
     */
    public void setObj(String text ) {
        String[] arObj =  text.split(separator);
        if(arObj.length >= 3) {
            startOffset = Integer.valueOf(arObj[0]);
            endOffset = Integer.valueOf(arObj[1]);
            this.text = arObj[2];
            if(arObj.length > 3) {
                if(arObj[3] != null && !arObj[3].equals("")) {
                    color = arObj[3];
                }
            }
        }
    }

    /**
     * Offsets 12 and 30, text "hello" and the default color give "12;;30;;hello;;#aabbcc", which
     * setObj reads back; the note and id are not included.
     */
    public String toObjString() {
        return "" + startOffset + separator + endOffset + separator + text+ separator + color;
    }

    /**
     * An unsaved selection at offsets 12 to 30 with the default color gives "['12', '30',
     * '#aabbcc', '-1']".
     */
    public String toArrayString() {
        return "['" + startOffset + "'"+", '" + endOffset+ "'"+", '"+color+"'"+", '"+_id+"']";
    }

    /**
     * Afterwards getColor returns the same value as getDelColor, which callers can compare
     * against.
     */
    public void setIsDelHighLight() {
        color = delColor;
    }

    public String getDelColor() {
        return delColor;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String whereIsNoteSaved) {
        this.note = whereIsNoteSaved;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getSeparator() {
        return separator;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public double getPercent() {
        return percent;
    }

    public void setPercent(double percent) {
        this.percent = percent;
    }

    public double getPercentInChapter() {
        return percentInChapter;
    }

    public void setPercentInChapter(double percentInChapter) {
        this.percentInChapter = percentInChapter;
    }

    public long getId() {
        return _id;
    }

    public void setId(long id) {
        this._id = id;
    }
}
