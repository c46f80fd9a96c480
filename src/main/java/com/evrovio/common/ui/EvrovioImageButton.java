/*
 * ImageButton with a public string-keyed table for attaching arbitrary values to a button; every
 * constructor only passes through.
 */
package com.evrovio.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import java.util.Hashtable;

public class EvrovioImageButton extends ImageButton {
	/**
	 * Hashtable rejects null keys and values, so putting either throws.
	 */
	public Hashtable<String, Object> buttonVars = new Hashtable<String, Object> ();
	public EvrovioImageButton(Context context) {
		super(context);
	  }
	  
	  public EvrovioImageButton(Context context, AttributeSet attrs) {
		  super(context, attrs);
	  }
	  
	  public EvrovioImageButton(Context context, AttributeSet attrs, int defStyle) {
		  super(context, attrs, defStyle);
	  }


}
