/*
 * Runs as a started, unbound service; itsInstance is non-null only between onCreate and onDestroy.
 */
package evmebex.apps.mustangproject.enginestatapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's background service; itsInstance holds it while it runs.
 */
public class EMService extends Service {
    public static EMService itsInstance;

    @Override
    public void onCreate () {
        super.onCreate();
        itsInstance = this;
    }

    @Override
    public void onDestroy () {
        itsInstance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind (Intent intent) {
        // Returning null means no client can bind to it.
        return null;
    }
}
