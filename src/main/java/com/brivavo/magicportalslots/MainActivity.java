/*
 * Runs a browser game inside a full-screen WebView and shows interstitial ads on a timer whose
 * delay grows with each ad shown. onCreate sets up the ad and loads the game page with a random
 * ten-digit session number. It closes the activity when the page navigates to the lobby address
 * passed in that same URL. The first finished page load starts a 45-second timer, and each firing
 * either shows a loaded ad or retries in ten seconds; closing an ad reloads one and schedules the
 * next with a longer delay. A consent dialog appears on start until it is acknowledged, and
 * onDestroy cancels the shared timer.
 */
package com.brivavo.magicportalslots;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

	private WebView _webView;
	private InterstitialAd _interstitial;
	private Timer _adTimer;
	private AdRequest.Builder _adRequestBuilder; 
	/**
	 * Counts ads actually shown; each one adds AD_DELAY_PER_VIEW to the wait before the next.
	 */
	private int _numAdShows = 0;
	private boolean _adTimerStarted = false;
	private final long INITIAL_AD_DELAY = 30000;
	private final long AD_DELAY_PER_VIEW = 20000;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		
		
		
		_interstitial = new InterstitialAd(this);
		_interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		
		_interstitial.setAdListener(new AdListener() {
			
            @Override
            public void onAdLoaded() {
                Log.d("", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                String message = String.format("onAdFailedToLoad (%s)", getErrorReason(errorCode));
                Log.d("", message);
            }

        	@Override
        	public void onAdClosed() {
            	super.onAdClosed();
				// Preloads the next ad and waits longer each time: after the first ad closes
				// _numAdShows is 1, so the delay is 30000 + 20000 * 1 = 50000 ms; after the
				// second, 70000 ms.
				_interstitial.loadAd(_adRequestBuilder.build());
	    		startInterstitialTimer(INITIAL_AD_DELAY+(AD_DELAY_PER_VIEW * _numAdShows));
        	}
		});
		
		// The listener reads this builder only when its callbacks fire later, so assigning it
		// after setAdListener is enough.
		_adRequestBuilder = new AdRequest.Builder();
		
        _interstitial.loadAd(_adRequestBuilder.build());
        
		_webView = findViewById(R.id.webview);
		
		WebSettings webSettings = _webView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		_webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		
	
		_webView.setWebViewClient(new WebViewClient() {
		    @Override  
		    public boolean shouldOverrideUrlLoading(WebView  view, String  url){
		        // Returning true keeps the WebView from loading the URL; false lets it load every
		        // other address normally.
		        boolean handleUrl  = false;

		        // Netent Closing conditions
		        if (url.startsWith("http://www.netent.com/touch/")){
		            finish();
		            handleUrl = true;
		        }
		        return handleUrl;
		    }     
		    
    		// This runs after every page load, so only the first finished page starts the ad timer.
    		@Override
    	    public void onPageFinished(WebView view, String url) {
    			// start first ad timer
    			if (!_adTimerStarted) {
    				_adTimerStarted = true;
        			startInterstitialTimer(45000);
    			}
    	    }
		});
		
        
        // Builds a ten-digit session number, which appears in the final URL as, for example,
        // "DEMO-0427381956-EUR".
        Random r = new Random();
        char[] possibleChars = "0123456789".toCharArray();
        char[] newSessionID = new char[10];
        
        for (int i = 0; i < newSessionID.length; i++) {
            newSessionID[i] = possibleChars[r.nextInt(possibleChars.length)];
        }
		
        final String gameUrl = "http://netent-static.casinomodule.com/games/magicportals_mobile_html/game/magicportals_mobile_html.xhtml?gameId=magicportals_mobile_html&historyURL=/en/&lobbyURL=http://www.netent.com/touch/&server=https%3A%2F%2Fnetent-game.casinomodule.com%2F&operatorId=netent&lang=en&sessId=DEMO-" + new String(newSessionID) + "-EUR";
		_webView.loadUrl(gameUrl);	
		// Created here, before any page can finish loading, because onPageFinished and the ad
		// callbacks call startInterstitialTimer, which schedules on this timer.
		_adTimer = new Timer();
	}
	
	private void startInterstitialTimer(long milliseconds) {
        // Timer tasks run on a background thread, so the ad is shown through runOnUiThread.
        _adTimer.schedule(new TimerTask()
        {
          @Override
          public void run()
          {
              runOnUiThread(new Runnable(){
                    public void run(){
            			displayInterstitial();
            		}
            	});
            }
        }, milliseconds);
	}
	
	public void displayInterstitial() {
		
	  // The count goes up only when an ad is actually shown. If none is loaded, this requests one and
	  // retries every 10 seconds until one is.
	  if (_interstitial.isLoaded()) {
		_numAdShows++;
		_interstitial.show();
	  }
	  // ad not loaded keep trying
	  else {
		_interstitial.loadAd(_adRequestBuilder.build());
		startInterstitialTimer(10000);
	  }
	}

    private String getErrorReason(int errorCode) {
        // Codes not matched below give an empty string, so the log line shows empty parentheses.
        String errorReason = "";
        switch(errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorReason = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorReason = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorReason = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorReason = "No fill";
                break;
        }
        return errorReason;
    }
    
    @Override
    public void onStart() {
        super.onStart();    
        // The activity is about to become visible

        SharedPreferences settings = getSharedPreferences("localPreferences", MODE_PRIVATE);
        // The dialog appears on every start until OK is tapped; dismissing it any other way leaves
        // the flag true.
        if (settings.getBoolean("isFirstRun", true)) {
          new AlertDialog.Builder(this).setTitle("Cookie Consent").setMessage(getString(R.string.cookie_consent_message)).setNeutralButton("OK", new DialogInterface.OnClickListener() {
        	  
        	    public void onClick(DialogInterface dialog, int which) {

                    // commit writes the flag synchronously before the click handler returns.
                    settings.edit().putBoolean("isFirstRun", false).commit();
	          }
	      }).show();

        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops any pending ad task from firing after the activity is gone.
        _adTimer.cancel();
        super.onDestroy();
    }
}
