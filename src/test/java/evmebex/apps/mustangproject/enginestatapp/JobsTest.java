/*
 * Drives MainActivity through whole user tasks: launching with and without location permission,
 * puck adverts fed through the captured scan callback, timer ticks that list and drop pucks,
 * renaming, the dashboard and its gauge, graph and settings screens, GPS speed and lifecycle
 * changes. Each test launches afresh through AppTestBase, then checks views, stored preferences,
 * the shadow service and location state, toasts and the log lines written under the wearable
 * DataApi tag. Tile taps change screen on the following advert, which is why most tests use open()
 * or show() rather than a bare click.
 */
package evmebex.apps.mustangproject.enginestatapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.google.android.gms.wearable.DataApi;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** One test a job, each through MainActivity as Robolectric starts it. */
public class JobsTest extends AppTestBase {

    /**
     * Listeners the shadow LocationManager holds for location updates; the activity itself is
     * registered as one while GPS runs.
     */
    List<?> gpsListeners () {
        return shadowOf((LocationManager) Main.getSystemService(Context.LOCATION_SERVICE)).getRequestLocationUpdateListeners();
    }

    @Test
    public void launchStartsServiceGpsAndScanAndShowsNotFound () {
        launch();
        // A granted launch both starts and stops EMService, registers for GPS, starts exactly one
        // LE scan, shows the up arrow and the not-found screen, and keeps the puck name hidden
        // until a puck appears.
        assertEquals(EMService.class.getName(), shadowOf(Main).getNextStartedService().getComponent().getClassName());
        assertEquals(EMService.class.getName(), shadowOf(Main).getNextStoppedService().getComponent().getClassName());
        assertTrue(gpsListeners().contains(Main));
        assertEquals(1, shadowOf(((android.bluetooth.BluetoothManager) Main.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
        assertTrue((Main.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shown() instanceof MainActivity.NotFoundFragment);
        assertEquals(View.GONE, Main.findViewById(R.id.PuckName).getVisibility());
        assertTrue(ShadowLog.getLogsForTag(MainActivity.TAG).stream().anyMatch(l -> l.msg.equals("onConnected called")));
    }

    @Test
    public void launchWithoutPermissionRequestsIt () {
        launch(false);
        // Without the fine location grant the activity asks for it with request code 111 and
        // starts neither the service nor GPS.
        assertEquals(111, shadowOf(Main).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(Main).getNextStartedService());
        assertTrue(gpsListeners().isEmpty());
    }

    @Test
    public void permissionAnswerGrantedRestartsAndDeniedWarns () {
        String[] Fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        launch(false);
        // A denial gives a long toast and still no GPS listener.
        Main.onRequestPermissionsResult(111, Fine, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The app was not allowed"));
        assertTrue(gpsListeners().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Fine);
        // Once granted, the activity starts the service and GPS, finishes and starts a new
        // MainActivity; destroying the old one then removes its GPS listener.
        Main.onRequestPermissionsResult(111, Fine, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission granted.", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(Main).getNextStartedService());
        assertTrue(gpsListeners().contains(Main));
        assertTrue(Main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(Main).getNextStartedActivity().getComponent().getClassName());
        Controller.pause().stop().destroy();
        assertTrue(gpsListeners().isEmpty());
    }

    @Test
    public void advertFillsPuckAndShowsDashboard () {
        launch();
        // The first advert from an unknown address fills slot 0, selects it and names it ES_ plus
        // the address's last two bytes, so 00:11:22:33:44:55 gives ES_4455. Block scales apply:
        // 250 tenths give 25.0 C, 1800 hundredths give 18.0 inHg and 1250 hundredths give 12.5 V.
        engine(ADDRESS);
        Puck P = Main.PuckArray[0];
        assertSame(P, MainActivity.SelectedPuck);
        assertEquals(ADDRESS, P.Address);
        assertEquals("ES_4455", P.Name);
        assertEquals(1500f, P.EngineSpeed, 0);
        assertEquals(25.0f, P.Temperature, 0.001);
        assertEquals(18.0f, P.Vacuum, 0.001);
        assertEquals(0x37, P.OilStatus);
        assertEquals(12.5f, P.Battery, 0.001);
        assertEquals(12.5f, P.Terminal, 0.001);
        // A first puck brings up the dashboard in place of the not-found screen and shows its
        // name.
        assertTrue(shown() instanceof MainActivity.EnvironmentalFragment);
        assertEquals(View.VISIBLE, Main.findViewById(R.id.PuckName).getVisibility());
    }

    @Test
    public void tickListsPucksAndTapSelectsAndHomeTogglesDrawer () {
        launch();
        engine(ADDRESS);
        engine(OTHER);
        // After a tick the drawer lists both pucks in the order their first adverts arrived.
        tick();
        ListView List = (ListView) Main.findViewById(R.id.left_drawer);
        assertEquals(2, List.getAdapter().getCount());
        assertEquals("ES_4455", List.getAdapter().getItem(0));
        assertEquals("ES_6677", List.getAdapter().getItem(1));

        // Tapping row 1 selects the second puck and puts its name on the screen.
        List.performItemClick(null, 1, 1);
        assertSame(Main.PuckArray[1], MainActivity.SelectedPuck);
        assertEquals("ES_6677", text(R.id.PuckName));

        DrawerLayout Drawer = (DrawerLayout) Main.findViewById(R.id.drawer_layout);
        for (boolean Open : new boolean[]{true, false}) {
            // The home button toggles the drawer; fifty 16 ms frames with computeScroll let the
            // slide finish before its state is checked.
            assertTrue(Main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            for (int x = 0; x < 50; x++) {
                Drawer.computeScroll();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            }
            assertEquals(Open, Drawer.isDrawerOpen(Gravity.START));
        }
    }

    @Test
    public void silentPucksAreDroppedAndSelectionMoves () {
        launch();
        engine(ADDRESS);
        engine(OTHER);
        // ADDRESS sent once and then stays silent while OTHER keeps sending each period: ADDRESS
        // survives three ticks and is dropped on the fourth, and the selection moves to OTHER.
        for (int x = 0; x < 4; x++) {
            assertEquals(2, Main.PuckCount);
            engine(OTHER);
            tick();
        }
        assertEquals(1, Main.PuckCount);
        assertEquals(OTHER, MainActivity.SelectedPuck.Address);
        assertEquals("ES_6677", text(R.id.PuckName));
        assertEquals(1, ((ListView) Main.findViewById(R.id.left_drawer)).getAdapter().getCount());

        // Three more silent ticks, four since OTHER's last advert, drop it too, leaving no
        // selection, a hidden name and the not-found screen.
        for (int x = 0; x < 3; x++)
            tick();
        assertEquals(0, Main.PuckCount);
        assertNull(MainActivity.SelectedPuck);
        assertEquals(View.GONE, Main.findViewById(R.id.PuckName).getVisibility());
        assertTrue(shown() instanceof MainActivity.NotFoundFragment);
    }

    @Test
    public void renameIsSavedUsedOnRediscoveryAndEmptyRestoresDefault () {
        launch();
        engine(ADDRESS);
        tick();
        // A name typed after Edit_Button and confirmed with Done is saved in the FriendlyNames
        // preferences under the puck's address and shown in the drawer.
        click(R.id.Edit_Button);
        EditText Name = (EditText) Main.findViewById(R.id.PuckName);
        Name.setText("Blue");
        Name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Blue", Main.getSharedPreferences("FriendlyNames", 0).getString(ADDRESS, null));
        assertEquals("Blue", ((ListView) Main.findViewById(R.id.left_drawer)).getAdapter().getItem(0));

        // A fresh launch reuses the saved name when the address is seen again; confirming an empty
        // name puts back ES_4455 and removes the stored key.
        launch();
        engine(ADDRESS);
        assertEquals("Blue", MainActivity.SelectedPuck.Name);
        Name = (EditText) Main.findViewById(R.id.PuckName);
        Name.setText("");
        Name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("ES_4455", Name.getText().toString());
        assertFalse(Main.getSharedPreferences("FriendlyNames", 0).contains(ADDRESS));
    }

    @Test
    public void dashboardShowsReadingsAndSendsThemToTheWearable () {
        launch();
        // With GPS speed at 0 the dashboard shows 25.0 C as 77.0 F (25 × 9/5 + 32), the engine
        // speed, vacuum as 18, oil OK and 12.5 V.
        show();
        assertEquals("0.0 mph", text(R.id.speedTextView));
        assertEquals("77.0 F", text(R.id.Temperature));
        assertEquals("1500 rpm", text(R.id.RPM));
        assertEquals("18 in.Hg.", text(R.id.VacuumPressure));
        assertEquals("OK", text(R.id.OilPressureStatus));
        assertEquals("12.5 V", text(R.id.TerminalVoltageLabel));
        assertEquals("OK", text(R.id.LabelBatteryVoltage));
        List<ShadowLog.LogItem> Items = ShadowLog.getLogsForTag(DataApi.TAG);
        // The last wearable message holds only oil, rpm and temperature, with no space before the
        // F.
        assertEquals("/EvmeBex {OIL_PRESSURE=OK, RPM=1500 rpm, TEMPERATURE=77.0F}", Items.get(Items.size() - 1).msg);
    }

    @Test
    public void temperatureScaleTogglesIsSavedAndKeptAcrossRestart () {
        launch();
        show();
        // C_Button switches to Celsius and stores 100 under prefernecetempscale; F_Button stores
        // 212, and a relaunch starts in the stored scale.
        click(R.id.C_Button);
        assertEquals("25.0 C", text(R.id.Temperature));
        assertEquals(100, settings().getInt("prefernecetempscale", 0));

        launch();
        show();
        assertEquals("25.0 C", text(R.id.Temperature));
        click(R.id.F_Button);
        assertEquals("77.0 F", text(R.id.Temperature));
        assertEquals(212, settings().getInt("prefernecetempscale", 0));
    }

    @Test
    public void engineTileShowsTachometer () {
        launch();
        show();
        open(R.id.engineGroup);
        assertTrue(shown() instanceof MainActivity.GaugeTachFragment);
        assertEquals("1500 rpm", text(R.id.DisplayRPM));
        assertEquals("18 inHg.", text(R.id.DisplayVAC));
        // Needle angles are linear: 1500 rpm gives -145 + 115.5 = -29.5 degrees and 18 inHg gives
        // -147 + 216.9 = 69.9; the puck name is hidden on this screen.
        assertEquals(-145 + 1500 * .077, Main.findViewById(R.id.TachNeedle).getRotation(), 0.01);
        assertEquals(-147 + 18 * 12.05, Main.findViewById(R.id.VacNeedle).getRotation(), 0.01);
        assertEquals(View.GONE, Main.findViewById(R.id.PuckName).getVisibility());
    }

    @Test
    public void ignitionTileShowsBatteryGauge () {
        launch();
        show();
        open(R.id.ignitionGroup);
        assertTrue(shown() instanceof MainActivity.BatteryGaugeFragment);
        assertEquals("12.5 Volts ", text(R.id.DisplayBat));
        // 12.5 V turns the battery needle to -248 + 270 = 22 degrees.
        assertEquals(-248 + 12.5 * 21.6, Main.findViewById(R.id.TachNeedle).getRotation(), 0.01);
    }

    @Test
    public void radiatorTileShowsTemperatureGauge () {
        launch();
        show();
        open(R.id.radiatorGroup);
        assertTrue(shown() instanceof MainActivity.TemperatureGaugeFragment);
        assertEquals("77.0 F", text(R.id.DisplayTemp));
        // The temperature needle takes Fahrenheit: 77 F gives -200 + 70.07 = -129.93 degrees.
        assertEquals(-200 + 77 * .91, Main.findViewById(R.id.TachNeedle).getRotation(), 0.01);
    }

    @Test
    public void oilTileShowsChosenGaugeSetWithGpsSpeedOnSetFour () {
        launch();
        // Gauge set 4 makes the oil tile's four-gauge screen show GPS speed on an mph face in
        // place of vacuum: a 10 m/s location reads 22.4 mph, while battery and temperature needles
        // keep the scales of their own screens.
        settings().edit().putInt("preferencegauge", 4).commit();
        show();
        click(R.id.oilGroup);
        Location Fix = new Location(LocationManager.GPS_PROVIDER);
        Fix.setSpeed(10);
        Main.onLocationChanged(Fix);
        show();
        assertTrue(shown() instanceof MainActivity.FourGaugeFragment);
        assertEquals(R.drawable.ic_mph_new, shadowOf(((ImageView) Main.findViewById(R.id.VacGauge)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_rpm_n_sz, shadowOf(((ImageView) Main.findViewById(R.id.TachGauge)).getDrawable()).getCreatedFromResId());
        assertEquals("22.4 mph", text(R.id.DisplayVAC));
        assertEquals("1500 rpm", text(R.id.DisplayRPM));
        assertEquals(-248 + 12.5 * 21.6, Main.findViewById(R.id.BatNeedle).getRotation(), 0.01);
        assertEquals(-200 + 77 * .91, Main.findViewById(R.id.TempNeedle).getRotation(), 0.01);
    }

    @Test
    public void graphPlotsOnePointPerAdvertInAFiftyPointWindow () {
        launch();
        show();
        open(R.id.GraphRPM);
        assertTrue(shown() instanceof MainActivity.GraphFragment);
        assertEquals("1500 rpm", text(R.id.HeartRate));
        XYSeries Line = ((XYPlot) Main.findViewById(R.id.Graph)).getSeriesSet().iterator().next();
        // After open() the graph holds one point, and each further advert adds one, so three more
        // make four.
        assertEquals(1, Line.size());
        engine(ADDRESS);
        engine(ADDRESS);
        engine(ADDRESS);
        assertEquals(4, Line.size());
        // Sixty more adverts would pass GRAPH_DOMAIN_SIZE, and the series stays at that size.
        for (int x = 0; x < 60; x++)
            engine(ADDRESS);
        assertEquals(MainActivity.GRAPH_DOMAIN_SIZE, Line.size());
    }

    @Test
    public void settingsAreSavedAndShownAgain () {
        launch();
        show();
        open(R.id.settingsGroup);
        assertTrue(shown() instanceof MainActivity.SettingsFragment);
        // Defaults are a 189 F alarm, 8 cylinders and the F scale.
        assertEquals("189", text(R.id.tempAlarm));
        assertEquals("8", text(R.id.numberCylinders));
        assertEquals("F", text(R.id.setTempScale));

        ((EditText) Main.findViewById(R.id.tempAlarm)).setText("200");
        EditText Cylinders = (EditText) Main.findViewById(R.id.numberCylinders);
        Cylinders.setText("4");
        // Done on the cylinders field saves both fields; with 4 cylinders the same raw 1500 reads
        // as 3000, double the 8-cylinder value.
        Cylinders.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(4, settings().getInt("preferencecylinders", 0));
        assertEquals(200, settings().getInt("preferencetempalarm", 0));
        engine(ADDRESS);
        assertEquals(3000f, MainActivity.SelectedPuck.EngineSpeed, 0);

        click(R.id.LampCheckBox);
        // Gauge-set boxes are exclusive, so checking set 3 clears set 1.
        click(R.id.checkBoxGaugeSet3);
        assertFalse(((CheckBox) Main.findViewById(R.id.checkBoxGaugeSet1)).isChecked());
        // The back arrow stores the lamp value 11, alarm 99 and gauge 3; reopening settings shows
        // them again with the lamp box cleared.
        click(R.id.BackArrow);
        assertEquals(11, settings().getInt("preferencelamp", 0));
        assertEquals(99, settings().getInt("preferencealarm", 0));
        assertEquals(3, settings().getInt("preferencegauge", 0));

        open(R.id.settingsGroup);
        assertFalse(((CheckBox) Main.findViewById(R.id.LampCheckBox)).isChecked());
        assertTrue(((CheckBox) Main.findViewById(R.id.checkBoxGaugeSet3)).isChecked());
        assertEquals("4", text(R.id.numberCylinders));
        assertEquals("200", text(R.id.tempAlarm));
    }

    @Test
    public void backArrowReturnsToDashboardAtOnceFromEveryScreen () {
        launch();
        show();
        int[] Tiles = {R.id.engineGroup, R.id.ignitionGroup, R.id.radiatorGroup, R.id.oilGroup, R.id.settingsGroup, R.id.GraphRPM};
        for (int Tile : Tiles) {
            // Unlike opening a tile, the back arrow needs no further advert: the dashboard is back
            // as soon as the click is idled.
            open(Tile);
            assertFalse(shown() instanceof MainActivity.EnvironmentalFragment);
            click(R.id.BackArrow);
            assertTrue(shown() instanceof MainActivity.EnvironmentalFragment);
        }
    }

    @Test
    public void modeSentByPuckSwitchesScreen () {
        launch();
        show();
        // A format '4' advert with an SD_MODE record switches screens by itself: TACHOMETER_MODE
        // opens the tachometer, and ENVIRONMENTAL_MODE after TACH_MODE returns to the dashboard;
        // each advert carries a new SD_SEQUENCE value.
        send(ADDRESS, '4', 0x12, 2, MainActivity.SD_MODE, MainActivity.TACHOMETER_MODE, 2, MainActivity.SD_SEQUENCE, 90);
        assertTrue(shown() instanceof MainActivity.GaugeTachFragment);
        send(ADDRESS, '4', 0x12, 2, MainActivity.SD_MODE, MainActivity.TACH_MODE, 2, MainActivity.SD_SEQUENCE, 91);
        send(ADDRESS, '4', 0x12, 2, MainActivity.SD_MODE, MainActivity.ENVIRONMENTAL_MODE, 2, MainActivity.SD_SEQUENCE, 92);
        assertTrue(shown() instanceof MainActivity.EnvironmentalFragment);
    }

    @Test
    public void gpsFixSetsSpeedAndNullFixClearsIt () {
        launch();
        show();
        Location Fix = new Location(LocationManager.GPS_PROVIDER);
        Fix.setSpeed(10);
        // The location arrives first through the shadow LocationManager and later by calling
        // onLocationChanged directly: 10 m/s shows 22.4 mph on the next advert, 2 m/s shows 0.0
        // mph, and a null location sets ESSpeed back to 0.
        shadowOf((LocationManager) Main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(Fix);
        idle();
        engine(ADDRESS);
        assertEquals("22.4 mph", text(R.id.speedTextView));
        Fix.setSpeed(2);
        Main.onLocationChanged(Fix);
        engine(ADDRESS);
        assertEquals("0.0 mph", text(R.id.speedTextView));
        Main.onLocationChanged((Location) null);
        assertEquals(0f, MainActivity.ESSpeed, 0);
    }

    @Test
    public void resumeAndRotationReturnToDashboard () {
        launch();
        show();
        open(R.id.engineGroup);
        // After pause and resume, and after a rotation that keeps the same activity instance, the
        // next advert brings back the dashboard.
        Controller.pause().resume();
        engine(ADDRESS);
        assertTrue(shown() instanceof MainActivity.EnvironmentalFragment);

        open(R.id.engineGroup);
        Configuration Turned = new Configuration(Main.getResources().getConfiguration());
        Turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        Controller.configurationChange(Turned);
        assertSame(Main, Controller.get());
        engine(ADDRESS);
        assertTrue(shown() instanceof MainActivity.EnvironmentalFragment);
    }
}
