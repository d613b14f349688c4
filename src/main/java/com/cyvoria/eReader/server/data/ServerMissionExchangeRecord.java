/*
 * Carries a list of exchange records together with a numeric code and message. Each RecordData
 * holds an item name, a creation time as text and an int point count, and the class only stores
 * and returns these values.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerMissionExchangeRecord {

    private int code;
    private String msg;
    /**
     * This may be null; getData hands back this exact list, so edits by a caller change this
     * object's contents.
     */
    private List<RecordData> data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<RecordData> getData() {
        return data;
    }


    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setData(List<RecordData> data) {
        this.data = data;
    }

    /**
     * RecordData is a non-static inner class, so constructing it with new requires an enclosing
     * ServerMissionExchangeRecord instance.
     */
    public class RecordData {

        private String item_name;
        private String created_at;
        /**
         * An unset value reads as 0, so a 0 from the reply looks the same as a missing one.
         */
        private int points;

        public String getItem_name() {
            return item_name;
        }

        public String getCreated_at() {
            return created_at;
        }

        public int getPoints() {
            return points;
        }


        public void setItem_name(String item_name) {
            this.item_name = item_name;
        }

        public void setCreated_at(String created_at) {
            this.created_at = created_at;
        }

        public void setPoints(int points) {
            this.points = points;
        }
    }
}
