// Stand-in for the Facebook SDK, a sign-in service that is not rebuilt: app events are not logged.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
	public static void activateApp(Context context) {
	}

	public static void deactivateApp(Context context) {
	}
}
