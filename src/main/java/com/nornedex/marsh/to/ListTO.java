package com.nornedex.marsh.to;

/**
 * Row of the lists table.
 */
public class ListTO {
	private int rowId;

	public int getRowId() {
		return rowId;
	}

	public void setRowId(int rowId) {
		this.rowId = rowId;
	}
}
