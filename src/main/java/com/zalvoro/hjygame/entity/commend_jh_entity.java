/*
 * Holds one item as a set of String fields plus five lists, with getters and setters and no other
 * logic. Each list field starts as an empty ArrayList, so its getter returns a non-null list
 * unless a setter has stored null. Setters keep the passed list object itself, so later changes
 * made through the caller's reference show up here. commendImageList and horList hold further
 * commend_jh_entity objects, so one instance can carry nested entries of its own type.
 */
package com.zalvoro.hjygame.entity;

import java.util.ArrayList;

public class commend_jh_entity {

	private String title;
	private String id;
	private String downNumber;
	private String packageVol;
	private String des;
	private String imgURL;
	private String download_url;
	private String version;
	/**
	 * Starts empty rather than null, so callers can add to it without calling a setter first.
	 */
	private ArrayList<game_xy_entity_adv> advImageList=new ArrayList<game_xy_entity_adv>();
	private ArrayList<commend_jh_entity> commendImageList=new ArrayList<commend_jh_entity>();
	private ArrayList<game_xy_entity_adv> speImageList=new ArrayList<game_xy_entity_adv>();
	private ArrayList<game_xy_entity_adv> hotImageList=new ArrayList<game_xy_entity_adv>();
	private ArrayList<commend_jh_entity> horList=new ArrayList<commend_jh_entity>();
	/**
	 * Two fields share one declaration; both start null and are left out of toString.
	 */
	private String packageName,status; 
	public ArrayList<commend_jh_entity> getHorList() {
		return horList;
	}

	public void setHorList(ArrayList<commend_jh_entity> horList) {
		this.horList = horList;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDownload_url() {
		return download_url;
	}

	public void setDownload_url(String download_url) {
		this.download_url = download_url;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDownNumber() {
		return downNumber;
	}

	public void setDownNumber(String downNumber) {
		this.downNumber = downNumber;
	}

	public String getPackageVol() {
		return packageVol;
	}

	public void setPackageVol(String packageVol) {
		this.packageVol = packageVol;
	}

	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = des;
	}

	public String getImgURL() {
		return imgURL;
	}

	public void setImgURL(String imgURL) {
		this.imgURL = imgURL;
	}

	public ArrayList<game_xy_entity_adv> getAdvImageList() {
		return advImageList;
	}

	public void setAdvImageList(ArrayList<game_xy_entity_adv> advImageList) {
		this.advImageList = advImageList;
	}

	public ArrayList<commend_jh_entity> getCommendImageList() {
		return commendImageList;
	}

	public void setCommendImageList(ArrayList<commend_jh_entity> commendImageList) {
		this.commendImageList = commendImageList;
	}

	public ArrayList<game_xy_entity_adv> getSpeImageList() {
		return speImageList;
	}

	public void setSpeImageList(ArrayList<game_xy_entity_adv> speImageList) {
		this.speImageList = speImageList;
	}

	public ArrayList<game_xy_entity_adv> getHotImageList() {
		return hotImageList;
	}

	public void setHotImageList(ArrayList<game_xy_entity_adv> hotImageList) {
		this.hotImageList = hotImageList;
	}

	@Override
	public String toString() {
		// Built by concatenation, so null fields print as "null"; each list prints through
		// ArrayList's own toString, which calls toString on every element, so nested
		// commend_jh_entity entries in commendImageList expand in full. packageName, status and
		// horList are not included.
		return "commend_jh_entity [title=" + title + ", id=" + id
				+ ", downNumber=" + downNumber + ", packageVol=" + packageVol
				+ ", des=" + des + ", imgURL=" + imgURL + ", download_url="
				+ download_url + ", version=" + version + ", advImageList="
				+ advImageList + ", commendImageList=" + commendImageList
				+ ", speImageList=" + speImageList + ", hotImageList="
				+ hotImageList + "]";
	}

	

}
