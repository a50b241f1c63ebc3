package evmebex.apps.mustangproject.enginestatapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Starts MainActivity as Robolectric's host does and feeds it what a puck sends over BLE. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String ADDRESS = "00:11:22:33:44:55";
    static final String OTHER = "AA:BB:CC:DD:66:77";

    ActivityController<MainActivity> Controller;
    MainActivity Main;
    int Sequence;

    MainActivity launch (boolean Granted) {
        MainActivity.ESSpeed = 0;
        MainActivity.rpmscalar = 1;
        if (Granted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Controller = Robolectric.buildActivity(MainActivity.class).setup();
        Main = Controller.get();
        idle();
        return Main;
    }

    MainActivity launch () {
        return launch(true);
    }

    static void idle () {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One period of the 2 s puck timer. */
    static void tick () {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    /** Delivers a scan result through the scan's callback: flags, then manufacturer data, then padding. */
    void send (String Address, int... Manufacturer) {
        byte[] Data = new byte[Manufacturer.length + 7];
        Data[0] = 2; Data[1] = 1; Data[2] = 6;
        Data[3] = (byte) (Manufacturer.length + 1);
        Data[4] = (byte) 0xFF;
        for (int x = 0; x < Manufacturer.length; x++)
            Data[x + 5] = (byte) Manufacturer[x];
        BluetoothAdapter Adapter = ((BluetoothManager) Main.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ScanResult Result = new ScanResult(Adapter.getRemoteDevice(Address), ScanRecord.parseFromBytes(Data), -60, 0);
        for (ScanCallback Callback : shadowOf(Adapter.getBluetoothLeScanner()).getScanCallbacks())
            Callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, Result);
        idle();
    }

    /** A format '5' advert; temperature in tenths C, vacuum, battery and terminal in hundredths. */
    void block (String Address, int Seq, int Rpm, int Temp, int Vac, int Oil, int Bat, int Term, int Lamp) {
        send(Address, '5', 0x12, 0, Seq, 0, 0, Rpm, Rpm >> 8, Temp, Temp >> 8, Vac, Vac >> 8, Oil,
                Bat, Bat >> 8, Term, Term >> 8, Lamp);
    }

    /** One new advert of a running engine: 1500 rpm, 25.0 C, 18 inHg, oil OK, 12.5 V. */
    void engine (String Address) {
        block(Address, ++Sequence, 1500, 250, 1800, 0x37, 1250, 1250, 0);
    }

    /** Two new adverts: the first switches to the wanted screen, the second refreshes it. */
    void show () {
        engine(ADDRESS);
        engine(ADDRESS);
    }

    /** The activity's preferences, which the settings screen and the dashboard read and write. */
    SharedPreferences settings () {
        return Main.getPreferences(Context.MODE_PRIVATE);
    }

    Fragment shown () {
        return Main.getFragmentManager().findFragmentById(R.id.container);
    }

    String text (int Id) {
        return ((TextView) Main.findViewById(Id)).getText().toString();
    }

    void click (int Id) {
        Main.findViewById(Id).performClick();
        idle();
    }

    /** Taps a tile or button; the next two adverts switch to its screen and refresh it. */
    void open (int Id) {
        click(Id);
        show();
    }
}
