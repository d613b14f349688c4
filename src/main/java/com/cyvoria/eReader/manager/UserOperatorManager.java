/*
 * Keeps in memory, for as long as the process lives, the last screen size, control panel, shelf
 * type and ordering. It also holds the current category ids and cached series books for the cloud
 * book, cloud MR and carry shelves. One lazily created instance is shared, and callers read and
 * write each value through plain getters and setters. cleanUserOperator resets the shelf and
 * category state but keeps the screen size and panel.
 */
package com.cyvoria.eReader.manager;

import com.cyvoria.eReader.data.SeriesBooks;
import com.cyvoria.eReader.manager.UserPreferencesManager.ShelfMode;
import com.cyvoria.eReader.manager.UserPreferencesManager.ShelfType;

public class UserOperatorManager {
    private static UserOperatorManager mOperatorInstance = null;

    /**
     * Creation is synchronized on the class, so two threads cannot build separate instances; the
     * getters and setters take no lock.
     */
    public static synchronized UserOperatorManager getInst() {
        if (mOperatorInstance == null) {
            mOperatorInstance = new UserOperatorManager();
        }
        return mOperatorInstance;
    }


    private String LastScreenSize;
    private ControlPanel lastControlPanel;
    private ShelfType LastShelfType;
    /**
     * The order type is stored as a ShelfMode value.
     */
    private ShelfMode LastOrderType;
    private String CurrentCloudBookCategoryId;
    private String CurrentCloudMRCategoryId;



    /**
     * Cached series results for each shelf; they stay until they are replaced through a setter or
     * cleared by cleanUserOperator.
     */
    private SeriesBooks CloudMRSeriesBooks;
    private SeriesBooks CloudBookSeriesBooks;
    private SeriesBooks CarrySeriesBooks;
    private String CurrentCarrySystemCategoryId;
    private String currentCarryReadTemeCategoryId;

    private UserOperatorManager() {
    }

    public String getLastScreenSize() {
        return LastScreenSize;
    }

    public void setLastScreenSize(String lastScreenSize) {
        LastScreenSize = lastScreenSize;
    }

    public ControlPanel getLastControlPanel() {
        return lastControlPanel;
    }

    public void setLastControlPanel(ControlPanel lastControlPanel) {
        this.lastControlPanel = lastControlPanel;
    }

    public ShelfType getLastShelfType() {
        return LastShelfType;
    }

    public void setLastShelfType(ShelfType lastShelfType) {
        LastShelfType = lastShelfType;
    }

    public ShelfMode getLastOrderType() {
        return LastOrderType;
    }

    public void setLastOrderType(ShelfMode lastOrderType) {
        LastOrderType = lastOrderType;
    }

    public String getCurrentCloudBookCategoryId() {
        return CurrentCloudBookCategoryId;
    }

    public void setCurrentCloudBookCategoryId(String currentCloudBookCategoryId) {
        CurrentCloudBookCategoryId = currentCloudBookCategoryId;
    }

    public String getCurrentCloudMRCategoryId() {
        return CurrentCloudMRCategoryId;
    }

    public void setCurrentCloudMRCategoryId(String currentCloudMRCategoryId) {
        CurrentCloudMRCategoryId = currentCloudMRCategoryId;
    }

    public SeriesBooks getCloudMRSeriesBooks() {
        return CloudMRSeriesBooks;
    }

    public void setCloudMRSeriesBooks(SeriesBooks cloudMRSeriesBooks) {
        CloudMRSeriesBooks = cloudMRSeriesBooks;
    }

    public SeriesBooks getCloudBookSeriesBooks() {
        return CloudBookSeriesBooks;
    }

    public void setCloudBookSeriesBooks(SeriesBooks cloudBookSeriesBooks) {
        CloudBookSeriesBooks = cloudBookSeriesBooks;
    }

    public SeriesBooks getCarrySeriesBooks() {
        return CarrySeriesBooks;
    }

    public void setCarrySeriesBooks(SeriesBooks carrySeriesBooks) {
        CarrySeriesBooks = carrySeriesBooks;
    }

    public String getCurrentCarrySystemCategoryId() {
        return CurrentCarrySystemCategoryId;
    }

    public void setCurrentCarrySystemCategoryId(String currentCarrySystemCategoryId) {
        CurrentCarrySystemCategoryId = currentCarrySystemCategoryId;
    }

    public String getCurrentCarryReadTemeCategoryId() {
        return currentCarryReadTemeCategoryId;
    }

    public void setCurrentCarryReadTemeCategoryId(String currentCarryReadTemeCategoryId) {
        this.currentCarryReadTemeCategoryId = currentCarryReadTemeCategoryId;
    }

    /**
     * Sets nine of the eleven fields to null; the last screen size and the last control panel are
     * kept and survive a clean.
     */
    public void cleanUserOperator() {
        setLastOrderType(null);
        setLastShelfType(null);
        setCurrentCloudBookCategoryId(null);
        setCurrentCloudMRCategoryId(null);
        setCloudMRSeriesBooks(null);
        setCloudBookSeriesBooks(null);
        setCarrySeriesBooks(null);
        setCurrentCarrySystemCategoryId(null);
        setCurrentCarryReadTemeCategoryId(null);
    }

    /**
     * The panels that can be stored as the last control panel; in this class only that field uses
     * the enum.
     */
    public enum ControlPanel {
        CloudShelfPanel,
        DownloadPanel,
        CarryShelfPanel,
        SearchPanel,
        ToolPanel
    }
}
