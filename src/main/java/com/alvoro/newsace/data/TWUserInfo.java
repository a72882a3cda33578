/*
 * Holds one user's public profile: id, name, screen name, photo URL, location, description, and
 * following and follower counts. An instance is built either all at once through the
 * eight-argument constructor or empty and then filled field by field through the setters. Strings
 * stay null and counts stay zero until set, so readers must allow for null text fields.
 */
package com.alvoro.newsace.data;

public class TWUserInfo {
	private String mId = null;
	private String mName = null;
	private String mScreenName = null;
	private String mPhotoUrl = null;
	private String mLocation = null;
	private String mDescription = null;
	private int mFollowing = 0;
	private int mFollower = 0;
	
	public TWUserInfo() {}
	
	public TWUserInfo(String id, String name, String screenName, String photoUrl, String location, String description, int following, int follower) {
		mId = id;
		mName = name;
		mScreenName = screenName;
		mPhotoUrl = photoUrl;
		mLocation = location;
		mDescription = description;
		mFollowing = following;
		mFollower = follower;
	}
	
	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getScreenName() {
		return mScreenName;
	}
	
	public String getPhotoUrl() {
		return mPhotoUrl;
	}
	
	public String getLocation() {
		return mLocation;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public int getFollowing() {
		return mFollowing;
	}
	
	public int getFollower() {
		return mFollower;
	}
	
	public void setId(String value) {
		mId = value;
	}
	
	public void setName(String value) {
		mName = value;
	}
	
	public void setScreenName(String value) {
		mScreenName = value;
	}
	
	public void setPhotoUrl(String value) {
		mPhotoUrl = value;
	}
	
	public void setLocation(String value) {
		mLocation = value;
	}
	
	public void setDescription(String value) {
		mDescription = value;
	}
	
	public void setFollowing(int value) {
		mFollowing = value;
	}
	
	public void setFollower(int value) {
		mFollower = value;
	}
	
}
