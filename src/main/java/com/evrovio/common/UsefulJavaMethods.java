/*
 * Holds a helper that emits the SQL WHERE keyword once and a reader that returns an HTTP response
 * body as text.
 */
package com.evrovio.common;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public class UsefulJavaMethods {
	
	/**
	 * As a non-static inner class, an instance needs an enclosing UsefulJavaMethods object.
	 */
	public class WhereManager {
		
		public boolean whereIncluded = false;
		
		/**
		 * Returns " WHERE" on the first call and an empty string afterwards, so callers can append
		 * conditions without tracking the keyword.
		 */
		public String addWhere() {
			if(whereIncluded) {
				return "";
			} else {
				whereIncluded = true;
				return " WHERE";
			}
		}
		
	}
		
	public static String getTextFromHttp(HttpURLConnection conn) {
		StringBuilder sb = new StringBuilder();
		String s = null;
		try {
		    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
		    String line = "";
		    
		    // readLine strips line terminators, so lines are joined with no separators; any
		    // exception makes the method return null.
		    while ((line = rd.readLine()) != null) {
		       sb.append(line);
		    }
		    rd.close();
		    s = sb.toString();
		} catch (Exception e) {
		}
    	return s;
	}
}
