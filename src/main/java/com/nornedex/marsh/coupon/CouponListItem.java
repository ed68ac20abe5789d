/*
 * Holds one coupon's display fields as strings and flags, and provides nested comparators that
 * order a list of these items by brand, expiry date or saved amount. The comparators parse expiry
 * dates as month/day/year and amounts as floats each time they compare, so those fields must be
 * set in that form before a list is sorted.
 */
package com.nornedex.marsh.coupon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class CouponListItem implements Comparator<CouponListItem> {

	private String id;
	private String summary;
	private String code;
	/**
	 * Kept as text and parsed by OrderByValue with Float.valueOf, so it must hold a plain number
	 * such as 2.50.
	 */
	private String saveAmount;
	/**
	 * FilterCouponActivity groups and counts coupons by exact matches on this value.
	 */
	private String category;
	private String brand;
	private String description;
	/**
	 * Expected as MM/dd/yyyy text, because both expiry comparators parse it again on every
	 * comparison.
	 */
	private String expiryDate;
	private String imgUrl;
	private String offerType;
	private boolean isClipped;
	private boolean imgLoaded;
	
	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
	
	public void setSaveAmount(String saveAmount) {
		this.saveAmount = saveAmount;
	}

	public String getSaveAmount() {
		return saveAmount;
	}
	

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getSummary() {
		return summary;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getBrand() {
		return brand;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategory() {
		return category;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setImgURL(String url) {
		this.imgUrl = url;
	}
	
	public String getImgURL() {
		return this.imgUrl;
	}

	public void setClipped(boolean isClipped) {
		this.isClipped = isClipped;
	}
	
	public boolean getClipped() {
		return this.isClipped;
	}
	
	public void setImgLoaded(boolean loaded) {
		this.imgLoaded = loaded;
	}
	
	public boolean imgLoaded() {
		return this.imgLoaded;
	}
	
	@Override
	public int compare(CouponListItem lhs, CouponListItem rhs) {
		return 0;
	}
	
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getOfferType() {
		return offerType;
	}

	public void setOfferType(String offerType) {
		this.offerType = offerType;
	}

	private String convertDate(String dateString) {
		SimpleDateFormat curFormater = new SimpleDateFormat("MM/dd/yyyy");
		SimpleDateFormat postFormater = new SimpleDateFormat("MM/dd/yyyy");
		String newDateStr = null;

		Date dateObj = null;
		try {
			dateObj = curFormater.parse(dateString);
			newDateStr = postFormater.format(dateObj);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return newDateStr;
	}
	
	/**
	 * CUSTOM COMPARATORS TO ORDER LIST
	 */
	public static class OrderByBrandAZ implements Comparator<CouponListItem> {
		@Override
		public int compare(CouponListItem lhs, CouponListItem rhs) {
			// Lower-casing both names makes the order ignore case, so "acme" and "Acme" compare as
			// equal.
			return lhs.getBrand().toLowerCase().compareTo(rhs.getBrand().toLowerCase());
		}
	}

	public static class OrderByBrandZA implements Comparator<CouponListItem> {
		@Override
		public int compare(CouponListItem lhs, CouponListItem rhs) {
			// Operands are swapped relative to OrderByBrandAZ, so the result runs Z to A.
			return rhs.getBrand().toLowerCase().compareTo(lhs.getBrand().toLowerCase());
		}
	}

	public static class OrderByExpLatest implements Comparator<CouponListItem> {
		@Override
		public int compare(CouponListItem lhs, CouponListItem rhs) {
			// A new formatter is built for each comparison, so no parse state is shared between
			// calls.
			SimpleDateFormat CURRENT_FORMAT = new SimpleDateFormat("MM/dd/yyyy");
			Integer result = null;
			try {
				Date lDate = CURRENT_FORMAT.parse(lhs.getExpiryDate());
				Date rDate = CURRENT_FORMAT.parse(rhs.getExpiryDate());
				// The right date is compared to the left, so the later expiry comes first: a
				// coupon expiring in March sorts ahead of one expiring in January.
				result = rDate.compareTo(lDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	public static class OrderByExpSoon implements Comparator<CouponListItem> {
		@Override
		public int compare(CouponListItem lhs, CouponListItem rhs) {
			SimpleDateFormat CURRENT_FORMAT = new SimpleDateFormat("MM/dd/yyyy");
			Integer result = null;
			try {
				Date lDate = CURRENT_FORMAT.parse(lhs.getExpiryDate());
				Date rDate = CURRENT_FORMAT.parse(rhs.getExpiryDate());
				// Natural date order puts the soonest expiry first.
				result = lDate.compareTo(rDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * The amounts are parsed before comparing. For "5" and "10" this gives 10 then 5, where
	 * comparing them as text would give "5" before "10".
	 */
	public static class OrderByValue implements Comparator<CouponListItem> {
		@Override
		public int compare(CouponListItem lhs, CouponListItem rhs) {
			// Compares the amounts as numbers, highest first.
			return Float.valueOf(rhs.getSaveAmount()).compareTo(Float.valueOf(lhs.getSaveAmount()));
		}
	}
}
