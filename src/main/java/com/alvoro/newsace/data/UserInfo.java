/*
 * Holds one account's identity and sign-in data: id, name, profile id, email and password, plus
 * the session values SID, auth and private key. The five-argument constructor fills only the
 * identity fields, so the session values stay null until their setters run, for example after a
 * successful sign-in. The new-account flag defaults to false and the auth type to 0. No value is
 * checked or changed by this class; each setter stores exactly what it receives.
 */
package com.alvoro.newsace.data;

public class UserInfo {
	private String mId = null;
	private String mName = null;
	private String mProfileId = null;
	private String mEmail = null;
	private String mPassword = null;
	private String mSID = null;
	private String mAuth = null;
	private String mPrivateKey = null;
	private boolean mIsNewAccount = false;
	private int mAuthType = 0;
	
	public UserInfo() {}
	
	public UserInfo(String id, String name, String profileId, String email, String password) {
		mId = id;
		mName = name;
		mProfileId = profileId;
		mEmail = email;
		mPassword = password;
	}
	
	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getProfileId() {
		return mProfileId;
	}
	
	public String getEmail() {
		return mEmail;
	}
	
	public String getPassword() {
		return mPassword;
	}
	
	public String getSID() {
		return mSID;
	}
	
	public String getAuth() {
		return mAuth;
	}
	
	public String getPrivateKey() {
		return mPrivateKey;
	}
	
	public boolean isNewAccount() {
		return mIsNewAccount;
	}

	public int getAuthType() {
		return mAuthType;
	}
	
	public void setId(String value) {
		mId = value;
	}
	
	public void setName(String value) {
		mName = value;
	}
	
	public void setProfileId(String value) {
		mProfileId = value;
	}
	
	public void setEmail(String value) {
		mEmail = value;
	}
	
	public void setPassword(String value) {
		mPassword = value;
	}

	public void setSID(String value) {
		mSID = value;
	}
	
	public void setAuth(String value) {
		mAuth = value;
	}
	
	public void setPrivateKey(String value) {
		mPrivateKey = value;
	}
	
	public void setIsNewAccount(boolean isNew) {
		mIsNewAccount = isNew;
	}
	
	public void setAuthType(int value) {
		mAuthType = value;
	}
	
}
