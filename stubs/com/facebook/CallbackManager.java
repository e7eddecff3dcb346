// Stand-in for the Facebook SDK, a sign-in service that is not rebuilt. It turns the result of the
// sign-in screen that LoginManager starts into a call of the registered callback: RESULT_OK with the
// extras "access_token", "id", "name" and "email" is a success, RESULT_CANCELED a cancel, anything else
// an error.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {
	public FacebookCallback<LoginResult> loginCallback;

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != LoginManager.REQUEST_CODE || loginCallback == null) return false;

		if (resultCode == Activity.RESULT_OK && data != null)
			loginCallback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra("access_token"),
					data.getStringExtra("id"), data.getStringExtra("name"), data.getStringExtra("email"))));
		else if (resultCode == Activity.RESULT_CANCELED) loginCallback.onCancel();
		else loginCallback.onError(new FacebookException("Sign-in failed"));
		return true;
	}
}
