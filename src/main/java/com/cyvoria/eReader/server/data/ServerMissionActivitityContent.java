/*
 * Holds the detail response for one mission activity: an int code, a message and a ContentData
 * payload. ContentData carries the activity's identity, timing strings, image reference, status, a
 * book_list_flag, one Content block of text and button settings, and a list of Conditions. Book
 * entries are reached only through Conditions, each of which may hold its own BookList items. All
 * nested classes are inner, so constructing them in code needs an enclosing instance at each
 * level. Every field has a plain getter and setter, with nothing validated or defaulted beyond
 * Java's null and 0.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class  ServerMissionActivitityContent
{
    private int code;
    private String msg;
    private ContentData data;

    public int getCode(){ return code; }

    public String getMsg(){ return msg; }

    public ContentData getData(){ return data; }

    public void setCode(int value){ code = value; }

    public void setMsg(String value){ msg = value; }

    public void setData(ContentData value){ data = value; }

    public class ContentData
    {
        private int mission_id;

        private String name;

        private String title;

        /**
         * type is an int, with type_name beside it as a separate string; this class never keeps
         * the two in step.
         */
        private int type;

        private String type_name;

        private String start_time;

        private String end_time;

        private int image_type;

        private String image_pointer;

        private int mission_group_id;

        private int status;
        private String statusMsg;

        /**
         * Stored as an int with no meaning attached here, and not linked to the book lists inside
         * conditions.
         */
        private int book_list_flag;

        /**
         * A single object rather than a list, and null until set.
         */
        private Content content;

        private List<Conditions> conditions;

        public int getMission_id(){ return mission_id; }

        public String getName(){ return name; }

        public String getTitle(){ return title; }

        public int getType(){  return type; }

        public String getType_name(){ return type_name; }

        public String getStart_time(){ return start_time; }

        public String getEnd_time(){ return end_time; }

        public int getImage_type(){ return image_type; }

        public String getImage_pointer(){ return image_pointer; }

        public int getMission_group_id(){ return mission_group_id; }

        public int getStatus(){ return status; }

        public String getStatusMsg(){ return statusMsg; }

        public int getBook_list_flag(){ return book_list_flag; }

        public Content getContent(){ return content; }

        public List<Conditions> getConditions(){ return conditions; }

        public void setMission_id(int value){ mission_id = value; }

        public void setName(String value){ name = value; }

        public void setTitle(String value){ title = value; }

        public void setType(int value){ type = value; }

        public void setType_name(String value){ type_name = value; }

        public void setStart_time(String value){ start_time = value; }

        public void setEnd_time(String value){ end_time = value; }

        public void setImage_type(int value){ image_type = value; }

        public void setImage_pointer(String value){ image_pointer = value; }

        public void setMission_group_id(int value){ mission_group_id = value; }

        public void setStatus(int value){ status = value; }

        public void setStatusMsg(String value){ statusMsg = value; }

        public void setBook_list_flag(int value){ book_list_flag = value; }

        public void setContent( Content value){ content = value; }

        public void setConditions(List<Conditions> value){ conditions = value; }

        /**
         * Holds descriptive text and button settings as raw strings; button_action and
         * activity_url are stored without parsing or checks.
         */
        public class Content
        {
            private String description;
            private String activity_url;
            private String button_label;
            private String button_action;
            private String reply_status;

            public String getDescription(){ return description; }

            public String getActivity_url(){ return activity_url; }

            public String getButton_label(){ return button_label; }

            public String getButton_action(){ return button_action; }

            public void setDescription(String value){ description = value; }

            public void setActivity_url(String value){ activity_url = value; }

            public void setButton_label(String value){ button_label = value; }

            public void setButton_action(String value){ button_action = value; }

            public String getReply_status() { return reply_status; }

            public void setReply_status(String value){ reply_status = value; }
        }

        /**
         * ContentData has no field of this type; instances appear only inside
         * Conditions.book_list.
         */
        public class BookList
        {
            private String productId;

            private String productName;

            private String coverImage;

            private String big_image;


            public String getProductId(){ return productId; }

            public String getProductName(){ return productName; }

            public String getCoverImage(){ return coverImage; }

            public String getBig_image(){ return big_image; }

            public void setProductId(String value){ productId = value; }

            public void setProductName(String value){ productName = value; }

            public void setCoverImage(String value){ coverImage = value; }

            public void setBig_image(String value){ big_image = value; }

        }

        /**
         * Mixes an int type with string-valued counters such as sign_in_times, cost and
         * reading_time, which callers must parse before comparing or adding them.
         */
        public class Conditions
        {
            private String name;

            private int type;

            private String rent_status;

            private String sign_in_times;

            private String book_type;

            /**
             * May be null or empty when a condition carries no books.
             */
            private List<BookList> book_list;

            private String cost;

            private String reading_time;

            private String pkg_id;

            public String getName(){ return name; }

            public int getType(){ return type; }

            public String getRent_status(){ return rent_status; }

            public String getSign_in_times(){ return sign_in_times; }

            public String getBook_type() { return book_type; }

            public List<BookList> getBook_list(){ return book_list; }

            public String getCost(){ return cost; }

            public String getReading_time(){ return reading_time; }

            public String getPkg_id(){ return pkg_id; }

            public void setName(String value){ name = value; }

            public void setType(int value){ type = value; }

            public void setSign_in_times(String value){ sign_in_times = value; }

            public void setRent_status(String value){ rent_status = value; }

            public void setBook_type(String value){ book_type = value; }

            public void setBook_list(List<BookList> value){ book_list = value; }

            public void setCost(String value){ cost = value; }

            public void setReading_time(String value){ reading_time = value; }

            public void setPkg_id(String value){ pkg_id = value; }
        }
    }
}
