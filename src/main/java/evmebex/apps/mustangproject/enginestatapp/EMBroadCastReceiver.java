/*
 * Starts EMService on any broadcast this receiver gets, whatever its action; the static helpers
 * start or stop the same service by an explicit intent.
 */
package evmebex.apps.mustangproject.enginestatapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts and stops EMService; a broadcast it receives starts the service.
 */
public class EMBroadCastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent) {
        startService(context);
    }

    public static void startService (Context context) {
        context.startService(new Intent(context, EMService.class));
    }

    public static void stopService (Context context) {
        context.stopService(new Intent(context, EMService.class));
    }
}
