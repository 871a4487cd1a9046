/*
 * Answers whether an active network is connected by asking ConnectivityManager at the moment of
 * the call.
 */
package com.quadetor.quadetor_release_beta;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. Callers build it in field initialisers,
 * before an Activity has its base context, so the Context is only kept until the check.
 */
public class ConnectionDetector {

	private Context mContext;

	public ConnectionDetector(Context context) {
		mContext = context;
	}

	public boolean isConnectedToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no service there is no connection. getActiveNetworkInfo returns null when no
		// network is active, and that also counts as not connected.
		if (connectivity == null) {
			return false;
		}
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
