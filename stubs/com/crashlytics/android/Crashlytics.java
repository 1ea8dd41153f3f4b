package com.crashlytics.android;

/*
 * Stand-in for the Crashlytics crash reporter: reports nothing.
 */

public class Crashlytics {
}
