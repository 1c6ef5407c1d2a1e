// Stand-in for Google Analytics' Tracker, which no registry here serves. It sends nothing.
package com.google.android.gms.analytics;

public class Tracker {
}
