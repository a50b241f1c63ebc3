/*
 * Stand-in for Google Play services' wearable API (the data layer), which works only through the
 * Play services app and a paired watch. It does the same work in-process: see the README.
 */
package com.google.android.gms.wearable;

import java.util.TreeMap;

/** The key/value pairs of a data item. */
public class DataMap {
    final TreeMap<String, String> Pairs = new TreeMap<String, String>();

    public void putString (String key, String value) {
        Pairs.put(key, value);
    }
}
