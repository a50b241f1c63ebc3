/*
 * Stand-in for Google Play services' wearable API (the data layer), which works only through the
 * Play services app and a paired watch. It does the same work in-process: see the README.
 */
package com.google.android.gms.wearable;

/** A data item to put: its path and its pairs as they were when the request was made. */
public class PutDataRequest {
    final String Path;
    final String Data;

    PutDataRequest (String Path, String Data) {
        this.Path = Path;
        this.Data = Data;
    }
}
