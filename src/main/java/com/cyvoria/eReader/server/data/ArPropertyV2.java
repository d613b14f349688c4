/*
 * Holds a nested scene description: an ArPropertyV2 carries version, scene and zip identifiers
 * plus a list of SubScence, each SubScence lists Subject entries, and each Subject holds a list of
 * Node objects along with lists for textures, angles, videos, time sequences and background music.
 * Node carries per-object position, scale, angle, colour and intensity values and orders itself by
 * where its objectID sits in a static ordering list. Constructing any ArPropertyV2 fills that
 * shared list, so Node ordering only distinguishes nodes after at least one ArPropertyV2 has been
 * built. Indexed setters on Subject route a string suffix to one of ten same-typed fields.
 */
package com.cyvoria.eReader.server.data;

import java.util.ArrayList;
import java.util.List;

public class ArPropertyV2 {
	/**
	 * Starts empty rather than null, and getSubScenceList hands back this same list, so callers
	 * can add to it directly as well as through addSubScenceList.
	 */
	private List<SubScence> subScenceList = new ArrayList<>();
	private String versionNO;
	private String sceneID;
	private String zipID;

	/**
	 * Seeds the ordering list shared by every Node, not anything on this instance; the size check
	 * means only the first construction fills it and later ones leave it alone.
	 */
	public ArPropertyV2() {
		// Locking on the class object stops two threads constructing at the same moment from both
		// seeing an empty list and both adding the entries, which would leave duplicates in the
		// shared list.
		synchronized(ArPropertyV2.class) {
			if(Node.ObjectIdList.size() == 0) {
				// 'root' goes in first so it takes position 0 and sorts ahead of every numbered
				// object.
				Node.ObjectIdList.add("root");
				// Adds 100 IDs, '00Object' through '99Object'; %02d zero-pads, so i = 7 gives
				// '07Object' at position 8 and i = 42 gives '42Object' at position 43, leaving 101
				// entries in all.
				for(int i = 0; i < 100; i++)
					Node.ObjectIdList.add(String.format("%02d", i) + "Object");
			}
		}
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
	 * Returns the live list, not a copy, so changes made through it show up in this object.
	 */
	public List<SubScence> getSubScenceList() {
		return subScenceList;
	}

	/**
	 * Appends with no duplicate or null check; the list keeps the order of the calls.
	 */
	public void addSubScenceList(SubScence scence) {
		this.subScenceList.add(scence);
	}

	/**
	 * Groups Subject entries; its list starts empty and getSubjectList returns that same list.
	 */
	public static class SubScence {
		private List<Subject> subjectList = new ArrayList<>();

		public List<Subject> getSubjectList() {
			return subjectList;
		}

		public void addSubjectList(Subject subject) {
			this.subjectList.add(subject);
		}
	}

	/**
	 * Every list field below starts null, not empty, until a setter assigns it, so readers must
	 * check for null; the two float volumes start at 0.
	 */
	public static class Subject {
		/**
		 * The Node list can be ordered with Node.compareTo once the shared ID list has been
		 * seeded.
		 */
		private ArrayList<Node> nodeArrayList;//物件集

		private ArrayList<String> textureData;//貼圖
		private ArrayList<String> angleData;//角度
		/**
		 * Single float volumes, kept apart from the per-entry Double volume lists further down.
		 */
		private float video_Volume_Android;//影片音量
		private float bgMusic_Volume_Android;//BG音量
		private ArrayList<String> videoData;//影片路徑
		/**
		 * Numbered variants 0 to 8 sit beside the unnumbered videoData; setVideoDataByIndex
		 * chooses among all ten by string suffix.
		 */
		private ArrayList<String> videoData0;//影片路徑
		private ArrayList<String> videoData1;//影片路徑
		private ArrayList<String> videoData2;//影片路徑
		private ArrayList<String> videoData3;//影片路徑
		private ArrayList<String> videoData4;//影片路徑
		private ArrayList<String> videoData5;//影片路徑
		private ArrayList<String> videoData6;//影片路徑
		private ArrayList<String> videoData7;//影片路徑
		private ArrayList<String> videoData8;//影片路徑
		private ArrayList<String> timeSequence;//時間軸
		/**
		 * Same ten-slot pattern as videoData, filled by suffix through setTimeSequenceByIndex.
		 */
		private ArrayList<String> timeSequence0;//時間軸
		private ArrayList<String> timeSequence1;//時間軸
		private ArrayList<String> timeSequence2;//時間軸
		private ArrayList<String> timeSequence3;//時間軸
		private ArrayList<String> timeSequence4;//時間軸
		private ArrayList<String> timeSequence5;//時間軸
		private ArrayList<String> timeSequence6;//時間軸
		private ArrayList<String> timeSequence7;//時間軸
		private ArrayList<String> timeSequence8;//時間軸
		private ArrayList<String> bgMusicFile;
		/**
		 * Same ten-slot pattern again, filled by suffix through setBgMusicFileByIndex.
		 */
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
		 * Volumes are Double and loop values Integer, one list each, with no numbered variants and
		 * no indexed setter.
		 */
		private ArrayList<Double> bgMusicVolume;
		private ArrayList<Double> videoVolume;
		private ArrayList<Integer> bgMusicLoop;
		private ArrayList<Integer> videoLoop;

		public Subject() {}

		public ArrayList<Node> getNodeArrayList() {
			return nodeArrayList;
		}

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
		 * Matches index as an exact string: '' selects the unnumbered videoData, '0' to '8' select
		 * videoData0 to videoData8, and anything else, such as '9' or ' 1', changes no field. A
		 * null index throws NullPointerException, because a switch on a String dereferences it.
		 * The list is stored by reference, so later changes by the caller show through.
		 */
		public void setVideoDataByIndex(String index, ArrayList<String> videoData) {
			switch (index) {
				case "":
					this.videoData = videoData;
					break;
				case "0":
					videoData0 = videoData;
					break;
				case "1":
					videoData1 = videoData;
					break;
				case "2":
					videoData2 = videoData;
					break;
				case "3":
					videoData3 = videoData;
					break;
				case "4":
					videoData4 = videoData;
					break;
				case "5":
					videoData5 = videoData;
					break;
				case "6":
					videoData6 = videoData;
					break;
				case "7":
					videoData7 = videoData;
					break;
				case "8":
					videoData8 = videoData;
					break;
				// Unknown suffixes fall through here without an exception, so the caller gets no
				// sign that the list was not stored.
				default:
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
		 * Same routing as setVideoDataByIndex: '' goes to timeSequence, '0' to '8' to
		 * timeSequence0 to timeSequence8, other values are ignored and null throws.
		 */
		public void setTimeSequenceByIndex(String index, ArrayList<String> timeSequence) {
			switch (index) {
				case "":
					this.timeSequence = timeSequence;
					break;
				case "0":
					timeSequence0 = timeSequence;
					break;
				case "1":
					timeSequence1 = timeSequence;
					break;
				case "2":
					timeSequence2 = timeSequence;
					break;
				case "3":
					timeSequence3 = timeSequence;
					break;
				case "4":
					timeSequence4 = timeSequence;
					break;
				case "5":
					timeSequence5 = timeSequence;
					break;
				case "6":
					timeSequence6 = timeSequence;
					break;
				case "7":
					timeSequence7 = timeSequence;
					break;
				case "8":
					timeSequence8 = timeSequence;
					break;
				default:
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
		 * Same routing for background music: '3', for example, stores into bgMusicFile3, '' into
		 * bgMusicFile, and unmatched suffixes are ignored.
		 */
		public void setBgMusicFileByIndex(String index, ArrayList<String> bgMusicFile) {
			switch (index) {
				case "":
					this.bgMusicFile = bgMusicFile;
					break;
				case "0":
					bgMusicFile0 = bgMusicFile;
					break;
				case "1":
					bgMusicFile1 = bgMusicFile;
					break;
				case "2":
					bgMusicFile2 = bgMusicFile;
					break;
				case "3":
					bgMusicFile3 = bgMusicFile;
					break;
				case "4":
					bgMusicFile4 = bgMusicFile;
					break;
				case "5":
					bgMusicFile5 = bgMusicFile;
					break;
				case "6":
					bgMusicFile6 = bgMusicFile;
					break;
				case "7":
					bgMusicFile7 = bgMusicFile;
					break;
				case "8":
					bgMusicFile8 = bgMusicFile;
					break;
				default:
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
	}

	/**
	 * Ordering follows positions in the shared ObjectIdList rather than the ID text itself, so
	 * sorting a list of Node arranges them as root, 00Object, 01Object and so on.
	 */
	public static class Node implements Comparable<Node> {
		/**
		 * Static, so one list serves every Node in the process; it stays empty until the first
		 * ArPropertyV2 is constructed, and Node itself never writes to it.
		 */
		private static List<String> ObjectIdList = new ArrayList<>();
		private float locationX_Android;
		private float locationY_Android;
		private float locationZ_Android;
		private float scaleX_Android;
		private float scaleY_Android;
		private float scaleZ_Android;

		/**
		 * A second set of location and scale values held separately from the first; nothing in
		 * this class links or derives one set from the other.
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

		private ArrayList<String> objectDataSource_Android;
		private ArrayList<String> extra_Android;
		private String objectID;

		/**
		 * Enable flag and colour are stored as strings and not parsed here.
		 */
		private String enable_Android;
		private String color_Android;
		private float intensity;

		/**
		 * Subtracts list positions: 'root' is 0, '00Object' is 1 and '05Object' is 6, so
		 * '05Object' against 'root' gives 6 and sorts after it. Any ID not in the list, including
		 * null, gets -1 and sorts before root, and two unknown IDs compare equal. While the list
		 * is still empty every pair compares equal. Positions range from -1 to 100, so the
		 * subtraction cannot overflow.
		 */
		public int compareTo(Node node) {
			return ObjectIdList.indexOf(getObjectID()) - ObjectIdList.indexOf(node.getObjectID());
		}

		public String getObjectID() {
			return objectID;
		}

		public void setObjectID(String objectID) {
			this.objectID = objectID;
		}

		public ArrayList<String> getObjectDataSource_Android() {
			return objectDataSource_Android;
		}

		public void setObjectDataSource_Android(ArrayList objectDataSource_Android) {
			this.objectDataSource_Android = objectDataSource_Android;
		}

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
