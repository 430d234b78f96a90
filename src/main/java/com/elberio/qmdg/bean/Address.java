/*
 * A mutable, Serializable work-location record with a setter for every field. lat and lng are
 * strings, so they must be parsed before any numeric use.
 */
package com.elberio.qmdg.bean;

import java.io.Serializable;

/**
 * 工作地点
 */
public class Address implements Serializable {
	private String address;
	private String lat;
	private String lng;
	private String uri;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
}
