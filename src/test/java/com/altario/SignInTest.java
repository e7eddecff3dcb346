/*
 * Follows a sign-in from the register page that MainActivity catches, through GmailActivity and,
 * for Facebook, through FacebookActivity, CallbackManager and GraphRequest, back to the page
 * MainActivity loads with the result. Activities built here do not pass results to one another, so
 * each step is built from the intent the step before it started. deliver() hands the final result
 * to MainActivity under the request that signInScreen() captured, and the main and signIn fields
 * carry that state from the helpers to the tests.
 */
package com.altario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	MainActivity main;
	IntentForResult signIn;

	/** MainActivity catches a register page and opens the sign-in screen. */
	GmailActivity signInScreen() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.altario");
		main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// A plain /register page, without rf=app, is what opens the sign-in screen.
		client().onPageStarted(main.myWebView, "https://noosfeer.com/register", null);
		signIn = shadowOf(main).getNextStartedActivityForResult();
		return Robolectric.buildActivity(GmailActivity.class, signIn.intent).setup().get();
	}

	/** Facebook is chosen and its sign-in screen answers. */
	FacebookActivity facebook(int resultCode, Intent data) {
		GmailActivity screen = signInScreen();
		// GmailActivity finishes at once and forwards its result to FacebookActivity, so
		// FacebookActivity's result is the one MainActivity gets.
		screen.findViewById(R.id.facebook_button).performClick();
		assertTrue(screen.isFinishing());
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		FacebookActivity facebook = Robolectric.buildActivity(FacebookActivity.class, intent).setup().get();
		Intent login = shadowOf(facebook).getNextStartedActivityForResult().intent;
		// LoginManager puts the requested read permissions into the login intent as "permissions".
		assertEquals(Arrays.asList("public_profile", "email"), login.getStringArrayListExtra("permissions"));
		// CallbackManager turns this result into a callback: RESULT_OK with data is a success,
		// RESULT_CANCELED a cancel, and any other code an error.
		shadowOf(facebook).receiveResult(login, resultCode, data);
		// GraphRequest posts its answer to the main looper, so the answer only arrives once the
		// looper is idled.
		ShadowLooper.idleMainLooper();
		return facebook;
	}

	/** What Android does with the result of the screen that ends the sign-in. */
	void deliver(Activity from) {
		// Passes the finishing activity's result code and intent, as Android would hand them to
		// MainActivity.
		shadowOf(main).receiveResult(signIn.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	WebViewClient client() {
		return shadowOf(main.myWebView).getWebViewClient();
	}

	String loaded() {
		return shadowOf(main.myWebView).getLastLoadedUrl();
	}

	@Test
	public void aGoogleAccountRegistersOnTheGmailPage() {
		GmailActivity screen = signInScreen();
		screen.findViewById(R.id.gmail_button).performClick();
		IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		// The account picker is limited to Google accounts.
		assertEquals("com.google", picker.intent.getStringArrayExtra("allowableAccountTypes")[0]);
		// The apostrophe exercises escaping; GmailActivity splits the account name at @, giving
		// the id jo.o'neil.
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "jo.o'neil@gmail.com"));
		assertEquals("gmail", shadowOf(screen).getResultIntent().getStringExtra("type"));
		deliver(screen);
		assertEquals("file:///android_asset/registerGmail.html", loaded());
		client().onPageFinished(main.myWebView, loaded());
		// Once the asset finishes, the page is filled by javascript: the e-mail and name go
		// through encodeURIComponent, the username is set as it is, and each apostrophe is escaped
		// as \' so the quoted strings stay whole.
		assertEquals("javascript: document.getElementById('email').value=encodeURIComponent('jo.o\\'neil@gmail.com');"
				+ "document.getElementById('name').value=encodeURIComponent('jo.o\\'neil');"
				+ "document.getElementById('username').value='jo.o\\'neil';", loaded());
	}

	@Test
	public void aFacebookSignInRegistersOnTheFacebookPage() {
		// With RESULT_OK and data, CallbackManager reports a success, and since the token is not
		// empty GraphRequest answers with this id, name and e-mail.
		FacebookActivity facebook = facebook(Activity.RESULT_OK, new Intent().putExtra("access_token", "token")
				.putExtra("id", "42").putExtra("name", "Jo O'Neil").putExtra("email", "jo@example.org"));
		assertTrue(facebook.isFinishing());
		Intent result = shadowOf(facebook).getResultIntent();
		assertEquals("facebook", result.getStringExtra("type"));
		assertEquals("jo@example.org", result.getStringExtra("email"));
		assertEquals("42", result.getStringExtra("id"));
		deliver(facebook);
		assertEquals("file:///android_asset/register.html", loaded());
		client().onPageFinished(main.myWebView, loaded());
		// The apostrophe in the name is escaped inside the javascript.
		assertTrue(loaded().contains("encodeURIComponent('Jo O\\'Neil')"));
		assertTrue(loaded().contains("value='42'"));
	}

	@Test
	public void aCancelledOrFailedFacebookSignInOpensTheWebForm() {
		String[] toasts = {"Log in/register failed.", "Error while connecting to facebook"};
		// RESULT_CANCELED leads to onCancel and RESULT_FIRST_USER to onError; each gives its own
		// toast, but both fall back to the e-mail form.
		int[] resultCodes = {Activity.RESULT_CANCELED, Activity.RESULT_FIRST_USER};
		for (int i = 0; i < 2; i++) {
			FacebookActivity facebook = facebook(resultCodes[i], null);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals("email", shadowOf(facebook).getResultIntent().getStringExtra("type"));
			deliver(facebook);
			// The rf=app marker keeps MainActivity from reopening the sign-in screen.
			assertEquals("https://noosfeer.com/register?rf=app", loaded());
		}
	}

	@Test
	public void aGraphErrorClosesFacebookWithoutAResult() {
		// An empty token makes GraphRequest answer with an error and no user.
		FacebookActivity facebook = facebook(Activity.RESULT_OK, new Intent().putExtra("access_token", ""));
		assertTrue(facebook.isFinishing());
		// RESULT_CANCELED is what an Android activity returns when it never sets a result.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(facebook).getResultCode());
	}

	@Test
	public void theEmailButtonOpensTheWebFormAndACancelledPickerStays() {
		GmailActivity screen = signInScreen();
		screen.findViewById(R.id.gmail_button).performClick();
		// A cancelled picker answers with null data; GmailActivity only reads the data on
		// RESULT_OK, so it neither touches the null nor closes.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertFalse(screen.isFinishing());
		// The e-mail button returns type "email" with an empty e-mail and id.
		screen.findViewById(R.id.email_button).performClick();
		assertEquals("email", shadowOf(screen).getResultIntent().getStringExtra("type"));
		deliver(screen);
		assertEquals("https://noosfeer.com/register?rf=app", loaded());
	}
}
