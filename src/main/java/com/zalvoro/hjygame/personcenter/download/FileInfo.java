/*
 * Mutable progress record for one download. It is set and read field by field, and no value is
 * derived from another. The sizes, rate and state are ints, so an unset one reads 0, which lies
 * outside the state codes 1 to 4.
 */
package com.zalvoro.hjygame.personcenter.download;

/**
 * Progress of one download, keyed by url and app id. state follows DownLoader: 1 paused,
 * 2 downloading, 3 complete; 4 is sent once the app is installed.
 */
public class FileInfo {

	/**
	 * Neither id nor url is checked for null or duplicates here. Matching a record to its download
	 * is left to the callers.
	 */
	private String id;
	private String url;
	private String headUrl;
	private String name;
	private String version;
	private String packagename;
	/**
	 * Both sizes are int, so a size above Integer.MAX_VALUE (2147483647) cannot be held in these
	 * fields.
	 */
	private int completedSize;
	private int totalSize;
	/**
	 * rate is stored as given. Nothing here keeps it in step with completedSize and totalSize.
	 */
	private int rate;
	private int state;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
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

	public String getPackagename() {
		return packagename;
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	public int getCompletedSize() {
		return completedSize;
	}

	public void setCompletedSize(int completedSize) {
		this.completedSize = completedSize;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

}
