package com.tallario.puzzle;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application. It makes each Analytics tracker once and hands back the same one after.
 */
public class AppTracker extends Application {

	// Placeholder: put the app's own Analytics property id here.
	private static final String PROPERTY_ID = "UA-00000000-0";

	public enum TrackerName {
		APP_TRACKER
	}

	private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

	public synchronized Tracker getTracker(TrackerName trackerName) {

		if (!trackers.containsKey(trackerName)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			trackers.put(trackerName, analytics.newTracker(PROPERTY_ID));
		}
		return trackers.get(trackerName);
	}
}
