/*
 * Reports true only when a ConnectivityManager exists and its active network is connected. Either
 * a missing manager or no active network reads as not connected.
 */
package com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network. AudioCacheService hands it its Context in onCreate.
 */
final class Connectivity {

	static Context context;

	static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
		return (info != null && info.isConnected());
	}
}
