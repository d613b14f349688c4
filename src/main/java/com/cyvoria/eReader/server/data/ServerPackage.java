/*
 * Describes one package that the reply lists for the user: identifiers, names, several date values
 * kept as Strings, titles, background image values, family membership and flags. The fields are
 * public and each also has a getter and setter, so both routes read and write the same values. The
 * class performs no parsing, validation or defaulting.
 */
package com.cyvoria.eReader.server.data;

/**
 * 我的主页 购买书籍获得的服务器上面的信息
 */

public class ServerPackage {
    /**
     * All fields are public, so callers can skip the accessors; the accessors add no logic and
     * change nothing on the way in or out.
     */
    public String pkgid;
    public String pkg_name;
    public String type;
    /**
     * Each date appears as a plain field and a _t variant, all stored as Strings; nothing here
     * parses them or keeps each pair consistent, so callers must handle format and null.
     */
    public String enddate;
    public String enddate_t;
    public String lastdate;
    public String lastdate_t;
    public String startdate_t;
    /**
     * Even the show_ values are Strings rather than booleans, so a caller has to compare the text
     * to decide anything.
     */
    public String show_subcategory;
    public String show_publish_time;
    public String planid;
    public String plan_name;
    public String main_title;
    public String sub_title;
    public String background_phone;
    public String background_pad;
    public String id;
    /**
     * isNewPackage is both the field name and the getter name, which Java allows; the setter is
     * setNewPackage, without the is prefix.
     */
    public boolean isNewPackage;
    public String startdate;
    public String item_type;
    /**
     * The accessors for the two family fields do not follow the field names: is_family uses
     * getIsFamily and setIsFamily, and family_id pairs getFamilyId with setFamily_id. A search by
     * field name misses them.
     */
    public boolean is_family;
    public String family_id;


    public String getPkgid() {
        return pkgid;
    }

    public void setPkgid(String pkgid) {
        this.pkgid = pkgid;
    }

    public String getPkg_name() {
        return pkg_name;
    }

    public void setPkg_name(String pkg_name) {
        this.pkg_name = pkg_name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEnddate() {
        return enddate;
    }

    public void setEnddate(String enddate) {
        this.enddate = enddate;
    }

    public String getEnddate_t() {
        return enddate_t;
    }

    public void setEnddate_t(String enddate_t) {
        this.enddate_t = enddate_t;
    }

    public String getLastdate() {
        return lastdate;
    }

    public void setLastdate(String lastdate) {
        this.lastdate = lastdate;
    }

    public String getLastdate_t() {
        return lastdate_t;
    }

    public void setLastdate_t(String lastdate_t) {
        this.lastdate_t = lastdate_t;
    }

    public String getStartdate_t() {
        return startdate_t;
    }

    public void setStartdate_t(String startdate_t) {
        this.startdate_t = startdate_t;
    }

    public String getShow_subcategory() {
        return show_subcategory;
    }

    public void setShow_subcategory(String show_subcategory) {
        this.show_subcategory = show_subcategory;
    }

    public String getShow_publish_time() {
        return show_publish_time;
    }

    public void setShow_publish_time(String show_publish_time) {
        this.show_publish_time = show_publish_time;
    }

    public String getPlanid() {
        return planid;
    }

    public void setPlanid(String planid) {
        this.planid = planid;
    }

    public String getPlan_name() {
        return plan_name;
    }

    public void setPlan_name(String plan_name) {
        this.plan_name = plan_name;
    }

    public String getMain_title() {
        return main_title;
    }

    public void setMain_title(String main_title) {
        this.main_title = main_title;
    }

    public String getSub_title() {
        return sub_title;
    }

    public void setSub_title(String sub_title) {
        this.sub_title = sub_title;
    }

    public String getBackground_phone() {
        return background_phone;
    }

    public void setBackground_phone(String background_phone) {
        this.background_phone = background_phone;
    }

    public String getBackground_pad() {
        return background_pad;
    }

    public void setBackground_pad(String background_pad) {
        this.background_pad = background_pad;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isNewPackage() {
        return isNewPackage;
    }

    public void setNewPackage(boolean newPackage) {
        isNewPackage = newPackage;
    }

    public String getStartdate() {
        return startdate;
    }

    public void setStartdate(String startdate) {
        this.startdate = startdate;
    }

    public String getItem_type() {
        return item_type;
    }

    public void setItem_type(String item_type) {
        this.item_type = item_type;
    }

    /**
     * getIsFamily returns a primitive boolean, so an unset value reads as false.
     */
    public boolean getIsFamily() {
        return is_family;
    }

    public void setIsFamily(boolean family) {
        is_family = family;
    }

    public String getFamilyId() {
        return family_id;
    }

    /**
     * The setter keeps the underscored name while its getter getFamilyId does not, so the two do
     * not form one matching name pair.
     */
    public void setFamily_id(String family_id) {
        this.family_id = family_id;
    }
}
