/*
 * Runs ServiceWithWebView under Robolectric against a faked active network and the shared
 * "MainActivity" preferences. The tests check when it loads the home page and when it stops
 * without loading anything. network() and wifi() are static so that MainActivityTest can set the
 * same connection, and startService() builds the service and delivers one start command.
 */
package com.altario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ServiceWithWebViewTest {
	Context app = RuntimeEnvironment.getApplication();
	SharedPreferences preferences = app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);

	/**
	 * Installs a connected NetworkInfo of the given ConnectivityManager type as the active
	 * network, which the service checks before loading.
	 */
	static void network(int type) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	static void wifi() {
		network(ConnectivityManager.TYPE_WIFI);
	}

	ServiceWithWebView startService() {
		// startCommand(0, 1) passes no flags and start id 1; all of the service's work happens in
		// that call.
		return Robolectric.buildService(ServiceWithWebView.class, new Intent(app, ServiceWithWebView.class)).create().startCommand(0, 1).get();
	}

	@Test
	public void loadsTheHomePageWithStorageOnThenStops() {
		wifi();
		ServiceWithWebView service = startService();
		WebView webView = service.myWebView;
		assertEquals("https://noosfeer.com", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getDomStorageEnabled());
		assertTrue(webView.getSettings().getDatabaseEnabled());
		// The service stays up until the page finishes.
		assertFalse(shadowOf(service).isStoppedBySelf());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://noosfeer.com");
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void loadsNothingWhenASettingOrTheConnectionForbidsIt() {
		// On mobile, the default onlyWifi of 1 refuses to load; setting it to 0 then allows any
		// connection.
		network(ConnectivityManager.TYPE_MOBILE);
		assertNull(startService().myWebView);
		preferences.edit().putInt("onlyWifi", 0).commit();
		assertEquals("https://noosfeer.com", shadowOf(startService().myWebView).getLastLoadedUrl());
		// An update time of 0 stops the service whatever the connection.
		preferences.edit().putInt("currentUpdateTime", 0).commit();
		ServiceWithWebView service = startService();
		assertNull(service.myWebView);
		assertTrue(shadowOf(service).isStoppedBySelf());
		wifi();
		// onlyWifi 2 refuses to load even on Wifi.
		preferences.edit().putInt("currentUpdateTime", 1).putInt("onlyWifi", 2).commit();
		assertNull(startService().myWebView);
	}
}
