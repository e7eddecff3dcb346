/*
 * Drives MainActivity under Robolectric. Each test builds it from a launcher or share intent,
 * plays WebView events by hand through the WebViewClient the activity installed, and reads the
 * shadow WebView's last loaded URL. The tests cover page loading and visibility, pull-to-refresh,
 * outside links, sign-in and register pages, shared text, load errors, the back key, and what
 * leaving stores and schedules. The preferences are the "MainActivity" store that
 * ServiceWithWebView also reads, so a test can seed them before start() and read them back after a
 * pause.
 */
package com.altario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Base address that every expected URL is built from; ServiceWithWebView loads the same
	 * address.
	 */
	static final String HOME = "https://noosfeer.com";
	/**
	 * Prefix that shared text is appended to after Uri.encode has escaped it; see the share tests.
	 */
	static final String READING_LIST = HOME + "/rdlist/?toread=true&archived=true&url=";
	Context app = RuntimeEnvironment.getApplication();
	/**
	 * Values written here before start() reach both the activity and the service, and the values
	 * the activity writes on pause can be read back here.
	 */
	SharedPreferences preferences = app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
	ActivityController<MainActivity> controller;
	MainActivity activity;
	/**
	 * Tests call this client's callbacks directly, because the shadow WebView never runs a page
	 * and so never calls them itself.
	 */
	WebViewClient client;

	MainActivity start(Intent intent) {
		// setup() runs create, start and resume; the controller is kept for later lifecycle steps.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		client = shadowOf(activity.myWebView).getWebViewClient();
		return activity;
	}

	MainActivity start() {
		// The manifest's launcher intent, as a tap on the app icon would send it.
		return start(app.getPackageManager().getLaunchIntentForPackage("com.altario"));
	}

	MainActivity share(String text) {
		// A plain-text ACTION_SEND, as another app's share sheet would send it.
		return start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
	}

	String loaded() {
		return shadowOf(activity.myWebView).getLastLoadedUrl();
	}

	void open(String url) {
		// Plays a full page load: start, then finish, the order a real WebView calls them in.
		client.onPageStarted(activity.myWebView, url, null);
		client.onPageFinished(activity.myWebView, url);
	}

	void offline() {
		// A null active network means the activity and the service find no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	void error(String url) {
		// -2 is WebViewClient.ERROR_HOST_LOOKUP; the description is left empty.
		client.onReceivedError(activity.myWebView, -2, "", url);
	}

	@Test
	public void opensHomeHiddenUntilThePageFinishes() {
		// A stored zoom mode of 3 is expected to give a text zoom of 85 at start.
		preferences.edit().putInt("currentZoomMode", 3).commit();
		start();
		assertEquals(HOME, loaded());
		// The view stays hidden while the first page loads and only shows once onPageFinished is
		// called.
		assertEquals(View.INVISIBLE, activity.myWebView.getVisibility());
		assertEquals(85, activity.myWebView.getSettings().getTextZoom());
		open(HOME);
		assertEquals(View.VISIBLE, activity.myWebView.getVisibility());
	}

	@Test
	public void pullToRefreshReloadsAndStopsTheSpinner() {
		start();
		open(HOME + "/rdlist");
		// This URL is loaded but never finished, so the refresh must reuse the last finished page,
		// /rdlist, and not this one.
		activity.myWebView.loadUrl(HOME);
		// What the layout calls once the swipe has pulled the spinner down
		activity.swipeLayout.setRefreshing(true);
		// SwipeRefreshLayout keeps its listener in the private field mListener; reading it by
		// reflection fires the refresh without a touch gesture.
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(activity.swipeLayout, "mListener").onRefresh();
		// At 1300 ms the reload has happened and the spinner still turns; by 1400 ms it has
		// stopped, so the spinner stops somewhere between the two.
		ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
		assertEquals(HOME + "/rdlist", loaded());
		assertTrue(activity.swipeLayout.isRefreshing());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertFalse(activity.swipeLayout.isRefreshing());
	}

	@Test
	public void aLinkOutsideTheSiteOpensInAnotherAppAndTheViewGoesHome() {
		start();
		// false leaves a page of the site to the WebView; true means the activity handled the link
		// itself.
		assertFalse(client.shouldOverrideUrlLoading(activity.myWebView, HOME + "/article"));
		assertTrue(client.shouldOverrideUrlLoading(activity.myWebView, "https://example.org/a"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.org/a"), view.getData());
		// After handing the link to another app, the view is sent back to the site at its http
		// address.
		assertEquals("http://noosfeer.com", loaded());
	}

	@Test
	public void aLoginPageIsStoppedForTheSignInScreen() {
		start();
		// A login page is caught as soon as it starts; no finish event is fed. Request code 1 is
		// the code GmailActivity's result comes back under.
		client.onPageStarted(activity.myWebView, HOME + "/login", null);
		IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GmailActivity.class.getName(), signIn.intent.getComponent().getClassName());
		assertEquals(1, signIn.requestCode);
	}

	@Test
	public void aRegisterPageLoadsWithItsMarkerOrOnceWhenAsked() {
		start();
		// The rf=app marker, which the e-mail sign-in results lead to, lets the register page load
		// without reopening the sign-in screen.
		client.onPageStarted(activity.myWebView, HOME + "/register?rf=app", null);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// The flag lets one plain /register page through and is cleared after use.
		activity.doNotLoadLogin = true;
		client.onPageStarted(activity.myWebView, HOME + "/register", null);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertFalse(activity.doNotLoadLogin);
	}

	@Test
	public void aSharedLinkIsSentToTheReadingList() {
		// The link is cut out of the surrounding words, and the title after it is dropped.
		share("Read this http://example.org/a?b=1&c=2 - Le Monde");
		// While the link is being sent, the first view of the content is a ProgressBar rather than
		// the page.
		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof ProgressBar);
		// Uri.encode escapes the :, /, ?, = and & of the link
		// (http%3A%2F%2Fexample.org%2Fa%3Fb%3D1%26c%3D2), so the link's own query is not read as
		// more parameters of the reading-list address.
		assertEquals(READING_LIST + Uri.encode("http://example.org/a?b=1&c=2"), loaded());
		client.onPageFinished(activity.myWebView, loaded());
		assertEquals("Sent to bookmarks", ShadowToast.getTextOfLatestToast());
		// The activity closes itself once the page that saves the link has finished.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sharedTextWithoutALinkGoesToTheReadingListAndAnAddressAsItIs() {
		share("a note");
		// With no link in it, the whole text is sent, with its space escaped as %20.
		assertEquals(READING_LIST + "a%20note", loaded());
		share("HTTPS://EXAMPLE.ORG/A");
		// Text that is itself an address, even in capitals, is opened directly instead of being
		// sent to the list.
		assertEquals("HTTPS://EXAMPLE.ORG/A", loaded());
	}

	@Test
	public void aWhatsappErrorSharesTheLastPage() {
		start();
		// Gives the view a history, so that a step back is possible.
		shadowOf(activity.myWebView).setCanGoBack(true);
		open(HOME + "/article");
		client.onPageStarted(activity.myWebView, "whatsapp://send", null);
		error("whatsapp://send");
		// The share carries the last finished page and the view's title, not the whatsapp address,
		// and the view steps back off the failed link.
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(HOME + "/article " + activity.myWebView.getTitle(), send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(1, shadowOf(activity.myWebView).getGoBackInvocations());
	}

	@Test
	public void offlineOnTheHomePageShowsTheNoSavedContentAlert() {
		start();
		offline();
		error(HOME + "/");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You are offline and you have no saved content to read offline.", shadowOf(alert).getMessage());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog runs its button handler through the main looper, so the looper is idled
		// before the launch is checked.
		ShadowLooper.idleMainLooper();
		// An intent with CATEGORY_HOME takes the user out to the launcher.
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void otherErrorsGoHomeWithAToastOnlineOrTheSavedArticlesOffline() {
		start();
		activity.myWebView.loadUrl(HOME + "/article");
		error(HOME + "/article");
		// Online, an error on any other page gives a toast and a reload of the home page.
		assertEquals("Unexpected error.", ShadowToast.getTextOfLatestToast());
		assertEquals(HOME, loaded());
		offline();
		client.onPageStarted(activity.myWebView, HOME + "/article", null);
		// The connection is read when a page starts, so offline() only takes effect after this
		// call.
		assertFalse(activity.isOnline);
		activity.myWebView.loadUrl(HOME + "/article");
		error(HOME + "/article");
		// Offline, the home page is loaded too, and a dialog pointing to the saved articles is
		// shown instead of the toast.
		assertEquals(HOME, loaded());
		assertEquals("You are offline, let's read your saved articles.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void backStepsBackInTheWebView() {
		start();
		shadowOf(activity.myWebView).setCanGoBack(true);
		// Both the down and the up event are sent, as a real key press sends them; one step back
		// is expected, and the activity stays open.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(activity.myWebView).getGoBackInvocations());
		assertFalse(activity.isFinishing());
	}

	ScheduledAlarm alarm() {
		// The next alarm the activity scheduled, read for its interval and for the PendingIntent
		// it fires.
		return shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
	}

	@Test
	public void leavingStoresTheStateAndSchedulesTheUpdate() {
		start();
		open(HOME + "/a");
		activity.myWebView.loadUrl(HOME + "/b");
		open(HOME + "/b");
		// Pausing stores the current page, the zoom mode and a count of openings, and schedules
		// ServiceWithWebView to repeat every 60 000 ms.
		controller.pause();
		assertEquals(HOME + "/b", loaded());
		assertEquals(HOME + "/b", preferences.getString("urlToLoad", null));
		assertEquals(1, preferences.getInt("currentZoomMode", 0));
		assertEquals(1, preferences.getInt("timesOpened", 0));
		assertEquals(60 * 1000, alarm().interval);
		assertEquals(ServiceWithWebView.class.getName(), shadowOf(alarm().operation).getSavedIntent().getComponent().getClassName());
		// Once the activity is destroyed, the next alarm repeats every 3 600 000 ms, one hour.
		controller.stop().destroy();
		assertEquals(60 * 60 * 1000, alarm().interval);
		start();
		// The stored URL is reopened instead of HOME.
		assertEquals(HOME + "/b", loaded());
	}

	@Test
	public void updateFrequencyIsChosenFromTheMenu() {
		preferences.edit().putInt("timesOpened", 2).commit();
		start();
		open(HOME + "/b");
		activity.menu.performIdentifierAction(R.id.update_frequency, 0);
		ShadowLooper.idleMainLooper();
		// The screen turns with the dialog open.
		activity = controller.recreate().get();
		// The page survives the recreation.
		assertEquals(HOME + "/b", loaded());
		// Item 2 is stored as currentUpdateTime 2, and the next pause sets the alarm to repeat
		// every 480 minutes, 28 800 000 ms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(2, preferences.getInt("currentUpdateTime", 1));
		controller.pause();
		assertEquals(480 * 60 * 1000, alarm().interval);
	}

	@Test
	public void connectionTypeIsChosenFromTheMenuAndHonouredByTheService() {
		// Wifi is connected and the update time is left at its default, so the service only stops
		// at once if the stored onlyWifi is 2.
		ServiceWithWebViewTest.wifi();
		start();
		activity.menu.performIdentifierAction(R.id.connection_type, 0);
		ShadowLooper.idleMainLooper();
		// The dialog is answered after a recreation, as after a turn of the screen.
		controller.recreate();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// No intent is given, because the service only reads the preferences and the network.
		ServiceWithWebView service = Robolectric.buildService(ServiceWithWebView.class).create().startCommand(0, 1).get();
		assertNull(service.myWebView);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void textSizeStepsAndComesBackOnTheNextStart() {
		start();
		// Each press of the menu item steps the zoom: 115, 85, 100, then 115 again.
		for (int zoom : new int[] {115, 85, 100, 115}) {
			activity.menu.performIdentifierAction(R.id.text_size, 0);
			assertEquals(zoom, activity.myWebView.getSettings().getTextZoom());
		}
		controller.pause().stop().destroy();
		// The last zoom is restored from the stored mode on a fresh start.
		assertEquals(115, start().myWebView.getSettings().getTextZoom());
	}
}
