package com.altario;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Lets the user choose how to sign in: a Google account from Android's account picker, Facebook or a
 * plain e-mail. MainActivity gets the result under request code 1, with the extras "type", "email",
 * "id" and "name".
 */
public class GmailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gmail_activity);

		findViewById(R.id.gmail_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, false, null, null, null, null);
				startActivityForResult(intent, 1);
			}
		});

		findViewById(R.id.facebook_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// FacebookActivity's result goes straight to MainActivity.
				Intent intent = new Intent(GmailActivity.this, FacebookActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(intent);
				finish();
			}
		});

		findViewById(R.id.email_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnResult("email", "", "");
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves this screen open.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			returnResult("gmail", email, email.split("@")[0]);
		}
	}

	private void returnResult(String type, String email, String id) {
		final Intent returnIntent = new Intent();
		returnIntent.putExtra("type", type);
		returnIntent.putExtra("email", email);
		returnIntent.putExtra("id", id);
		returnIntent.putExtra("name", id);

		setResult(RESULT_OK, returnIntent);
		finish();
	}
}
