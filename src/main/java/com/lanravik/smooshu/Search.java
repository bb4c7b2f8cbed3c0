/*
 * A Serializable holder for search filters and paging, with every value kept as a String. Its
 * fields are public and also exposed through getters and setters, and it does no parsing,
 * defaulting or range checks.
 */
package com.lanravik.smooshu;

import java.io.Serializable;

public class Search implements Serializable {  
    
	/**
	 * A fixed value, so serialization does not rely on a computed ID; getSerialVersionUID returns
	 * it.
	 */
	private static final long serialVersionUID = 1L;
	public String genderName;
	public String sexualityName;
	public String countryName;
	/**
	 * The ages, page size and page number are stored as raw strings, so callers must convert and
	 * check them.
	 */
	public String minimumAge;
	public String maximumAge;
	public String pageSize;
	public String pageNumber;
	
	public String getPageNumber() {
		return pageNumber;
	}
	public void setPageNumber(String pageNumber) {
		this.pageNumber = pageNumber;
	}
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}
	
	public String getGenderName() {
		return genderName;
	}
	public void setGenderName(String genderName) {
		this.genderName = genderName;
	}
	public String getMinimumAge() {
		return minimumAge;
	}
	public void setMinimumAge(String minimumAge) {
		this.minimumAge = minimumAge;
	}
	public String getMaximumAge() {
		return maximumAge;
	}
	public void setMaximumAge(String maximumAge) {
		this.maximumAge = maximumAge;
	}
	public String getSexualityName() {
		return sexualityName;
	}
	public void setSexualityName(String sexualityName) {
		this.sexualityName = sexualityName;
	}
	public String getCountryName() {
		return countryName;
	}
	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}
	public String getPageSize() {
		return pageSize;
	}
	public void setPageSize(String pageSize) {
		this.pageSize = pageSize;
	}
}
