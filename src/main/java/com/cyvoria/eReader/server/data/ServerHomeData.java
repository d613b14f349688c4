/*
 * Holds a home-screen response: a code, a message and a Data section with banners, three book
 * groups and optional category modules, each module wrapping its own HomeData. The clone helpers
 * build new lists whose entries come from each element's own clone method, so the returned list
 * can be changed without altering the one held here.
 */
package com.cyvoria.eReader.server.data;

import java.util.ArrayList;
import java.util.List;

public class ServerHomeData {
    public int code;
    public String msg;
    public Data data;

    public static class Data {
        public List<ServerHomeBanner> banner;
        public HomeData new_release;
        public List<ModuleData> optional_categories;
        public HomeData popular;
        public HomeData similar_titles;

        public List<ServerHomeBanner> cloneBanners() {
            List<ServerHomeBanner> cloneList = new ArrayList<ServerHomeBanner>();
            // A null or empty banner list both yield null, not an empty list, so callers must
            // check for null; with two banners the result is a new list of two copies. A null
            // entry in the list throws NullPointerException at clone.
            if(this.banner != null && this.banner.size() != 0){
                for(ServerHomeBanner data : this.banner){
                    cloneList.add(data.clone());
                }
            }else{
                return null;
            }

            return cloneList;
        }
    }

    public static class HomeData {
        public List<ServerBook> books;
        public List<ServerOMIAEventArticle.ArticleData> omias;
        public List<Audio> audios;

        /**
         * Same rule as cloneBanners: null for a null or empty list, otherwise a new list with one
         * clone per entry, in the same order.
         */
        public List<ServerBook> cloneBooks() {
            List<ServerBook> cloneList = new ArrayList<ServerBook>();
            if(this.books != null && this.books.size() != 0){
                for(ServerBook data : this.books){
                    cloneList.add(data.clone());
                }
            }else{
                return null;
            }

            return cloneList;
        }

        public List<Audio> cloneAudios() {
            List<Audio> cloneList = new ArrayList<Audio>();
            if(this.audios != null && this.audios.size() != 0){
                for(Audio data : this.audios){
                    cloneList.add(data.clone());
                }
            }else{
                return null;
            }

            return cloneList;
        }

        public List<ServerOMIAEventArticle.ArticleData> cloneOmias() {
            List<ServerOMIAEventArticle.ArticleData> cloneList = new ArrayList<ServerOMIAEventArticle.ArticleData>();
            if(this.omias != null && this.omias.size() != 0){
                for(ServerOMIAEventArticle.ArticleData data : this.omias){
                    cloneList.add(data.clone());
                }
            }else{
                return null;
            }

            return cloneList;
        }
    }

    public static class ModuleData {
        public String cat_id;
        public String name;
        public String priority;
        public HomeData data;
    }
}
