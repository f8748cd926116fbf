/*
 * Carries one group row's name and two id/picture pairs (sid with spic, vid with vpic), filled by
 * setters and read by getters.
 */
package com.zalvoro.hjygame.application;

/**
 * The group row of the app list: a name and two pictures, each with the id it opens.
 */
public class GroupPicVo {

	private String groupName;
	private String sid;
	private String spic;
	private String vid;
	private String vpic;

	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public String getSid() {
		return sid;
	}
	public void setSid(String sid) {
		this.sid = sid;
	}
	public String getSpic() {
		return spic;
	}
	public void setSpic(String spic) {
		this.spic = spic;
	}
	public String getVid() {
		return vid;
	}
	public void setVid(String vid) {
		this.vid = vid;
	}
	public String getVpic() {
		return vpic;
	}
	public void setVpic(String vpic) {
		this.vpic = vpic;
	}

}
