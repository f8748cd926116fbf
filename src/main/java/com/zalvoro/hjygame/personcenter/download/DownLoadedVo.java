/*
 * Mutable holder for one downloaded app, filled field by field through setters with no checks.
 * Every string stays as given, so size and state are text, not numbers. The Bitmap field has only
 * a getter, so getBitmap returns null.
 */
package com.zalvoro.hjygame.personcenter.download;

import android.graphics.Bitmap;

/**
 * One row of the downloaded list. state is the server's appStatus ("0" downloaded, "1"
 * installed). bitmap is never set, so the row loads head_url instead.
 */
public class DownLoadedVo {

	private String id;
	private String name;
	private String version;
	private String detail;
	private String download_url;
	private String head_url;
	/**
	 * total_size is text as received. Nothing converts it to a byte count.
	 */
	private String total_size;
	/**
	 * state is a String, so compare it with equals("0") or equals("1"). Using == on strings
	 * compares references and can fail even when the text matches.
	 */
	private String state;
	private String packageName;
	/**
	 * Only a getter exists for this field, so it keeps its default of null.
	 */
	private Bitmap bitmap;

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

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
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

	public String getHead_url() {
		return head_url;
	}

	public void setHead_url(String head_url) {
		this.head_url = head_url;
	}

	public String getTotal_size() {
		return total_size;
	}

	public void setTotal_size(String total_size) {
		this.total_size = total_size;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

}
