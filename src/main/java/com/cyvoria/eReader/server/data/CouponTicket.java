/*
 * Android Parcelable holding a coupon result with a result code and message, an item name, a
 * package ID and an end time, written to and rebuilt from a Parcel in one fixed field order
 * through CREATOR.
 */
package com.cyvoria.eReader.server.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CouponTicket implements Parcelable {
	private int resultCode;
	private String resultMessage;
	private String item_name;
	private String pkg_id;
	private int end_time;

	/**
	 * Reads fields in exactly the order writeToParcel writes them, an int, three Strings, then an
	 * int; reordering either side would put values into the wrong fields.
	 */
	protected CouponTicket(Parcel in) {
		resultCode = in.readInt();
		resultMessage = in.readString();
		item_name = in.readString();
		pkg_id = in.readString();
		end_time = in.readInt();
	}

	public static final Creator<CouponTicket> CREATOR = new Creator<CouponTicket>() {
		@Override
		public CouponTicket createFromParcel(Parcel in) {
			return new CouponTicket(in);
		}

		@Override
		public CouponTicket[] newArray(int size) {
			return new CouponTicket[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(resultCode);
		dest.writeString(resultMessage);
		dest.writeString(item_name);
		dest.writeString(pkg_id);
		dest.writeInt(end_time);
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}

	public String getItem_name() {
		return item_name;
	}

	public void setItem_name(String item_name) {
		this.item_name = item_name;
	}

	public String getPkg_id() {
		return pkg_id;
	}

	public void setPkg_id(String pkg_id) {
		this.pkg_id = pkg_id;
	}

	public int getEnd_time() {
		return end_time;
	}

	public void setEnd_time(int end_time) {
		this.end_time = end_time;
	}

	/**
	 * Returns 0 because no field is a file descriptor needing special marshalling.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
}
