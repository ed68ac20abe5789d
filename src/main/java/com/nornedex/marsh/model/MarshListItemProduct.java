package com.nornedex.marsh.model;

import com.nornedex.marsh.to.ListItemProductTO;

/**
 * Product data of a list item, copied from a ListItemProductTO. The id is the search reply's
 * product id; it is not stored.
 */
public class MarshListItemProduct {

	private int id;
	private String brandName, desc, name, upc;

	public MarshListItemProduct() {

	}

	/**
	 * A null TO leaves an empty product, as for an item without a product row.
	 */
	public MarshListItemProduct(ListItemProductTO toProduct) {
		if (toProduct != null) {
			this.brandName = toProduct.getBrandName();
			this.desc = toProduct.getDesc();
			this.name = toProduct.getName();
			this.upc = toProduct.getUpc();
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getBrandName() {
		return brandName;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUpc() {
		return upc;
	}
}
