/*
 * A single shared instance is created on the first getInstance call and returned on every later
 * call. Its values start as null and stay until they are overwritten through the setters or the
 * public fields.
 */
package com.evrovio.gallogateway;

/**
 * 
 * Keeps track of the last button selection and the current screen title.
 * 
 */
public class ScreenDataHolder {

	private static volatile ScreenDataHolder instance = null;
	public String screen;
	public String buttonSelection;

	public static ScreenDataHolder getInstance() {
		if (instance == null) {
			instance = new ScreenDataHolder();
		}
		return instance;
	}

	public String getScreen() {
		return screen;
	}

	public String getButtonSelection() {
		return buttonSelection;
	}

	public void setScreen(String screen) {
		this.screen = screen;
	}

	public void setButtonSelection(String buttonSelection) {
		this.buttonSelection = buttonSelection;
	}

}
