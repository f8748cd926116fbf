/*
 * Mutable holder of nine string fields for one app that has an update. Nothing is checked or
 * converted, so each field is null until its setter runs, and size and version stay in the form
 * they were given.
 */
package com.zalvoro.hjygame.personcenter;

/**
 * One app of the update list, filled from the server's appList.
 */
public class PersonCenterUpdateVo {

	/**
	 * aid identifies the app and is a String, so ids are compared as text.
	 */
	private String aid;
	private String appName;
	private String version;
	private String head;
	/**
	 * size is text rather than a byte count, so nothing in this class can add or compare sizes.
	 */
	private String size;
	private String detail;
	private String download_url;
	private String status;
	private String packageName;

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getDownload_url() {
		return download_url;
	}

	public void setDownload_url(String download_url) {
		this.download_url = download_url;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

}
