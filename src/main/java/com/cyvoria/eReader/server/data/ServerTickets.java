/*
 * Reply holding one list, exp, whose entries each name a package id, a plan id and a plan name,
 * all strings.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

/** Experience tickets of the user's packages. */
public class ServerTickets {

	private List<Exp> exp;

	public List<Exp> getExp() {
		return exp;
	}

	public static class Exp {

		private String pkg_id;
		private String plan_id;
		private String plan_name;

		public String getPkg_id() {
			return pkg_id;
		}

		public String getPlan_id() {
			return plan_id;
		}

		public String getPlan_name() {
			return plan_name;
		}
	}
}
