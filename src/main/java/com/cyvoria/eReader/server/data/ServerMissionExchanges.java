/*
 * Reply with a numeric code and a list of exchange offers. Each offer has titles, a point id and
 * point cost, start and end times, an icon, a package id with names, and a day count. Every offer
 * field is a string, so times, points and days need parsing before comparison or arithmetic.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerMissionExchanges {

	private int code;
	private List<ExchangeData> data;

	public int getCode() {
		return code;
	}

	public List<ExchangeData> getData() {
		return data;
	}

	public static class ExchangeData {

		private String id;
		private String main_title;
		private String sub_title;
		private String point_id;
		private String start_time;
		private String end_time;
		private String icon_image;
		/**
		 * Point cost as text; compare it only after parsing, since "100" sorts before "20" as
		 * strings.
		 */
		private String point;
		private String pkg_id;
		private String name;
		private String subname;
		private String days;

		public String getId() {
			return id;
		}

		public String getMain_title() {
			return main_title;
		}

		public String getSub_title() {
			return sub_title;
		}

		public String getPoint_id() {
			return point_id;
		}

		public String getStart_time() {
			return start_time;
		}

		public String getEnd_time() {
			return end_time;
		}

		public String getIcon_image() {
			return icon_image;
		}

		public String getPoint() {
			return point;
		}

		public String getPkg_id() {
			return pkg_id;
		}

		public String getName() {
			return name;
		}

		public String getSubname() {
			return subname;
		}

		public String getDays() {
			return days;
		}
	}
}
