/*
 * Plain holder of four strings for one picture entry, used as the element type of game_xy_entity's
 * advert list. It does no parsing or checking, so every field is null until set.
 */
package com.zalvoro.hjygame.entity;

/**
 * One picture entry: an advert, a special, a hot search, a video or a picture.
 */
public class game_xy_entity_adv {

	private String id;
	private String title;
	private String logoURL;
	private String pageURL;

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
	public String getLogoURL() {
		return logoURL;
	}
	public void setLogoURL(String logoURL) {
		this.logoURL = logoURL;
	}
	public String getPageURL() {
		return pageURL;
	}
	public void setPageURL(String pageURL) {
		this.pageURL = pageURL;
	}

}
