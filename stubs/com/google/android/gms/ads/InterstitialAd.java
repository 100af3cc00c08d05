// Stand-in for the Google Mobile Ads service: only what MainActivity calls. An ad loads when the
// device has a connected network, and a shown ad is a plain dialog.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InterstitialAd {

	private final Context _context;
	private AdListener _adListener;
	private boolean _loaded;

	public InterstitialAd(Context context) {
		_context = context;
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		_adListener = adListener;
	}

	/**
	 * The listener is called synchronously here, unlike the real service, which loads
	 * asynchronously.
	 */
	public void loadAd(AdRequest adRequest) {
		ConnectivityManager connectivity = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			_adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
			return;
		}
		_loaded = true;
		_adListener.onAdLoaded();
	}

	public boolean isLoaded() {
		return _loaded;
	}

	public void show() {
		if (!_loaded) {
			return;
		}
		_loaded = false;
		new AlertDialog.Builder(_context).setMessage("Ad").setPositiveButton("Close", null).setOnDismissListener(new DialogInterface.OnDismissListener() {

			public void onDismiss(DialogInterface dialog) {
				_adListener.onAdClosed();
			}
		}).show();
	}
}
