/*
 * Image button with an on and an off image that decides which of several views is visible. Images,
 * starting state and a managed-view number come from XML attributes read at construction.
 * toggleViews walks a button-to-view map, turning on the clicked button and showing its view while
 * turning off and hiding every other pair.
 */
package com.evrovio.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.evrovio.common.R;

import java.util.HashMap;
import java.util.Map;

public class EvrovioViewSelectorButton extends ImageButton {

	private int onImageId;

	private int offImageId;

	private boolean isOn;

	/**
	 * Integer from the viewManaged attribute, 0 when unset; this class only hands it back through
	 * getViewManaged.
	 */
	private int viewManaged;

	public boolean isOn() {
		return isOn;
	}

	public int getViewManaged() {
		return viewManaged;
	}

	public void turnOn() {
		// The guard skips reloading the drawable when the state is already on.
		if (!isOn) {
			setImageDrawable(getContext().getResources().getDrawable(onImageId));
			isOn = true;
		}
	}

	public void turnOff() {
		if (isOn) {
			setImageDrawable(getContext().getResources().getDrawable(offImageId));
			isOn = false;
		}
	}

	public void toggleImage() {
		if (isOn) {
			turnOff();
		} else {
			turnOn();
		}
	}

	private void initAttrs(final Context context, final AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.EvrovioViewSelectorButton);
		// An attribute left out of the XML gives resource id 0.
		onImageId = a.getResourceId(
				R.styleable.EvrovioViewSelectorButton_onImageId, 0);
		offImageId = a.getResourceId(
				R.styleable.EvrovioViewSelectorButton_offImageId, 0);
		isOn = a.getBoolean(R.styleable.EvrovioViewSelectorButton_isOn, false);
		viewManaged = a.getInt(R.styleable.EvrovioViewSelectorButton_viewManaged,
				0);

		// flip the flag first so turnOn/turnOff always apply the initial image
		if (isOn) {
			isOn = false;
			turnOn();
		} else {
			isOn = true;
			turnOff();
		}
	}

	/**
	 * Skips initAttrs, so both image ids stay 0, isOn is false and no image is set.
	 */
	public EvrovioViewSelectorButton(final Context context) {
		super(context);
	}

	public EvrovioViewSelectorButton(final Context context,
			final AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
	}

	public EvrovioViewSelectorButton(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
	}

	public static void toggleViews(
			final HashMap<EvrovioViewSelectorButton, View> managedButtons,
			final EvrovioViewSelectorButton clickedButton) {
		for (Map.Entry<EvrovioViewSelectorButton, View> entrySet : managedButtons
				.entrySet()) {
			EvrovioViewSelectorButton key = entrySet.getKey();
			View value = entrySet.getValue();

			// With the clicked button absent from the map, every pair is turned off and hidden.
			if (key.equals(clickedButton)) {
				key.turnOn();
				value.setVisibility(View.VISIBLE);
			} else {
				key.turnOff();
				value.setVisibility(View.GONE);
			}
		}
	}

}
