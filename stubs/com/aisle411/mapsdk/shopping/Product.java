// Stand-in for the in-store map SDK's product (com.aisle411.mapsdk.shopping.Product): a named product and the sections it is found in.
package com.aisle411.mapsdk.shopping;

import java.util.ArrayList;
import java.util.List;

public class Product {

	int id;
	String name;
	ProductType type;
	final List<Section> sections = new ArrayList<Section>();

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(ProductType type) {
		this.type = type;
	}

	public void addSection(Section section) {
		sections.add(section);
	}
}
