/*
 * Plain serializable holder for one product's place on a store map. It keeps the aisle, product
 * and section names, plus map location, location and sublocation ids. The fields are
 * package-visible, so classes in the same package can read and set them without the accessors.
 */
package com.nornedex.marsh.model;

import java.io.Serializable;

public class Aisle411MapItem implements Serializable {
	
	String aisle;
	String productName;
	String sectionName;
	/**
	 * Boxed Integer, so an id can stay null until it is set.
	 */
	Integer mapLocationId;
	Integer locationId;
	Integer sublocationId;
	
	public void setAisle(String aisle) {
		this.aisle = aisle;
	}
	
	public String getAisle() {
		return aisle;
	}
	
	public void setProductName(String productName) {
		this.productName = productName;
	}
	
	public String getProductName() {
		return productName;
	}
	
	public void setMapLocationId(Integer mapLocationId) {
		this.mapLocationId = mapLocationId;
	}
	
	public Integer getMapLocationId() {
		return mapLocationId;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	public String getSectionName() {
		return sectionName;
	}

	public Integer getLocationId() {
		return locationId;
	}

	public void setLocationId(Integer locationId) {
		this.locationId = locationId;
	}

	public Integer getSublocationId() {
		return sublocationId;
	}

	public void setSublocationId(Integer sublocationId) {
		this.sublocationId = sublocationId;
	}
}
