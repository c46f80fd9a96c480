package com.evrovio.gallogateway.data.helpers;

public class BaseUtils {
	
	
	/**
	 * Whitespace-only counts as empty, so "  " fails the callers' non-empty guards.
	 */
	public static boolean isEmpty(String text) {
		
		// True for null, empty or whitespace-only strings
		return (text == null || text.trim().isEmpty());
	}
}
