/*
 * Mutable record of the user's profile strings, the device token, the head picture and the count
 * of pending app updates. Every field is read and written through plain getters and setters with
 * no checks. Strings are null and the count is 0 until set.
 */
package com.zalvoro.hjygame.personcenter.editinfo;

import android.graphics.Bitmap;

/**
 * The signed-in user and this device, held in serverSession.personinfo. userSex holds "男" or
 * "女"; bitmap is the head picture last chosen on the edit page.
 */
public class PersonInformationVo {

	/**
	 * uid and deviceTokenid are separate strings. Nothing here ties one to the other or requires
	 * either to be set.
	 */
	private String uid;
	private String deviceTokenid;
	private String userName;
	private String userSex;
	private String userAddress;
	private String userHead;
	/**
	 * The Bitmap is held by reference, so its pixels stay in memory for as long as this object is
	 * reachable.
	 */
	private Bitmap bitmap;
	/**
	 * An int with a default of 0, so a fresh object reports no pending updates until
	 * setAppUpdateCount runs.
	 */
	private int appUpdateCount;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getDeviceTokenid() {
		return deviceTokenid;
	}

	public void setDeviceTokenid(String deviceTokenid) {
		this.deviceTokenid = deviceTokenid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserSex() {
		return userSex;
	}

	public void setUserSex(String userSex) {
		this.userSex = userSex;
	}

	public String getUserAddress() {
		return userAddress;
	}

	public void setUserAddress(String userAddress) {
		this.userAddress = userAddress;
	}

	public String getUserHead() {
		return userHead;
	}

	public void setUserHead(String userHead) {
		this.userHead = userHead;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public int getAppUpdateCount() {
		return appUpdateCount;
	}

	public void setAppUpdateCount(int appUpdateCount) {
		this.appUpdateCount = appUpdateCount;
	}

}
