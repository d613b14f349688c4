package com.cyvoria.eReader.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

/**
 * Id/name pair of strings (package or category id with its title) that can travel in a Bundle and
 * goes wherever a Pair<String, String> is taken. Callers also use it raw or with other type
 * arguments, so the type parameters are only labels: first and second are declared here again as
 * strings, which keeps them String even on a raw ShePair.
 */
public class ShePair<F, S> extends Pair<String, String> implements Parcelable {
	public final String first;
	public final String second;

	public ShePair(String first, String second) {
		super(first, second);
		this.first = first;
		this.second = second;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(first);
		dest.writeString(second);
	}

	public static final Creator<ShePair> CREATOR = new Creator<ShePair>() {
		@Override
		public ShePair createFromParcel(Parcel in) {
			return new ShePair(in.readString(), in.readString());
		}

		@Override
		public ShePair[] newArray(int size) {
			return new ShePair[size];
		}
	};
}
