package com.nornedex.marsh.model;

import android.content.Context;

import com.nornedex.marsh.dao.ListItemDAO;
import com.nornedex.marsh.to.ListItemProductTO;
import com.nornedex.marsh.to.ListItemSectionTO;
import com.nornedex.marsh.to.ListItemTO;

/**
 * One list entry. id is the database row id and stays 0 until addItem sets it or it is read from a
 * ListItemTO.
 */
public class MarshListItem {

	private long id;

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(long id) {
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
	 * @return the isChecked
	 */
	public Boolean isChecked() {
		return isChecked;
	}

	/**
	 * @param isChecked
	 *            the isChecked to set
	 */
	public void setChecked(Boolean isChecked) {
		this.isChecked = isChecked;
	}

	/**
	 * Also writes the flag to the item's row, so id must already be set. setChecked changes memory
	 * only.
	 */
	public void setCheckedPersist(Boolean isChecked, Context ctx) {
		this.isChecked = isChecked;

		ListItemDAO daoListItem = new ListItemDAO(ctx);
		daoListItem.updateChecked(this.id, isChecked);
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the product
	 */
	public MarshListItemProduct getProduct() {
		return product;
	}

	/**
	 * @param product
	 *            the product to set
	 */
	public void setProduct(MarshListItemProduct product) {
		this.product = product;
	}

	/**
	 * @return the section
	 */
	public MarshListItemSection getSection() {
		return section;
	}

	/**
	 * @param section
	 *            the section to set
	 */
	public void setSection(MarshListItemSection section) {
		this.section = section;
	}

	private String aisle, name;
	/**
	 * Boxed, so it is null until set.
	 */
	private Boolean isChecked;
	private MarshListItemProduct product;
	private MarshListItemSection section;

	/**
	 * Construtor vazio da classe ListItem
	 */
	public MarshListItem() {

	}

	/**
	 * Construtor para montar a classe a partir de um ListItemTO
	 * 
	 * @param itemTo
	 */
	public MarshListItem(ListItemTO itemTo) {
		this(itemTo, null, null);
	}

	/**
	 * Construtor para montar a classe a partir de um ListItemTO, de um
	 * ListItemProductTO e de uma ListItemSectionTO
	 * 
	 * @param itemTo
	 * @param itemProductTo
	 * @param itemSectionTo
	 */
	public MarshListItem(ListItemTO itemTo, ListItemProductTO itemProductTo,
			ListItemSectionTO itemSectionTo) {
		// With a null itemTo every field keeps its default. Otherwise product and section are
		// always created, even from null TOs, so removeItem deletes both rows for such items.
		if (itemTo != null) {
			this.setId(itemTo.getRowId());
			this.setAisle(itemTo.getAisle());
			this.setChecked(itemTo.getIsChecked());
			this.setName(itemTo.getName());
			this.setProduct(new MarshListItemProduct(itemProductTo));
			this.setSection(new MarshListItemSection(itemSectionTo));
		}
	}

}
