/*
 * Plain mutable holder of ten string fields, with no checks, so any field is null until its setter
 * runs. A ranking row and a comment row share the same fields. Code reading an instance must
 * therefore know which kind of list it came from before treating appName, packageVol, appDetail or
 * iconUrl as app data.
 */
package com.zalvoro.hjygame.entity;

/**
 * One app of a ranking or detail list. A comment is carried in the same fields: appName holds the
 * user name, packageVol the time, appDetail the text and iconUrl the head picture.
 */
public class pm_jingpin_entity {

	/**
	 * appId is the only field meant to identify the app. Nothing here checks that it is set or
	 * unique.
	 */
	private String appId;
	private String appName;
	private String appDetail;
	/**
	 * Held as text, so a download count can be shown but not summed or compared numerically
	 * without parsing first.
	 */
	private String downloadNum;
	private String packageVol;
	private String iconUrl;
	private String download_url;
	private String version;
	/**
	 * Stored as received. No value is checked or limited to a known set here.
	 */
	private String status;
	private String packageName;

	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getAppDetail() {
		return appDetail;
	}
	public void setAppDetail(String appDetail) {
		this.appDetail = appDetail;
	}
	public String getDownloadNum() {
		return downloadNum;
	}
	public void setDownloadNum(String downloadNum) {
		this.downloadNum = downloadNum;
	}
	public String getPackageVol() {
		return packageVol;
	}
	public void setPackageVol(String packageVol) {
		this.packageVol = packageVol;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	public String getDownload_url() {
		return download_url;
	}
	public void setDownload_url(String download_url) {
		this.download_url = download_url;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

}
