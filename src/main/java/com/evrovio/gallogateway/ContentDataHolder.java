/*
 * Holds one shared set of values for the current content: a title, a brand string, and the
 * content-type and location filter enums from SiteCatalyst. Callers reach the shared object
 * through getInstance and read or write the public fields directly or through the plain accessors.
 */
package com.evrovio.gallogateway;

import com.belrovel.gallogateway.SiteCatalyst.SiteCatalyst;

public class ContentDataHolder {
	
	public String contentTitle;
	public String brand;
	public SiteCatalyst.SITE_CATALYST_BRAND_FILTER_CONTENT_TYPE filterButton;
	public SiteCatalyst.SITE_CATALYST_BRAND_FILTER_LOCATION_TYPE locationButton;	

	private static volatile ContentDataHolder instance = null;
	/**
	 * Creates the object on a call that finds instance null; later calls return that stored
	 * object.
	 */
	public static ContentDataHolder getInstance()
	{
		if (instance == null)
		{
			instance = new ContentDataHolder();
		}
		
		return instance;
	}

	public void setBrand(String brand)
	{
		this.brand = brand;
	}
	public void setContentTitle(String contentTitle)
	{
		this.contentTitle = contentTitle;
	}
	public void setFilterButton(SiteCatalyst.SITE_CATALYST_BRAND_FILTER_CONTENT_TYPE filterButton)
	{
		this.filterButton = filterButton;
	}
	public void setLocationButton(SiteCatalyst.SITE_CATALYST_BRAND_FILTER_LOCATION_TYPE locationButton)
	{
		this.locationButton = locationButton;
	}
	
	public String getBrand()
	{
		return brand;
	}
	public String getContentTitle()
	{
		return contentTitle;
	}
	public SiteCatalyst.SITE_CATALYST_BRAND_FILTER_CONTENT_TYPE getFilterButton()
	{
		return filterButton;
	}
	public SiteCatalyst.SITE_CATALYST_BRAND_FILTER_LOCATION_TYPE getLocationButton()
	{
		return locationButton;
	}
}
