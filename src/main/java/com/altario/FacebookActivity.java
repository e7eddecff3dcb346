/*
 * Runs a Facebook login as soon as the activity is created and hands the user's email, id and name
 * back to the caller as the activity result. The login starts from code, since the layout's
 * LoginButton is hidden. Its outcome arrives through onActivityResult, which forwards it to
 * callbackManager and so to the registered callback. That callback is registered before onCreate
 * returns, so it is in place before any result can arrive. On success an asynchronous Graph "me"
 * request fills the result extras "type", "email", "id" and "name", the same keys
 * MainActivity.onActivityResult reads.
 */
package com.altario;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Arrays;

import org.json.JSONObject;

public class FacebookActivity extends FragmentActivity { 

	public WebView myWebView;
	public LoginButton loginButton;
	public String id;
	public String email;
	String name;
	String profilePhotoUrl;
	String language;
	public CallbackManager callbackManager;
	public String accessToken;

	private TextView userName;
	private Button   updateStatusBtn;
	private Button   postImageBtn;
	public Activity facebookActivity = this;
	private LoginButton loginBtn;
	private static String message = "Sample status posted from android app";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Start empty so that fields the Graph response leaves out read as "" and not null.
		id = "";
		email = "";
		accessToken = "";
		// The SDK is initialized before the layout that holds the LoginButton is inflated.
		FacebookSdk.sdkInitialize(getApplicationContext());
		setContentView(R.layout.facebook_activity);

		loginButton =  (LoginButton) this.findViewById(R.id.login_button);
		// Hidden, because the login is started directly below.
		loginButton.setVisibility(View.INVISIBLE);

		callbackManager = CallbackManager.Factory.create();

		LoginManager.getInstance().logInWithReadPermissions(facebookActivity,  Arrays.asList("public_profile", "email"));

		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(final LoginResult loginResult) {
				accessToken = loginResult.getAccessToken().getToken().toString();

				GraphRequest request = GraphRequest.newMeRequest(
						loginResult.getAccessToken(),
						new GraphRequest.GraphJSONObjectCallback() {
							@Override
							public void onCompleted(JSONObject object,GraphResponse response) {
								// On a Graph error no result is set and the activity closes.
								if ( response.getError() == null )
								{
									// optString gives "" for a missing key, for example when the
									// email permission was not granted.
									email = object.optString("email");
									id = object.optString("id");
									name = object.optString("name");

									final Intent returnIntent = new Intent();
									returnIntent.putExtra("type", "facebook");
									returnIntent.putExtra("email", email);									
									returnIntent.putExtra("id", id);
									returnIntent.putExtra("name", name);

									// The result is set only here; the finish() below runs on both
									// branches.
									setResult(RESULT_OK, returnIntent);     

								}
								finish();

							}
						});
				// Runs off the main thread; the activity closes from onCompleted, not here.
				request.executeAsync();

			}

			@Override
			public void onCancel() {

				Toast.makeText(getApplicationContext(), "Log in/register failed.",Toast.LENGTH_SHORT).show();

				final Intent returnIntent = new Intent();
				// Cancel also reports RESULT_OK, but with type "email" and empty fields, so the
				// caller takes its fallback branch and loads the plain register page.
				returnIntent.putExtra("type", "email");
				returnIntent.putExtra("email", "");									
				returnIntent.putExtra("id", "");
				returnIntent.putExtra("name", "");

				setResult(RESULT_OK, returnIntent);     
				finish();
			}

			@Override
			public void onError(FacebookException exception) {
				Toast.makeText(getApplicationContext(), "Error while connecting to facebook",Toast.LENGTH_SHORT).show();

				// Same result as onCancel: RESULT_OK with type "email" and empty fields.
				final Intent returnIntent = new Intent();
				returnIntent.putExtra("type", "email");
				returnIntent.putExtra("email", "");									
				returnIntent.putExtra("id", "");
				returnIntent.putExtra("name", "");

				setResult(RESULT_OK, returnIntent);     
				finish();


			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Without this forwarding, none of the callback's methods would ever run.
		callbackManager.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Logs 'app activate' App Event.

		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Logs 'app deactivate' App Event.

		AppEventsLogger.deactivateApp(this);
	}



}
