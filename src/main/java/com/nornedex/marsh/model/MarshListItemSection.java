package com.nornedex.marsh.model;

import com.nornedex.marsh.to.ListItemSectionTO;

/**
 * Section and location data of a list item, copied from a ListItemSectionTO.
 */
public class MarshListItemSection {

	/**
	 * Exposed as getRowId and setRowId. It is an int, unlike the long ids of MarshList and
	 * MarshListItem.
	 */
	private int id;

	/**
	 * @return the id
	 */
	public int getRowId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setRowId(int id) {
		this.id = id;
	}

	/**
	 * @return the aisle
	 */
	public String getAisle() {
		return aisle;
	}

	/**
	 * @param aisle
	 *            the aisle to set
	 */
	public void setAisle(String aisle) {
		this.aisle = aisle;
	}

	/**
	 * @return the itemLocationId
	 */
	public String getItemLocationId() {
		return itemLocationId;
	}

	/**
	 * @param itemLocationId
	 *            the itemLocationId to set
	 */
	public void setItemLocationId(String itemLocationId) {
		this.itemLocationId = itemLocationId;
	}

	/**
	 * @return the itemSublocationId
	 */
	public String getItemSublocationId() {
		return itemSublocationId;
	}

	/**
	 * @param itemSublocationId
	 *            the itemSublocationId to set
	 */
	public void setItemSublocationId(String itemSublocationId) {
		this.itemSublocationId = itemSublocationId;
	}

	/**
	 * @return the mapLocationId
	 */
	public String getMapLocationId() {
		return mapLocationId;
	}

	/**
	 * @param mapLocationId
	 *            the mapLocationId to set
	 */
	public void setMapLocationId(String mapLocationId) {
		this.mapLocationId = mapLocationId;
	}

	/**
	 * @return the section
	 */
	public String getSection() {
		return section;
	}

	/**
	 * @param section
	 *            the section to set
	 */
	public void setSection(String section) {
		this.section = section;
	}

	/**
	 * Location ids are kept as strings here, while the search reply's ids are parsed to int for
	 * Section.
	 */
	private String aisle, itemLocationId, itemSublocationId, mapLocationId,
			section;

	public MarshListItemSection() {

	}

	/**
	 * A null TO leaves an empty section: id 0 and every string null. MarshListItem builds these
	 * when an item has no section row.
	 */
	public MarshListItemSection(ListItemSectionTO toSection) {
		if (toSection != null) {
			this.id = toSection.getRowId();
			this.aisle = toSection.getAisle();
			this.itemLocationId = toSection.getItemLocationId();
			this.itemSublocationId = toSection.getItemSublocationId();
			this.mapLocationId = toSection.getMapLocationId();
			this.section = toSection.getSection();
		}
	}

}
