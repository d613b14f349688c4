/*
 * Holds a response whose resultCode is an int, unlike the string codes in the other response
 * types, so an unset value reads as 0 rather than null; booklist and the two ar_bookcase values
 * are single strings with no parsing here.
 */
package com.cyvoria.eReader.server.data;

public class ServerCompanyArData {
	
	private int resultCode;
	private String booklist;
	private String msg;
	private String ar_bookcase_ios;
	private String ar_bookcase_android;
	
	public int getResultCode() {
		return resultCode;
	}
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
	public String getBooklist() {
		return booklist;
	}
	public void setBooklist(String booklist) {
		this.booklist = booklist;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public String getAr_bookcase_ios() {
		return ar_bookcase_ios;
	}
	public void setAr_bookcase_ios(String ar_bookcase_ios) {
		this.ar_bookcase_ios = ar_bookcase_ios;
	}
	public String getAr_bookcase_android() {
		return ar_bookcase_android;
	}
	public void setAr_bookcase_android(String ar_bookcase_android) {
		this.ar_bookcase_android = ar_bookcase_android;
	}
}
