package com.nornedex.marsh.ads;

import java.util.Date;

/**
 * A flyer of the weekly ads list: the flyer service's id, name and thumbnail, the days its prices
 * hold and the time it is shown.
 */
public class WeeklyAdFlyerListItem {
	private String id;
	private String name;
	private String imgUrl;
	private Date validFrom;
	private Date validTo;
	private Date availableFrom;
	private Date availableTo;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}

	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}

	public void setAvailableFrom(Date availableFrom) {
		this.availableFrom = availableFrom;
	}

	public void setAvailableTo(Date availableTo) {
		this.availableTo = availableTo;
	}
}
