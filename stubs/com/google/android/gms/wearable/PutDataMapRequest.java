/*
 * Stand-in for Google Play services' wearable API (the data layer), which works only through the
 * Play services app and a paired watch. It does the same work in-process: see the README.
 */
package com.google.android.gms.wearable;

public class PutDataMapRequest {
    private final String Path;
    private final DataMap Map = new DataMap();

    private PutDataMapRequest (String Path) {
        this.Path = Path;
    }

    public static PutDataMapRequest create (String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap () {
        return Map;
    }

    public PutDataRequest asPutDataRequest () {
        return new PutDataRequest(Path, Map.Pairs.toString());
    }
}
