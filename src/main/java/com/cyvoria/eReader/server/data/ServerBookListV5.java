/*
 * Holds a paged book-list response read by Gson, with the books directly in book_lists rather than
 * nested as in ServerBookList, and every count and index as a string. Totals appear twice, once at
 * top level and once inside the object read from the default key; the class keeps them as separate
 * values and never reconciles them.
 */
package com.cyvoria.eReader.server.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServerBookListV5 {

    private String resultCode;
    private String startIndex;
    private String maxResult;
    private List<String> category;
    private String lastUpdate;
    /**
     * Here pkg is a plain string, unlike the ServerPkg object in ServerBookList, so the two
     * classes read this key into different types.
     */
    private String pkg;
    private String totalBook;
    private String totalPage;
    /**
     * The JSON key default is a Java keyword, so the annotation binds it to mDefault.
     */
    @SerializedName("default")
    private defaultObj mDefault;
    private List<ServerBook> book_lists;
    private String msisdn;
    private String platform;

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(String startIndex) {
        this.startIndex = startIndex;
    }

    public String getMaxResult() {
        return maxResult;
    }

    public void setMaxResult(String maxResult) {
        this.maxResult = maxResult;
    }

    public List<String> getCategory() {
        return category;
    }

    public void setCategory(List<String> category) {
        this.category = category;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getTotalBook() {
        return totalBook;
    }

    public void setTotalBook(String totalBook) {
        this.totalBook = totalBook;
    }

    public String getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(String totalPage) {
        this.totalPage = totalPage;
    }

    public defaultObj getDefault() {
        return mDefault;
    }

    public void setDefault(defaultObj mDefault) {
        this.mDefault = mDefault;
    }

    public List<ServerBook> getBook_lists() {
        return book_lists;
    }

    public void setBook_lists(List<ServerBook> book_lists) {
        this.book_lists = book_lists;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * Non-static inner class, so new defaultObj() needs an enclosing ServerBookListV5; its two
     * fields are independent of the outer totalBook and totalPage.
     */
    public class defaultObj {
        public String totalBook;
        public String totalPage;
    }


}
