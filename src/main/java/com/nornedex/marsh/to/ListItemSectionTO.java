package com.nornedex.marsh.to;

/**
 * Row of the listitemsections table; the location ids are kept as text.
 */
public class ListItemSectionTO {
	private int rowId;
	private String aisle, itemLocationId, itemSublocationId, mapLocationId, section;

	public int getRowId() {
		return rowId;
	}

	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	public String getAisle() {
		return aisle;
	}

	public void setAisle(String aisle) {
		this.aisle = aisle;
	}

	public String getItemLocationId() {
		return itemLocationId;
	}

	public void setItemLocationId(String itemLocationId) {
		this.itemLocationId = itemLocationId;
	}

	public String getItemSublocationId() {
		return itemSublocationId;
	}

	public void setItemSublocationId(String itemSublocationId) {
		this.itemSublocationId = itemSublocationId;
	}

	public String getMapLocationId() {
		return mapLocationId;
	}

	public void setMapLocationId(String mapLocationId) {
		this.mapLocationId = mapLocationId;
	}

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}
}
