/*
 * Models an article reply: two status fields and a message, then Data with an is_free flag and two
 * ArticleList objects, each holding a count and a list of ArticleData. The clone methods chain
 * downward: the outer clone copies Data, Data copies both ArticleLists, and each ArticleList
 * copies every ArticleData. As a result, a clone shares no list or element object with the
 * original.
 */
package com.cyvoria.eReader.server.data;

import java.util.ArrayList;
import java.util.List;

public class ServerOMIAEventArticle implements Cloneable{

    private String code;
    /**
     * code is a String and resultCode an int; the two are kept apart, and nothing here keeps them
     * consistent.
     */
    private int resultCode;
    private String msg;
    private Data data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Data is a static nested class, so it can be created without an outer instance, unlike the
     * inner classes in the sibling files.
     */
    public static class Data implements Cloneable{
        private boolean is_free;

        private ArticleList new_list;
        private ArticleList rand_list;

        public boolean isIs_free() {
            return is_free;
        }

        public void setIs_free(boolean is_free) {
            this.is_free = is_free;
        }

        public ArticleList getNew_list() {
            return new_list;
        }

        public void setNew_list(ArticleList new_list) {
            this.new_list = new_list;
        }

        public ArticleList getRand_list() {
            return rand_list;
        }

        public void setRand_list(ArticleList rand_list) {
            this.rand_list = rand_list;
        }

        /**
         * super.clone copies fields shallowly, so without the two reassignments the copy would
         * share new_list and rand_list with the original, and edits to one would show in the
         * other.
         */
        @Override
        protected Data clone() throws CloneNotSupportedException {
            Data result = (Data) super.clone();
            // Each list is cloned only if present, so a null list stays null in the copy instead
            // of throwing.
            if(this.new_list!=null) {
                result.new_list = this.new_list.clone();
            }
            if(rand_list!=null) {
                result.rand_list = this.rand_list.clone();
            }
            return result;
        }
    }

    /**
     * count is stored as given and never recomputed from data.size(), so the two can disagree, for
     * example count 20 with 5 entries in data.
     */
    public static class ArticleList implements Cloneable{
        private int count;
        private List<ArticleData> data;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public List<ArticleData> getData() {
            return data;
        }

        public void setData(List<ArticleData> data) {
            this.data = data;
        }

        /**
         * A new ArrayList sized to the source receives a clone of each ArticleData, so the copy's
         * list and its entries are distinct objects. A null entry in data would throw
         * NullPointerException on articleData.clone().
         */
        @Override
        protected ArticleList clone() throws CloneNotSupportedException {
            ArticleList result = (ArticleList) super.clone();
            if(this.data!=null){
                result.data = new ArrayList<ArticleData>(this.data.size());
                for(ArticleData articleData:this.data){
                    result.data.add(articleData.clone());
                }
            }
            return result;
        }
    }

    /**
     * ArticleData holds only Strings and ints, so the shallow super.clone is enough to give an
     * independent copy, since Strings cannot be changed in place.
     */
    public static class ArticleData implements Cloneable {

        public String project_title;
        public String project_and_article_title;
        public String author_name;
        public String author_title;
        public String author_name_and_title;
        public String article_title;
        public String image_url;
        public String index;
        public String book_id;
        public String url;
        public String project_tag_title;
        public String article_id;
        public String project_tag_id;
        public String mission;
        /**
         * Both sequence fields start at Integer.MAX_VALUE, so an article whose value is never set
         * holds the largest int rather than 0.
         */
        public int layer_1_seq = Integer.MAX_VALUE;
        public int layer_2_seq = Integer.MAX_VALUE;


        public String getImage_url() {
            return image_url;
        }

        public void setImage_url(String image_url) {
            this.image_url = image_url;
        }

        public String getProject_and_article_title() {
            return project_and_article_title;
        }

        public void setProject_and_article_title(String project_and_article_title) {
            this.project_and_article_title = project_and_article_title;
        }

        public String getAuthor_name_and_title() {
            return author_name_and_title;
        }

        public void setAuthor_name_and_title(String author_name_and_title) {
            this.author_name_and_title = author_name_and_title;
        }

        public String getBook_id() {
            return book_id;
        }

        public void setBook_id(String book_id) {
            this.book_id = book_id;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getProject_title() {
            return project_title;
        }

        public void setProject_title(String project_title) {
            this.project_title = project_title;
        }

        public String getArticle_title() {
            return article_title;
        }

        public void setArticle_title(String article_title) {
            this.article_title = article_title;
        }

        public String getAuthor_name() {
            return author_name;
        }

        public void setAuthor_name(String author_name) {
            this.author_name = author_name;
        }

        public String getAuthor_title() {
            return author_title;
        }

        public void setAuthor_title(String author_title) {
            this.author_title = author_title;
        }

        public String getIndex() {
            return index;
        }

        public void setIndex(String index) {
            this.index = index;
        }

        public String getArticle_id() {
            return article_id;
        }

        public void setArticle_id(String article_id) {
            this.article_id = article_id;
        }

        public String getProject_tag_id() {
            return project_tag_id;
        }

        public void setProject_tag_id(String project_tag_id) {
            this.project_tag_id = project_tag_id;
        }

        public String getProject_tag_title() {
            return project_tag_title;
        }

        public void setProject_tag_title(String project_tag_title) {
            this.project_tag_title = project_tag_title;
        }

        public String getMission() {
            return mission;
        }

        public void setMission(String mission) {
            this.mission = mission;
        }

        public int getLayer_1_seq() {
            return layer_1_seq;
        }

        public void setLayer_1_seq(int layer_1_seq) {
            this.layer_1_seq = layer_1_seq;
        }

        public int getLayer_2_seq() {
            return layer_2_seq;
        }

        public void setLayer_2_seq(int layer_2_seq) {
            this.layer_2_seq = layer_2_seq;
        }

        /**
         * This clone is public and catches CloneNotSupportedException. Because the class
         * implements Cloneable, Object.clone does not throw here, so the null return is not
         * reached in practice.
         */
        @Override
        public ArticleData clone() {
            try {
                return (ArticleData) super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

    /**
     * This is the top of the copy chain: it shallow-copies the outer fields, including the
     * immutable code and msg Strings, then replaces data with its deep copy when data is non-null.
     */
    @Override
    public ServerOMIAEventArticle clone() {
        try {
            ServerOMIAEventArticle result = (ServerOMIAEventArticle) super.clone();
            if(data!=null){
                result.data = this.data.clone();
            }
            return result;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
