/*
 * Keeps a group of buttons mutually exclusive. Clicking a registered button gives it the "on"
 * drawable and text color and shows its linked view. Every other registered button gets the "off"
 * look, and its linked view is hidden. addButton records each button with its label and linked
 * view, then wraps the caller's click listener so the appearance is switched before that listener
 * runs.
 */
package com.evrovio.common;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class ButtonToggler {
	
	ArrayList<Button> buttons = new ArrayList<Button>();
	
	Drawable viewOn;
	Drawable viewOff;
	
	/**
	 * These are passed straight to TextView.setTextColor, so they hold color values.
	 */
	int textOn;
	int textOff;
	
	public ButtonToggler(Drawable viewOn, Drawable viewOff, int textOn, int textOff) {
		this.viewOn = viewOn;
		this.viewOff = viewOff;
		this.textOn = textOn;
		this.textOff = textOff;
	}
	
	public void addButton(final View button, final TextView buttonText, final View toggleMe, final View.OnClickListener listener) {
		buttons.add(new Button(button, buttonText, toggleMe));
		final ButtonToggler toggler = this;
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//first toggle button appearance
				toggler.turnOnButton(v);
				// The caller's listener is optional; with null, the click only switches the
				// appearance.
				if(listener != null)
					listener.onClick(v);
			}
		});
	}
	
	public void turnOnButton(View button) {
		for(Button compButton : buttons) {
			// Matching uses View.equals on the clicked view; a view that was never added turns
			// every registered button off.
			if(compButton.button.equals(button)) {
				compButton.button.setBackgroundDrawable(viewOn);
				compButton.buttonText.setTextColor(textOn);
				compButton.toggleMe.setVisibility(View.VISIBLE);
			} else {
				compButton.button.setBackgroundDrawable(viewOff);
				compButton.buttonText.setTextColor(textOff);

				compButton.toggleMe.setVisibility(View.GONE);
			}
		}
	}

	public class Button {
		
		public TextView buttonText;
		public View button;
		public View toggleMe;
		
		public Button(View button, TextView buttonText, View toggleMe) {
			this.button = button;
			this.buttonText = buttonText;
			this.toggleMe = toggleMe;
		}
	}
	
}
