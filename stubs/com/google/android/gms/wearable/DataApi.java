/*
 * Stand-in for Google Play services' wearable API (the data layer), which works only through the
 * Play services app and a paired watch. It does the same work in-process: see the README.
 */
package com.google.android.gms.wearable;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

/** putDataItem hands the item to the watch side, here the log under TAG: "path {KEY=value, ...}". */
public class DataApi {
    public static final String TAG = "WearableDataApi";

    public interface DataListener {
        void onDataChanged (DataEventBuffer dataEvents);
    }

    public interface DataItemResult {
    }

    public PendingResult<DataItemResult> putDataItem (GoogleApiClient client, PutDataRequest request) {
        Log.i(TAG, request.Path + " " + request.Data);
        return new PendingResult<DataItemResult>();
    }
}
