/*
 * Carries one friend of the invite list: make builds one from a Graph friends item, the list marks
 * choices through setSelected, and the Parcelable pair writes and reads the four fields in one
 * fixed order so a friend can travel through a Parcel.
 */
package com.solvavex.solitaire.social.facebook;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A Facebook friend in the invite list, with whether the player selected them.
 */
public class SelectableFriend implements Parcelable {
	private String uid;
	private String name;
	private String avatar_uri;
	private boolean selected;

	public SelectableFriend(String uid, String name, String avatar_uri) {
		this.uid = uid;
		this.name = name;
		this.avatar_uri = avatar_uri;
	}

	/**
	 * From an item of the Graph friends list: id, name and, when given, picture.data.url.
	 */
	public static SelectableFriend make(JSONObject json) {
		// Each step uses opt calls and null checks, so a missing picture object, data object or
		// url gives a null avatar instead of an exception.
		JSONObject picture = json.optJSONObject("picture");
		JSONObject pictureData = picture != null ? picture.optJSONObject("data") : null;
		String avatar = pictureData != null ? pictureData.optString("url", null) : null;
		// A missing id or name also becomes null, since null is the fallback passed to optString.
		return new SelectableFriend(json.optString("id", null), json.optString("name", null), avatar);
	}

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getAvatar_uri() {
		return avatar_uri;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uid);
		dest.writeString(name);
		dest.writeString(avatar_uri);
		// selected goes as an int, 1 or 0, after the three strings; createFromParcel must read in
		// this same order.
		dest.writeInt(selected ? 1 : 0);
	}

	public static final Creator<SelectableFriend> CREATOR = new Creator<SelectableFriend>() {
		@Override
		public SelectableFriend createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the three reads land in uid, name and
			// avatar_uri as written.
			SelectableFriend friend = new SelectableFriend(in.readString(), in.readString(), in.readString());
			// Any non-zero int reads back as selected.
			friend.selected = in.readInt() != 0;
			return friend;
		}

		@Override
		public SelectableFriend[] newArray(int size) {
			return new SelectableFriend[size];
		}
	};
}
