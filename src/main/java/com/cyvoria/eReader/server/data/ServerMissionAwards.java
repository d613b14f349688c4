/*
 * Reply with a numeric code and a list of awards. Each award carries an id, name, title, an image
 * type with its image pointer, an expiration string and a list of resource entries. Every value in
 * a resource entry is a string, points included.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerMissionAwards {

	private int code;
	private List<AwardsData> data;

	public int getCode() {
		return code;
	}

	public List<AwardsData> getData() {
		return data;
	}

	public static class AwardsData {

		private int id;
		private String name;
		private String title;
		private int image_type;
		private String image_pointer;
		private String expiration;
		private List<ResourcesData> resources;

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getTitle() {
			return title;
		}

		public int getImage_type() {
			return image_type;
		}

		public String getImage_pointer() {
			return image_pointer;
		}

		public String getExpiration() {
			return expiration;
		}

		public List<ResourcesData> getResources() {
			return resources;
		}

		public static class ResourcesData {

			private String type;
			private String limitation;
			private String type_name;
			/**
			 * Points arrive as text, so parse them before any arithmetic and expect parsing to
			 * fail on non-numeric text.
			 */
			private String points;
			private String reply_status;
			private String data_reply;

			public String getType() {
				return type;
			}

			public String getLimitation() {
				return limitation;
			}

			public String getType_name() {
				return type_name;
			}

			public String getPoints() {
				return points;
			}

			public String getReply_status() {
				return reply_status;
			}

			public String getData_reply() {
				return data_reply;
			}
		}
	}
}
