/*
 * Holds the settings of one scene as a mutable bean: scalar values, lists of video, time-sequence
 * and background-music entries, and a list of Node objects that each carry location, scale, angle
 * and display values. The video, time-sequence and music lists each exist in an unsuffixed form
 * plus numbered variants 0 to 8. Callers fill them through the named setters, or through the
 * ByIndex setters, which choose the field from a string suffix. Each constructor call makes sure a
 * static list of object IDs is filled, and Node.compareTo uses an ID's position in that list as
 * its sort rank. So at least one ArProperty must be constructed before Nodes are sorted. Getters
 * and setters pass list references straight through, so this object and its callers share the same
 * lists.
 */
package com.cyvoria.eReader.server.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Only field defaults apply, so every list getter returns null until its setter has run, and every
 * numeric field starts at 0.
 */
public class ArProperty {

    /**
     * A plain int defaulting to 0; nothing in this class checks it against the number of entries
     * in any list below.
     */
    private int stageCount;
    private String versionNO;
    private String sceneID;
    private String zipID;
    private ArrayList<String> textureData;
    /**
     * Single float volume values, kept apart from the per-entry Double lists videoVolume and
     * bgMusicVolume; no range is enforced on any of them.
     */
    private float bgMusic_Volume_Android;
    private float video_Volume_Android;
    /**
     * Boxed Double elements: a null element stored by a caller throws NullPointerException when
     * unboxed into a double.
     */
    private ArrayList<Double> videoVolume;
    private ArrayList<Double> bgMusicVolume;
    /**
     * Loop values kept as raw Integers; this class gives them no range or meaning.
     */
    private ArrayList<Integer> videoLoop;
    private ArrayList<Integer> bgMusicLoop;
    /**
     * Scene nodes, whose natural ordering comes from Node.compareTo and the shared ID list rather
     * than from insertion order.
     */
    private ArrayList<Node> nodeArrayList;
    /**
     * Unsuffixed list plus nine numbered variants; setVideoDataByIndex maps idx "" to this field
     * and "0" through "8" to videoData0 through videoData8.
     */
    private ArrayList<String> videoData;
    private ArrayList<String> videoData0;
    private ArrayList<String> videoData1;
    private ArrayList<String> videoData2;
    private ArrayList<String> videoData3;
    private ArrayList<String> videoData4;
    private ArrayList<String> videoData5;
    private ArrayList<String> videoData6;
    private ArrayList<String> videoData7;
    private ArrayList<String> videoData8;
    /**
     * Same layout as the video lists: setTimeSequenceByIndex maps "" to timeSequence and "0" to
     * "8" to the numbered fields.
     */
    private ArrayList<String> timeSequence;
    private ArrayList<String> timeSequence0;
    private ArrayList<String> timeSequence1;
    private ArrayList<String> timeSequence2;
    private ArrayList<String> timeSequence3;
    private ArrayList<String> timeSequence4;
    private ArrayList<String> timeSequence5;
    private ArrayList<String> timeSequence6;
    private ArrayList<String> timeSequence7;
    private ArrayList<String> timeSequence8;
    /**
     * Same layout again, filled by setBgMusicFileByIndex with the same "" and "0" to "8" mapping.
     */
    private ArrayList<String> bgMusicFile;
    private ArrayList<String> bgMusicFile0;
    private ArrayList<String> bgMusicFile1;
    private ArrayList<String> bgMusicFile2;
    private ArrayList<String> bgMusicFile3;
    private ArrayList<String> bgMusicFile4;
    private ArrayList<String> bgMusicFile5;
    private ArrayList<String> bgMusicFile6;
    private ArrayList<String> bgMusicFile7;
    private ArrayList<String> bgMusicFile8;
    /**
     * Angle values stay as strings here; unlike the float angles on Node, no numeric conversion
     * happens in this class.
     */
    private ArrayList<String> angleData;
    /**
     * Fills Node.ObjectIdList on the first construction only; the size check skips later calls.
     * Holding the lock on ArProperty.class means two threads that both see size 0 cannot both
     * append the 109 entries. Compare calls read the list without this lock, so the list should be
     * filled before Nodes are sorted on other threads.
     */
    public ArProperty() {
        synchronized (ArProperty.class) {
            if (Node.ObjectIdList.size() == 0) {
                // Insertion order is the rank order: root 0, 01Layer 1, videoLayer 2, 03Layer 3,
                // Sphere 4, next 5, previous 6, 00Layer 7, 02Layer 8. So 00Layer sorts after
                // 03Layer, whatever its digits suggest.
                Node.ObjectIdList.add("root");
                Node.ObjectIdList.add("01Layer");
                Node.ObjectIdList.add("videoLayer");
                Node.ObjectIdList.add("03Layer");
                Node.ObjectIdList.add("Sphere");
                Node.ObjectIdList.add("next");
                Node.ObjectIdList.add("previous");
                Node.ObjectIdList.add("00Layer");
                Node.ObjectIdList.add("02Layer");
                // Appends 100 zero-padded IDs at indices 9 to 108. For example, i = 7 adds
                // "07Object" at index 16 and i = 42 adds "42Object" at index 51. An ID such as
                // "100Object" has no entry and ranks like any unknown ID.
                for (int i = 0; i < 100; i++) {
                    Node.ObjectIdList.add(String.format("%02d", i) + "Object");
                }
            }
        }
    }

    public int getStageCount() {
        return stageCount;
    }

    public void setStageCount(int stageCount) {
        this.stageCount = stageCount;
    }

    public String getVersionNO() {
        return versionNO;
    }

    public void setVersionNO(String versionNO) {
        this.versionNO = versionNO;
    }

    public String getSceneID() {
        return sceneID;
    }

    public void setSceneID(String sceneID) {
        this.sceneID = sceneID;
    }

    public String getZipID() {
        return zipID;
    }

    public void setZipID(String zipID) {
        this.zipID = zipID;
    }

    /**
     * Returns the stored list itself, so sorting or editing the result changes this object's nodes
     * directly.
     */
    public ArrayList<Node> getNodeArrayList() {
        return nodeArrayList;
    }

    /**
     * Stores the caller's list without copying; later changes the caller makes to it show up here.
     */
    public void setNodeArrayList(ArrayList<Node> nodeArrayList) {
        this.nodeArrayList = nodeArrayList;
    }

    public ArrayList<String> getTextureData() {
        return textureData;
    }

    public void setTextureData(ArrayList<String> textureData) {
        this.textureData = textureData;
    }


    public ArrayList<String> getAngleData() {
        return angleData;
    }

    public void setAngleData(ArrayList<String> angleData) {
        this.angleData = angleData;
    }

    public float getBgMusic_Volume_Android() {
        return bgMusic_Volume_Android;
    }

    public void setBgMusic_Volume_Android(float bgMusic_Volume_Android) {
        this.bgMusic_Volume_Android = bgMusic_Volume_Android;
    }

    public float getVideo_Volume_Android() {
        return video_Volume_Android;
    }

    public void setVideo_Volume_Android(float video_Volume_Android) {
        this.video_Volume_Android = video_Volume_Android;
    }

    public ArrayList<String> getVideoData() {
        return videoData;
    }

    public void setVideoData(ArrayList<String> videoData) {
        this.videoData = videoData;
    }

    public ArrayList<String> getVideoData0() {
        return videoData0;
    }

    public void setVideoData0(ArrayList<String> videoData0) {
        this.videoData0 = videoData0;
    }

    public ArrayList<String> getVideoData1() {
        return videoData1;
    }

    public void setVideoData1(ArrayList<String> videoData1) {
        this.videoData1 = videoData1;
    }

    public ArrayList<String> getVideoData2() {
        return videoData2;
    }

    public void setVideoData2(ArrayList<String> videoData2) {
        this.videoData2 = videoData2;
    }

    public ArrayList<String> getVideoData3() {
        return videoData3;
    }

    public void setVideoData3(ArrayList<String> videoData3) {
        this.videoData3 = videoData3;
    }

    public ArrayList<String> getVideoData4() {
        return videoData4;
    }

    public void setVideoData4(ArrayList<String> videoData4) {
        this.videoData4 = videoData4;
    }

    public ArrayList<String> getVideoData5() {
        return videoData5;
    }

    public void setVideoData5(ArrayList<String> videoData5) {
        this.videoData5 = videoData5;
    }

    public ArrayList<String> getVideoData6() {
        return videoData6;
    }

    public void setVideoData6(ArrayList<String> videoData6) {
        this.videoData6 = videoData6;
    }

    public ArrayList<String> getVideoData7() {
        return videoData7;
    }

    public void setVideoData7(ArrayList<String> videoData7) {
        this.videoData7 = videoData7;
    }

    public ArrayList<String> getVideoData8() {
        return videoData8;
    }

    public void setVideoData8(ArrayList<String> videoData8) {
        this.videoData8 = videoData8;
    }

    /**
     * Picks the target field by exact string match: "" selects videoData and "0" to "8" select
     * videoData0 to videoData8. Any other value, such as "9" or " 1", changes nothing and raises
     * no error. A null idx throws NullPointerException, because a switch on a String dereferences
     * it.
     */
    public void setVideoDataByIndex(String idx, ArrayList<String> data) {
        switch (idx) {
            case "":
                videoData = data;
                break;
            case "0":
                videoData0 = data;
                break;
            case "1":
                videoData1 = data;
                break;
            case "2":
                videoData2 = data;
                break;
            case "3":
                videoData3 = data;
                break;
            case "4":
                videoData4 = data;
                break;
            case "5":
                videoData5 = data;
                break;
            case "6":
                videoData6 = data;
                break;
            case "7":
                videoData7 = data;
                break;
            case "8":
                videoData8 = data;
                break;
        }
    }

    public ArrayList<String> getTimeSequence() {
        return timeSequence;
    }

    public void setTimeSequence(ArrayList<String> timeSequence) {
        this.timeSequence = timeSequence;
    }

    public ArrayList<String> getTimeSequence0() {
        return timeSequence0;
    }

    public void setTimeSequence0(ArrayList<String> timeSequence0) {
        this.timeSequence0 = timeSequence0;
    }

    public ArrayList<String> getTimeSequence1() {
        return timeSequence1;
    }

    public void setTimeSequence1(ArrayList<String> timeSequence1) {
        this.timeSequence1 = timeSequence1;
    }

    public ArrayList<String> getTimeSequence2() {
        return timeSequence2;
    }

    public void setTimeSequence2(ArrayList<String> timeSequence2) {
        this.timeSequence2 = timeSequence2;
    }

    public ArrayList<String> getTimeSequence3() {
        return timeSequence3;
    }

    public void setTimeSequence3(ArrayList<String> timeSequence3) {
        this.timeSequence3 = timeSequence3;
    }

    public ArrayList<String> getTimeSequence4() {
        return timeSequence4;
    }

    public void setTimeSequence4(ArrayList<String> timeSequence4) {
        this.timeSequence4 = timeSequence4;
    }

    public ArrayList<String> getTimeSequence5() {
        return timeSequence5;
    }

    public void setTimeSequence5(ArrayList<String> timeSequence5) {
        this.timeSequence5 = timeSequence5;
    }

    public ArrayList<String> getTimeSequence6() {
        return timeSequence6;
    }

    public void setTimeSequence6(ArrayList<String> timeSequence6) {
        this.timeSequence6 = timeSequence6;
    }

    public ArrayList<String> getTimeSequence7() {
        return timeSequence7;
    }

    public void setTimeSequence7(ArrayList<String> timeSequence7) {
        this.timeSequence7 = timeSequence7;
    }

    public ArrayList<String> getTimeSequence8() {
        return timeSequence8;
    }

    public void setTimeSequence8(ArrayList<String> timeSequence8) {
        this.timeSequence8 = timeSequence8;
    }

    /**
     * Same matching as setVideoDataByIndex: unmatched strings are silently ignored, a null idx
     * throws, and data is stored by reference.
     */
    public void setTimeSequenceByIndex(String idx, ArrayList<String> data) {
        switch (idx) {
            case "":
                timeSequence = data;
                break;
            case "0":
                timeSequence0 = data;
                break;
            case "1":
                timeSequence1 = data;
                break;
            case "2":
                timeSequence2 = data;
                break;
            case "3":
                timeSequence3 = data;
                break;
            case "4":
                timeSequence4 = data;
                break;
            case "5":
                timeSequence5 = data;
                break;
            case "6":
                timeSequence6 = data;
                break;
            case "7":
                timeSequence7 = data;
                break;
            case "8":
                timeSequence8 = data;
                break;
        }
    }

    public ArrayList<String> getBgMusicFile() {
        return bgMusicFile;
    }

    public void setBgMusicFile(ArrayList<String> bgMusicFile) {
        this.bgMusicFile = bgMusicFile;
    }

    public ArrayList<String> getBgMusicFile0() {
        return bgMusicFile0;
    }

    public void setBgMusicFile0(ArrayList<String> bgMusicFile0) {
        this.bgMusicFile0 = bgMusicFile0;
    }

    public ArrayList<String> getBgMusicFile1() {
        return bgMusicFile1;
    }

    public void setBgMusicFile1(ArrayList<String> bgMusicFile1) {
        this.bgMusicFile1 = bgMusicFile1;
    }

    public ArrayList<String> getBgMusicFile2() {
        return bgMusicFile2;
    }

    public void setBgMusicFile2(ArrayList<String> bgMusicFile2) {
        this.bgMusicFile2 = bgMusicFile2;
    }

    public ArrayList<String> getBgMusicFile3() {
        return bgMusicFile3;
    }

    public void setBgMusicFile3(ArrayList<String> bgMusicFile3) {
        this.bgMusicFile3 = bgMusicFile3;
    }

    public ArrayList<String> getBgMusicFile4() {
        return bgMusicFile4;
    }

    public void setBgMusicFile4(ArrayList<String> bgMusicFile4) {
        this.bgMusicFile4 = bgMusicFile4;
    }

    public ArrayList<String> getBgMusicFile5() {
        return bgMusicFile5;
    }

    public void setBgMusicFile5(ArrayList<String> bgMusicFile5) {
        this.bgMusicFile5 = bgMusicFile5;
    }

    public ArrayList<String> getBgMusicFile6() {
        return bgMusicFile6;
    }

    public void setBgMusicFile6(ArrayList<String> bgMusicFile6) {
        this.bgMusicFile6 = bgMusicFile6;
    }

    public ArrayList<String> getBgMusicFile7() {
        return bgMusicFile7;
    }

    public void setBgMusicFile7(ArrayList<String> bgMusicFile7) {
        this.bgMusicFile7 = bgMusicFile7;
    }

    public ArrayList<String> getBgMusicFile8() {
        return bgMusicFile8;
    }

    public void setBgMusicFile8(ArrayList<String> bgMusicFile8) {
        this.bgMusicFile8 = bgMusicFile8;
    }

    /**
     * Same matching again for the music lists; passing null as data clears the selected field to
     * null rather than leaving it unchanged.
     */
    public void setBgMusicFileByIndex(String idx, ArrayList<String> data) {
        switch (idx) {
            case "":
                bgMusicFile = data;
                break;
            case "0":
                bgMusicFile0 = data;
                break;
            case "1":
                bgMusicFile1 = data;
                break;
            case "2":
                bgMusicFile2 = data;
                break;
            case "3":
                bgMusicFile3 = data;
                break;
            case "4":
                bgMusicFile4 = data;
                break;
            case "5":
                bgMusicFile5 = data;
                break;
            case "6":
                bgMusicFile6 = data;
                break;
            case "7":
                bgMusicFile7 = data;
                break;
            case "8":
                bgMusicFile8 = data;
                break;
        }
    }

    public ArrayList<Double> getBgMusicVolume() {
        return bgMusicVolume;
    }

    public void setBgMusicVolume(ArrayList<Double> bgMusicVolume) {
        this.bgMusicVolume = bgMusicVolume;
    }

    public ArrayList<Double> getVideoVolume() {
        return videoVolume;
    }

    public void setVideoVolume(ArrayList<Double> videoVolume) {
        this.videoVolume = videoVolume;
    }

    public ArrayList<Integer> getBgMusicLoop() {
        return bgMusicLoop;
    }

    public void setBgMusicLoop(ArrayList<Integer> bgMusicLoop) {
        this.bgMusicLoop = bgMusicLoop;
    }

    public ArrayList<Integer> getVideoLoop() {
        return videoLoop;
    }

    public void setVideoLoop(ArrayList<Integer> videoLoop) {
        this.videoLoop = videoLoop;
    }

    /**
     * A mutable per-object record whose natural ordering depends only on objectID's position in
     * the shared list. Two nodes that compare as 0 are not equal, since equals is not overridden
     * and so compares identity.
     */
    public static class Node implements Comparable<Node> {
        /**
         * Shared by every Node and every ArProperty instance. It is empty until the first
         * ArProperty constructor runs, and the index of an ID in it is that ID's rank.
         */
        private static List<String> ObjectIdList = new ArrayList<>();
        private String objectID;
        /**
         * A list of strings for the object's data; the setter accepts a raw ArrayList, so element
         * types are not checked when it is stored.
         */
        private ArrayList<String> objectDataSource_Android;
        private ArrayList<String> extra_Android;
        private float locationX_Android;
        private float locationY_Android;
        private float locationZ_Android;
        private float scaleX_Android;
        private float scaleY_Android;
        private float scaleZ_Android;
        /**
         * A second set of location and scale values kept beside the first; this class never
         * derives one set from the other or copies between them.
         */
        private float new_locationX_Android;
        private float new_locationY_Android;
        private float new_locationZ_Android;
        private float new_scaleX_Android;
        private float new_scaleY_Android;
        private float new_scaleZ_Android;
        private float angleX_Android;
        private float angleY_Android;
        private float angleZ_Android;
        /**
         * Kept as a String; nothing here parses it into a boolean or checks its value.
         */
        private String enable_Android;
        private String color_Android;
        /**
         * Defaults to 0 like every other float here; no range is enforced.
         */
        private float intensity;

        /**
         * Ranks by index difference. A videoLayer node (index 2) against a 05Object node (index
         * 14) gives 2 - 14 = -12, so videoLayer sorts first. An ID missing from the list, or a
         * null ID, gets indexOf -1 and sorts ahead of root, and two missing IDs compare as 0. If
         * no ArProperty has been built yet, every node gets -1 and all nodes tie. Indices stay
         * between -1 and 108, so the subtraction cannot overflow.
         */
        @Override
        public int compareTo(Node another) {
            return ObjectIdList.indexOf(this.getObjectID()) - ObjectIdList.indexOf(another.getObjectID());
        }

        public String getObjectID() {
            return objectID;
        }

        public void setObjectID(String objectID) {
            this.objectID = objectID;
        }

        /**
         * Returns the stored reference, which is null until the setter runs; reading an element as
         * String fails if a non-String element was passed to the raw setter.
         */
        public ArrayList<String> getObjectDataSource_Android() {
            return objectDataSource_Android;
        }

        /**
         * The raw parameter type lets a list of any element type be stored unchecked as a list of
         * strings.
         */
        public void setObjectDataSource_Android(ArrayList objectDataSource_Android) {
            this.objectDataSource_Android = objectDataSource_Android;
        }

        /**
         * Returns the stored list directly, so changes made through the result affect this node.
         */
        public ArrayList<String> getExtra_Android() {
            return extra_Android;
        }

        public void setExtra_Android(ArrayList<String> extra_Android) {
            this.extra_Android = extra_Android;
        }

        public float getLocationX_Android() {
            return locationX_Android;
        }

        public void setLocationX_Android(float locationX_Android) {
            this.locationX_Android = locationX_Android;
        }

        public float getLocationY_Android() {
            return locationY_Android;
        }

        public void setLocationY_Android(float locationY_Android) {
            this.locationY_Android = locationY_Android;
        }

        public float getLocationZ_Android() {
            return locationZ_Android;
        }

        public void setLocationZ_Android(float locationZ_Android) {
            this.locationZ_Android = locationZ_Android;
        }

        public float getScaleX_Android() {
            return scaleX_Android;
        }

        public void setScaleX_Android(float scaleX_Android) {
            this.scaleX_Android = scaleX_Android;
        }

        public float getScaleY_Android() {
            return scaleY_Android;
        }

        public void setScaleY_Android(float scaleY_Android) {
            this.scaleY_Android = scaleY_Android;
        }

        public float getScaleZ_Android() {
            return scaleZ_Android;
        }

        public void setScaleZ_Android(float scaleZ_Android) {
            this.scaleZ_Android = scaleZ_Android;
        }

        public float getNew_locationX_Android() {
            return new_locationX_Android;
        }

        public void setNew_locationX_Android(float new_locationX_Android) {
            this.new_locationX_Android = new_locationX_Android;
        }

        public float getNew_locationY_Android() {
            return new_locationY_Android;
        }

        public void setNew_locationY_Android(float new_locationY_Android) {
            this.new_locationY_Android = new_locationY_Android;
        }

        public float getNew_locationZ_Android() {
            return new_locationZ_Android;
        }

        public void setNew_locationZ_Android(float new_locationZ_Android) {
            this.new_locationZ_Android = new_locationZ_Android;
        }

        public float getNew_scaleX_Android() {
            return new_scaleX_Android;
        }

        public void setNew_scaleX_Android(float new_scaleX_Android) {
            this.new_scaleX_Android = new_scaleX_Android;
        }

        public float getNew_scaleY_Android() {
            return new_scaleY_Android;
        }

        public void setNew_scaleY_Android(float new_scaleY_Android) {
            this.new_scaleY_Android = new_scaleY_Android;
        }

        public float getNew_scaleZ_Android() {
            return new_scaleZ_Android;
        }

        public void setNew_scaleZ_Android(float new_scaleZ_Android) {
            this.new_scaleZ_Android = new_scaleZ_Android;
        }

        public float getAngleX_Android() {
            return angleX_Android;
        }

        public void setAngleX_Android(float angleX_Android) {
            this.angleX_Android = angleX_Android;
        }

        public float getAngleY_Android() {
            return angleY_Android;
        }

        public void setAngleY_Android(float angleY_Android) {
            this.angleY_Android = angleY_Android;
        }

        public float getAngleZ_Android() {
            return angleZ_Android;
        }

        public void setAngleZ_Android(float angleZ_Android) {
            this.angleZ_Android = angleZ_Android;
        }

        public String getEnable_Android() {
            return enable_Android;
        }

        public void setEnable_Android(String enable_Android) {
            this.enable_Android = enable_Android;
        }

        public String getColor_Android() {
            return color_Android;
        }

        public void setColor_Android(String color_Android) {
            this.color_Android = color_Android;
        }

        public float getIntensity() {
            return intensity;
        }

        public void setIntensity(float intensity) {
            this.intensity = intensity;
        }
    }

}
