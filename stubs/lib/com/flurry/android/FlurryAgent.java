/*
 * Stand-in for FlurryAgent of the Flurry Analytics SDK (com.flurry.android), whose served versions
 * lack the two-argument onStartSession. A small working replacement written for this project: it
 * keeps the session and writes the events to the log; nothing is sent over the network.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Analytics sessions and events. A session lasts from the first onStartSession to the
 * onEndSession that matches the last one open, as screens start and stop it in turn.
 */
public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private static String apiKey;
	private static int openSessions;
	private static final List<String> loggedEvents = new ArrayList<String>();

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		if (openSessions == 0) {
			FlurryAgent.apiKey = apiKey;
			Log.i(TAG, "Session started with key " + apiKey + " by " + context.getClass().getSimpleName());
		}
		openSessions++;
	}

	public static synchronized void onEndSession(Context context) {
		if (openSessions == 0) {
			Log.w(TAG, "onEndSession without a session, from " + context.getClass().getSimpleName());
			return;
		}
		openSessions--;
		// The session ends as soon as the count reaches zero in this stub, unlike Flurry, which
		// keeps it open for a few seconds after the last onEndSession so that the next screen can
		// continue it.
		if (openSessions == 0) {
			Log.i(TAG, "Session ended with key " + apiKey);
			apiKey = null;
		}
	}

	/**
	 * Logs the event with its parameters; an event outside a session is logged all the same.
	 */
	public static synchronized void logEvent(String eventId, Map<String, String> parameters) {
		loggedEvents.add(eventId);
		Log.i(TAG, "Event \"" + eventId + "\" " + parameters + (openSessions == 0 ? " (no session)" : ""));
	}

	/**
	 * The names of the events logged in this process, oldest first (for tests).
	 */
	public static synchronized List<String> getLoggedEvents() {
		return Collections.unmodifiableList(new ArrayList<String>(loggedEvents));
	}
}
