package com.taldaza.digimon.utils;

import android.text.TextUtils;

// The signed-in user, as the user lookup gives it.
public class QihooUserInfo {

	private String id;
	private String name;
	private String avatar;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	// A user is valid once it has an id.
	public boolean isValid() {
		return !TextUtils.isEmpty(id);
	}
}
