/*
 * Holds a points reply: code, msg, and a MissionPointData with member details and a list of
 * PointData entries. Each PointData gives a type, a settlement, an expiration_date as a long, and
 * expiring_points. The fields are public and also have getters and setters, so direct field writes
 * and setter calls change the same state.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerMissionPoints {

    /**
     * These fields are public, so anything can overwrite them without the setters; the getters
     * simply read whatever is there.
     */
    public int code;
    public String msg;
    public MissionPointData data;


    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public MissionPointData getData() {
        return data;
    }


    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setData(MissionPointData data) {
        this.data = data;
    }

    /**
     * This is non-static, so new MissionPointData() needs an enclosing ServerMissionPoints
     * instance.
     */
    public class MissionPointData {

        public String member_id;
        public String nickAccount;
        public String updated_at;
        /**
         * points is a list of PointData, not a number; a total would have to be summed by the
         * caller from each entry.
         */
        public List<PointData> points;


        public String getMember_id() {
            return member_id;
        }

        public String getNickAccount() {
            return nickAccount;
        }

        public String getUpdated_at() {
            return updated_at;
        }

        public List<PointData> getPoints() {
            return points;
        }

        public void setMember_id(String member_id) {
            this.member_id = member_id;
        }

        public void setNickAccount(String nickAccount) {
            this.nickAccount = nickAccount;
        }

        public void setUpdated_at(String updated_at) {
            this.updated_at = updated_at;
        }

        public void setPoints(List<PointData> points) {
            this.points = points;
        }

        /**
         * PointData sits two levels deep in non-static classes, so building one needs a
         * MissionPointData, which needs a ServerMissionPoints.
         */
        public class PointData {

            public int type;
            public int settlement;
            /**
             * This is a long while its siblings are ints; the class does no conversion, so its
             * unit and epoch are whatever the caller puts in.
             */
            public long expiration_date;
            /**
             * expiring_points and settlement are plain ints with a default of 0, and nothing
             * relates them to each other or to expiration_date.
             */
            public int expiring_points;


            public int getType() {
                return type;
            }

            public int getSettlement() {
                return settlement;
            }

            public long getExpiration_date() {
                return expiration_date;
            }

            public int getExpiring_points() {
                return expiring_points;
            }


            public void setType(int type) {
                this.type = type;
            }

            public void setSettlement(int settlement) {
                this.settlement = settlement;
            }

            public void setExpiration_date(long expiration_date) {
                this.expiration_date = expiration_date;
            }

            public void setExpiring_points(int expiring_points) {
                this.expiring_points = expiring_points;
            }
        }
    }
}
