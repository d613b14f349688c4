/*
 * Mutable holder that describes one highlight operation on an article: which article (type and
 * id), which action (one of the ACTION_TYPE_ codes 0 to 5), and an optional highlight index, color
 * and free-form string payload.
 */
package com.cyvoria.eReader.activity.article;

public class ArticleHightLightEvent {
    /**
     * Action codes stored in actionType.
     */
    public static final int ACTION_TYPE_INSERT = 0;
    public static final int ACTION_TYPE_UPDATE = 1;
    public static final int ACTION_TYPE_REMOVE = 2;
    public static final int ACTION_TYPE_GET = 3;
    public static final int ACTION_TYPE_CHANGE_COLOR = 4;
    public static final int ACTION_TYPE_RESTORE_HIGHTLIGHT = 5;

    private int articleType;
    private String articleID;
    private int actionType;
    private String highlightIndex;
    private String color;
    /**
     * A free-form string payload that is set through the constructor or setObj.
     */
    private String obj;

    /**
     * Sets only the type, id, action and payload; highlightIndex and color stay null until their
     * setters are called.
     */
    public ArticleHightLightEvent(int type, String id, int action, String object) {
	articleType = type;
	articleID = id;
	actionType = action;
	obj = object;
    }

    public int getArticleType() {
	return articleType;
    }

    public void setArticleType(int articleType) {
	this.articleType = articleType;
    }

    public String getArticleID() {
	return articleID;
    }

    public void setArticleID(String articleID) {
	this.articleID = articleID;
    }

    public int getActionType() {
	return actionType;
    }

    public void setActionType(int actionType) {
	this.actionType = actionType;
    }

    public String getObj() {
	return obj;
    }

    public void setObj(String obj) {
	this.obj = obj;
    }

    public String getHighlightIndex() {
	return highlightIndex;
    }

    public void setHighlightIndex(String highlightIndex) {
	this.highlightIndex = highlightIndex;
    }

    public String getColor() {
	return color;
    }

    public void setColor(String color) {
	this.color = color;
    }

}
