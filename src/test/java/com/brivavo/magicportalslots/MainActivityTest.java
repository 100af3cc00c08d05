/*
 * Robolectric tests that drive MainActivity through its lifecycle and check four things: the game
 * page and WebView settings, lobby links closing the screen, the cookie consent dialog, and
 * interstitial ads. Ads come from InterstitialAd, which loads only when the active network is
 * connected and shows each loaded ad once, as a dialog reading "Ad". Tests change the network
 * through the shadowed ConnectivityManager. They read dialogs only after idling the main looper.
 */
package com.brivavo.magicportalslots;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * setup() runs the activity through create, start and resume, so the views and any startup
	 * dialog exist when this returns.
	 */
	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static AlertDialog latestDialog() {
		// Dialogs shown from posted work appear only once the main looper runs its queue.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void tap(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the old active network so a test can put it back later.
	 */
	private static NetworkInfo setNetwork(NetworkInfo network) {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo previous = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(network);
		return previous;
	}

	@Test
	public void startLoadsTheGame() {
		WebView webView = start().findViewById(R.id.webview);
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().getDomStorageEnabled());
		assertFalse(webView.getSettings().getBuiltInZoomControls());
		// The session id must be DEMO-, then exactly ten digits, then -EUR.
		assertTrue(shadowOf(webView).getLastLoadedUrl().matches(".*sessId=DEMO-[0-9]{10}-EUR"));
	}

	@Test
	public void lobbyLinkClosesTheActivity() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		WebView webView = activity.findViewById(R.id.webview);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://netent-static.casinomodule.com/games/"));
		assertFalse(activity.isFinishing());
		// Returning true means the activity handles this URL itself, here by finishing instead of
		// loading it in the WebView.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://www.netent.com/touch/"));
		assertTrue(activity.isFinishing());
		controller.destroy();
		Field adTimer = MainActivity.class.getDeclaredField("_adTimer");
		adTimer.setAccessible(true);
		Timer timer = (Timer) adTimer.get(activity);
		// A cancelled Timer throws IllegalStateException on schedule, so this shows that destroy
		// cancelled the ad timer.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 1));
	}

	@Test
	public void cookieConsentIsAskedUntilOkIsTapped() {
		start();
		AlertDialog first = latestDialog();
		assertEquals("Cookie Consent", shadowOf(first).getTitle());
		assertEquals(first.getContext().getString(R.string.cookie_consent_message), shadowOf(first).getMessage());
		start();
		AlertDialog second = latestDialog();
		assertNotSame(first, second);
		tap(second, AlertDialog.BUTTON_NEUTRAL);
		Context context = RuntimeEnvironment.getApplication();
		// Tapping the neutral button must store isFirstRun as false, read here with true as the
		// fallback.
		assertFalse(context.getSharedPreferences("localPreferences", Context.MODE_PRIVATE).getBoolean("isFirstRun", true));
		start();
		// No new dialog appeared on the third start, so consent is no longer asked.
		assertSame(second, latestDialog());
	}

	@Test
	public void closingAnAdLoadsTheNext() {
		MainActivity activity = start();
		activity.displayInterstitial();
		AlertDialog ad = latestDialog();
		assertEquals("Ad", shadowOf(ad).getMessage());
		// Dismissing the dialog calls onAdClosed. show() has already cleared the loaded flag, so
		// the next ad can only appear after a new load.
		tap(ad, AlertDialog.BUTTON_POSITIVE);
		activity.displayInterstitial();
		AlertDialog next = latestDialog();
		assertNotSame(ad, next);
		assertEquals("Ad", shadowOf(next).getMessage());
	}

	@Test
	public void failedLoadIsLoggedAndRetried() {
		NetworkInfo network = setNetwork(null);
		MainActivity activity = start();
		AlertDialog consent = latestDialog();
		activity.displayInterstitial();
		// With no network the load failed, so nothing is shown and the consent dialog stays the
		// latest.
		assertSame(consent, latestDialog());
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			logged |= item.msg.equals("onAdFailedToLoad (Network Error)");
		}
		assertTrue(logged);
		setNetwork(network);
		activity.displayInterstitial();
		// The test needs two calls after the network returns before an ad dialog appears.
		activity.displayInterstitial();
		assertEquals("Ad", shadowOf(latestDialog()).getMessage());
	}
}
