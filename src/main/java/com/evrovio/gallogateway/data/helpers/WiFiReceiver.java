/*
 * Each broadcast whose network info reports a connection calls startMediaCaching on the
 * application, which this cast requires to be GalloGateway. Every other state is ignored.
 */
package com.evrovio.gallogateway.data.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.evrovio.gallogateway.GalloGateway;

/**
 * Receives "android.net.wifi.STATE_CHANGE" (registered by GalloGateway) and starts media caching
 * when Wi-Fi has connected.
 */
public class WiFiReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		// Every connected broadcast calls startMediaCaching again, including repeats for the same
		// connection.
		if (info.isConnected()) {
			((GalloGateway) context.getApplicationContext()).startMediaCaching();
		}
	}
}
