/*
 * Holds two items side by side, each an id, name and image string, with suffix 1 for the first and
 * 2 for the second.
 */
package com.zalvoro.hjygame.entity;

public class fgame_sp_entity {


	private String v_id1;
	private String v_id2;
	private String v_img1;
	private String v_img2;
	private String v_name1;
	private String v_name2;
	
	public String getId1() {
		return v_id1;
	}
	public void setId1(String v_id1) {
		this.v_id1 = v_id1;
	}
	public String getName1() {
		return v_name1;
	}
	public void setName1(String v_name1) {
		this.v_name1 = v_name1;
	}
	public String getImg1() {
		return v_img1;
	}
	public void setImg1(String v_img1) {
		this.v_img1 = v_img1;
	}
	/**
	 * The second set stays null when spFragment fills a row from an odd-length list and this is
	 * the last row.
	 */
	public String getId2() {
		return v_id2;
	}
	public void setId2(String v_id2) {
		this.v_id2 = v_id2;
	}
	public String getName2() {
		return v_name2;
	}
	public void setName2(String v_name2) {
		this.v_name2 = v_name2;
	}
	public String getImg2() {
		return v_img2;
	}
	public void setImg2(String v_img2) {
		this.v_img2 = v_img2;
	}
	

	

	
}
