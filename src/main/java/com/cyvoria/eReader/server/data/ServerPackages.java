/*
 * Wraps the package list reply: a result code and msisdn as Strings, a list of ServerPackage, a
 * ServerTickets object, a last-bought value, an int day count, and a rent-history flag. Every
 * field is public and also has plain accessors, with no logic between them.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerPackages {
    /**
     * resultCode is a String here, unlike the int code used by the mission reply classes, so
     * comparisons must be done on text.
     */
    public String resultCode;
    public String msisdn;
    /**
     * getPackages returns this list itself; it may be null, and changes by a caller change this
     * object.
     */
    public List<ServerPackage> packages;
    public ServerTickets tickets;
    /**
     * last_time_bought_book is kept as text and days_show_new_book as an int; nothing here
     * combines them, so any date arithmetic between them happens elsewhere.
     */
    public String last_time_bought_book;
    public int days_show_new_book;
    /**
     * The getter isRentHistory shares the field's name, and the setter drops the prefix as
     * setRentHistory.
     */
    public boolean isRentHistory;


    public boolean isRentHistory() {
        return isRentHistory;
    }

    public void setRentHistory(boolean rentHistory) {
        isRentHistory = rentHistory;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public List<ServerPackage> getPackages() {
        return packages;
    }

    public void setPackages(List<ServerPackage> packages) {
        this.packages = packages;
    }

    public ServerTickets getTickets() {
        return tickets;
    }

    public void setTickets(ServerTickets tickets) {
        this.tickets = tickets;
    }

    public String getLast_time_bought_book() {
        return last_time_bought_book;
    }

    public void setLast_time_bought_book(String last_time_bought_book) {
        this.last_time_bought_book = last_time_bought_book;
    }

    public int getDays_show_new_book() {
        return days_show_new_book;
    }

    public void setDays_show_new_book(int days_show_new_book) {
        this.days_show_new_book = days_show_new_book;
    }
}
