/*
 * Reads engine sensor values sent in Bluetooth LE advertisements, tracks up to sixteen sending
 * devices ("pucks"), shows the selected puck's readings on swappable fragment screens, and
 * forwards the dashboard values to the wearable data layer. Advertisements reach
 * SensorMessageHandler as Handler messages. They are split into AD structures and parsed by
 * onAdvertisingData into the Puck that FindPuck finds or creates. When the selected puck sends a
 * new sequence number, an empty message is posted, which SensorMessageHandler treats as a redraw
 * request. A screen change is requested by writing a mode into SelectedPuck.MeasurementMode: the
 * next redraw replaces the fragment and holds CurrentMode at PENDING_MODE until the new fragment's
 * onStart sets its own mode. A two-second STimer drops silent pucks and keeps the drawer's name
 * list in step with PuckArray. Settings are static fields that the fragments share and load from
 * SharedPreferences.
 */
package evmebex.apps.mustangproject.enginestatapp;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.androidplot.Plot;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Gets GPS speed through the location listener, leaves the wearable data listener empty, and only
 * logs the Google API client callbacks; the client is connected in onResume and disconnected in
 * onPause.
 */
public class MainActivity extends Activity implements LocationListener, DataApi.DataListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code passed to requestPermissions in onCreate and matched in
     * onRequestPermissionsResult; results with any other code fall through that switch untouched.
     */
    private static final int REQUEST_ACCESS_FINE_LOCATION = 111;
    /**
     * True between onResume and onPause; set only in those two callbacks.
     */
    public static boolean isOnTop;
    /**
     * Divisor applied to the raw engine speed in onEnvironmentalData, set to cylinders / 8 by the
     * settings and environmental screens. With 4 cylinders it is 0.5, so a raw 1500 becomes 3000
     * rpm. With 8 it is 1 and the raw value passes through unchanged.
     */
    public static float rpmscalar=1;
    /**
     * Alarm temperature in Fahrenheit, as saved under "preferencetempalarm". The settings screen
     * converts Celsius input to Fahrenheit before saving, so this value is always in one unit.
     */
    public static float alarmtempsetting=189;
    /**
     * Alarm checkbox state loaded from "preferencealarm": 99 when checked and 11 when cleared, as
     * written by the settings back arrow.
     */
    public static float alarmcheckboxsetting=99;
    /**
     * Lamp checkbox state from "preferencelamp", coded 99 or 11 like the alarm; only 99 lets the
     * environmental screen show the blinking LAMP OUT warning.
     */
    public static float lampcheckboxsetting=99;
    /**
     * Gauge image set chosen in settings: 1 to 4, or 0 when no set box was left checked.
     * FourGaugeFragment picks its dial and needle images from it, and set 4 turns the vacuum dial
     * into a GPS speed readout.
     */
    public static float gaugesetvalue=1;
    /**
     * Temperature scale marker: 212 means Fahrenheit and 100 means Celsius. The settings screen
     * treats only 100 as Celsius, and the environmental screen treats only 212 as Fahrenheit. It
     * is persisted under the key "prefernecetempscale", spelled as it stands, and every reader and
     * writer uses that spelling.
     */
    public static int tempsetscale=212;
    /**
     * Latest GPS speed in metres per second from onLocationChanged, set to 0 when a null location
     * arrives; the screens multiply it by 2.23694 to show mph.
     */
    public static float ESSpeed=0;
    public static TextView mLatitudeText;
    public static TextView mLongitudeText;
    public static int RPM_ARRAY_COUNT = 100;
    public static float[] arrayaveragerpm = new float[RPM_ARRAY_COUNT+1];
    private static double counter = 0.0;
    private static int phase = 0;

    /**
     * Screen modes. A puck's MeasurementMode names the screen wanted and CurrentMode names the
     * screen shown; SensorMessageHandler swaps fragments when the two differ. PENDING_MODE marks a
     * swap whose fragment has not started yet. The four *_GRAPH_MODE values are not screen modes:
     * they go into GraphingMode and choose what GraphFragment plots.
     */
    public static final int ENVIRONMENTAL_MODE = 0;
    public static final int BIOMETRIC_MODE = 1;
    public static final int TACH_MODE = 2;
    public static final int TACHOMETER_MODE = 3;
    public static final int BATTERY_MODE = 4;
    public static final int VACUUM_MODE = 5;
    public static final int TEMPERATURE_MODE = 7;
    public static final int PENDING_MODE = 8;
    public static final int NOT_FOUND_MODE = 9;
    public static final int ALL_GAUGES_MODE = 10;
    public static final int SETTINGS_MODE = 11;
    public static final int GRAPHING_MODE = 12;
    public static final int VAC_GRAPH_MODE = 13;
    public static final int BAT_GRAPH_MODE = 14;
    public static final int TEMP_GRAPH_MODE = 15;
    public static final int RPM_GRAPH_MODE = 16;

    /**
     * Type codes of the type-length-value records in a '4' advertisement, dispatched by
     * onSensorData. They must match the byte values the sender uses; a type with no matching case
     * is ignored.
     */
    public static final int SD_MODE = 0;
    public static final int SD_SEQUENCE = 1;
    public static final int SD_ENGINE_SPEED = 2;
    public static final int SD_TEMPERATURE = 3;
    public static final int SD_VACUUM = 4;
    public static final int SD_OIL_STATUS = 5;
    public static final int SD_BATTERY = 6;
    public static final int SD_HRM_STATE = 16;
    public static final int SD_HRM_RATE = 17;
    public static final int SD_HRM_SAMPLE = 18;

    /**
     * States a puck may report through SD_HRM_STATE; the code here stores them in HRM_State
     * without acting on them.
     */
    public static final int HRM_STATE_IDLE = 0;
    public static final int HRM_STATE_NOSIGNAL = 1;
    public static final int HRM_STATE_ACQUIRING = 2;
    public static final int HRM_STATE_ACTIVE = 3;
    public static final int HRM_STATE_INVALID = 4;
    public static final int HRM_STATE_ERROR = 5;

    /**
     * Graph sizing: the domain holds the last 50 points, and each range constant is the fixed
     * upper bound, starting from 0, for one graph kind (rpm, Fahrenheit temperature, battery
     * volts, vacuum inHg).
     */
    public static final int GRAPH_DOMAIN_SIZE = 50;
    public static final int GRAPH_RANGE_SIZE = 10000;
    public static final int GRAPH_RANGE_SIZE_TEMP = 290;
    public static final int GRAPH_RANGE_SIZE_BAT = 18;
    public static final int GRAPH_RANGE_SIZE_VAC = 40;

    /**
     * Number of 16-bit samples in an HRM sample record, so an SD_HRM_SAMPLE record needs 10 value
     * bytes. Each puck's HRM_Sample array is allocated with this length in onCreate.
     */
    public static final int HRM_SAMPLE_COUNT = 5;

    static final String TAG = "EM_MainActivity";

    /**
     * Capacity of PuckArray. Once 16 pucks are live, FindPuck returns null and advertisements from
     * any further address are dropped until a live puck times out.
     */
    public static final int MAX_PUCK_COUNT = 16;
    /**
     * Timer ticks without a new advertisement before a puck is removed; at the 2000 ms period set
     * in onCreate this is about 6 seconds of silence.
     */
    public static final int MAX_IDLE_COUNT = 3;

    private EditText AlarmTemperature;
    private EditText Cylinders;
    /**
     * Raises the soft keyboard when the edit button is tapped.
     */
    private InputMethodManager IME_Manager;
    private DrawerLayout PuckDrawer;
    private ListView PuckList;
    /**
     * Drawer entries, one display name per live puck, backing PuckAdapter. The timer adds names
     * for new pucks, and names are removed by value when a puck times out or is renamed. Each
     * change needs notifyDataSetChanged before the list shows it.
     */
    private ArrayList<String> PuckNames;
    private ArrayAdapter<String> PuckAdapter;
    private ActionBarDrawerToggle PuckToggle;
    /**
     * Periodic timer driving OnPuckTick. It is started in onStart and stopped in onStop, so idle
     * counting pauses while the activity is not visible.
     */
    private STimer PuckTimer;
    private EditText PuckName;
    private ImageView EditButton;
    private ImageView Spacer;
    /**
     * Maps a puck's address to the name the user gave it; read in FindPuck and written or cleared
     * in OnPuckNameAction.
     */
    private SharedPreferences FriendlyNames;
    /**
     * Settings store. onCreate opens the file named "SettingsItems", but
     * EnvironmentalFragment.onStart and OnTempScaleClick repoint this field at the activity's own
     * getPreferences store, which is where the settings screen writes. Which store it refers to
     * therefore depends on whether that fragment has started.
     */
    private SharedPreferences SettingsItems;

    /**
     * Each screen fragment is created once and reused by every transaction in
     * SensorMessageHandler. Their fields survive between visits, and each redraw calls
     * DisplaySensorData on these same instances.
     */
    private NotFoundFragment NotFragment = new NotFoundFragment();
    private EnvironmentalFragment EnvFragment = new EnvironmentalFragment();
    private GaugeTachFragment Tach_Gauge_Fragment = new GaugeTachFragment();
    private BatteryGaugeFragment Battery_Gauge_Fragment = new BatteryGaugeFragment();
    private TemperatureGaugeFragment Temperature_Gauge_Fragment = new TemperatureGaugeFragment();
    private FourGaugeFragment Four_Gauge_Fragment = new FourGaugeFragment();
    private SettingsFragment Settings_Fragment = new SettingsFragment();
    private GraphFragment Graph_Fragment = new GraphFragment();

    /**
     * Mode of the screen on display. Each fragment's onStart writes it, and SensorMessageHandler
     * sets it to PENDING_MODE while a replacement is committed.
     */
    private int CurrentMode = NOT_FOUND_MODE;
    /**
     * Which reading the graph screen plots. The environmental screen's graph buttons set it before
     * requesting GRAPHING_MODE, and GraphFragment reads it for its range and its samples.
     */
    private int GraphingMode = NOT_FOUND_MODE;
    public int DisplayMode = NOT_FOUND_MODE;

    /**
     * Scale flag flipped by OnTempScaleClick. EnvironmentalFragment.onStart derives it from
     * tempsetscale so the two agree after each start.
     */
    private boolean Fahrenheit = true;

    /**
     * Fixed pool of MAX_PUCK_COUNT Puck objects made in onCreate. Slots 0 to PuckCount-1 are live
     * and the rest are spare objects that FindPuck reuses. DeletePuck swaps a removed puck past
     * the live range instead of freeing it.
     */
    Puck[] PuckArray;

    /**
     * PuckCount is the number of live slots. PrevPuckCount is the count at the end of the last
     * timer tick, so slots from PrevPuckCount up to PuckCount hold pucks found since then whose
     * names have not yet reached the drawer.
     */
    int PuckCount = 0;
    int PrevPuckCount = 0;

    public static Location mLastLocation;

    /**
     * Puck whose readings the screens draw; null means no puck, which shows NotFoundFragment. It
     * is static, and the fragments reach it through their MainActivity reference. FindPuck sets it
     * for the first puck, the drawer sets it on selection, and DeletePuck moves it when its puck
     * is removed.
     */
    static Puck SelectedPuck = null;

    /**
     * Client for the wearable data layer, built in onCreate, connected in onResume and
     * disconnected in onPause; EnvironmentalFragment passes it to putDataItem.
     */
    public static GoogleApiClient itsGoogleApiClient;
    private int itsGoogleAPICount = 0;


    /**
     * Looks the tapped name up among live pucks and selects the first one with exactly that name,
     * so two pucks sharing a name always resolve to the earlier slot. A name with no match leaves
     * the selection unchanged. The drawer closes either way.
     */
    final OnItemClickListener OnPuckItemClick = new OnItemClickListener() {
        @Override
        public void onItemClick (AdapterView parent, View view, int position, long id) {
            try {
                String Name = PuckNames.get(position);
                int x;
                for (x = 0; x < PuckCount; x++) {
                    if (Name.equals(PuckArray[x].Name))
                        break;
                }
                if (x < PuckCount) {
                    SelectedPuck = PuckArray[x];
                    PuckName.setText(SelectedPuck.Name);
                }
                PuckDrawer.closeDrawer(PuckList);
            } catch (Exception e) { } finally {
            }
        }
    };

    /**
     * Puts the cursor after the last character of the name field and opens the keyboard for it, so
     * the selected puck's name can be edited in place.
     */
    final OnClickListener OnEditClick = new OnClickListener() {
        @Override
        public void onClick (View v) {
            try {
                PuckName.requestFocus();
                PuckName.setCursorVisible(true);
                PuckName.setSelection(PuckName.getText().length());
                IME_Manager.showSoftInput(PuckName, 0);
            } catch (Exception e) { } finally {
            }
        }
    };



    /**
     * Shows the cursor again, which OnPuckNameAction hides once editing is done.
     */
    final OnClickListener OnPuckNameClick = new OnClickListener() {
        @Override
        public void onClick (View v) {
            try {
                PuckName.setCursorVisible(true);
            } catch (Exception e) { } finally {
            }
        }
    };

    /**
     * On the Done key, saves the edited name under the selected puck's address. An empty entry
     * removes the saved name and falls back to DefaultName, for example "ES_4455" for address
     * 00:11:22:33:44:55. The old drawer entry is removed by value and the new one appended, so a
     * renamed puck moves to the bottom of the list and the last row is checked. Returning false
     * leaves the action unconsumed, so the view's default handling still runs.
     */
    final OnEditorActionListener OnPuckNameAction = new OnEditorActionListener() {
        @Override
        public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
            try {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    PuckName.setCursorVisible(false);
                    String Name = PuckName.getText().toString();
                    SharedPreferences.Editor Editor1 = FriendlyNames.edit();
                    if (Name.length() == 0) {
                        Editor1.remove(SelectedPuck.Address);
                        Name = DefaultName(SelectedPuck.Address);
                        PuckName.setText(Name);
                    }
                    else {
                        Editor1.putString(SelectedPuck.Address, Name);
                    }
                    Editor1.commit();
                    PuckNames.remove(SelectedPuck.Name);
                    PuckNames.add(Name);
                    PuckAdapter.notifyDataSetChanged();
                    PuckList.setItemChecked(PuckCount - 1, true);
                    // Updated only after the list edit, because the removal above needs the old
                    // name to find the entry.
                    SelectedPuck.Name = Name;
                }
            } catch (Exception e) { }
            return false;
        }
    };

    /**
     * Runs every 2000 ms. It first appends drawer names for pucks found since the last tick, then
     * compares each puck's RecvCount with the value seen at the previous tick. A puck with no new
     * advertisement gains one IdleCount and is removed when the count reaches MAX_IDLE_COUNT; any
     * new advertisement resets the count. Example: a puck that goes silent reaches counts 1, 2 and
     * 3 on three ticks and is gone about 6 seconds later.
     */
    STimer.OnAlarmListener OnPuckTick = new STimer.OnAlarmListener() {
        @Override
        public void OnAlarm (STimer source) {
            boolean PuckNamesChanged = false;

            try {
                int x;
                for (x = PrevPuckCount; x < PuckCount; x++) {
                    PuckNames.add(PuckArray[x].Name);
                    PuckNamesChanged = true;
                }

                for (x = 0; x < PuckCount; x++) {
                    // A new puck starts with PrevCount -1, so its first tick always counts as
                    // activity even if RecvCount is still 0.
                    if (PuckArray[x].RecvCount == PuckArray[x].PrevCount) {
                        PuckArray[x].IdleCount++;
                        if (PuckArray[x].IdleCount >= MAX_IDLE_COUNT) {
                            PuckNames.remove(PuckArray[x].Name);
                            PuckNamesChanged = true;

                            // the last puck is swapped into this slot, so check it again
                            DeletePuck(x--);
                        }
                    }
                    else {
                        PuckArray[x].PrevCount = PuckArray[x].RecvCount;
                        PuckArray[x].IdleCount = 0;
                    }
                }

                // One notification after all list edits of this tick.
                if (PuckNamesChanged)
                    PuckAdapter.notifyDataSetChanged();

                // Recorded after any deletions, so the next tick's first loop starts at the
                // current end of the live range and adds only pucks found after this point.
                PrevPuckCount = PuckCount;
            } catch (Exception e) { } finally {
            }
        }
    };


    /**
     * If location permission is already granted, onCreate starts the broadcast-receiver service,
     * stops it, and starts it again, with one-second pauses that hold onCreate for about two
     * seconds. It then starts EMService when it has no instance and asks GPS for updates. Without
     * the permission it requests it, and onRequestPermissionsResult takes over. After that it
     * builds the wearable client, the views and drawer, the Bluetooth helper with a Handler around
     * SensorMessageHandler, the puck pool, the timer and the preference stores, and posts an empty
     * message so the first screen is drawn.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        try {
            Log.e(TAG, "onCreate called");

            super.onCreate(savedInstanceState);


            //  Check for permission here
            try { // Check whether we have the permission
                // The permission is requested only when both checks report it as not granted.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    Log.w(TAG, "do OnCreate request permission");
                    // We have to request it
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_ACCESS_FINE_LOCATION);
                    Log.w(TAG, "OnCreate Permission now complete -- and Requested");
                    // The answer arrives in onRequestPermissionsResult, which is
                    // also overridden in this class.

                } else { // We have the permission: start the service and ask for location.
                    Log.w(TAG, "OnCreate Permission OK");
                    EMBroadCastReceiver.startService(this);
                    Thread.sleep(1000);
                    EMBroadCastReceiver.stopService(this);
                    Thread.sleep(1000);
                    EMBroadCastReceiver.startService(this);

                    //  Start service here:

                    if(EMService.itsInstance==null)
                    {
                        startService(new Intent(this, EMService.class));

                        Log.w(TAG, "OnCreate service is null start it");
                    }

                    Log.w(TAG, "OnCreate requestLocationUpdates");
                    LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    // A 0 ms minimum time and 0 m minimum distance ask for every GPS fix, and each
                    // fix lands in onLocationChanged to update ESSpeed.
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);


                    Log.w(TAG, "OnCreate Permission was OK Start the Service");
                }
            }catch (Exception e)
            {
                Log.e(TAG, "OnCreate Exception during checkSelfPermission");
            }
            finally {
                Log.e(TAG, "finally checkSelfPermission");
            }


            Log.w(TAG, "OnCreate new GoogleApiClien.Builder");

            // Built here but not connected; onResume connects it and onPause disconnects it.
            itsGoogleApiClient = new GoogleApiClient.Builder( this )
                    .addApi(Wearable.API)
                    .addConnectionCallbacks( this )
                    .addOnConnectionFailedListener(this )
                    .build();

            setContentView(R.layout.activity_main);
            Log.w(TAG, "OnCreate setContentView");
            PuckName = (EditText) findViewById(R.id.PuckName);
            PuckName.setOnClickListener(OnPuckNameClick);
            PuckName.setOnEditorActionListener(OnPuckNameAction);


            EditButton = (ImageView) findViewById(R.id.Edit_Button);
            EditButton.setOnClickListener(OnEditClick);
            Spacer = (ImageView) findViewById(R.id.Spacer);

            PuckDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            PuckList = (ListView) findViewById(R.id.left_drawer);

            PuckNames = new ArrayList<String>();
            PuckAdapter = new ArrayAdapter<String>(this, R.layout.drawer_list_item, android.R.id.text1, PuckNames);
            PuckList.setAdapter(PuckAdapter);
            PuckList.setOnItemClickListener(OnPuckItemClick);


            Log.w(TAG, "OnCreate Init open/close the navigation drawer");
            PuckToggle = new ActionBarDrawerToggle(this, PuckDrawer, R.string.drawer_open, R.string.drawer_close) {
            };
            // The toggle listens to drawer events so the home indicator follows opening and
            // closing; onPostCreate and onConfigurationChanged keep it in sync.
            PuckDrawer.addDrawerListener(PuckToggle);

            // makes icon clickable
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);

            IME_Manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            // A Handler made with no Looper argument runs on the thread that creates it, here the
            // main thread, so the fragment transactions and view updates in SensorMessageHandler
            // happen there.
            EMBluetoothHelper.getInstance().initialize(this, new Handler(new SensorMessageHandler()));

            // Scanning starts in onStart, after this pool exists. Each slot gets its own HRM
            // sample array of HRM_SAMPLE_COUNT entries, which the parsers overwrite in place.
            PuckArray = new Puck[MAX_PUCK_COUNT];
            SelectedPuck = null;
            for (int x = 0; x < PuckArray.length; x++) {
                PuckArray[x] = new Puck();
                PuckArray[x].HRM_Sample = new int[HRM_SAMPLE_COUNT];
            }

            PuckTimer = new STimer();
            PuckTimer.setOnAlarmListener(OnPuckTick);
            // The period here sets the idle timeout: MAX_IDLE_COUNT ticks of 2000 ms. The timer
            // itself starts in onStart.
            PuckTimer.setPeriod(2000);

            FriendlyNames = getSharedPreferences("FriendlyNames", MODE_PRIVATE);
            SettingsItems = getSharedPreferences("SettingsItems", MODE_PRIVATE);
            // Reads the alarm flag from the "SettingsItems" file, defaulting to 99 (checked) when
            // the key is absent.
            alarmcheckboxsetting = SettingsItems.getInt("preferencealarm", 99);
            Log.w("onCreate oilchckbox",String.format("%f", alarmcheckboxsetting));




            // Requests the first redraw; with no puck yet, SensorMessageHandler swaps in
            // NotFoundFragment.
            EMBluetoothHelper.SensorHandler.sendEmptyMessage(0);

            Log.e(TAG, "onCreate method finished");
        } catch (Exception e) {
            Log.e(TAG,"Exception in method: onCreate");
        } finally {
        }
    }



    /**
     * Starts the puck timer and the Bluetooth scan each time the activity becomes visible, and
     * rereads the alarm flag from whichever store SettingsItems currently points to.
     */
    @Override
    protected void onStart () {
        try {
            super.onStart();

            PuckTimer.start();

            EMBluetoothHelper.getInstance().startScanning();
            alarmcheckboxsetting = SettingsItems.getInt("preferencealarm", 99);
            Log.w(TAG, "Completed method: onStart");
        } catch (Exception e) {

        } finally {
        }
    }



    /**
     * Stops only the timer, so pucks are not aged out while the activity is hidden.
     */
    @Override
    protected void onStop () {
        try {
            super.onStop();
            PuckTimer.stop();
        } catch (Exception e) { } finally {
        }
    }



    /**
     * Removes the location listener registered in onCreate or onRequestPermissionsResult, so GPS
     * fixes no longer reach this instance after it is destroyed.
     */
    @Override
    protected void onDestroy () {
        try {
            super.onDestroy();
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        } catch (Exception e) { } finally {
        }
    }



    /**
     * Syncs the drawer toggle's indicator with the drawer's restored open or closed state, once
     * inside the try and once more after it.
     */
    @Override
    protected void onPostCreate (Bundle savedInstanceState) {
        try {
            super.onPostCreate(savedInstanceState);
            PuckToggle.syncState();
            Log.w(TAG, "Completed method:onPostCreate");
        } catch (Exception e) { } finally {
        }

        super.onPostCreate(savedInstanceState);
        PuckToggle.syncState();
    }




    /**
     * Marks the activity as no longer on top and disconnects the wearable client, which onResume
     * reconnects.
     */
    @Override
    protected void onPause () {
        try {
            super.onPause();
            isOnTop = false;
            itsGoogleApiClient.disconnect();
            Log.w(TAG, "Completed method:onPause");
        } catch (Exception e) {
            Log.e(TAG,"Exception in method:onPause");
            }
        }



    /**
     * Sets the selected puck back to the environmental screen, so the first redraw after returning
     * shows the dashboard, then reconnects the wearable client that onPause disconnected.
     */
    @Override
    protected void onResume () {
        try {

            super.onResume();

            if (SelectedPuck != null)
                SelectedPuck.MeasurementMode = ENVIRONMENTAL_MODE;
            Log.w(TAG, "onResume completed");

            itsGoogleApiClient.connect();
            isOnTop = true;
        } catch (Exception e) {
            Log.e(TAG,"Exception in method:onResume");
        } finally {
        }
    }



    /**
     * Passes the new configuration to the drawer toggle and resets the selected puck to the
     * environmental screen. With no puck selected, the reset throws and is caught after the toggle
     * has already been updated.
     */
    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            PuckToggle.onConfigurationChanged(newConfig);
            SelectedPuck.MeasurementMode = ENVIRONMENTAL_MODE;
            Log.w(TAG, "Completed method:onConfigurationChanged");
        } catch (Exception e) {
            Log.e(TAG,"Exception in method:onConfigurationChanged");
        } finally {
        }
    }



    /**
     * No items are added to the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        return true;
    }

    /**
     * Taps on the home icon are consumed by the drawer toggle, which opens or closes the drawer;
     * other items get the default handling.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem Item) {
        boolean Result = false;

        try {
            if (PuckToggle.onOptionsItemSelected(Item))
                Result = true;
            else
                Result = super.onOptionsItemSelected(Item);
        } catch (Exception e) { } finally {
        }

        return Result;
    }



    /**
     * Builds the fallback name from the fifth and sixth colon-separated groups of the address, so
     * 00:11:22:33:44:55 gives "ES_4455". An address with fewer than six groups makes Part[5]
     * throw, and the result stays "error".
     */
    private String DefaultName (String Address) {
        String Result = "error";

        try {
            String[] Part = Address.split(":");
            Result = "ES_" + Part[4] + Part[5];
        } catch (Exception e) { } finally {
        }

        return Result;
    }



    /**
     * Returns the live puck with this address, or claims the next spare slot for it. A new puck
     * takes its saved friendly name or DefaultName and starts with zeroed counters; PrevCount -1
     * makes the first timer tick count it as active. Only these fields are reset, so other fields
     * of a reused slot keep their old values until new data arrives. The first puck found becomes
     * the selection. Returns null when all MAX_PUCK_COUNT slots are live. Synchronized with
     * DeletePuck on the activity, so the two never run at once.
     */
    private synchronized Puck FindPuck (String Address) {
        Puck Result = null;

        try {
            int x;
            for (x = 0; x < PuckCount; x++) {
                if (Address.equals(PuckArray[x].Address)) {
                    return PuckArray[x];
                }
            }
            if (PuckCount != MAX_PUCK_COUNT) {
                PuckArray[PuckCount].Address = Address;
                PuckArray[PuckCount].Name = FriendlyNames.getString(Address, DefaultName(Address));
                PuckArray[PuckCount].PrevSequence = 0;
                PuckArray[PuckCount].RecvCount = 0;
                PuckArray[PuckCount].PrevCount = -1;
                PuckArray[PuckCount].UniqueCount = 0;
                PuckArray[PuckCount].LostCount = 0;
                PuckArray[PuckCount].IdleCount = 0;
                if (PuckCount == 0)
                    SelectedPuck = PuckArray[PuckCount];

                Result = PuckArray[PuckCount];
                PuckCount++;
            }
        } catch (Exception e) { } finally {
        }

        return Result;
    }

    /**
     * Removes the puck at Index by swapping it with the last live slot, which keeps slots 0 to
     * PuckCount-1 packed. PuckCount is decremented first, so it then indexes the last live slot,
     * which is also where the removed object ends up. Example with three pucks, Index 0 selected:
     * PuckCount becomes 2, the selection moves to slot 2, and slots 0 and 2 swap, leaving the new
     * selection in slot 0. When the last puck goes, the selection is cleared, the name controls
     * are hidden, and a redraw is posted, which shows NotFoundFragment.
     */
    private synchronized void DeletePuck (int Index) {
        try {
            PuckCount--;
// If there are remaining pucks
            if (PuckCount > 0) {

                // The loop runs up to PuckCount inclusive because the last live puck sits at that
                // index until the swap below.
                for (int x = 0; x <= PuckCount; x++) {
                    if (PuckArray[x] == SelectedPuck) {
                        // The selection moves only when the removed puck was selected: to the
                        // previous slot, or for slot 0 to the last slot, which the swap below then
                        // brings into slot 0.
                        if (x == Index) {
                            if (x > 0)
                                SelectedPuck = PuckArray[x - 1];
                            else
                                SelectedPuck = PuckArray[PuckCount];

                            PuckName.setText(SelectedPuck.Name);
                            // OnPuckTick removes the deleted puck's name before calling here, so
                            // this loop finds and checks the new selection's entry.
                            for (String Name : PuckNames) {
                                if (Name.equals(SelectedPuck.Name))
                                    PuckList.setItemChecked(PuckNames.indexOf(Name), true);
                            }
                        }
                    }
                }


                // When Index already is the last live slot, no swap is needed and the removed
                // object simply stays there as a spare.
                if (Index != PuckCount) {
                    Puck Temp = PuckArray[Index];
                    PuckArray[Index] = PuckArray[PuckCount];
                    PuckArray[PuckCount] = Temp;

                }
            }
            else {
                SelectedPuck = null;
                PuckName.setText("");
                PuckName.setEnabled(false);
                PuckName.setVisibility(View.GONE);
                EditButton.setEnabled(false);
                EditButton.setVisibility(View.GONE);
                Spacer.setVisibility(View.GONE);

                EMBluetoothHelper.SensorHandler.sendEmptyMessage(0);
            }
        } catch (Exception e) { } finally {
        }
    }



    /**
     * Stores the fix's speed for the mph readouts. Location.getSpeed returns 0 when the fix
     * carries no speed, and a null location also sets 0.
     */
    @Override


/*********************************************************** LOCATION ***/
    public void onLocationChanged(Location location)
    {
        Log.w(TAG, "onLocationChanged");

        if(location == null)
        {
            Log.w(TAG, "location = null");
            ESSpeed=0;
        }
        else
        {
            Log.w(TAG, "getSpeed");
            ESSpeed =location.getSpeed();
        }
    }

    /**
     * Provider status and availability changes are ignored, and ESSpeed keeps its last value.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }



    /**
     * Handles one AD structure of an advertisement. Only type 0xFF (manufacturer-specific data in
     * the Bluetooth AD format) is used, and only when its data starts with '4' or '5' followed by
     * 0x12. A '4' payload is a run of records from byte 2, each a length byte counting type plus
     * value, then a type byte and the value; each record goes to onSensorData. A '5' payload whose
     * byte 2 is 0 carries a fixed block from byte 3 for onEnvironmentalData. Every accepted
     * advertisement increments RecvCount for the idle timer.
     */
    void onAdvertisingData (String Address, byte ADType, byte[] ADData) {
        try {
            if (ADType == (byte)0xFF) {
                if (((ADData[0] == '4') || (ADData[0] == '5')) && (ADData[1] == 0x12)) {
                    Puck ThisPuck = FindPuck(Address);
                    if (ThisPuck != null) {
                        if (ADData[0] == '4') {
                            int x;
                            // Example: at x = 2 the bytes 03 02 B8 0B are a length of 3, type
                            // SD_ENGINE_SPEED, and value bytes B8 0B, copied as the range x+2 up
                            // to x+L+1 (exclusive). x then advances by 4 to the next record.
                            for (x = 2; x < ADData.length; x += ADData[x] + 1)
                                onSensorData(ThisPuck, ADData[x + 1], Arrays.copyOfRange(ADData, x + 2, ADData[x] + x + 1));
                        }

                        // Bytes 3 to 17 form the 15-byte block onEnvironmentalData reads. If the
                        // payload is shorter, copyOfRange pads the missing bytes with zeros.
                        if ((ADData[0] == '5') && (ADData[2] == 0))
                            onEnvironmentalData(ThisPuck, Arrays.copyOfRange(ADData, 3, 18));

                        // Counted for every accepted advertisement, repeats included; OnPuckTick
                        // only checks whether this value changes.
                        ThisPuck.RecvCount++;
                        // A repeated sequence number counts as the same data sent again: it adds
                        // nothing to the loss counts and triggers no redraw.
                        if (ThisPuck.Sequence != ThisPuck.PrevSequence) {
                            ThisPuck.UniqueCount++;
                            // sequence numbers wrap around after 255
                            if (ThisPuck.Sequence > ThisPuck.PrevSequence)
                                ThisPuck.LostAdv = ThisPuck.Sequence - ThisPuck.PrevSequence - 1;
                            else
                                ThisPuck.LostAdv = ThisPuck.Sequence - ThisPuck.PrevSequence + 255;

                            // LostAdv is the number of sequence values skipped: 10 then 13 gives
                            // 2, and across the wrap 254 then 1 gives 1 - 254 + 255 = 2. Only gaps
                            // of 1 or 2 are added to LostCount, so the large gap after a long
                            // silence does not inflate it.
                            if ((ThisPuck.LostAdv == 1) || (ThisPuck.LostAdv == 2))
                                ThisPuck.LostCount += ThisPuck.LostAdv;

                            ThisPuck.PrevSequence = ThisPuck.Sequence;

                            // Only new data from the selected puck triggers a redraw; other pucks'
                            // traffic does not refresh the screen.
                            if (ThisPuck == SelectedPuck)
                                EMBluetoothHelper.SensorHandler.sendEmptyMessage(0);
                        }
                    }
                }
            }
        } catch (Exception e) { } finally {
        }
    }


    /**
     * Stores one record's value in the puck. A 2-byte value is read as unsigned little-endian and
     * any other length as the unsigned first byte; an empty value throws and the record is
     * skipped. Temperature is sent in tenths (905 gives 90.5), vacuum and battery in hundredths
     * (1250 gives 12.5). Engine speed is stored here without the rpmscalar division that
     * onEnvironmentalData applies. An SD_MODE record writes MeasurementMode directly, so the
     * sender can change the screen on the next redraw.
     */
    void onSensorData (Puck ThisPuck, byte SDType, byte[] SDData) {
        try {
            int Value;

            if (SDData.length == 2)
                Value = Int16(SDData[0], SDData[1]);
            else
                Value = Int8(SDData[0]);

            switch (SDType) {
                case SD_MODE:
                    ThisPuck.MeasurementMode = Value;
                    break;

                case SD_SEQUENCE:
                    ThisPuck.Sequence = Value;
                    break;

                case SD_ENGINE_SPEED:
                    ThisPuck.EngineSpeed = Value;
                    break;

                case SD_TEMPERATURE:
                    ThisPuck.Temperature = Value / 10.0f;
                    break;

                case SD_VACUUM:
                    ThisPuck.Vacuum = Value / 100.0f;
                    break;

                case SD_OIL_STATUS:
                    ThisPuck.OilStatus = Value;
                    break;


                case SD_BATTERY:
                    ThisPuck.Battery = Value / 100.0f;
                    break;

                case SD_HRM_STATE:
                    ThisPuck.HRM_State = Value;
                    break;

                case SD_HRM_RATE:
                    ThisPuck.HRM_Rate = Value;
                    break;

                case SD_HRM_SAMPLE:
                    // The newest sample of the previous batch is kept in HRM_PrevSample before
                    // five new little-endian samples from the ten value bytes overwrite the array.
                    // With fewer bytes, the copy throws partway, after some samples have already
                    // been replaced.
                    ThisPuck.HRM_PrevSample = ThisPuck.HRM_Sample[HRM_SAMPLE_COUNT - 1];
                    for (int x = 0; x < HRM_SAMPLE_COUNT; x++)
                        ThisPuck.HRM_Sample[x] = Int16(SDData[x * 2], SDData[x * 2 + 1]);
                    break;
            }
        } catch (Exception e) {

        } finally {
        }
    }


    /**
     * Decodes the 15-byte environmental block. Byte 0 is the sequence, bytes 3-4 the raw engine
     * speed divided by rpmscalar, 5-6 temperature in tenths, 7-8 vacuum and 10-11 battery in
     * hundredths, 9 oil status, 12-13 terminal voltage in hundredths, and 14 the oil indicator;
     * bytes 1 and 2 are not read. Example: bytes 3-4 of DC 05 give 220 + 5 × 256 = 1500, which
     * becomes 3000 rpm with four cylinders (rpmscalar 0.5).
     */
    void onEnvironmentalData (Puck ThisPuck, byte[] Data) {
        try {
            Log.w(TAG,"Called method:onEnvironmentalData");

            ThisPuck.Sequence = Int8(Data[0]);
            ThisPuck.EngineSpeed = Int16(Data[3], Data[4])/rpmscalar;
            ThisPuck.Temperature = Int16(Data[5], Data[6]) / 10.0f;
            ThisPuck.Vacuum = Int16(Data[7], Data[8]) / 100.0f;
            ThisPuck.OilStatus = Int8(Data[9]);
            ThisPuck.Battery = Int16(Data[10], Data[11]) / 100.0f;
            ThisPuck.Terminal = Int16(Data[12], Data[13]) / 100.0f;
            ThisPuck.OilIndicatorStatus = Int8(Data[14]);

            // HRM_Sample is refilled from the byte pairs 5 through 14, the same bytes decoded into
            // the readings above.
            ThisPuck.HRM_PrevSample = ThisPuck.HRM_Sample[HRM_SAMPLE_COUNT - 1];
            for (int x = 0; x < HRM_SAMPLE_COUNT; x++) {
                ThisPuck.HRM_Sample[x] = Int16(Data[x * 2 + 5], Data[x * 2 + 6]);
            }
        } catch (Exception e) {

        } finally {
        }
    }



    // unsigned value of a byte
    int Int8 (byte Data) {
        // The byte widens with sign extension, so -1 becomes 0xFFFFFFFF; the mask keeps the low
        // byte, giving 255.
        return Data & 0xFF;
    }



    // little-endian unsigned 16-bit value
    int Int16 (byte LSB, byte MSB) {
        // Example: LSB 0x34 and MSB 0x12 give 52 + 18 × 256 = 4660, which is 0x1234; results range
        // from 0 to 65535.
        return Int8(LSB) + (Int8(MSB) * 256);
    }


    /**
     * Incoming wearable data changes are not handled; this activity only sends data items.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {

    }

    /**
     * Four-dial screen showing rpm, vacuum or GPS speed, terminal voltage, and temperature for the
     * selected puck, with images chosen by gaugesetvalue.
     */
    public static class FourGaugeFragment extends Fragment {
        private MainActivity Main;
        private TextView DisplayRPM;
        private TextView DisplayVac;
        private ImageView BackArrow;
        private ImageView TachGauge;
        private ImageView TempGauge;
        private ImageView VacGauge;
        private ImageView RPMNeedle;
        private ImageView BatNeedle;
        private ImageView TempNeedle;
        private ImageView VacNeedle;
        private ImageView BatGauge;

        /**
         * Inflates the layout and keeps the activity; views are looked up in onStart, once this
         * layout is attached to the window.
         */
        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View aView = null;

            try {
                Main = (MainActivity)getActivity();
                aView = inflater.inflate(R.layout.fragment_four_gauge, container, false);

            } catch (Exception e) {
            } finally {
            }
            return aView;
        }



        @Override
        public void onStart () {
            try {
                super.onStart();

                // Views are found through the activity rather than through this fragment's own
                // view, so these ids must be unique within the attached layout.
                DisplayRPM = (TextView) Main.findViewById(R.id.DisplayRPM);
                DisplayVac =  (TextView) Main.findViewById(R.id.DisplayVAC);
                RPMNeedle = (ImageView) Main.findViewById(R.id.TachNeedle);
                VacNeedle = (ImageView) Main.findViewById(R.id.VacNeedle);
                TempNeedle = (ImageView) Main.findViewById(R.id.TempNeedle);
                BatNeedle = (ImageView) Main.findViewById(R.id.BatNeedle);
                BackArrow = (ImageView) Main.findViewById(R.id.BackArrow);
                TachGauge = (ImageView) Main.findViewById(R.id.TachGauge);
                TempGauge = (ImageView) Main.findViewById(R.id.TempGauge);
                BatGauge = (ImageView) Main.findViewById(R.id.BatGauge);
                VacGauge = (ImageView) Main.findViewById(R.id.VacGauge);

                // Picks dial and needle images for sets 1 to 4. Any other value, such as 0 when no
                // set box is checked, sets only the dials and leaves the needles as the layout
                // defines them.
                switch((int)gaugesetvalue)
                {
                    case(1):
                        VacGauge.setImageResource(R.drawable.vacspty);
                        BatGauge .setImageResource(R.drawable.voltspty);
                        TachGauge .setImageResource(R.drawable.rpmspty400);
                        TempGauge.setImageResource(R.drawable.tempspty);
                        VacNeedle.setImageResource(R.drawable.needlespty);
                        BatNeedle.setImageResource(R.drawable.needlespty);
                        RPMNeedle.setImageResource(R.drawable.needlespty);
                        TempNeedle.setImageResource(R.drawable.needlespty);
                        break;
                    case(2):
                        VacGauge.setImageResource(R.drawable.valold);
                        BatGauge .setImageResource(R.drawable.voldold);
                        TachGauge .setImageResource(R.drawable.rpmold);
                        TempGauge.setImageResource(R.drawable.tempold);
                        VacNeedle.setImageResource(R.drawable.needleold);
                        BatNeedle.setImageResource(R.drawable.needleold);
                        RPMNeedle.setImageResource(R.drawable.needleold);
                        TempNeedle.setImageResource(R.drawable.needleold);
                        break;
                    case(3):
                        VacGauge.setImageResource(R.drawable.ic_vac_n_z);
                        BatGauge .setImageResource(R.drawable.volt_n_sz);
                        TachGauge .setImageResource(R.drawable.ic_rpm_n_sz);
                        TempGauge.setImageResource(R.drawable.ic_rad_temp_n_z);
                        VacNeedle.setImageResource(R.drawable.ic_needleblue);
                        BatNeedle.setImageResource(R.drawable.ic_needleblue);
                        RPMNeedle.setImageResource(R.drawable.ic_needleblue);
                        TempNeedle.setImageResource(R.drawable.ic_needleblue);
                        break;
                    case(4):
                        VacGauge.setImageResource(R.drawable.ic_mph_new);
                        BatGauge .setImageResource(R.drawable.volt_n_sz);
                        TachGauge .setImageResource(R.drawable.ic_rpm_n_sz);
                        TempGauge.setImageResource(R.drawable.ic_rad_temp_n_z);
                        VacNeedle.setImageResource(R.drawable.ic_needleblue);
                        BatNeedle.setImageResource(R.drawable.ic_needleblue);
                        RPMNeedle.setImageResource(R.drawable.ic_needleblue);
                        TempNeedle.setImageResource(R.drawable.ic_needleblue);
                        break;

                    default:
                        VacGauge.setImageResource(R.drawable.ic_vac_n_z);
                        BatGauge .setImageResource(R.drawable.volt_n_sz);
                        TachGauge .setImageResource(R.drawable.ic_rpm_n_sz);
                        TempGauge.setImageResource(R.drawable.ic_rad_temp_n_z);
                        break;
                }

                // Ends the PENDING_MODE wait in SensorMessageHandler, so the next redraw draws
                // this screen.
                Main.CurrentMode = ALL_GAUGES_MODE;

                BackArrow.setOnClickListener(OnBackArrowClick);

            } catch (Exception e) { } finally {
            }
        }


        /**
         * Rotates each needle linearly from its reading. Example: 3000 rpm gives -145 + 3000 ×
         * 0.077 = 86 degrees. An engine speed of 77 is printed as OFF but still rotates the
         * needle.
         */
        public void DisplaySensorData () {

            try {
                if (Main.SelectedPuck.EngineSpeed == 77)
                    DisplayRPM.setText("OFF");
                else
                    DisplayRPM.setText(String.format("%.0f rpm", Main.SelectedPuck.EngineSpeed));

                float angle = (float) (-145 + (Main.SelectedPuck.EngineSpeed * .077));
                RPMNeedle.setRotation(angle);

                // Gauge set 4 replaces the vacuum readout with GPS speed in mph, drawn on the dial
                // image chosen for it in onStart.
                if(gaugesetvalue != 4) {
                    if (Main.SelectedPuck.Vacuum <=2)
                        DisplayVac.setText(String.format("0 inHg."));
                    else
                        DisplayVac.setText(String.format("%.0f inHg.", Main.SelectedPuck.Vacuum));
                    // Vacuum at or under 2 inHg is printed as 0, while the needle still uses the
                    // real reading: 20 inHg gives -147 + 20 × 12.05 = 94 degrees.
                    angle = (float) (-147 + (Main.SelectedPuck.Vacuum * 12.05));
                    VacNeedle.setRotation(angle);
                }else
                {
                    // GPS speed in m/s converted to mph
                    double MPH = ESSpeed*2.23694;
                    // Speeds under 5 mph are shown and drawn as 0, so the needle rests at -105
                    // degrees; 60 mph gives -105 + 60 × 1.874, about 7.4 degrees.
                    if(MPH<5)
                    {
                        MPH=0;
                        DisplayVac.setText(String.format("%.1f mph", MPH));
                    }else
                    {
                        DisplayVac.setText(String.format("%.1f mph", MPH));
                    }
                    angle = (float) ( -105+ (MPH * 1.874));
                    VacNeedle.setRotation(angle);
                }
                // The volts needle follows terminal voltage: 12.6 V gives -248 + 12.6 × 21.6,
                // about 24.2 degrees. The temperature needle converts Celsius to Fahrenheit first:
                // 90 C is 194 F, giving -200 + 194 × 0.91, about -23.5 degrees.
                angle = (float) (-248 + (Main.SelectedPuck.Terminal * 21.6));
                BatNeedle.setRotation(angle);
                angle = (float) (-200 + (((Main.SelectedPuck.Temperature * 9 / 5) + 32) * .91));
                TempNeedle.setRotation(angle);
            } catch (Exception e) {

            } finally {
            }
        }

        /**
         * Going back requests the environmental screen and posts an empty message, so the swap
         * happens at once instead of waiting for the next advertisement.
         */
        final OnClickListener OnBackArrowClick = new OnClickListener() {
            @Override
            public void onClick (View view) {
                try {
                    Main.SelectedPuck.MeasurementMode = ENVIRONMENTAL_MODE;
                    EMBluetoothHelper.SensorHandler.sendEmptyMessage(0);
                } catch (Exception e) { } finally {
                }
            }
        };
    }

    /**
     * Two-needle screen for engine speed and vacuum, using the same angle formulas as the
     * four-gauge screen.
     */
    public static class GaugeTachFragment extends Fragment {
        private MainActivity Main;
        private TextView GaugeRPM;
        private TextView DisplayVAC;
        private ImageView BackArrow;
        private ImageView Needle;
        private ImageView VacNeedle;
        private Button TachButton;

        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View aView = null;

            try {
                Main = (MainActivity)getActivity();
                aView = inflater.inflate(R.layout.fragment_tach_gauge, container, false);
            } catch (Exception e) { } finally {
            }

            return aView;
        }



        @Override
        public void onStart () {
            try {
                super.onStart();

                GaugeRPM = (TextView) Main.findViewById(R.id.DisplayRPM);
                DisplayVAC =  (TextView) Main.findViewById(R.id.DisplayVAC);
                Needle = (ImageView) Main.findViewById(R.id.TachNeedle);
                VacNeedle = (ImageView) Main.findViewById(R.id.VacNeedle);
                BackArrow = (ImageView) Main.findViewById(R.id.BackArrow);

                // Marks this screen as shown, ending the PENDING_MODE wait in
                // SensorMessageHandler.
                Main.CurrentMode = TACHOMETER_MODE;

                BackArrow.setOnClickListener(OnBackArrowClick);
            } catch (Exception e) { } finally {
            }
        }


        /**
         * Uses 0.077 degrees per rpm from -145 and 12.05 degrees per inHg from -147; worked values
         * are in FourGaugeFragment. Engine speed 77 prints OFF, and vacuum at or under 2 prints 0.
         */
        public void DisplaySensorData () {

            try {
            if (Main.SelectedPuck.EngineSpeed == 77)
                GaugeRPM.setText("OFF");
            else
                GaugeRPM.setText(String.format("%.0f rpm", Main.SelectedPuck.EngineSpeed));

            float angle = (float)(-145 + (Main.SelectedPuck.EngineSpeed * .077));

            Needle.setRotation(angle);

            if (Main.SelectedPuck.Vacuum <=2)
                DisplayVAC.setText(String.format("0 inHg."));
            else
                DisplayVAC.setText(String.format("%.0f inHg.", Main.SelectedPuck.Vacuum));

            angle = (float)(-147 + (Main.SelectedPuck.Vacuum * 12.05));

            VacNeedle.setRotation(angle);
        } catch (Exception e) {

        } finally {
        }
        }

        /**
         * Requests the environmental screen and posts a redraw so it appears without waiting for
         * new data.
         */
        final OnClickListener OnBackArrowClick = new OnClickListener() {
            @Override
            public void onClick (View view) {
                try {
                Main.SelectedPuck.MeasurementMode = ENVIRONMENTAL_MODE;
                EMBluetoothHelper.SensorHandler.sendEmptyMessage(0);
        } catch (Exception e) { } finally {
            }
            }
        };
    }

    /**
     * Scrolling line graph of one reading of the selected puck, chosen by Main.GraphingMode,
     * holding at most GRAPH_DOMAIN_SIZE points.
     */
    public static class GraphFragment extends Fragment {


        private XYPlot Graph;
        private SimpleXYSeries Line;
        private MainActivity Main;

        private TextView GraphValue;
        private ImageView BackArrow;

        private int PrevDelta = 0;
        private int MaxDelta = 0;
        private int Gain = 1;

        private static final int BPF_ORDER = 4;
        private static final int BPF_FILTER_LEN = 9;

        private short[] BPF_In = {0, 0, 0, 0, 0, 0, 0, 0, 0};
        private double[] BPF_Out = {0, 0, 0, 0, 0, 0, 0, 0, 0};

        private double[] BPF_a = {1.0, -5.80570043964411, 15.14036628292202, -23.23300817159229, 22.98582338785502, -15.02165263561143, 6.33100478886176, -1.573336063098673, 0.1767891944741809};
        private double[] BPF_b = {0.005392924554970057, 0.0, -0.02157169821988023, 0.0, 0.03235754732982035, 0.0, -0.02157169821988023, 0.0, 0.005392924554970057};


        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View aView = null;

            try {
                // The activity reference gives DisplaySamples access to GraphingMode and the
                // selected puck.
                Main = (MainActivity)getActivity();
                aView = inflater.inflate(R.layout.fragment_graph, container, false);
            } catch (Exception e) { } finally {
            }

            return aView;
        }



        /**
         * A new series is made on each start, so the graph begins empty every time the screen is
         * entered, and its x values are the point indexes. The range bounds follow GraphingMode;
         * for any other value no range is set here. Axis labels are painted transparent, so only
         * the line and the white grid show.
         */
        @Override
        public void onStart () {
            try {
                super.onStart();

                GraphValue = (TextView) Main.findViewById(R.id.HeartRate);
                Graph = (XYPlot) Main.findViewById(R.id.Graph);
                BackArrow = (ImageView) Main.findViewById(R.id.BackArrow);
                Line = new SimpleXYSeries("Heart Beat");
                Line.useImplicitXVals();

                Graph.clear();
                if(Main.GraphingMode == VAC_GRAPH_MODE)
                    Graph.setRangeBoundaries(0, GRAPH_RANGE_SIZE_VAC, BoundaryMode.FIXED);
                if(Main.GraphingMode == RPM_GRAPH_MODE)
                    Graph.setRangeBoundaries(0, GRAPH_RANGE_SIZE, BoundaryMode.FIXED);
                if(Main.GraphingMode == BAT_GRAPH_MODE)
                    Graph.setRangeBoundaries(0, GRAPH_RANGE_SIZE_BAT, BoundaryMode.FIXED);
                if(Main.GraphingMode == TEMP_GRAPH_MODE)
                    Graph.setRangeBoundaries(0, GRAPH_RANGE_SIZE_TEMP, BoundaryMode.FIXED);

                Graph.setDomainBoundaries(0, GRAPH_DOMAIN_SIZE, BoundaryMode.FIXED);



                Graph.addSeries(Line, new LineAndPointFormatter(Color.RED, Color.RED, null, null));

                Graph.getLegendWidget().setVisible(false);

                Graph.getBackgroundPaint().setColor(Color.TRANSPARENT);
                Graph.getGraphWidget().getBackgroundPaint().setColor(Color.TRANSPARENT);

                Graph.getGraphWidget().getDomainLabelPaint().setColor(Color.TRANSPARENT);
                Graph.getGraphWidget().getRangeLabelPaint().setColor(Color.TRANSPARENT);

                Graph.setBorderStyle(Plot.BorderStyle.NONE, 0F, 0F);

                Graph.getGraphWidget().getGridBackgroundPaint().setColor(Color.WHITE);


                // Ends the PENDING_MODE wait, so the next redraw starts adding points.
                Main.CurrentMode = GRAPHING_MODE;

                BackArrow.setOnClickListener(OnBackArrowClick);
            } catch (Exception e) { } finally {
            }
        }



        private short BPF_FilterProcess (int AC_Sample) {
            for (int x = BPF_FILTER_LEN - 1; x > 0; x--) {
                BPF_In[x] = BPF_In[x - 1];
                BPF_Out[x] = BPF_Out[x - 1];
            }

            BPF_In[0] = (short)AC_Sample;

            BPF_Out[0] = 0;
            for (int x = 0; x < BPF_FILTER_LEN; x++)
                BPF_Out[0] += BPF_b[x] * BPF_In[x];

            for (int x = 1; x < BPF_FILTER_LEN; x++)
                BPF_Out[0] -= BPF_a[x] * BPF_Out[x];

            return (short)(BPF_Out[0] + 0.5);
        }



        /**
         * Appends one point per redraw: the current engine speed, vacuum, battery voltage, or
         * temperature converted to Fahrenheit (90 C plots as 194) whatever tempsetscale holds.
         * Once more than 50 points are held the oldest is dropped, so the line scrolls left across
         * the fixed 0 to 50 domain.
         */
        public void DisplaySamples (int[] Samples) {


            if(Main.GraphingMode == RPM_GRAPH_MODE) {
                Log.w("EMBug01B", String.format("%.0f RPM Graph", Main.SelectedPuck.EngineSpeed));
                GraphValue.setText(String.format("%.0f rpm", Main.SelectedPuck.EngineSpeed));
                Line.addLast(null, Main.SelectedPuck.EngineSpeed);
            }

            if(Main.GraphingMode == VAC_GRAPH_MODE) {
                Log.w("EMBug01B", String.format("%.0f VAC Graph", Main.SelectedPuck.Vacuum));
                GraphValue.setText(String.format("%.0f inHg.", Main.SelectedPuck.Vacuum));
                Line.addLast(null, Main.SelectedPuck.Vacuum);
            }

            if(Main.GraphingMode == BAT_GRAPH_MODE) {
                Log.w("EMBug01B", String.format("%.0f VAC Graph", Main.SelectedPuck.Battery));
                GraphValue.setText(String.format("%.0f Volts.",Main.SelectedPuck.Battery));
                Line.addLast(null, Main.SelectedPuck.Battery);
            }

            if(Main.GraphingMode == TEMP_GRAPH_MODE) {
                float DisplayTemp = (Main.SelectedPuck.Temperature * 9/5) + 32;
                Log.w("EMBug01B", String.format("%.0f Temp. Graph", DisplayTemp));
                GraphValue.setText(String.format("%.0f F", DisplayTemp));
                Line.addLast(null, DisplayTemp);
            }

            // keep the series within the visible domain
            if (Line.size() > GRAPH_DOMAIN_SIZE)
                Line.removeFirst();

        }



        /**
         * Called on every redraw in GRAPHING_MODE; redraw makes the newly added point visible.
         */
        public void DisplaySensorData () {
            DisplaySamples(Main.SelectedPuck.HRM_Sample);
            Graph.redraw();
        }

        final OnClickListener OnBackArrowClick = new OnClickListener() {
            @Override
            public void onClick (View view) {
                try {
                    Main.SelectedPuck.MeasurementMode = ENVIRONMENTAL_MODE;
                    EMBluetoothHelper.SensorHandler.sendEmptyMessage(0);
                } catch (Exception e) { } finally {
                }
            }
        };
    }

    /**
     * Screen for cylinder count, alarm temperature and scale, the alarm and lamp checkboxes, and
     * the gauge image set. Values are read from and written to preferences and copied into
     * MainActivity's static fields.
     */
    public static class SettingsFragment extends Fragment {
        private MainActivity Main;
        private ImageView BackArrow;
        private TextView numberCylinders;
        private TextView tempAlarm;
        private TextView setTempScale;
        private CheckBox AlarmCheckBox;
        private CheckBox LampCheckBox;
        private CheckBox checkBoxGaugeSet1;
        private CheckBox checkBoxGaugeSet2;
        private CheckBox checkBoxGaugeSet3;
        private CheckBox checkBoxGaugeSet4;
        public SharedPreferences SettingsItems;


        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View aView = null;

            try {
                Main = (MainActivity)getActivity();
                aView = inflater.inflate(R.layout.fragment_settings, container, false);
            } catch (Exception e) { }

            return aView;
        }



        /**
         * Reads the stored settings and fills the controls. The cylinder count and alarm
         * temperature come from the activity's getPreferences store, and the rest from
         * Main.SettingsItems. Cylinders default to 8, and 0 is replaced by 8. rpmscalar becomes
         * cylinders / 8 (6 gives 0.75), and the field shows rpmscalar × 8, which is the count
         * again.
         */
        @Override
        public void onStart () {
            try {
                super.onStart();

                BackArrow = (ImageView) Main.findViewById(R.id.BackArrow);
                numberCylinders=(TextView) Main.findViewById(R.id.numberCylinders);
                tempAlarm=(TextView) Main.findViewById(R.id.tempAlarm);
                setTempScale=(TextView) Main.findViewById(R.id.setTempScale);
                BackArrow = (ImageView) Main.findViewById(R.id.BackArrow);
                AlarmCheckBox = (CheckBox) Main.findViewById(R.id.AlarmCheckBox);
                LampCheckBox = (CheckBox) Main.findViewById(R.id.LampCheckBox);
                checkBoxGaugeSet1 = (CheckBox) Main.findViewById(R.id.checkBoxGaugeSet1);
                checkBoxGaugeSet2 = (CheckBox) Main.findViewById(R.id.checkBoxGaugeSet2);
                checkBoxGaugeSet3 = (CheckBox) Main.findViewById(R.id.checkBoxGaugeSet3);
                checkBoxGaugeSet4 = (CheckBox) Main.findViewById(R.id.checkBoxGaugeSet4);

                Main.CurrentMode = SETTINGS_MODE;

                BackArrow.setOnClickListener(OnBackArrowClick);
                checkBoxGaugeSet1.setOnClickListener(OnClickcheckBoxGaugeSet1);
                checkBoxGaugeSet2.setOnClickListener(OnClickcheckBoxGaugeSet2);
                checkBoxGaugeSet3.setOnClickListener(OnClickcheckBoxGaugeSet3);
                checkBoxGaugeSet4.setOnClickListener(OnClickcheckBoxGaugeSet4);
                numberCylinders.setOnEditorActionListener(OnnumberCylindersAction);

                SettingsItems = getActivity().getPreferences(MODE_PRIVATE);
                SettingsItems.edit();
                rpmscalar = SettingsItems.getInt("preferencecylinders", 8);
                if(rpmscalar == 0)
                    rpmscalar = 8;
                rpmscalar=rpmscalar/8f;



                alarmtempsetting = SettingsItems.getInt("preferencetempalarm", 189);
                alarmcheckboxsetting = Main.SettingsItems.getInt("preferencealarm", 99);
                lampcheckboxsetting = Main.SettingsItems.getInt("preferencelamp", 99);
                gaugesetvalue = Main.SettingsItems.getInt("preferencegauge", 1);
                tempsetscale = Main.SettingsItems.getInt("prefernecetempscale", 212);

                Log.w("on-start settings gauge", String.format("%.0f", gaugesetvalue));
                // The alarm is stored in Fahrenheit; on the Celsius scale it is shown converted,
                // so the default 189 F appears as (189 - 32) × 5 / 9, about 87.
                if(tempsetscale == 212)// F
                {
                    tempAlarm.setText(String.format("%.0f", alarmtempsetting));
                }else
                {
                    float displaytemC=(alarmtempsetting - 32)*5/9;
                    tempAlarm.setText(String.format("%.0f", displaytemC));
                    Log.w("displaytemC", String.format("%.0f", displaytemC));
                }
                numberCylinders.setText(String.format("%.0f", rpmscalar*8));

                if(tempsetscale == 100)
                    setTempScale.setText("C");
                else
                    setTempScale.setText("F");

                // For both the alarm and the lamp setting, 99 means checked; any other stored
                // value unchecks the box.
                if(alarmcheckboxsetting == 99)
                    AlarmCheckBox.setChecked(true);
                else
                    AlarmCheckBox.setChecked(false);

                if(lampcheckboxsetting == 99)
                    LampCheckBox.setChecked(true);
                else
                    LampCheckBox.setChecked(false);

                if(gaugesetvalue == 1)
                    checkBoxGaugeSet1.setChecked(true);
                else
                    checkBoxGaugeSet1.setChecked(false);

                if(gaugesetvalue == 2)
                    checkBoxGaugeSet2.setChecked(true);
                else
                    checkBoxGaugeSet2.setChecked(false);

                if(gaugesetvalue == 3)
                    checkBoxGaugeSet3.setChecked(true);
                else
                    checkBoxGaugeSet3.setChecked(false);

                if(gaugesetvalue == 4)
                    checkBoxGaugeSet4.setChecked(true);
                else
                    checkBoxGaugeSet4.setChecked(false);
            } catch (Exception e) { }
        }



        public void DisplaySensorData () {



        }


        /**
         * On Done in the cylinder field, saves both the cylinder count and the alarm temperature,
         * so this key is the only way a new alarm value gets stored. A zero in either field
         * becomes 1. On the Celsius scale the alarm is converted to whole Fahrenheit with integer
         * math: 88 gives 88 × 9 / 5 + 32 = 190. A field that is not a whole number throws, and
         * nothing is saved. rpmscalar and alarmtempsetting are then reloaded from what was
         * written.
         */
        final OnEditorActionListener OnnumberCylindersAction = new OnEditorActionListener() {
            @Override
            public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {

                    try {
                        String alarmtempName = tempAlarm.getText().toString();
                        int alarmtempnumber = Integer.parseInt(alarmtempName);
                        if (alarmtempnumber==0)
                        {alarmtempnumber=1;}


                        if(tempsetscale == 100)// C
                        {
                            alarmtempnumber = (alarmtempnumber*9/5)+32;
                        }


                        String cylindersName = numberCylinders.getText().toString();
                        int cylindernumber = Integer.parseInt(cylindersName);
                        if (cylindernumber==0)
                        {cylindernumber=1;}

                        SettingsItems = getActivity().getPreferences(MODE_PRIVATE);
                        SharedPreferences.Editor editor = SettingsItems.edit();
                        editor.putInt("preferencecylinders", cylindernumber);
                        editor.putInt("preferencetempalarm", alarmtempnumber);
                        editor.commit();

                        rpmscalar = SettingsItems.getInt("preferencecylinders", 8);
                        rpmscalar=rpmscalar/8f;
                        alarmtempsetting = SettingsItems.getInt("preferencetempalarm", 189);
                        Log.w("alarmtempsetting", String.format("%f", alarmtempsetting));
                    } catch (Exception e) { } finally {
                    }
                }
                return false;
            }
        };





        /**
         * The four gauge-set boxes act as one choice: checking one clears the other three.
         * Unchecking a box leaves none checked, which saves gauge set 0.
         */
        final OnClickListener OnClickcheckBoxGaugeSet1 = new OnClickListener() {
            @Override
            public void onClick (View v) {
                try {
                    if(checkBoxGaugeSet1.isChecked())
                    {
                        checkBoxGaugeSet2.setChecked(false);
                        checkBoxGaugeSet3.setChecked(false);
                        checkBoxGaugeSet4.setChecked(false);
                    }
                } catch (Exception e) { } finally {
                }
            }
        };

        final OnClickListener OnClickcheckBoxGaugeSet2 = new OnClickListener() {
            @Override
            public void onClick (View v) {
                try {
                    if(checkBoxGaugeSet2.isChecked())
                    {
                        checkBoxGaugeSet1.setChecked(false);
                        checkBoxGaugeSet3.setChecked(false);
                        checkBoxGaugeSet4.setChecked(false);
                    }
                } catch (Exception e) { } finally {
                }
            }
        };

        final OnClickListener OnClickcheckBoxGaugeSet3 = new OnClickListener() {
            @Override
            public void onClick (View v) {
                try {
                    if(checkBoxGaugeSet3.isChecked())
                    {
                        checkBoxGaugeSet1.setChecked(false);
                        checkBoxGaugeSet2.setChecked(false);
                        checkBoxGaugeSet4.setChecked(false);
                    }
                } catch (Exception e) { } finally {
                }
            }
        };

        final OnClickListener OnClickcheckBoxGaugeSet4 = new OnClickListener() {
            @Override
            public void onClick (View v) {
                try {
                    if(checkBoxGaugeSet4.isChecked())
                    {
                        checkBoxGaugeSet1.setChecked(false);
                        checkBoxGaugeSet2.setChecked(false);
                        checkBoxGaugeSet3.setChecked(false);
                    }
                } catch (Exception e) { } finally {
                }
            }
        };

        /**
         * Saves the alarm and lamp boxes as 99 or 11 and the gauge set as 1 to 4 (0 when none is
         * checked), then returns to the environmental screen at once. The local gaugesetvalue
         * hides the static field, so the static values change only when
         * EnvironmentalFragment.onStart reloads them from preferences.
         */
        final OnClickListener OnBackArrowClick = new OnClickListener() {
            @Override
            public void onClick (View view) {
                try {
                    SettingsItems = getActivity().getPreferences(MODE_PRIVATE);
                    SharedPreferences.Editor editor = SettingsItems.edit();

                    int alarmcheckboxon;

                    if(AlarmCheckBox.isChecked())
                        alarmcheckboxon=99;
                    else
                        alarmcheckboxon=11;

                    int lampcheckboxon;

                    if(LampCheckBox.isChecked())
                        lampcheckboxon=99;
                    else
                        lampcheckboxon=11;

                    Log.w("alarm checkbox value:", String.format("%d", alarmcheckboxon));
                    Log.w("lamp checkbox value:", String.format("%d", lampcheckboxon));

                    int gaugesetvalue=0;

                    // If several boxes were checked, the last one in this order wins; the click
                    // listeners normally keep only one checked.
                    if(checkBoxGaugeSet1.isChecked())
                        gaugesetvalue=1;
                    if(checkBoxGaugeSet2.isChecked())
                        gaugesetvalue=2;
                    if(checkBoxGaugeSet3.isChecked())
                        gaugesetvalue=3;
                    if(checkBoxGaugeSet4.isChecked())
                        gaugesetvalue=4;

                    editor.putInt("preferencealarm", alarmcheckboxon);
                    editor.putInt("preferencelamp", lampcheckboxon);
                    editor.putInt("preferencegauge", gaugesetvalue);
                    editor.commit();

                    Log.w("EMBug01B", "check boxes in persistent storage");

                    Log.w("gauge checkbox:", String.format("%d", gaugesetvalue));


                    Main.SelectedPuck.MeasurementMode = ENVIRONMENTAL_MODE;
                    EMBluetoothHelper.SensorHandler.sendEmptyMessage(0);
                } catch (Exception e) { } finally {
                }
            }
        };
    }

    /**
     * Single-dial screen showing terminal voltage.
     */
    public static class BatteryGaugeFragment extends Fragment {
        private MainActivity Main;
        private TextView GaugeBAT;
        private ImageView BackArrow;
        private ImageView BATNeedle;

        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View aView = null;

            try {
                Main = (MainActivity)getActivity();
                aView = inflater.inflate(R.layout.fragment_battery_gauge, container, false);
            } catch (Exception e) { } finally {
            }

            return aView;
        }



        @Override
        public void onStart () {
            try {
            super.onStart();

                GaugeBAT = (TextView) Main.findViewById(R.id.DisplayBat);
                // This layout's needle has the id TachNeedle.
                BATNeedle = (ImageView) Main.findViewById(R.id.TachNeedle);
                BackArrow = (ImageView) Main.findViewById(R.id.BackArrow);

                Main.CurrentMode = BATTERY_MODE;

                BackArrow.setOnClickListener(OnBackArrowClick);
        } catch (Exception e) { } finally {
            }
        }



        /**
         * Shows terminal voltage to one decimal and rotates the needle 21.6 degrees per volt from
         * -248, so 12.6 V gives about 24.2 degrees.
         */
        public void DisplaySensorData () {
            try {
                GaugeBAT.setText(String.format("%.01f Volts ", Main.SelectedPuck.Terminal));
                float anglebat = (float) (-248 + ((Main.SelectedPuck.Terminal * 21.6)));
                BATNeedle.setRotation(anglebat);
            } catch (Exception e) { } finally {
            }
        }
        final OnClickListener OnBackArrowClick = new OnClickListener() {
            @Override
            public void onClick (View view) {
            try {
            Main.SelectedPuck.MeasurementMode = ENVIRONMENTAL_MODE;

                EMBluetoothHelper.SensorHandler.sendEmptyMessage(0);
            } catch (Exception e) { } finally {
            }

            }
        };
    }

    /**
     * Single-dial temperature screen, always in Fahrenheit whatever tempsetscale holds.
     */
    public static class TemperatureGaugeFragment extends Fragment {
        private MainActivity Main;
        private TextView GaugeTEMP;
        private ImageView BackArrow;
        private ImageView TEMPNeedle;

        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View aView = null;

            try {
                Main = (MainActivity)getActivity();
                aView = inflater.inflate(R.layout.fragment_temperature_gauge, container, false);
            } catch (Exception e) { } finally {
            }

            return aView;
        }



        @Override
        public void onStart () {
            try {
                super.onStart();
                GaugeTEMP = (TextView) Main.findViewById(R.id.DisplayTemp);
                TEMPNeedle = (ImageView) Main.findViewById(R.id.TachNeedle);
                BackArrow = (ImageView) Main.findViewById(R.id.BackArrow);

                Main.CurrentMode = TEMPERATURE_MODE;

                BackArrow.setOnClickListener(OnBackArrowClick);
        } catch (Exception e) { } finally {
            }
        }



        /**
         * 90 C shows as 194.0 F and turns the needle to -200 + 194 × 0.91, about -23.5 degrees.
         */
        public void DisplaySensorData () {
            try {
                float Fahrenheit = ((Main.SelectedPuck.Temperature * 9/5) + 32);
                GaugeTEMP.setText(String.format("%.1f F", Fahrenheit));
                float angletemp= (float)(-200 + (Fahrenheit * .91));
                TEMPNeedle.setRotation(angletemp);
            } catch (Exception e) { } finally {
            }
        }

        final OnClickListener OnBackArrowClick = new OnClickListener() {
            @Override
            public void onClick (View view) {
                try {
                Main.SelectedPuck.MeasurementMode = ENVIRONMENTAL_MODE;
                EMBluetoothHelper.SensorHandler.sendEmptyMessage(0);
        } catch (Exception e) { } finally {
            }
            }
        };
    }

    /**
     * Placeholder screen shown while no puck is selected; it only inflates its layout and reports
     * NOT_FOUND_MODE.
     */
    public static class NotFoundFragment extends Fragment {
        private MainActivity Main;



        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View aView = null;

            try {
                Main = (MainActivity)getActivity();
                aView = inflater.inflate(R.layout.fragment_not, container, false);
            } catch (Exception e) { } finally {
            }
            return aView;
        }



        @Override
        public void onStart () {
            try {
                super.onStart();

                Main.CurrentMode = NOT_FOUND_MODE;
            } catch (Exception e) { } finally {
            }
        }
    }

    /**
     * Handles both kinds of message on the main thread, where its Handler was made. A message
     * carrying an Advertisement is parsed into puck data. A message without obj is a redraw
     * request: it may swap the fragment, then refreshes the screen on display. Returns true when
     * handled, and false if an exception was caught.
     */
    private class SensorMessageHandler implements Handler.Callback {
        @Override
        public boolean handleMessage (Message Msg) {


            boolean Result = false;

            try {
                Log.w("EMBug01C", "BTLE data value arrived. handling the Message");
                if (Msg.obj != null) {
                    Log.w("EMBug01B", "BTLE prosess the message if not empty");

                    Advertisement Adv = (Advertisement)Msg.obj;

                    // Walks the advertisement's AD structures, each a length byte counting type
                    // and data, then a type byte, then the data. Example: 03 FF AA BB at x = 0
                    // gives type 0xFF with data AA BB, and the next structure starts at x = 4. A
                    // zero length ends the walk, so trailing zero padding is skipped.
                    for (int x = 0; x < Adv.Data.length; x += Adv.Data[x] + 1) {
                        if (Adv.Data[x] == 0)
                            break;

                        onAdvertisingData(Adv.Address, Adv.Data[x + 1], Arrays.copyOfRange(Adv.Data, x + 2, Adv.Data[x] + x + 1));
                    }
                }
                else {
                    Log.w("EMBug01B", "BTLE message is empty");
                    // While a swap is pending, redraw requests are dropped until the new
                    // fragment's onStart replaces PENDING_MODE.
                    if (CurrentMode == PENDING_MODE)
                    {
                        Log.w("EMBug01B", "Pending mode return");
                    }
                    else {

                        // A swap is needed when no puck is selected or when the selected puck's
                        // wanted mode differs from the shown one. With no puck the condition
                        // always holds, so each redraw commits NotFoundFragment again.
                        if (SelectedPuck == null || (CurrentMode != SelectedPuck.MeasurementMode)) {
                            FragmentTransaction Transaction = getFragmentManager().beginTransaction();
                            Log.w("EMBug01B", "check for mode change");
                            if (SelectedPuck == null) {
                                Transaction.replace(R.id.container, NotFragment);
                            }
                            else if (SelectedPuck.MeasurementMode == ENVIRONMENTAL_MODE) {
                                Transaction.replace(R.id.container, EnvFragment);
                            }
                            else if (SelectedPuck.MeasurementMode == TACHOMETER_MODE) {
                                Transaction.replace(R.id.container, Tach_Gauge_Fragment);
                            }
                            else if (SelectedPuck.MeasurementMode == BATTERY_MODE) {
                                Transaction.replace(R.id.container, Battery_Gauge_Fragment);
                            }
                            else if (SelectedPuck.MeasurementMode == TEMPERATURE_MODE) {
                                Transaction.replace(R.id.container, Temperature_Gauge_Fragment);
                            }
                            else if (SelectedPuck.MeasurementMode == ALL_GAUGES_MODE) {
                                Transaction.replace(R.id.container, Four_Gauge_Fragment);
                            }
                            else if (SelectedPuck.MeasurementMode == SETTINGS_MODE) {
                                Transaction.replace(R.id.container, Settings_Fragment);
                            }
                            else if (SelectedPuck.MeasurementMode == GRAPHING_MODE) {
                            Log.w("EMBug01B", "switch to graph display");
                            Transaction.replace(R.id.container, Graph_Fragment);
                    }


                            // The transaction runs after this handler returns, so the new
                            // fragment's onStart, which sets the real mode, comes later.
                            Transaction.commit();
                            // the new fragment's onStart sets the real mode; a mode with no screen
                            // replaces nothing, so the shown fragment keeps refreshing
                            if (!Transaction.isEmpty())
                                CurrentMode = PENDING_MODE;

                            Log.w("EMBug01B", "switching fragments in progress");
                        }

                        // Brings the name controls back when a puck is selected while they are
                        // hidden, for example after the last puck was deleted or a gauge screen
                        // hid them, and checks the first drawer row.
                        if ((SelectedPuck != null) && (PuckName.isEnabled() == false)) {
                            PuckName.setEnabled(true);
                            PuckName.setVisibility(View.VISIBLE);
                            EditButton.setEnabled(true);
                            EditButton.setVisibility(View.VISIBLE);
                            Spacer.setVisibility(View.INVISIBLE);
                            PuckName.setText(SelectedPuck.Name);
                            PuckList.setItemChecked(0, true);
                        }

                        // Right after a swap CurrentMode is PENDING_MODE, so none of these
                        // branches run and the new screen first draws on the following redraw. The
                        // gauge, graph and settings branches hide the name controls on every
                        // redraw; the environmental branch leaves them as the check above set
                        // them.
                        if (CurrentMode == ENVIRONMENTAL_MODE) {
                            Log.w("EMBug01B", "BTLE env display sensor data");
                            EnvFragment.DisplaySensorData();
                        }

                        if (CurrentMode == SETTINGS_MODE) {
                            PuckName.setText("");
                            PuckName.setEnabled(false);
                            PuckName.setVisibility(View.GONE);
                            EditButton.setEnabled(false);
                            EditButton.setVisibility(View.GONE);
                            Spacer.setVisibility(View.GONE);

                            Settings_Fragment.DisplaySensorData();
                        }



                        if (CurrentMode == TACHOMETER_MODE) {
                        PuckName.setText("");
                        PuckName.setEnabled(false);
                        PuckName.setVisibility(View.GONE);
                        EditButton.setEnabled(false);
                        EditButton.setVisibility(View.GONE);
                        Spacer.setVisibility(View.GONE);

                        Log.w("EMBug01B", "tach display sensor data");
                        Tach_Gauge_Fragment.DisplaySensorData();
                    }

                        if (CurrentMode == BATTERY_MODE) {
                            PuckName.setText("");
                            PuckName.setEnabled(false);
                            PuckName.setVisibility(View.GONE);
                            EditButton.setEnabled(false);
                            EditButton.setVisibility(View.GONE);
                            Spacer.setVisibility(View.GONE);

                            Battery_Gauge_Fragment.DisplaySensorData();
                        }

                        if (CurrentMode == TEMPERATURE_MODE) {
                            PuckName.setText("");
                            PuckName.setEnabled(false);
                            PuckName.setVisibility(View.GONE);
                            EditButton.setEnabled(false);
                            EditButton.setVisibility(View.GONE);
                            Spacer.setVisibility(View.GONE);

                            Temperature_Gauge_Fragment.DisplaySensorData();
                        }

                        if (CurrentMode == ALL_GAUGES_MODE) {
                            PuckName.setText("");
                            PuckName.setEnabled(false);
                            PuckName.setVisibility(View.GONE);
                            EditButton.setEnabled(false);
                            EditButton.setVisibility(View.GONE);
                            Spacer.setVisibility(View.GONE);

                            Four_Gauge_Fragment.DisplaySensorData();
                        }
                        if (CurrentMode == GRAPHING_MODE) {
                            PuckName.setText("");
                            PuckName.setEnabled(false);
                            PuckName.setVisibility(View.GONE);
                            EditButton.setEnabled(false);
                            EditButton.setVisibility(View.GONE);
                            Spacer.setVisibility(View.GONE);

                            Log.w("EMBug01B", "display Graphing fragment");
                            Graph_Fragment.DisplaySensorData();
                        }

                    }
                }

                Result = true;
            } catch (Exception e) {
                Log.e(TAG,"Exception in method:handleMessage");
            } finally {
            }

            return Result;
        }
    }





    /**
     * Main dashboard showing speed, temperature, rpm, vacuum, oil status, and terminal and battery
     * status for the selected puck, with tiles that request the other screens. Each refresh also
     * sends the shown values to the wearable data layer.
     */
    public static class EnvironmentalFragment extends Fragment {
        private MainActivity Main;
        private TextView ESSpeedView;
        private TextView Info;
        private ImageView InfoImage;
        private TextView Temperature;
        private TextView RPM;
        private TextView VacuumLevel;
        private TextView OilPressureStatus;
        private TextView Battery;
        private ImageView F_Button;
        private ImageView C_Button;
        private LinearLayout engineGroup;
        private LinearLayout ignitionGroup;
        private LinearLayout radiatorGroup;
        private LinearLayout oilGroup;
        private LinearLayout graphGroup;
        private LinearLayout settingsGroup;
        private TextView Terminal;
        private TextView GraphTEMP;
        private TextView GraphBAT;
        private TextView GraphVAC;
        private TextView GraphRPM;

        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The activity is kept before inflating; onStart and the click listeners reach the
            // selected puck and the settings through it.
            Main = (MainActivity)getActivity();
            View aView = null;

            try {
                aView = inflater.inflate(R.layout.fragment_evmebex, container, false);
            } catch (Exception e) {
            } finally {
            }

            return aView;
        }



        @Override
        public void onStart () {
            // Finds the views, attaches the tile and button listeners, and marks this screen as
            // shown. It then points Main.SettingsItems at the activity's getPreferences store and
            // reloads every setting from it into the static fields. Cylinders default to 8, with 0
            // replaced by 8, giving rpmscalar = cylinders / 8.
            try {
                super.onStart();

                ESSpeedView = (TextView) Main.findViewById(R.id.speedTextView);
                Temperature = (TextView) Main.findViewById(R.id.Temperature);
                RPM = (TextView) Main.findViewById(R.id.RPM);
                VacuumLevel = (TextView) Main.findViewById(R.id.VacuumPressure);
                OilPressureStatus = (TextView) Main.findViewById(R.id.OilPressureStatus);
                Battery =  (TextView) Main.findViewById(R.id.LabelBatteryVoltage);
                F_Button =  (ImageView) Main.findViewById(R.id.F_Button);
                C_Button =  (ImageView) Main.findViewById(R.id.C_Button);
                InfoImage = (ImageView) Main.findViewById(R.id.InfoImage);
                engineGroup = (LinearLayout) Main.findViewById(R.id.engineGroup);
                Terminal = (TextView) Main.findViewById(R.id.TerminalVoltageLabel);
                ignitionGroup = (LinearLayout) Main.findViewById(R.id.ignitionGroup);
                radiatorGroup = (LinearLayout) Main.findViewById(R.id.radiatorGroup);
                oilGroup = (LinearLayout) Main.findViewById(R.id.oilGroup);
                settingsGroup = (LinearLayout) Main.findViewById(R.id.settingsGroup);
                GraphRPM = (Button) Main.findViewById(R.id.GraphRPM);
                GraphVAC = (Button) Main.findViewById(R.id.GraphVAC);
                GraphTEMP = (Button) Main.findViewById(R.id.GraphTEMP);
                GraphBAT = (Button) Main.findViewById(R.id.GraphBAT);

                F_Button.setOnClickListener(OnTempScaleClick);
                C_Button.setOnClickListener(OnTempScaleClick);
                engineGroup.setOnClickListener(OnEngineTileClick);
                ignitionGroup.setOnClickListener(OnBatteryTileClick);
                radiatorGroup.setOnClickListener(OnTemperatureTileClick);
                oilGroup.setOnClickListener(OnoilGroupClick);
                settingsGroup.setOnClickListener(OnsettingsGroupClick);
                GraphRPM.setOnClickListener(OnGraphRPMClick);
                GraphVAC.setOnClickListener(OnGraphVACClick);
                GraphBAT.setOnClickListener(OnGraphBATClick);
                GraphTEMP.setOnClickListener(OnGraphTEMPClick);

                Main.CurrentMode = ENVIRONMENTAL_MODE;

                Main.SettingsItems = getActivity().getPreferences(MODE_PRIVATE);
                rpmscalar = Main.SettingsItems.getInt("preferencecylinders", 8);
                if(rpmscalar==0)
                    rpmscalar = 8;
                rpmscalar = rpmscalar/8f;
                alarmtempsetting = Main.SettingsItems.getInt("preferencetempalarm", 189);
                alarmcheckboxsetting = Main.SettingsItems.getInt("preferencealarm", 99);
                lampcheckboxsetting = Main.SettingsItems.getInt("preferencelamp", 99);
                gaugesetvalue = Main.SettingsItems.getInt("preferencegauge", 1);
                tempsetscale = Main.SettingsItems.getInt("prefernecetempscale", 212);
                // Keeps the toggle flag in step with the stored scale, so the next scale tap flips
                // in the right direction.
                Main.Fahrenheit = (tempsetscale == 212);


                Log.w("on-start env gauge", String.format("%.0f", gaugesetvalue));

            } catch (Exception e) { } finally {
            }
        }



        /**
         * Refreshes this screen from the selected puck and sends the shown temperature, rpm and
         * oil text to the wearable data layer under /EvmeBex. A key is put only when its
         * condition holds, so a map can lack RPM or OIL_PRESSURE.
         */
        public void DisplaySensorData () {


            try {
                String KEY_ENGINESTATMAP = "/EvmeBex";
                String KEY_OIL_PRESSURE = "OIL_PRESSURE";
                String KEY_TEMPERATURE = "TEMPERATURE";
                String KEY_RPM = "RPM";

                // Data map at path /EvmeBex; each key is added below only when its readout is set.
                final PutDataMapRequest putDataMapReq = PutDataMapRequest.create(KEY_ENGINESTATMAP);


                // GPS speed in m/s converted to mph
                double MPH = ESSpeed*2.23694;
                // Example: 2 m/s is about 4.5 mph and shows as 0.0; 10 m/s shows as 22.4 mph.
                if(MPH<5)
                {
                    MPH=0;
                    ESSpeedView.setText(String.format("%.1f mph", MPH));
                }else
                {
                    ESSpeedView.setText(String.format("%.1f mph", MPH));
                }


                if (tempsetscale == 212)// F
                {
                    float Fahrenheit = ((Main.SelectedPuck.Temperature * 9/5) + 32);
                    Temperature.setText(String.format("%.1f F", Fahrenheit));
                    // The map gets Float.toString of the value plus a unit letter, such as 194.9F,
                    // rather than the one-decimal screen text.
                    putDataMapReq.getDataMap().putString(KEY_TEMPERATURE, (Float.toString(Fahrenheit)+"F"));
                    F_Button.setImageResource(R.drawable.btn_fahrenheit_pressed);
                    C_Button.setImageResource(R.drawable.btn_celsius_normal);
                }
                else
                {
                    Temperature.setText(String.format("%.1f C", Main.SelectedPuck.Temperature));
                    putDataMapReq.getDataMap().putString(KEY_TEMPERATURE, Float.toString(Main.SelectedPuck.Temperature)+"C");
                    F_Button.setImageResource(R.drawable.btn_fahrenheit_normal);
                    C_Button.setImageResource(R.drawable.btn_celsius_pressed);
                }


                // An engine speed of 64999 leaves the rpm text and the RPM key untouched. 77
                // passes this first test, then the next test replaces it with OFF in both the text
                // and the map.
                if (Main.SelectedPuck.EngineSpeed != 64999)
                {
                    RPM.setText(String.format("%.0f rpm", Main.SelectedPuck.EngineSpeed));
                    putDataMapReq.getDataMap().putString(KEY_RPM, RPM.getText().toString());
                }
                if (Main.SelectedPuck.EngineSpeed == 77)
                {
                    RPM.setText("OFF");
                    putDataMapReq.getDataMap().putString(KEY_RPM, RPM.getText().toString());
                }

                if (Main.SelectedPuck.Vacuum <= 2)
                    VacuumLevel.setText(String.format("0 inHg."));
                else
                    VacuumLevel.setText(String.format("%.0f in.Hg.", Main.SelectedPuck.Vacuum));


                // Only 0x37 and 0x4D set the oil text and key; any other status keeps the previous
                // text and leaves the key out. An indicator of 0x63 then overrides the screen text
                // with CHECK LAMP, while the map keeps the value set here.
                if (Main.SelectedPuck.OilStatus == 0x37)
                {
                    OilPressureStatus.setText("OK");
                    putDataMapReq.getDataMap().putString(KEY_OIL_PRESSURE, OilPressureStatus.getText().toString());
                }

                if (Main.SelectedPuck.OilStatus == 0x4D)
                {
                    OilPressureStatus.setText("ALERT!");
                    putDataMapReq.getDataMap().putString(KEY_OIL_PRESSURE, OilPressureStatus.getText().toString());
                }

                if (Main.SelectedPuck.OilIndicatorStatus == 0x63)
                    OilPressureStatus.setText("CHECK LAMP");

                // Terminal voltage under 2 V shows the word Terminal instead of a value.
                if (Main.SelectedPuck.Terminal < 2) {
                    Terminal.setText("Terminal");
                    // toggling visibility on each update makes the label blink
                    if (Terminal.getVisibility() == View.VISIBLE)
                        Terminal.setVisibility(View.INVISIBLE);
                    else
                        Terminal.setVisibility(View.VISIBLE);
                }else{
                    Terminal.setText(String.format("%.1f V", Main.SelectedPuck.Terminal));
                    Terminal.setVisibility(View.VISIBLE);
                }

                // LAMP OUT shows only when battery voltage is under 7 and the lamp setting is 99;
                // otherwise the label reads OK and stays visible.
                if((Main.SelectedPuck.Battery < 7) && (lampcheckboxsetting == 99) )
                {
                    Battery.setText("LAMP OUT");
                    // toggling visibility on each update makes the label blink
                    if (Battery.getVisibility() == View.VISIBLE)
                        Battery.setVisibility(View.INVISIBLE);
                    else
                        Battery.setVisibility(View.VISIBLE);
                }else{
                    Battery.setText("OK");
                    Battery.setVisibility(View.VISIBLE);
                }

                PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();

                // The put is queued through itsGoogleApiClient, which onResume connects and
                // onPause disconnects; the result is not awaited.
                Wearable.DataApi.putDataItem(itsGoogleApiClient, putDataReq);



            } catch (Exception e) {

            } finally {
            }
        }


        /**
         * Tile clicks only set the wanted mode and post no message. The screen changes on the next
         * redraw, which comes from the selected puck's next new advertisement. The oil tile opens
         * the four-gauge screen.
         */
        final View.OnClickListener OnoilGroupClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Main.SelectedPuck.MeasurementMode = ALL_GAUGES_MODE;
                } catch (Exception e) { } finally {
                }
            }
        };
        /**
         * The ignition tile opens the battery gauge on the next redraw.
         */
        final View.OnClickListener OnBatteryTileClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    Main.SelectedPuck.MeasurementMode = BATTERY_MODE;
                } catch (Exception e) { } finally {
                }

            }
        };

        /**
         * The radiator tile opens the temperature gauge on the next redraw.
         */
        final View.OnClickListener OnTemperatureTileClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {try{
                Main.SelectedPuck.MeasurementMode = TEMPERATURE_MODE;
            } catch (Exception e) { } finally {
            }

            }
        };

        /**
         * Flips the scale, stores 100 for Celsius or 212 for Fahrenheit, updates the buttons and
         * the temperature text at once, and rereads the stored value. Before writing, it points
         * Main.SettingsItems at the activity's getPreferences store.
         */
        final View.OnClickListener OnTempScaleClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Main.SettingsItems = getActivity().getPreferences(MODE_PRIVATE);
                    SharedPreferences.Editor editor = Main.SettingsItems.edit();
                    Log.w("EMBug01B", "now put in persistent storage");

                    if (Main.Fahrenheit == true) {
                        Main.Fahrenheit = false;

                        tempsetscale=100;
                        editor.putInt("prefernecetempscale", tempsetscale);
                        F_Button.setImageResource(R.drawable.btn_fahrenheit_normal);
                        C_Button.setImageResource(R.drawable.btn_celsius_pressed);
                        Temperature.setText(String.format("%.1f C", Main.SelectedPuck.Temperature));
                    }
                    else {
                        Main.Fahrenheit = true;
                        tempsetscale=212;
                        editor.putInt("prefernecetempscale", tempsetscale);
                        F_Button.setImageResource(R.drawable.btn_fahrenheit_pressed);
                        C_Button.setImageResource(R.drawable.btn_celsius_normal);
                        float Fahrenheit = ((Main.SelectedPuck.Temperature * 9/5) + 32);
                        Temperature.setText(String.format("%.1f F", Fahrenheit));
                    }
                    editor.commit();
                    Log.w("EMBug01B", "tempscale now in persistent storage");
                    tempsetscale = Main.SettingsItems.getInt("prefernecetempscale", 212);
                    Log.w("EMBug01B tempscale is", String.format("%.0f", (float) tempsetscale));
                }
                catch (Exception e) {
                    Log.e(TAG, "Exception in method:OnTempScaleClick");
                }
                finally {
                }
            }
        };

        /**
         * The engine tile opens the tachometer screen on the next redraw.
         */
        final View.OnClickListener OnEngineTileClick = new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                try {
                    Main.SelectedPuck.MeasurementMode = TACHOMETER_MODE;
                    Log.w("EMBug01B", "Setting Tach Mode now");
                } catch (Exception e) { } finally {
                }
            }
        };

        /**
         * The settings tile opens the settings screen on the next redraw.
         */
        final View.OnClickListener OnsettingsGroupClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Main.SelectedPuck.MeasurementMode = SETTINGS_MODE;
                } catch (Exception e) { } finally {
                }
            }
        };

        /**
         * GraphingMode is set before the mode change, so GraphFragment.onStart reads the right
         * range when the swap happens.
         */
        final View.OnClickListener OnGraphTEMPClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    Main.GraphingMode = TEMP_GRAPH_MODE;
                    Main.SelectedPuck.MeasurementMode = GRAPHING_MODE;
                } catch (Exception e) { } finally {
                }

            }
        };

        final View.OnClickListener OnGraphBATClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    Main.GraphingMode = BAT_GRAPH_MODE;
                    Main.SelectedPuck.MeasurementMode = GRAPHING_MODE;
                } catch (Exception e) { } finally {
                }

            }
        };

        final View.OnClickListener OnGraphRPMClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    Main.GraphingMode = RPM_GRAPH_MODE;
                    Main.SelectedPuck.MeasurementMode = GRAPHING_MODE;
                } catch (Exception e) { } finally {
                }

            }
        };
        final View.OnClickListener OnGraphVACClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    Main.GraphingMode = VAC_GRAPH_MODE;
                    Main.SelectedPuck.MeasurementMode = GRAPHING_MODE;
                } catch (Exception e) { } finally {
                }

            }
        };
    }




    /**
     * The connection callbacks only log; nothing waits on them.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.w(TAG,"onConnected called");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.w(TAG,"onConnectionSuspended called");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.w(TAG,"onConnectionFailed called");
    }





    /**
     * On a grant, starts the services and GPS updates as onCreate does, then finishes and restarts
     * this activity so onCreate runs again with the permission held. The listener registered here
     * is removed when the finished instance's onDestroy runs. On a denial only a message is shown,
     * and ESSpeed keeps its last value, 0 at start. Other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults)
    {
        Log.w(TAG,"onRequestPermissionsResult callback start");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            case REQUEST_ACCESS_FINE_LOCATION:
            {
                // An empty grantResults, which the platform delivers when the request is
                // interrupted, is treated as a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Permission was granted
                    Toast.makeText(this, "Permission granted.", Toast.LENGTH_SHORT).show();
                    Log.w(TAG, "onRequestPermissionsResult Permission granted");

                    EMBroadCastReceiver.startService(this);
                    if(EMService.itsInstance==null)
                    {
                        startService(new Intent(this, EMService.class));
                        Log.w(TAG, "service is null start it");
                    }

                    Log.w(TAG, "requestLocationUpdates");
                    LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

                    finish();
                    startActivity(getIntent());
                } else
                {
                    Log.w(TAG, "onRequestPermissionsResult Permission denied!");
                    Toast
                            .makeText(
                                    this,
                                    "The app was not allowed to get your location. Hence, it cannot function properly. Please consider granting it this permission",
                                    Toast.LENGTH_LONG).show();
                }
            }
        }
    }




}
