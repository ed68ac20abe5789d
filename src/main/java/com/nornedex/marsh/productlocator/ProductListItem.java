/*
 * Holds one search-result row as plain mutable fields. It keeps the product name, and the aisle
 * and section as strings. It also keeps a Section object and a flag for whether the row was added
 * to the list.
 */
package com.nornedex.marsh.productlocator;

import com.nornedex.marsh.model.Section;

/**
 * One row of the product search results: a product in one of its sections.
 */
public class ProductListItem {

	private String productName, aisle, section;
	/**
	 * Held apart from the aisle and section strings; nothing here keeps them in step, so each
	 * setter changes only its own field.
	 */
	private Section sectionPackage;
	private boolean addedToList;

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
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

	public Section getSectionPackage() {
		return sectionPackage;
	}

	public void setSectionPackage(Section sectionPackage) {
		this.sectionPackage = sectionPackage;
	}

	public boolean isAddedToList() {
		return addedToList;
	}

	public void setAddedToList(boolean addedToList) {
		this.addedToList = addedToList;
	}
}
