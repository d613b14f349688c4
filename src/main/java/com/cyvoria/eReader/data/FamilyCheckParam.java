/*
 * Carries four string values for a family check, with camelCase getters over snake_case fields and
 * no setters.
 */
package com.cyvoria.eReader.data;

public class FamilyCheckParam {
    private String family_id;
    private String member_id;
    private String session_key;
    private String check_code;

    /**
     * Does not extend MissionCommonRequestParam, so it has no token fields. Argument order is
     * family_id, member_id, session_key, check_code.
     */
    public FamilyCheckParam(String family_id, String member_id, String session_key, String check_code) {
        this.family_id = family_id;
        this.member_id = member_id;
        this.session_key = session_key;
        this.check_code = check_code;
    }

    public String getFamilyId() {return family_id;}
    public String getMemberId() {return member_id;}
    public String getSessionKey() {return session_key;}
    public String getCheckCode() {return check_code;}
}
