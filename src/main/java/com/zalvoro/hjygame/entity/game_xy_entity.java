/*
 * Mutable holder for one row of a game or app list, with no checks on any value. The ten string
 * fields stay exactly as set, so counts and sizes are text. The row kind is known only by which
 * list or group value the caller filled in. Both lists start empty, so a plain row can be looped
 * over without a null check.
 */
package com.zalvoro.hjygame.entity;

import com.zalvoro.hjygame.application.GroupPicVo;

import java.util.ArrayList;

/**
 * One row of a game or app list: a plain item, the advert row (advImageList), the hot row
 * (horList, set through setHotList) or the group row (groupPicVo).
 */
public class game_xy_entity {

	private String ID;
	private String title;
	private String downNumber;
	private String packageVol;
	private String des;
	private String imgURL;
	private String download_url;
	private String version;
	private String status;
	private String packageName;
	/**
	 * Starts as an empty list, not null. setHotList stores the caller's own list object rather
	 * than a copy, so later edits to that list show through getHorList.
	 */
	private ArrayList<game_xy_entity> horList=new ArrayList<game_xy_entity>();
	/**
	 * Replaced the same way by setAdvImageList: the reference is kept, not copied, so the caller
	 * and this row share one list.
	 */
	private ArrayList<game_xy_entity_adv> advImageList=new ArrayList<game_xy_entity_adv>();
	/**
	 * Has no initial value, so getGroupPicVo returns null until setGroupPicVo has been called.
	 */
	private GroupPicVo groupPicVo;

	public String getID() {
		return ID;
	}
	public void setID(String ID) {
		this.ID = ID;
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
	public ArrayList<game_xy_entity> getHorList() {
		return horList;
	}
	public void setHotList(ArrayList<game_xy_entity> horList) {
		this.horList = horList;
	}
	public ArrayList<game_xy_entity_adv> getAdvImageList() {
		return advImageList;
	}
	public void setAdvImageList(ArrayList<game_xy_entity_adv> advImageList) {
		this.advImageList = advImageList;
	}
	public GroupPicVo getGroupPicVo() {
		return groupPicVo;
	}
	public void setGroupPicVo(GroupPicVo groupPicVo) {
		this.groupPicVo = groupPicVo;
	}

}
