/*
 * Holds reading statistics for three periods, week, month and total, each of the same Type with
 * category and favorite lists and a Stats block, plus an update time. Its only behavior is a
 * toString that summarizes all three periods.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerPisReading {

	/**
	 * The three periods share one type, so the same code paths can read any of them.
	 */
	public Type week,month,total;
	public String updateTime;

	/**
	 * Every nested class here is non-static, so each needs a ServerPisReading instance to be
	 * created with new.
	 */
	public class Type {
		public List<Category> categories;
		public List<Favorite> favorites;
		public Stats stats;
	}
	public class Category {
		public String id;
		public long time;
		public int type;
	}
	public class Favorite {
		public String id;
		public long time;
		public int type;
	}
	public class Stats {
		public long avg;
		public int books;
		public int chaps;
		public long time;
		public int type;
	}

	/**
	 * The summary prints total first, then week, then month, with list sizes and stats.books for
	 * each. It dereferences every period and its categories, favorites and stats, so any null
	 * among them throws NullPointerException.
	 */
	@Override
	public String toString() {
		String week = "total :\n categories "+total.categories.size()+"\n favorites "+total.favorites.size()+"\n stats "+total.stats.books;
		// The local String is named week and hides the field, so this.week is needed here to reach
		// the Type.
		week += "\nweek :\n categories "+this.week.categories.size()+"\n favorites "+this.week.favorites.size()+"\n stats "+this.week.stats.books;
		week += "\nmonth :\n categories "+month.categories.size()+"\n favorites "+month.favorites.size()+"\n stats "+month.stats.books;
		
		return week;
	}

}
