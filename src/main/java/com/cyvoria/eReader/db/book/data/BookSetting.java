/*
 * Mutable set of one user's reader settings: the constructor stores only the user id, and every
 * other value is filled through setters or public fields. Text layout, PDF zoom and offset, the
 * parallel bl-prefixed layout and the colours are independent fields, and nothing here ties one to
 * another.
 */
package com.cyvoria.eReader.db.book.data;

/**
 * Reader display settings of a user: EPUB text layout, PDF zoom keeping and position, untyped-text (bl) layout, colours.
 */
public class BookSetting {
    private String userId;
    /**
     * fontSize is text while fontLevel and margin are ints; each can be set without affecting the
     * others.
     */
    private String fontSize;
    private int margin;
    private float lineHeight;
    private int font;
    private int fontLevel;
    private String linkColor;
    /**
     * Public, so it can be read and written directly as well as through getKeepPdfScale and
     * setKeepPdfScale; it starts false.
     */
    public boolean keeppdfscale;
    /**
     * The offsets and scaleRatio start at 0f, so until they are set they read as 0, not 1.
     */
    private float offsetX;
    private float offsetY;
    private float scaleRatio;
    public boolean isVertical;
    /**
     * The bl fields mirror fontLevel, font, lineHeight and isVertical as a second, separate set;
     * changing one set leaves the other as it was.
     */
    private int blFontLevel;
    private int blFont;
    private float blLineHeight;
    public boolean isBLVertical;
    /**
     * Colours are kept as strings in whatever form the caller gives; nothing here parses them.
     */
    public String backgroundColor;
    private String fontColor;

    public BookSetting(String userId) {
        // Only userId is set here. Numbers start at 0 or 0f, flags at false and strings at null
        // until their setters run.
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFontSize() {
        return fontSize;
    }

    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;
    }

    public int getMargin() {
        return margin;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public float getLineHeight() {
        return lineHeight;
    }

    public void setLineHeight(float lineHeight) {
        this.lineHeight = lineHeight;
    }

    public int getFont() {
        return font;
    }

    public void setFont(int font) {
        this.font = font;
    }

    public int getFontLevel() {
        return fontLevel;
    }

    public void setFontLevel(int fontLevel) {
        this.fontLevel = fontLevel;
    }

    public String getLinkColor() {
        return linkColor;
    }

    public void setLinkColor(String linkColor) {
        this.linkColor = linkColor;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public float getScaleRatio() {
        return scaleRatio;
    }

    public void setScaleRatio(float scaleRatio) {
        this.scaleRatio = scaleRatio;
    }

    public int getBlFontLevel() {
        return blFontLevel;
    }

    public void setBlFontLevel(int blFontLevel) {
        this.blFontLevel = blFontLevel;
    }

    public int getBlFont() {
        return blFont;
    }

    public void setBlFont(int blFont) {
        this.blFont = blFont;
    }

    public float getBlLineHeight() {
        return blLineHeight;
    }

    public void setBlLineHeight(float blLineHeight) {
        this.blLineHeight = blLineHeight;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public boolean getKeepPdfScale() {
        return keeppdfscale;
    }

    public void setKeepPdfScale(boolean keeppdfscale) {
        this.keeppdfscale = keeppdfscale;
    }

    /**
     * isVertical and isBLVertical are public too, so these accessors are not the only way to
     * change them.
     */
    public boolean isVertical() {
        return isVertical;
    }

    public void setVertical(boolean isVertical) {
        this.isVertical = isVertical;
    }

    public boolean isBLVertical() {
        return isBLVertical;
    }

    public void setBLVertical(boolean isBLVertical) {
        this.isBLVertical = isBLVertical;
    }
}
