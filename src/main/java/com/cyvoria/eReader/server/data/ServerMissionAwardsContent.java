/*
 * Holds one mission award reply: a numeric code, a message and an AwardsData payload. The payload
 * nests one InfoData and a list of ResourcesData. Every type here only stores values through plain
 * getters and setters. Nothing is checked, converted or defaulted, so any field that was never set
 * stays 0 or null.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

/**
 * The status fields code and msg sit beside data, so a reader should check code before trusting
 * data, which may be null.
 */
public class ServerMissionAwardsContent {

    private int code;
    private String msg;
    /**
     * This is never created here and is only filled through setData, so it is null until a caller
     * sets it.
     */
    private AwardsData data;


    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public AwardsData getData() {
        return data;
    }

    public void setData(AwardsData data) {
        this.data = data;
    }


    /**
     * This is a non-static inner class, so building one with new requires an enclosing
     * ServerMissionAwardsContent instance, written as outer.new AwardsData().
     */
    public class AwardsData {

        private int id;
        private String name;
        private String title;
        /**
         * image_type is an int while image_pointer is a String; the class never links or validates
         * the two, so any meaning the type gives the pointer lives in calling code.
         */
        private int image_type;
        private String image_pointer;
        /**
         * The expiration is kept as raw text and never parsed here, so callers must handle its
         * format and the null case themselves.
         */
        private String expiration;
        private InfoData info;
        /**
         * getResources returns this same list object, not a copy, so changes a caller makes to it
         * show up in this AwardsData.
         */
        private List<ResourcesData> resources;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getImage_type() {
            return image_type;
        }

        public void setImage_type(int image_type) {
            this.image_type = image_type;
        }

        public String getImage_pointer() {
            return image_pointer;
        }

        public void setImage_pointer(String image_pointer) {
            this.image_pointer = image_pointer;
        }

        public String getExpiration() {
            return expiration;
        }

        public void setExpiration(String expiration) {
            this.expiration = expiration;
        }

        public InfoData getInfo() {
            return info;
        }

        public void setInfo(InfoData info) {
            this.info = info;
        }

        public List<ResourcesData> getResources() {
            return resources;
        }

        public void setResources(List<ResourcesData> resources) {
            this.resources = resources;
        }

        /**
         * InfoData is nested inside the non-static AwardsData and is itself non-static, so
         * creating one needs an AwardsData instance, which in turn needs an outer instance.
         */
        public class InfoData {

            private String description;
            private String notice;
            /**
             * action_type is an int, so an unset value reads as 0, and 0 cannot be told apart from
             * a real 0.
             */
            private int action_type;
            private String action_pointer;
            private String figure_label;
            private String slogan;
            private String name;
            private String button_label;

            public String getDescription() {
                return description;
            }

            public void setDescription(String description) {
                this.description = description;
            }

            public String getNotice() {
                return notice;
            }

            public void setNotice(String notice) {
                this.notice = notice;
            }

            public int getAction_type() {
                return action_type;
            }

            public void setAction_type(int action_type) {
                this.action_type = action_type;
            }

            public String getAction_pointer() {
                return action_pointer;
            }

            public String getFigure_label() {
                return figure_label;
            }

            public String getSlogan() {
                return slogan;
            }

            public String getName() {
                return name;
            }

            public void setAction_pointer(String action_pointer) {
                this.action_pointer = action_pointer;
            }

            public String getButton_label() {
                return button_label;
            }

            public void setButton_label(String button_label) {
                this.button_label = button_label;
            }

            public void setFigure_label(String figure_label) {
                this.figure_label = figure_label;
            }

            public void setSlogan(String slogan) {
                this.slogan = slogan;
            }

            public void setName(String name) {
                this.name = name;
            }
        }

        /**
         * Each entry of AwardsData.resources has this type, and like InfoData it needs an
         * enclosing AwardsData to be constructed with new.
         */
        public class ResourcesData {

            private String type;
            private String serial_no;
            private String limitation;
            private String type_name;
            private String data_reply;
            private String reply_status;
            /**
             * points is a String here, unlike the int points in
             * ServerMissionExchangeRecord.RecordData, so arithmetic on it needs parsing, and a
             * null or non-numeric value must be handled by the caller.
             */
            private String points;

            public String getType() {
                return type;
            }

            public String getSerial_no() {
                return serial_no;
            }

            public String getLimitation() {
                return limitation;
            }

            public void setLimitation(String limitation) {
                this.limitation = limitation;
            }

            public String getType_name() {
                return type_name;
            }

            public void setType_name(String type_name) {
                this.type_name = type_name;
            }

            public String getPoints() {
                return points;
            }

            public void setPoints(String points) {
                this.points = points;
            }

            public void setType(String type) {
                this.type = type;
            }

            public void setSerial_no(String serial_no) {
                this.serial_no = serial_no;
            }

            public String getData_reply() {
                return data_reply;
            }

            public void setData_reply(String data_reply) {
                this.data_reply = data_reply;
            }

            public String getReply_status() {
                return reply_status;
            }

            public void setReply_status(String reply_status) {
                this.reply_status = reply_status;
            }
        }
    }
}
