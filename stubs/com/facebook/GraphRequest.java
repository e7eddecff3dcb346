// Stand-in for the Facebook SDK, a sign-in service that is not rebuilt. The "me" request answers, on
// the main thread, the id, name and email of the user that signed in with the token, or an error when
// the token is empty.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final GraphJSONObjectCallback callback;

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		this.accessToken = accessToken;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (accessToken.token == null || accessToken.token.isEmpty()) {
					callback.onCompleted(null, new GraphResponse(new FacebookException("No access token")));
					return;
				}
				try {
					JSONObject me = new JSONObject().put("id", accessToken.userId)
							.put("name", accessToken.name).put("email", accessToken.email);
					callback.onCompleted(me, new GraphResponse(null));
				} catch (JSONException e) {
					callback.onCompleted(null, new GraphResponse(new FacebookException(e.getMessage())));
				}
			}
		});
	}
}
