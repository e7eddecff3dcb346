/*
 * Shows the site in a WebView and steers its navigation. Register and login pages are caught at
 * page start and handed to an activity started with request code 1. Its result later loads a local
 * register page, and the next onPageFinished fills in that page's form by JavaScript. Shared plain
 * text is turned into a reading-list URL; once that page has loaded, the activity shows a toast
 * and finishes. Each page start compares connectivity with the stored state. On pause, stop and
 * destroy, the activity saves zoom, URL and an open counter to preferences and schedules
 * ServiceWithWebView through AlarmManager.
 */
package com.altario;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Calendar;

public class MainActivity extends Activity {
	/**
	 * Refers to this activity from inside the anonymous listeners below.
	 */
	public Activity MnActivity;
	public WebView myWebView;	
	public String lastURL;
	public String currentURL;
	/**
	 * Title of the last finished page whose URL lacks "whatsapp"; it is sent with lastURL when
	 * such a URL fails to load.
	 */
	public String titleForWhatsApp = "";
	public  int currentZoomMode;
	public int timesOpened;
	public String id;
	public String email;
	public String name;
	public boolean isOnline;
	public boolean tempIsOnline;
	/**
	 * Set by onActivityResult and consumed by the next onPageFinished, which injects the login
	 * values.
	 */
	public boolean currentlyLoginin = false;
	/**
	 * Set by addArticleToReadlinglist during onCreate, so onCreate skips loading the saved URL.
	 */
	public boolean doNotLoadOnstart;
	/**
	 * One-shot pass: the next page start that would be intercepted is let through and the flag is
	 * reset.
	 */
	public boolean doNotLoadLogin = false;
	public boolean addingArticle = false;
	public int androidVersion;
	public String urlToLoad;
	public AlertDialog.Builder alert;
	public AlertDialog.Builder alertNoCache;
	public int currentUpdateTime;
	public Menu menu;
	public boolean isWebViewVisible;
	
	public int i = 0;


	@SuppressLint("SetJavaScriptEnabled") @Override
	protected void onCreate(Bundle savedInstanceState) {

		MnActivity = this;
		
		androidVersion = Build.VERSION.SDK_INT; 


		setContentView(R.layout.main_activity);

		if (androidVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
			swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// The first tick comes right after start and reloads currentURL. The flag
					// stops the tick at about 1000 ms from reloading again, and onFinish hides the
					// spinner after 1.4 s.
					new CountDownTimer(1400, 1000) {
						boolean startedRefreshing = false;

						@Override
						public void onTick(long miliseconds) {
							if (!startedRefreshing) {

								myWebView.loadUrl(currentURL);
								startedRefreshing = true;
							}
						}
						@Override
						public void onFinish() {
							swipeLayout.setRefreshing(false);
						}
					}.start();
				}
			});
		}

		myWebView = (WebView) findViewById(R.id.webview);
		myWebView.getSettings().setJavaScriptEnabled(true);
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Storage starts off here; offlineMode and exitApp switch it on later.
		webSettings.setDomStorageEnabled(false);
		webSettings.setDatabaseEnabled(false);
		webSettings.setAppCacheEnabled(false);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setDomStorageEnabled(false);
		myWebView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().toString());
		myWebView.getSettings().setAppCacheEnabled(false);
		myWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);


		myWebView.setWebViewClient(new WebViewClient() {
			@Override			
			public void onPageStarted(WebView view, String url,Bitmap favicon ) {

				// A register or login URL with none of the rf=err, rf=register, rf=login or rf=app
				// markers is caught. For example, ".../login" is caught, while ".../login?rf=app"
				// loads normally.
				if ( (url.contains("noosfeer.com/register") || url.contains("noosfeer.com/login")) && !url.contains("rf=err") && !url.contains("rf=register") && !url.contains("rf=login") && !url.contains("rf=app"))
				{
					// stopLoading cancels the page before the other activity is started; request
					// code 1 is what onActivityResult checks.
					if (!doNotLoadLogin)
					{
						myWebView.stopLoading();
						Intent intent = new Intent(MnActivity , GmailActivity.class);
						startActivityForResult(intent, 1);
					}
					else doNotLoadLogin = false;

				}
				lastURL = currentURL;
				currentURL = url;

				// The mode changes only on a transition, so repeated page starts in the same state
				// do nothing.
				tempIsOnline = isNetworkAvailable();

				if (isOnline && !tempIsOnline)
				{
					offlineMode();
					isOnline = false;
				}
				else if (!isOnline && tempIsOnline)
				{
					onlineMode();
					isOnline = true;
				}
			}            

			@Override
			public void onPageFinished(WebView view, String url) {

			    super.onPageFinished(myWebView, url);

				// End of the share flow: the reading-list page has loaded, so the activity
				// confirms and closes.
				if (doNotLoadOnstart && addingArticle)
				{
					doNotLoadOnstart = false;
					addingArticle = false;
					
					Toast.makeText(MnActivity, "Sent to bookmarks", Toast.LENGTH_SHORT).show();
					setContentView(R.layout.main_activity);
					MnActivity.finish();				
				}

				// The first finished page reveals the view that onCreate hid.
				if (!isWebViewVisible)
				{
					myWebView.setVisibility(View.VISIBLE);
					isWebViewVisible = true;
				}

				if (currentlyLoginin)
				{
					myWebView.clearHistory();
					// Each value passes through jsEscape before it goes into a single-quoted
					// string. The page then URL-encodes email and name, but not the id.
					String javascript = "javascript: " +
					"document.getElementById('email').value=encodeURIComponent('" + jsEscape(email) + "');" +
					"document.getElementById('name').value=encodeURIComponent('" + jsEscape(name) + "');" +
					"document.getElementById('username').value='" + jsEscape(id) + "';";

					myWebView.loadUrl(javascript);

					currentlyLoginin = false;
				}
				if (!url.contains("whatsapp"))
				titleForWhatsApp =  myWebView.getTitle();

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// check if the next url is still in the same domain
				boolean result = false;
				// Any URL outside these allowed fragments opens in an external viewer through
				// ACTION_VIEW, while the WebView returns to the home page. Returning true stops
				// the WebView from loading that URL itself.
				if (!url.contains("noosfeer.com") &&  !url.contains("m.facebook") && !url.contains("/getpocket") && !url.contains("//accounts") && !url.contains("api.twitter"))
				{
					myWebView.loadUrl("http://noosfeer.com");
					view.getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					result = true;
				}
				return result;
			}


			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				tempIsOnline = isNetworkAvailable();

				// A failed share URL is not shown. The WebView steps back, and the previous page's
				// URL and title are sent as plain text instead.
				if (failingUrl.contains("whatsapp"))
				{
					myWebView.goBack();
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, lastURL + " " + titleForWhatsApp);
					sendIntent.setType("text/plain");
					startActivity(sendIntent);
				}
				else if (!tempIsOnline && (failingUrl.endsWith("noosfeer.com") || failingUrl.endsWith("noosfeer.com/") )) {
					// Offline on the home page itself: this dialog's OK goes to the home screen.
					alertNoCache.show();		
				}
				else if (!tempIsOnline) {
					// Offline on any other page: the home page is loaded and the offline alert is
					// shown.
					myWebView.loadUrl("https://noosfeer.com");
					alert.show();
				} 

				else
				{
					Toast.makeText(getApplicationContext(), "Unexpected error.",Toast.LENGTH_SHORT).show();
					myWebView.loadUrl("https://noosfeer.com");
				}

			}

		});

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		preferences.edit();

		// The defaults are zoom mode 1, a counter of 0, and the home page as the start URL.
		currentZoomMode = preferences.getInt("currentZoomMode", 1);
		timesOpened = preferences.getInt("timesOpened", 0);
		urlToLoad = preferences.getString("urlToLoad", "https://noosfeer.com");




		setZoomMode(currentZoomMode);
		// Must run before the doNotLoadOnstart check below, because a share intent sets that flag
		// here.
		setUpdateReceiver();
		setupAlerts();

		isOnline = isNetworkAvailable();

		if (!isOnline) offlineMode();

		super.onCreate(savedInstanceState);	

		// The view stays hidden until onPageFinished shows it. A share intent skips this, because
		// addArticleToReadlinglist has already started a load.
		if (!doNotLoadOnstart) {
			myWebView.setVisibility(View.INVISIBLE);
			isWebViewVisible = false;

			myWebView.loadUrl(urlToLoad);
		}    
		else if (doNotLoadOnstart && !addingArticle)
		{
			doNotLoadOnstart = false;
			finish();
		}

	}

	// Escapes a value for use inside a single-quoted JavaScript string
	private static String jsEscape(String value) {
		// String.valueOf turns null into "null". For example, O'Brien becomes O\'Brien, which
		// keeps the single-quoted literal closed.
		return String.valueOf(value)
				.replace("\\", "\\\\")
				.replace("'", "\\'")
				.replace("\"", "\\\"")
				.replace("\n", "\\n")
				.replace("\r", "\\r");
	}


	@Override
	public void onBackPressed() {
		// super is not called, so Back only moves through the WebView history and does not close
		// the activity.
		myWebView.goBack();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {

			if(resultCode == RESULT_OK){      
				String type = data.getStringExtra("type");
				email = data.getStringExtra("email");									
				id = data.getStringExtra("id");
				name = data.getStringExtra("name");

				// The type picks the page: "facebook" or "gmail" load a local register page whose
				// form is filled in onPageFinished. Anything else loads the site's register page
				// with doNotLoadLogin set.
				if (type.equals("facebook")) {
					myWebView.loadUrl("file:///android_asset/register.html");  
					currentlyLoginin = true;

				}
				else if (type.equals("gmail")) {
					myWebView.loadUrl("file:///android_asset/registerGmail.html");
					currentlyLoginin = true;
				}
				else {
					doNotLoadLogin = true;
					myWebView.loadUrl("https://noosfeer.com/register?rf=app");
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState)
	{
		if (timesOpened < -1 && !doNotLoadOnstart) launchService(1);

		// Coming back from saved state: show the view and apply the storage settings for the
		// current connectivity.
		if (!doNotLoadOnstart)
		{
			isOnline = isNetworkAvailable();
			myWebView.setVisibility(View.VISIBLE);
			if (!isOnline) offlineMode();
			else onlineMode();
		}
		else if (!addingArticle)
		{
			doNotLoadOnstart = false;
			finish();
		}
	}

	/**
	 * Runs on pause, stop and destroy. Each call stores the current URL, increments timesOpened and
	 * reschedules the service.
	 */
	public void exitApp()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();	        		

		editor.putInt("currentZoomMode", currentZoomMode);
		editor.putString("urlToLoad", currentURL);

		// The counter is read back from preferences, not taken from the field, and each call
		// stores one more.
		timesOpened =  preferences.getInt("timesOpened", 0);
		// SingleChoiceClass stores a position: never, every hour, 3 times a day.
		currentUpdateTime = new int[] {0, 60, 480}[preferences.getInt("currentUpdateTime", 1)];
		editor.putInt("timesOpened", timesOpened + 1);
		editor.commit();

		// The first two exits (counter 0 or 1) schedule the service every minute. Later ones use
		// the chosen interval; for example, position 2 gives 480 minutes.
		if (timesOpened < 2) launchService(1);
		else launchService(currentUpdateTime);	

		WebSettings webSettings = myWebView.getSettings();
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setAppCacheEnabled(true);
		myWebView.getSettings().setDomStorageEnabled(true);
		myWebView.getSettings().setAppCacheEnabled(true);

		// Only a screen that closes goes back to the home page; a paused one keeps its page.
		if (isFinishing()) myWebView.loadUrl("https://noosfeer.com");	

	} 

	public void launchService(int time){
		Calendar cal = Calendar.getInstance();
		// The first run comes 10 s from now, then repeats every time minutes; for example, 60
		// gives 3,600,000 ms.
		cal.add(Calendar.SECOND, 10);


		Intent intent = new Intent(this, ServiceWithWebView.class);
		// The fixed request code 1284 with flags 0 yields the same PendingIntent each time, so
		// each call replaces the earlier alarm instead of adding one.
		PendingIntent pintent = PendingIntent.getService(this, 1284, intent, 0);
		AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);


		alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(),time*60*1000,pintent);

	}





	public void setUpdateReceiver()
	{

		// Get intent, action and MIME type
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		// Only ACTION_SEND with type text/plain is handled; other intents leave the normal start
		// unchanged.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				handleSendText(intent); // Handle text being sent
			} 
		}

	}
	SwipeRefreshLayout swipeLayout;

	public  void handleSendText(Intent intent) {
		String  sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		if (sharedText != null) {
			addArticleToReadlinglist(sharedText);
		}
	}

	public void addArticleToReadlinglist(String url)
	{

		setContentView(R.layout.loading);

		try {

			String[] temp = url.split("http", 2);
			url = "http" + temp[1];
			temp = url.split(" -");
			url = "https://noosfeer.com/rdlist/?toread=true&archived=true&url="+ Uri.encode(temp[0]);
			url =  url.replace(Uri.encode("Le Monde"), "");
		}
		catch (Exception e) { // no link in the shared text: load a web address as it is, pass anything else to the reading list
			// This catch is reached only by text without "http", so the scheme is never http or
			// https and the text is wrapped into the reading-list URL.
			String scheme = Uri.parse(url).getScheme();
			if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
				url = "https://noosfeer.com/rdlist/?toread=true&archived=true&url=" + Uri.encode(url);
			}
		}

		myWebView.loadUrl(url);	
		// Together these flags make onCreate skip the saved URL and make onPageFinished finish the
		// activity once the page loads.
		doNotLoadOnstart = true;
		addingArticle = true;
	}

	public void onlineMode() {

		offlineMode();

	}

	public void offlineMode() {
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setAppCacheEnabled(true);
		myWebView.getSettings().setDomStorageEnabled(true);
		myWebView.getSettings().setAppCacheEnabled(true); 
	}


	private boolean isNetworkAvailable() {  
		ConnectivityManager connectivityManager     
				= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();  
		// No active network (null) counts as offline.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}


	@SuppressLint("NewApi")
	public void setZoomMode(final int currentZoomMode)
	{
		if (androidVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// Mode 1 gives 100 %, mode 2 gives 115 %, and any other value gives 85 %.
			if (currentZoomMode ==1) myWebView.getSettings().setTextZoom(100);
			else if (currentZoomMode ==2) myWebView.getSettings().setTextZoom(115);
			else myWebView.getSettings().setTextZoom(85);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.text_size)
		{
			// 1, 2, 3, then 1 again
			currentZoomMode = currentZoomMode % 3 + 1;
			setZoomMode(currentZoomMode);
		}
		else if (item.getItemId() == R.id.update_frequency) new SingleChoiceClass(getPreferences(MODE_PRIVATE)).show(getFragmentManager(), "updateTime");
		else if (item.getItemId() == R.id.connection_type) new OnlyWifi(getPreferences(MODE_PRIVATE)).show(getFragmentManager(), "onlyWifi");
		// Returns true for every item, including those not matched above.
		return true;
	}

	@Override
	protected void onStop(){
		exitApp();
		super.onStop();  

	}

	@Override
	protected void onDestroy() {
		exitApp();      
		super.onDestroy(); 
	}
	
	@Override
	protected void onPause() {
		exitApp();      
		super.onPause(); 
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Offline on resume also sends the WebView to the home page.
		isOnline = isNetworkAvailable();
		if (!isOnline) {
			offlineMode();
			myWebView.loadUrl("https://noosfeer.com");
		}
		else onlineMode();
	}

	public void setupAlerts()
	{
		alert = new AlertDialog.Builder(this);
		alert.setTitle("Connexion lost");
		alert.setMessage("You are offline, let's read your saved articles.");

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			// OK only closes the dialog.
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});

		alertNoCache = new AlertDialog.Builder(this);
		alertNoCache.setTitle("Connexion lost");
		alertNoCache.setMessage("You are offline and you have no saved content to read offline.");

		alertNoCache.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Leaves the app for the home screen, because there is nothing saved to read.
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(startMain);
			}
		});

	}

}
