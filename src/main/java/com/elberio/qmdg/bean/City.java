/*
 * City id and name; CityAdapter uses the id as the row id and the name as the row text.
 */
package com.elberio.qmdg.bean;

/**
 * 城市
 */
public class City {
	private int id;
	private String name;

	public City() {
	}

	public City(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
