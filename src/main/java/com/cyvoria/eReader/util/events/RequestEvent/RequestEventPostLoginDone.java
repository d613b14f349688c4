/*
 * Gathers the values returned by a login call into one event object. It holds a long list of
 * mostly String fields with plain getters and setters, an inner Experience holder for ticket
 * experience data, and the integer request status inherited from RequestResultEvent. Nothing here
 * parses or validates the values: whoever builds the event fills the fields, and any field that is
 * never set keeps its Java default (null or 0) or the initializer shown.
 */
package com.cyvoria.eReader.util.events.RequestEvent;

import com.cyvoria.eReader.server.data.ServerTickets;

/**
 * Because it extends RequestResultEvent, requestResultCode starts at REQUEST_FAIL, so a producer
 * has to call setRequestResultCode(REQUEST_SUCCESS). Otherwise receivers see a failure even when
 * every field below is filled.
 */
public class RequestEventPostLoginDone extends RequestResultEvent {

    /**
     * Server-side result code kept as a String. It is separate from the inherited integer
     * requestResultCode, which describes the data-layer call itself.
     */
    private String resultCode;
    private String feedVersion;
    private String sessionKey;
    private String msisdn;
    private String feedExpires;
    private String serverTimestamp;
    private String user_id;
    private String account;
    private String nickAccount;
    private String nickname;
    private String tpa;
    private String email;
    private String token;
    private String expires;
    /**
     * tpa_id and email_status are ints, so an unset value reads as 0 rather than null, unlike the
     * String fields around them.
     */
    private int tpa_id;
    private int email_status;
    private String branch_id;
    private String company_id;
    private String run_id;
    private String use_type;
    private String resultMsg;
    private String firstLogin;
    private String bn_logo;
    private String ar_service_check;
    private String ar_service_url;
    /**
     * These flags stay as raw Strings and are not converted here. Callers compare the text
     * themselves and must handle null when the server value was never set.
     */
    private String is_clear_book;
    private String is_update_book40;
    private String is_423_contest;
    private String unit_code;
    /**
     * Defaults to true, so an event whose producer never calls setPrivacy_confirm reports privacy
     * as already confirmed.
     */
    private boolean privacy_confirm = true;
    /**
     * Starts enabled (1) unless it is set. The setter below passes any int through unchanged, so
     * values other than 0 and 1 are stored as given.
     */
    private int is_chatbot_activate = 1;    //  0: disabled  1:enabled
    /**
     * Starts at 0, the opposite default to is_chatbot_activate, so book club stays disabled unless
     * the producer sets it.
     */
    private int is_bookclub_activate = 0;    //  0: disabled  1:enabled

    public int getIs_chatbot_activate() {
        return is_chatbot_activate;
    }

    public void setIs_chatbot_activate(int is_chatbot_activate) {
        this.is_chatbot_activate = is_chatbot_activate;
    }

    /**
     * Null until setExperience is called, so readers of getExperience need to check for null.
     */
    private Experience experience;

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getFeedVersion() {
        return this.feedVersion;
    }

    public void setFeedVersion(String feedVersion) {
        this.feedVersion = feedVersion;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getFeedExpires() {
        return feedExpires;
    }

    public void setFeedExpires(String feedExpires) {
        this.feedExpires = feedExpires;
    }

    public String getServerTimestamp() {
        return serverTimestamp;
    }

    public void setServerTimestamp(String serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }

    public Experience getExperience() {
        return experience;
    }

    public void setExperience(Experience experience) {
        this.experience = experience;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getNickAccount() {
        return nickAccount;
    }

    public void setNickAccount(String nickAccount) {
        this.nickAccount = nickAccount;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getTpa() {
        return tpa;
    }

    public void setTpa(String tpa) {
        this.tpa = tpa;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getTpa_id() {
        return tpa_id;
    }

    public void setTpa_id(int tpa_id) {
        this.tpa_id = tpa_id;
    }

    public int getEmail_status() {
        return email_status;
    }

    public void setEmail_status(int email_status) {
        this.email_status = email_status;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getExpires() {
        return expires;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public String getBranch_id() {
        return branch_id;
    }

    public void setBranch_id(String branch_id) {
        this.branch_id = branch_id;
    }

    public String getCompany_id() {
        return company_id;
    }

    public void setCompany_id(String company_id) {
        this.company_id = company_id;
    }

    public String getRun_id() {
        return run_id;
    }

    public void setRun_id(String run_id) {
        this.run_id = run_id;
    }

    public String getUse_type() {
        return use_type;
    }

    public void setUse_type(String use_type) {
        this.use_type = use_type;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public String getFirstLogin() {
        return firstLogin;
    }

    public void setFirstLogin(String firstLogin) {
        this.firstLogin = firstLogin;
    }

    public String getBn_logo() {
        return bn_logo;
    }

    public void setBn_logo(String bn_logo) {
        this.bn_logo = bn_logo;
    }

    public String getAr_service_check() {
        return ar_service_check;
    }

    public void setAr_service_check(String ar_service_check) {
        this.ar_service_check = ar_service_check;
    }

    public String getAr_service_url() {
        return ar_service_url;
    }

    public void setAr_service_url(String ar_service_url) {
        this.ar_service_url = ar_service_url;
    }

    public String getIs_clear_book() {
        return is_clear_book;
    }

    public void setIs_clear_book(String is_clear_book) {
        this.is_clear_book = is_clear_book;
    }

    public String getIs_update_book40() {
        return is_update_book40;
    }

    public void setIs_update_book40(String is_update_book40) {
        this.is_update_book40 = is_update_book40;
    }

    public String getIs_423_contest() {
        return is_423_contest;
    }

    public void setIs_423_contest(String is_423_contest) {
        this.is_423_contest = is_423_contest;
    }

    public String getUnit_code() {
        return unit_code;
    }

    public void setUnit_code(String unit_code) {
        this.unit_code = unit_code;
    }

    public boolean isPrivacy_confirm() {
        return privacy_confirm;
    }

    public void setPrivacy_confirm(boolean privacy_confirm) {
        this.privacy_confirm = privacy_confirm;
    }

    public int getIs_bookclub_activate() {
        return is_bookclub_activate;
    }

    public void setIs_bookclub_activate(int is_bookclub_activate) {
        this.is_bookclub_activate = is_bookclub_activate;
    }

    /**
     * A non-static inner class, so under Java rules creating one needs an enclosing event
     * instance, for example event.new Experience(). Its fields are public, so they can be set
     * directly as well as through the setters.
     */
    public class Experience {

        public ServerTickets.Exp exp;
        public String message;
        /**
         * Result code for the experience data alone, independent of the outer event's resultCode.
         */
        public String resultCode;

        public ServerTickets.Exp getExp() {
            return exp;
        }

        public void setExp(ServerTickets.Exp exp) {
            this.exp = exp;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getResultCode() {
            return resultCode;
        }

        public void setResultCode(String resultCode) {
            this.resultCode = resultCode;
        }
    }

    /**
     * Public and also wrapped by a getter and setter, so it can be read or written either way;
     * subno below follows the same pattern.
     */
    public String chtsn;

    public String getChtsn() {
        return chtsn;
    }

    public void setChtsn(String chtsn) {
        this.chtsn = chtsn;
    }

    public String subno;

    public String getSubno() {
        return subno;
    }

    public void setSubno(String subno) {
        this.subno = subno;
    }
}
