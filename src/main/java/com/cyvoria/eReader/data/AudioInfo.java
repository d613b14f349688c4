/*
 * Models an audio package and its ordered tracks on the client. fromRemote turns the server's
 * ServerAudioInfo types into these local ones, replacing missing track text with empty strings and
 * dropping null tracks. clone produces a copy whose track list and track objects are new, so
 * per-track state such as isPlaying can change on one copy without touching the other.
 */
package com.cyvoria.eReader.data;

import com.cyvoria.eReader.server.data.ServerAudioInfo;

import java.util.ArrayList;
import java.util.List;

public class AudioInfo {
    public String product_id;
    public String product_name;
    public String cover_path;
    public String cat_id;
    public String author;
    public String author_ori;
    public String cp;
    public String cp_ori;
    public String desc;
    public long online_date;
    public long offline_date;
    public long released;
    /**
     * Starts as an empty list so clone and fromRemote can add to it directly. It stays empty, not
     * null, when the server sends no tracks.
     */
    public List<TrackInfo> trackInfos = new ArrayList<TrackInfo>();


    @Override
    public AudioInfo clone() {
        AudioInfo audioInfo = new AudioInfo();
        audioInfo.product_id = this.product_id;
        audioInfo.product_name = this.product_name;
        audioInfo.cover_path = this.cover_path;
        audioInfo.cat_id = this.cat_id;
        audioInfo.author = this.author;
        audioInfo.author_ori = this.author_ori;
        audioInfo.cp = this.cp;
        audioInfo.cp_ori = this.cp_ori;
        audioInfo.desc = this.desc;
        audioInfo.online_date = this.online_date;
        audioInfo.offline_date = this.offline_date;
        audioInfo.released = this.released;
        for (TrackInfo info: this.trackInfos) {
            audioInfo.trackInfos.add(info.clone());
        }
        return audioInfo;
    }

    public static class TrackInfo {
        public int id;
        public int priority;
        public String name;
        public String content;
        public int file_length;
        public String url;
        /**
         * Local playback state only: fromRemote always starts it at false, and clone carries the
         * current value over.
         */
        public boolean isPlaying = false;

        @Override
        public TrackInfo clone() {
            TrackInfo trackInfo = new TrackInfo();
            trackInfo.id = this.id;
            trackInfo.priority = this.priority;
            trackInfo.name = this.name;
            trackInfo.content = this.content;
            trackInfo.file_length = this.file_length;
            trackInfo.url = this.url;
            trackInfo.isPlaying = this.isPlaying;
            return trackInfo;
        }

        /**
         * Returns null for null input. Missing name, content and url become "", but file_length
         * gets no default. Integer.parseInt turns "2048" into 2048 and throws
         * NumberFormatException for null or non-numeric text, and that exception also propagates
         * out of AudioInfo.fromRemote.
         */
        static public TrackInfo fromRemote(ServerAudioInfo.AudioTrack remoteTrackInfo) {
            if (null == remoteTrackInfo) {
                return null;
            }
            TrackInfo localTrackInfo = new TrackInfo();
            localTrackInfo.id = remoteTrackInfo.getId();
            localTrackInfo.priority = remoteTrackInfo.getPriority();
            localTrackInfo.name = (null == remoteTrackInfo.getName()) ? "" : remoteTrackInfo.getName();
            localTrackInfo.content = (null == remoteTrackInfo.getContent()) ? "" : remoteTrackInfo.getContent();
            localTrackInfo.url = (null == remoteTrackInfo.getUrl()) ? "" : remoteTrackInfo.getUrl();
            localTrackInfo.file_length = Integer.parseInt(remoteTrackInfo.getFile_length());
            localTrackInfo.isPlaying = false;
            return localTrackInfo;
        }
    }

    /**
     * Returns null for null input. Package-level strings are copied as they come and may stay
     * null, unlike track text, which TrackInfo.fromRemote defaults to "".
     */
    static public AudioInfo fromRemote(ServerAudioInfo.AudioInfo remoteAudioPkg) {
        if (null == remoteAudioPkg) {
            return null;
        }
        AudioInfo localAudioPkg = new AudioInfo();
        localAudioPkg.product_id = remoteAudioPkg.getProduct_id();
        localAudioPkg.product_name = remoteAudioPkg.getProduct_name();
        localAudioPkg.cover_path = remoteAudioPkg.getCover_path();
        localAudioPkg.cat_id = remoteAudioPkg.getCat_id();
        localAudioPkg.author = remoteAudioPkg.getAuthor();
        localAudioPkg.author_ori = remoteAudioPkg.getAuthor_ori();
        localAudioPkg.cp = remoteAudioPkg.getCp();
        localAudioPkg.cp_ori = remoteAudioPkg.getCp_ori();
        localAudioPkg.desc = remoteAudioPkg.getDesc();
        localAudioPkg.online_date = remoteAudioPkg.getOnline_date();
        localAudioPkg.offline_date = remoteAudioPkg.getOffline_date();
        localAudioPkg.released = remoteAudioPkg.getReleased();
        // A null track list yields an empty trackInfos, and null entries are skipped. So a remote
        // list of [a, null, b] gives two local tracks, in the order a, b.
        if (null != remoteAudioPkg.getAudio_tracks()) {
            for (ServerAudioInfo.AudioTrack remoteTrack: remoteAudioPkg.getAudio_tracks()) {
                if (null != remoteTrack) {
                    localAudioPkg.trackInfos.add(TrackInfo.fromRemote(remoteTrack));
                }
            }
        }
        return localAudioPkg;
    }
}
