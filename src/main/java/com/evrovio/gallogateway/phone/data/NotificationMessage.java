/*
 * Holds two URL strings, dictUrl and mUrl, as public fields with getters and setters.
 */
package com.evrovio.gallogateway.phone.data;

public class NotificationMessage {
	
	public String dictUrl;
	public String mUrl;
	
	public String getDictUrl() {
		return dictUrl;
	}
	public void setDictUrl(String dictUrl) {
		this.dictUrl = dictUrl;
	}
	public String getmUrl() {
		return mUrl;
	}
	public void setmUrl(String mUrl) {
		this.mUrl = mUrl;
	}	
	
}
