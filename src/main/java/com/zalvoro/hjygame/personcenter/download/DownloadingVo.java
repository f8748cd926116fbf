/*
 * Mutable holder of four strings for one downloading row, with no checks. Each value is null until
 * its setter runs, so a row can lack a URL or a picture.
 */
package com.zalvoro.hjygame.personcenter.download;

/**
 * One row of the downloading list.
 */
public class DownloadingVo {

	private String id;
	private String name;
	private String downloadUrl;
	private String headUrl;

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

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

}
