/*
 * Holds one public TextView reference for a title, with no behavior of its own.
 */
package com.evrovio.gallogateway.data.helpers;

import android.widget.TextView;

public class SimpleTitleHolder {
	
    public TextView titleText;
}
