/*
 * String constants shared by the ad classes. The numeric codes are sent as the materialType
 * request parameter, and the rest name cache files and flag values.
 */
package com.talrevex.object.util;

public class MaterialType {
	
	/**
	 * 跑馬燈
	 */
	public final static String Marquee = "0";
	/**
	 * 範例
	 */
	public final static String Block = "3";
	/**
	 * 應用程式跑馬燈
	 */
	public final static String AppMarquee = "8";
	/**
	 * 應用程式橫幅
	 */
	public final static String AppBanner = "9";
	/**
	 * 全螢幕
	 */
	public final static String Full = "10";
	/**
	 *　中陰影
	 */
	public final static String MediumShadow = "11";
	/**
	 *　骰子
	 */
	public final static String Dice = "12";
	/**
	 *　動態墜飾圖
	 */
	public final static String ZipperImage = "13";
	/**
	 *　動態墜飾影片
	 */
	public final static String ZipperVideo = "14";
	public final static String Media = "15";
	/**
	 *　標準版 廣告(大廣告)
	 */
	public final static String MediumBottom = "18";
	/**
	 *　標準版 廣告(小廣告)
	 */
	public final static String SmailBottom = "17";
	/**
	 *　大廣告
	 */
	public final static String BigBottom = "19";
	/**
	 *　開屏
	 */
	public final static String Open = "20";
	/**
	 *　橫幅廣告尺寸小
	 */
	public final static String Banner = "21";
	/**
	 *　小陰影
	 */
	public final static String SmailShadow = "22";
	
	/**
	 * Name of the CacheFile in the app cache directory used by the video ad.
	 */
	public final static String ZipperVideoFile = "ZipperVideo";
	/**
	 * Passed to CacheFile.checkAdId, where Boolean.valueOf turns it into true for newly seen ids.
	 */
	public final static String FlagOn = "true";
	public final static String FlagOff = "false";
	public final static String FullFile = "Full";
	
}
