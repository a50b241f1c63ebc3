/*
 * Stand-in for Google Play services' wearable API (the data layer), which works only through the
 * Play services app and a paired watch. It does the same work in-process: see the README.
 */
package com.google.android.gms.common.api;

/** The result of a call to the data layer. */
public class PendingResult<R> {
}
