package com.altario;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Started by MainActivity's alarm. Loads the home page with storage and cache on, so the reading list
 * can be read offline, when the settings of SingleChoiceClass ("currentUpdateTime": 0 never) and
 * OnlyWifi ("onlyWifi": 0 any connexion, 1 Wifi only, 2 never) allow it, then stops.
 */
public class ServiceWithWebView extends Service {
	public WebView myWebView;

	@SuppressLint("SetJavaScriptEnabled") @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The preferences MainActivity keeps with getPreferences(MODE_PRIVATE).
		SharedPreferences preferences = getSharedPreferences("MainActivity", MODE_PRIVATE);
		int currentUpdateTime = preferences.getInt("currentUpdateTime", 1);
		int onlyWifi = preferences.getInt("onlyWifi", 1);

		NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (currentUpdateTime == 0 || onlyWifi == 2 || activeNetworkInfo == null || !activeNetworkInfo.isConnected()
				|| (onlyWifi == 1 && activeNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI)) {
			stopSelf();
			return START_NOT_STICKY;
		}

		myWebView = new WebView(this);
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setAppCachePath(getCacheDir().toString());
		webSettings.setAppCacheEnabled(true);
		myWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				stopSelf();
			}
		});
		myWebView.loadUrl("https://noosfeer.com");
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
