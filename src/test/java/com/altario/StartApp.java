package com.altario;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: launches MainActivity from the manifest's launcher intent, plays the page it
 * asks for through its own WebViewClient and prints what it loaded. Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.altario");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		String url = shadowOf(activity.myWebView).getLastLoadedUrl();
		WebViewClient client = shadowOf(activity.myWebView).getWebViewClient();
		System.out.println("Loading: " + url + ", page shown: " + (activity.myWebView.getVisibility() == View.VISIBLE));
		client.onPageStarted(activity.myWebView, url, null);
		client.onPageFinished(activity.myWebView, url);
		System.out.println("Loaded: " + url + ", page shown: " + (activity.myWebView.getVisibility() == View.VISIBLE));
	}
}
