/*
 * Keeps server-supplied settings and links as public fields, each paired with a getter that
 * returns the stored value unchanged. Nothing is parsed, validated or derived here. A field that
 * was never filled keeps the Java default: null for Strings, 0 for int and long, 0.0f for float
 * and false for boolean. Because the fields are public, callers can read or overwrite them
 * directly as well as through the getters, and both paths see the same value.
 */
package com.cyvoria.eReader.server.data;

// 取得server端各項設定值及連結
public class ServerPreference {
    /**
     * min and latest are floats, so any comparison between them or against another number happens
     * in callers using float arithmetic. Both read 0.0f when no value was stored.
     */
    public float min;
    public float latest;
    /**
     * The explicit false matches the Java default, so isTts cannot tell an absent value from a
     * stored false.
     */
    public boolean tts = false;
    public boolean externalLink;
    public boolean jsa;
    public boolean autologin;
    /**
     * The notification_* values stay raw Strings. getNotificationDay and the related getters
     * return them without parsing, so a missing value comes back as null, not as an empty string.
     */
    public String notification_day;
    public String notification_link;
    public String notification_version;
    public String notification_word;
    public String notification_pushword;
    public String noti_dia_version;
    /**
     * Start and end are plain longs with no ordering check between them. An absent value reads as
     * 0.
     */
    public long noti_dia_starttime;
    public long noti_dia_endtime;
    public String noti_dia_pushtitle;//推播訊息標題
    public String noti_dia_pushnote;
    public int noti_dia_pushclick;//推播點擊次數
    public String noti_dia_dialog_note_user;
    public String noti_dia_dialog_note_guest;
    public String promotion_target_url;
    public String promotion_dialog_text;
    public int noti_dia_dialog_click;//對話框點擊次數
    public int noti_dia_mission_click;
    public String noti_dia_dialog_note_login;
    public String noti_dia_dialog_url;//對話框連接位置
    public String introvid;
    public String password;
    public String storeurl;
    public String saleurl;
    public String searchurl;
    public String termsurl;
    public String devicelimiturl;
    public String faqurl;
    public String ar_booklist;
    /**
     * dl_history_size and privacy_declarant read 0 when never set, so callers cannot tell a stored
     * zero from a missing value.
     */
    public int dl_history_size;
    public int privacy_declarant;
    public String setting_company_name;

    /**
     * Returns 0.0f if min was never assigned; the same default applies to getLatest.
     */
    public float getMin() {
        return this.min;
    }

    public float getLatest() {
        return this.latest;
    }

    public boolean isTts() {
        return this.tts;
    }

    public boolean isExternalLink() {
        return this.externalLink;
    }

    public boolean isJsa() {
        return this.jsa;
    }

    public String getIntrovid() {
        return this.introvid;
    }

    public String getPassword() {
        return this.password;
    }

    public String getStoreurl() {
        return this.storeurl;
    }

    public String getSaleurl() {
        return this.saleurl;
    }

    public String getDevicelimiturl(){
        return this.devicelimiturl;
    }

    public String getSearchurl() {
        return searchurl;
    }

    public String getTermsurl() {
        return termsurl;
    }

    public String getNotificationDay() {
        return notification_day;
    }

    public String getNotificationLink() {
        return notification_link;
    }

    public String getNotificationVersion() {
        return notification_version;
    }

    public String getNotificationWord() {
        return notification_word;
    }

    public String getNotificationPushword() {
        return notification_pushword;
    }

    public String getNoti_dia_version() {
        return noti_dia_version;
    }

    public long getNoti_dia_starttime() {
        return noti_dia_starttime;
    }

    public long getNoti_dia_endtime() {
        return noti_dia_endtime;
    }

    public String getNoti_dia_pushtitle() {
        return noti_dia_pushtitle;
    }

    public String getNoti_dia_pushnote() {
        return noti_dia_pushnote;
    }

    public int getNoti_dia_pushclick() {
        return noti_dia_pushclick;
    }

    public String getNoti_dia_dialog_note_user() {
        return noti_dia_dialog_note_user;
    }

    public String getNoti_dia_dialog_note_guest() {
        return noti_dia_dialog_note_guest;
    }

    public int getNoti_dia_dialog_click() {
        return noti_dia_dialog_click;
    }

    public int getNoti_dia_mission_click() {
        return noti_dia_mission_click;
    }

    public String getNoti_dia_dialog_url() {
        return noti_dia_dialog_url;
    }

    public String getNoti_dia_dialog_note_login() {
        return noti_dia_dialog_note_login;
    }

    public String getFaqUrl() {
        return faqurl;
    }

    public String getArBookList() {
        return ar_booklist;
    }

    public int getDlHistorySize(){
        return dl_history_size;
    }

    public int getPrivacyDeclarant() {
        return privacy_declarant;
    }

    public String getSettingCompanyName() {
        return setting_company_name;
    }

    /**
     * Returns false whenever autologin was never assigned, the same as an explicit false.
     */
    public boolean isAutologin() {
        return autologin;
    }

    public String getPromotion_target_url(){
        return promotion_target_url;
    }

    public String getPromotion_dialog_text(){
        return promotion_dialog_text;
    }
}
