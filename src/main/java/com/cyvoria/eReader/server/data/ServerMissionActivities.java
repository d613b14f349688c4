/*
 * Holds a mission-activity response: an int code, a message and an ActivityType payload that
 * splits ActivityData entries into two lists, main and calculating. Each ActivityData carries
 * identity and timing strings, an image reference, a status with its message, an int priority and
 * a list of AwardData. All nested classes are inner (non-static), so building them in code needs
 * an enclosing instance at each level, and AwardData needs an ActivityData. Every field has a
 * getter and setter, and unset lists and strings stay null.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerMissionActivities {
    private int code;
    private String msg;
    private ActivityType data;

    public int getCode(){ return code; }

    public String getMsg(){ return msg; }

    public ActivityType getData(){ return data; }

    public void setCode(int value){ code = value; }

    public void setMsg(String value){ msg = value; }

    public void setData(ActivityType value){ data = value; }

    /**
     * main and calculating are independent lists; either may be null and neither is filtered or
     * sorted here.
     */
    public class ActivityType
    {
        private List<ActivityData> main;
        private List<ActivityData> calculating;

        public List<ActivityData> getMain(){ return main; }

        public List<ActivityData> getCalculating(){ return calculating; }

        public void setMain(List<ActivityData> value){ main = value; }

        public void setCalculating(List<ActivityData> value){ calculating = value; }
    }

    /**
     * start_time and end_time are kept as raw strings; nothing in this class parses or compares
     * them.
     */
    public class ActivityData
    {
        private int mission_id;
        private String name;
        private String title;
        private String type;
        private String start_time;
        private String end_time;
        private int image_type;
        private String image_pointer;
        private int mission_group_id;
        private int status;
        private String statusMsg;
        private List<AwardData> awards;
        /**
         * priority is a plain int here, and this class never sorts entries by it.
         */
        private int priority;

        public int getMission_id(){ return mission_id; }

        public String getName(){ return name; }

        public String getTitle(){ return title; }

        public String getType(){ return type; }

        public String getStart_time(){ return start_time; }

        public String getEnd_time(){ return end_time; }

        public int getImage_type(){ return image_type; }

        public String getImage_pointer(){ return image_pointer; }

        public int getMission_group_id(){ return mission_group_id; }

        public int getStatus(){ return status; }

        public String getStatusMsg(){ return statusMsg; }

        public List<AwardData> getAwards(){ return awards; }

        public int getPriority(){ return priority; }

        public void setMission_id(int value){ mission_id = value; }

        public void setName(String value){ name = value; }

        public void setTitle(String value){ title = value; }

        public void setType(String value){ type = value; }

        public void setStart_time(String value){ start_time = value; }

        public void setEnd_time(String value){ end_time = value; }

        public void setImage_type(int value){ image_type = value; }

        public void setImage_pointer(String value){ image_pointer = value; }

        public void setMission_group_id(int value){ mission_group_id = value; }

        public void setStatus(int value){ status = value; }

        public void setStatusMsg(String value){ statusMsg = value; }

        public void setAwards(List<AwardData> value){ awards = value; }

        public void setPriority(int value){ priority = value; }

        /**
         * points is a String while type and limitation are ints, so callers must parse points
         * before doing arithmetic with it.
         */
        public class AwardData
        {
            private int type;

            private int limitation;

            private String type_name;

            private String points;

            public int getType() { return type; }

            public int getLimitation(){ return limitation; }

            public String getPoints(){ return points; }

            public String getType_name() { return type_name; }

            public void setType(int value){ type = value; }

            public void setLimitation(int value){ limitation = value; }

            public void setType_name(String value){ type_name = value; }

            public void setPoints(String value){ points = value; }
        }
    }
}
