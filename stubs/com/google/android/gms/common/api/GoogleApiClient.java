/*
 * Stand-in for Google Play services' wearable API (the data layer), which works only through the
 * Play services app and a paired watch. It does the same work in-process: see the README.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * connect() reports the connection to the registered callbacks on the context's main thread;
 * after disconnect() the next connect() reports it again.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected (Bundle connectionHint);

        void onConnectionSuspended (int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed (ConnectionResult result);
    }

    private final Context ClientContext;
    private final List<ConnectionCallbacks> Callbacks;
    private boolean Connected;

    private GoogleApiClient (Builder builder) {
        ClientContext = builder.BuilderContext;
        Callbacks = builder.Callbacks;
    }

    public void connect () {
        new Handler(ClientContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run () {
                if (Connected)
                    return;
                Connected = true;
                for (ConnectionCallbacks Callback : Callbacks)
                    Callback.onConnected(null);
            }
        });
    }

    public void disconnect () {
        Connected = false;
    }

    public static class Builder {
        private final Context BuilderContext;
        private final List<ConnectionCallbacks> Callbacks = new ArrayList<ConnectionCallbacks>();

        public Builder (Context context) {
            BuilderContext = context;
        }

        public Builder addApi (Object api) {
            return this;
        }

        public Builder addConnectionCallbacks (ConnectionCallbacks callbacks) {
            Callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener (OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build () {
            return new GoogleApiClient(this);
        }
    }
}
