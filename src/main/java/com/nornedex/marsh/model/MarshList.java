/*
 * Loads and edits the app's saved shopping list, kept as rows in three tables: list items, plus an
 * optional product row and an optional section row per item, both keyed by the item's id. getFirst
 * yields a MarshList holding only the list's row id. getItems, addItem, removeItem and
 * removeAllItems use that id or item ids to query the DAOs, building new DAOs from the passed
 * Context on each call.
 */
package com.nornedex.marsh.model;

import android.content.Context;

import com.nornedex.marsh.dao.ListDAO;
import com.nornedex.marsh.dao.ListItemDAO;
import com.nornedex.marsh.dao.ListItemProductDAO;
import com.nornedex.marsh.dao.ListItemSectionDAO;
import com.nornedex.marsh.to.ListItemProductTO;
import com.nornedex.marsh.to.ListItemSectionTO;
import com.nornedex.marsh.to.ListItemTO;
import com.nornedex.marsh.to.ListTO;

import java.util.ArrayList;
import java.util.List;

public class MarshList {

	private long id;

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Retorna a lista salva no aplicativo
	 * 
	 * @return
	 */
	public static MarshList getFirst(Context ctx) {
		ListDAO daoList = new ListDAO(ctx);
		// The result is dereferenced without a check, so a saved list must exist before this is
		// called; only its row id is copied.
		ListTO toList = daoList.getList();

		MarshList list = new MarshList();
		list.setId(toList.getRowId());

		return list;
	}

	/**
	 * Retorna todos os itens da lista
	 * 
	 * @return
	 */
	public List<MarshListItem> getItems(Context ctx) {
		ListItemDAO daoListItem = new ListItemDAO(ctx);
		List<ListItemTO> toListItems = daoListItem.getListItems(this.id);

		List<MarshListItem> listItems = new ArrayList<MarshListItem>();

		ListItemProductDAO daoListItemProduct = new ListItemProductDAO(ctx);
		ListItemSectionDAO daoListItemSection = new ListItemSectionDAO(ctx);

		// Each item costs two further lookups, one for its product row and one for its section
		// row, both by item row id.
		for (ListItemTO itemTo : toListItems) {
			ListItemProductTO itemProductTo = daoListItemProduct
					.getProduct(itemTo.getRowId());
			ListItemSectionTO itemSectionTo = daoListItemSection
					.getSection(itemTo.getRowId());

			// The MarshListItem constructor wraps the product and section TOs in new objects even
			// when they are null, so items returned here always have non-null product and section.
			MarshListItem listItem = new MarshListItem(itemTo, itemProductTo,
					itemSectionTo);
			listItems.add(listItem);
		}

		return listItems;
	}

	/**
	 * Adiciona um item a lista
	 * 
	 * @param listItem
	 */
	public void addItem(MarshListItem listItem, Context ctx) {
		ListItemDAO daoListItem = new ListItemDAO(ctx);
		// The item row is written first because its generated id is the key the product and
		// section rows are stored under; setting it back on listItem lets removeItem find them
		// later.
		long itemId = daoListItem.createListItem(listItem.getAisle(),
				listItem.isChecked(), listItem.getName(), this.id);

		listItem.setId(itemId);

		// Item do Produto
		if (listItem.getProduct() != null) {
			ListItemProductDAO daoListItemProduct = new ListItemProductDAO(ctx);
			daoListItemProduct.createListItemProduct(listItem.getProduct()
					.getBrandName(), listItem.getProduct().getDesc(), listItem
							.getProduct().getName(), listItem.getProduct()
							.getUpc(), itemId);
		}

		// Item de sesso
		if (listItem.getSection() != null) {
			ListItemSectionDAO daoListItemSection = new ListItemSectionDAO(ctx);
			daoListItemSection.createListItemSection(listItem.getSection()
					.getAisle(), listItem.getSection().getItemLocationId(),
					listItem.getSection().getItemSublocationId(), listItem
							.getSection().getMapLocationId(), listItem
							.getSection().getSection(), itemId);
		}
	}

	/**
	 * Apaga um produto da lista
	 * 
	 * @param listItem
	 */
	public void removeItem(MarshListItem listItem, Context ctx) {
		ListItemDAO daoListItem = new ListItemDAO(ctx);
		daoListItem.deleteListItem(listItem.getId());

		// For items loaded by getItems these checks always pass, since product and section are
		// never null there.
		if (listItem.getProduct() != null) {
			ListItemProductDAO daoListItemProduct = new ListItemProductDAO(ctx);
			daoListItemProduct.deleteListItemProduct(listItem.getId());
		}

		if (listItem.getSection() != null) {
			ListItemSectionDAO daoListItemSection = new ListItemSectionDAO(ctx);
			daoListItemSection.deleteListItemSection(listItem.getId());
		}
	}

	/**
	 * Remove todos os itens da lista
	 */
	public void removeAllItems(Context ctx) {
		ListItemDAO daoListItem = new ListItemDAO(ctx);
		ListItemProductDAO daoListProductItem = new ListItemProductDAO(ctx);
		ListItemSectionDAO daoListSectionItem = new ListItemSectionDAO(ctx);

		// getItems runs once before the loop; product and section deletes are issued for every
		// item whether or not such rows exist.
		for (MarshListItem item : this.getItems(ctx)) {
			daoListItem.deleteListItem(item.getId());
			daoListProductItem.deleteListItemProduct(item.getId());
			daoListSectionItem.deleteListItemSection(item.getId());
		}
	}

}
