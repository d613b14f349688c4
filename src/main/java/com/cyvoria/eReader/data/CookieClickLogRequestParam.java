/*
 * Bundles a device id, a user agent and a member id for a cookie click log request, with the two
 * tokens passed up to MissionCommonRequestParam.
 */
package com.cyvoria.eReader.data;

public class CookieClickLogRequestParam extends MissionCommonRequestParam {
    private String uuid;
    private String user_agent;//device info
    private String member_id;

    /**
     * The three values are all strings and follow the tokens in the order uuid, user_agent,
     * member_id. Each setter replaces its value without checks.
     */
    public CookieClickLogRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String uuid, String user_agent, String member_id) {
        super(X_CSRF_TOKEN, X_AUTH_TOKEN);
        this.uuid = uuid;
        this.user_agent = user_agent;
        this.member_id = member_id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUser_agent() {
        return user_agent;
    }

    public void setUser_agent(String user_agent) {
        this.user_agent = user_agent;
    }

    public String getMember_id() {
        return member_id;
    }

    public void setMember_id(String member_id) {
        this.member_id = member_id;
    }
}
