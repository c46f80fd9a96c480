/*
 * Keeps a stack of status strings and notifies every registered Handler with an empty Message
 * after each push or removal. Receivers then call getStatusText, which returns the newest
 * remaining entry, or null when the stack is empty.
 */
package com.evrovio.common;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class StatusManager {
	
	ArrayList<Handler> statusHandlers = new ArrayList<Handler>();
	ArrayList<String> statusStack = new ArrayList<String>();
	
	public void addStatusHandler(Handler handler) {
		// Registering the same Handler twice is ignored, so each one gets one message per change.
		if(!statusHandlers.contains(handler)) {
			statusHandlers.add(handler);
		}
	}

	public void addStatus(String statusText) {
		statusStack.add(statusText);
		showStatus();
	}
	
	public void removeStatus(String statusText) {
		// remove(Object) drops only the first equal entry, so a text added twice needs two
		// removals.
		statusStack.remove(statusText);
		showStatus();
	}
	
	public void showStatus() {
		for(Handler handler : statusHandlers) {
			try {
				Message msg = new Message();
				handler.sendMessage(msg);
			} catch (Exception e) {
				System.out.println("HANDLER EXCEPTION");
				e.printStackTrace();
			}
		}
	}

	public String getStatusText() {
		return statusStack.size() == 0 ? null : statusStack.get(statusStack.size()-1);
	}

}
