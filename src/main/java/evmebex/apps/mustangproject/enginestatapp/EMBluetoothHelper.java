/*
 * Runs a Bluetooth LE scan and passes each received advert to a Handler as an Advertisement
 * message. initialize has to come before startScanning: it stores the application context the scan
 * is started from and the handler that onScanResult posts to. Each result becomes a message with
 * what 0 and the Advertisement as obj, so adverts are handled on that handler's thread. Failures
 * while starting the scan or while building or posting a message are caught and only logged.
 */
package evmebex.apps.mustangproject.enginestatapp;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

/**
 * Scans for Bluetooth LE adverts and sends each one to SensorHandler as a Message whose obj is an
 * Advertisement.
 */
public class EMBluetoothHelper {
    static final String TAG = "EM_BluetoothHelper";

    private static EMBluetoothHelper Instance;

    /**
     * Static, so the latest initialize call decides which handler every later scan result goes to.
     */
    public static Handler SensorHandler;

    private Context AppContext;

    private final ScanCallback OnScan = new ScanCallback() {
        @Override
        public void onScanResult (int callbackType, ScanResult result) {
            try {
                Advertisement Adv = new Advertisement(result.getDevice().getAddress(), result.getScanRecord().getBytes());
                SensorHandler.obtainMessage(0, Adv).sendToTarget();
            } catch (Exception e) {
                Log.e(TAG, "Exception in method:onScanResult");
            }
        }
    };

    /**
     * Synchronized, so two threads calling this first both get the same single helper.
     */
    public static synchronized EMBluetoothHelper getInstance () {
        if (Instance == null)
            Instance = new EMBluetoothHelper();
        return Instance;
    }

    public void initialize (Context context, Handler handler) {
        AppContext = context.getApplicationContext();
        SensorHandler = handler;
    }

    public void startScanning () {
        try {
            BluetoothManager BTManager = (BluetoothManager) AppContext.getSystemService(Context.BLUETOOTH_SERVICE);
            BTManager.getAdapter().getBluetoothLeScanner().startScan(OnScan);
        } catch (Exception e) {
            Log.e(TAG, "Exception in method:startScanning");
        }
    }
}
