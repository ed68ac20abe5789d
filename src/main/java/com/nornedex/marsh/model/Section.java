package com.nornedex.marsh.model;

/**
 * A section of the in-store product search reply: where in the store a product is found. The
 * accessor names are spelled as their callers spell them.
 */
public class Section {

	private int itemLocationId, itemSubLocationId, mapLocationId;
	private String aisle, section;

	public int getItemLocationId() {
		return itemLocationId;
	}

	public void setItemlocationId(int itemLocationId) {
		this.itemLocationId = itemLocationId;
	}

	public int getItemSubLocationId() {
		return itemSubLocationId;
	}

	public void setItemSublocationId(int itemSubLocationId) {
		this.itemSubLocationId = itemSubLocationId;
	}

	public int getMapLocationId() {
		return mapLocationId;
	}

	public void setMapLocationId(int mapLocationId) {
		this.mapLocationId = mapLocationId;
	}

	public String getAisle() {
		return aisle;
	}

	public void setAisle(String aisle) {
		this.aisle = aisle;
	}

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}
}
