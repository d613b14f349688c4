package com.cyvoria.eReader.data;

/**
 * A shelf or category tab: its id, name, optional subtitle, unread-tips badge count and where it came from (extra).
 */
public class BookShelfTabItem {
    public String typeId = "";
    public String typeName = "";
    public String typeSubName;
    public int tipsCount;
    private String extra;

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeSubName() {
        return typeSubName;
    }

    public void setTypeSubName(String typeSubName) {
        this.typeSubName = typeSubName;
    }

    public int getTipsCount() {
        return tipsCount;
    }

    public void setTipsCount(int tipsCount) {
        this.tipsCount = tipsCount;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
