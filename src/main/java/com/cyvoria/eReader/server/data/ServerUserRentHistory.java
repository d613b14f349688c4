/*
 * Reply with a msisdn string and a list of history entries, each with a package name, item type,
 * and start and end times held as longs.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerUserRentHistory {

	private String msisdn;
	private List<History> historys;

	public String getMsisdn() {
		return msisdn;
	}

	public List<History> getHistorys() {
		return historys;
	}

	/** Start and end are epoch seconds. */
	public static class History {

		private String pkg_name;
		private String item_type;
		/**
		 * Multiply by 1000 before passing to APIs that take milliseconds, such as java.util.Date.
		 */
		private long startdate_t;
		private long enddate_t;

		public String getPkg_name() {
			return pkg_name;
		}

		public String getItem_type() {
			return item_type;
		}

		public long getStartdate_t() {
			return startdate_t;
		}

		public long getEnddate_t() {
			return enddate_t;
		}
	}
}
