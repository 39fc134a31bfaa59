// Stand-in for the Flurry analytics SDK, which cannot be had here: it logs what it is given with
// android.util.Log (tag MOZZO) and sends nothing.
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public class FlurryAgent {

	public static void onEvent(String eventId, Map<String, String> parameters) {
		Log.i("MOZZO", "FlurryAgent.onEvent " + eventId + " " + parameters);
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		Log.i("MOZZO", "FlurryAgent.logEvent " + eventId + " " + parameters + " timed=" + timed);
	}
}
