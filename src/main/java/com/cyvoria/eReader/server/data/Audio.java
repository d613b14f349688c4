/*
 * Plain data record for one audio product: identifiers, name, cover path, category, author and cp
 * text with author_ori and cp_ori beside them, a description, three long values and two sequence
 * numbers, exposed both as public fields and through getters and setters, with a field-by-field
 * clone.
 */
package com.cyvoria.eReader.server.data;

public class Audio {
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
	 * An unset sequence number holds Integer.MAX_VALUE, so it compares greater than any smaller
	 * value a setter stores.
	 */
	public int layer_1_seq = Integer.MAX_VALUE;
	public int layer_2_seq = Integer.MAX_VALUE;

	public String getProduct_id() {
		return product_id;
	}

	public void setProduct_id(String product_id) {
		this.product_id = product_id;
	}

	public String getProduct_name() {
		return product_name;
	}

	public void setProduct_name(String product_name) {
		this.product_name = product_name;
	}

	public String getCover_path() {
		return cover_path;
	}

	public void setCover_path(String cover_path) {
		this.cover_path = cover_path;
	}

	public String getCat_id() {
		return cat_id;
	}

	public void setCat_id(String cat_id) {
		this.cat_id = cat_id;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthor_ori() {
		return author_ori;
	}

	public void setAuthor_ori(String author_ori) {
		this.author_ori = author_ori;
	}

	public String getCp() {
		return cp;
	}

	public void setCp(String cp) {
		this.cp = cp;
	}

	public String getCp_ori() {
		return cp_ori;
	}

	public void setCp_ori(String cp_ori) {
		this.cp_ori = cp_ori;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public long getOnline_date() {
		return online_date;
	}

	public void setOnline_date(long online_date) {
		this.online_date = online_date;
	}

	public long getOffline_date() {
		return offline_date;
	}

	public void setOffline_date(long offline_date) {
		this.offline_date = offline_date;
	}

	public long getReleased() {
		return released;
	}

	public void setReleased(long released) {
		this.released = released;
	}

	public int getLayer_1_seq() {
		return layer_1_seq;
	}

	public void setLayer_1_seq(int layer_1_seq) {
		this.layer_1_seq = layer_1_seq;
	}

	public int getLayer_2_seq() {
		return layer_2_seq;
	}

	public void setLayer_2_seq(int layer_2_seq) {
		this.layer_2_seq = layer_2_seq;
	}

	/**
	 * Builds a new Audio and copies each of the 14 fields; Strings are shared, which cannot let
	 * one copy change the other since Strings are immutable, and primitives are copied by value.
	 * It does not call Object.clone and the class does not declare Cloneable, so a field added
	 * later must be copied here by hand or the copy will hold its default.
	 */
	public Audio clone() {
		Audio _new = new Audio();
		_new.product_id = this.product_id;
		_new.product_name = this.product_name;
		_new.cover_path = this.cover_path;
		_new.cat_id = this.cat_id;
		_new.author = this.author;
		_new.author_ori = this.author_ori;
		_new.cp = this.cp;
		_new.cp_ori = this.cp_ori;
		_new.desc = this.desc;
		_new.online_date = this.online_date;
		_new.offline_date = this.offline_date;
		_new.released = this.released;
		_new.layer_1_seq = this.layer_1_seq;
		_new.layer_2_seq = this.layer_2_seq;
		return _new;
	}
}
