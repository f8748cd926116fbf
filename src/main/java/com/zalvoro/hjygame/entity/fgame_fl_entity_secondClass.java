/*
 * Holds the id and name of one second-level class; getId/getName and setId/setName read and write
 * two_type_id and two_type_name.
 */
package com.zalvoro.hjygame.entity;

public class fgame_fl_entity_secondClass {

	private String two_type_id;
	private String two_type_name;
	
	
	
	public String getId() {
		return two_type_id;
	}
	public void setId(String two_type_id) {
		this.two_type_id = two_type_id;
	}
	public String getName() {
		return two_type_name;
	}
	public void setName(String two_type_name) {
		this.two_type_name = two_type_name;
	}
	
	
}
