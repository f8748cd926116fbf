/*
 * Holds one first-level class: its id and name, a list of fgame_fl_entity_secondClass children and
 * a list of game_xy_entity_adv entries. Both lists start empty, and setters keep the passed list
 * object. flFragment uses one instance for the adv list only and others for a class with its
 * children.
 */
package com.zalvoro.hjygame.entity;

import java.util.ArrayList;

public class game_fl_entity {

	
	private String one_level;
	private String one_level_name;
	private ArrayList<fgame_fl_entity_secondClass> two_level=new ArrayList<fgame_fl_entity_secondClass>();
	private ArrayList<game_xy_entity_adv> advImageList=new ArrayList<game_xy_entity_adv>();
	
	
	
	
	
	public String getOne() {
		return one_level;
	}
	public void setOne(String one_level) {
		this.one_level = one_level;
	}
	public String getOneName() {
		return one_level_name;
	}
	public void setOneName(String one_level_name) {
		this.one_level_name = one_level_name;
	}
	public ArrayList<fgame_fl_entity_secondClass> getTwo() {
		return two_level;
	}
	public void setTwo(ArrayList<fgame_fl_entity_secondClass> two_level) {
		this.two_level = two_level;
	}
	public ArrayList<game_xy_entity_adv> getAdvImageList() {
		return advImageList;
	}
	public void setAdvImageList(ArrayList<game_xy_entity_adv> advImageList) {
		this.advImageList = advImageList;
	}
	
	
	

}
