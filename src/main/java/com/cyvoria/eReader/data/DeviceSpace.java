/*
 * Groups storage figures for the device and for the book and AR content on it, in public fields.
 * Most are kept as strings; only BookSize and SDStorageAvailaleSize are numeric, and they use
 * different units.
 */
package com.cyvoria.eReader.data;

public class DeviceSpace {
    public String bookSizeAll;
    public String allArFiles;
    public String arArticle;
    public String ar3dBook;
    public String arBookcase;
    public String bookSizeOneWeek;
    public String bookSizeOneMonth;
    public String bookSizeThreeMonth;
    public String bookSizeOneYear;
    public String bookcount;

    public float BookSize; // is kilo byte
    public long SDStorageAvailaleSize; // is byte
    public String areaAvailableSpace;
    public String areaUsedSpace;
}
