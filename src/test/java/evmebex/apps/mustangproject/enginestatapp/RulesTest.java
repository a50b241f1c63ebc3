/*
 * Pins the detailed rules MainActivity applies to adverts and readings: the format '4' record
 * layout, which adverts are ignored, sequence and loss counters, the puck limit, the timer's
 * lifetime, out-of-range and off engine speeds, oil and lamp texts, blinking warnings, settings
 * conversion and checking, graph texts and per-set gauge images. Each test launches afresh and
 * feeds hand-built adverts through AppTestBase.
 */
package evmebex.apps.mustangproject.enginestatapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.wearable.DataApi;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The decoding, counting and display rules the jobs rest on. */
public class RulesTest extends AppTestBase {

    /**
     * The newest wearable message is the last log line under the DataApi tag.
     */
    String lastWearableItem () {
        List<ShadowLog.LogItem> Items = ShadowLog.getLogsForTag(DataApi.TAG);
        return Items.get(Items.size() - 1).msg;
    }

    @Test
    public void formatFourRecordsByLengthAndType () {
        launch();
        // Records are length, type, data, with the length counting the type byte; values are
        // little-endian, so B8 0B is 3000 rpm, FA 00 is 250 tenths or 25.0 C, 08 07 is 1800
        // hundredths or 18.0 inHg and E2 04 is 12.5 V. HRM_RATE keeps only its first byte, an
        // HRM_STATE record with no data leaves the state 0, and ten sample bytes give five
        // unsigned 16-bit values.
        send(ADDRESS, '4', 0x12,
                3, MainActivity.SD_ENGINE_SPEED, 0xB8, 0x0B,
                3, MainActivity.SD_TEMPERATURE, 0xFA, 0x00,
                3, MainActivity.SD_VACUUM, 0x08, 0x07,
                2, MainActivity.SD_OIL_STATUS, 0x4D,
                3, MainActivity.SD_BATTERY, 0xE2, 0x04,
                4, MainActivity.SD_HRM_RATE, 80, 1, 2,
                1, MainActivity.SD_HRM_STATE,
                11, MainActivity.SD_HRM_SAMPLE, 1, 0, 2, 0, 3, 0, 4, 0, 0xFF, 0xFF,
                2, MainActivity.SD_SEQUENCE, 7);
        Puck P = Main.PuckArray[0];
        assertEquals(3000f, P.EngineSpeed, 0);
        assertEquals(25.0f, P.Temperature, 0.001);
        assertEquals(18.0f, P.Vacuum, 0.001);
        assertEquals(0x4D, P.OilStatus);
        assertEquals(12.5f, P.Battery, 0.001);
        assertEquals(80, P.HRM_Rate);
        assertEquals(0, P.HRM_State);
        assertArrayEquals(new int[]{1, 2, 3, 4, 65535}, P.HRM_Sample);
        assertEquals(7, P.Sequence);
    }

    @Test
    public void advertsOfOtherKindsAreIgnored () {
        launch();
        // Adverts starting '5' 0x13 or '6' 0x12 create no puck.
        send(ADDRESS, '5', 0x13, 0, 1);
        send(ADDRESS, '6', 0x12, 0, 1);
        assertEquals(0, Main.PuckCount);
        block(ADDRESS, 1, 1500, 250, 1800, 0x37, 1250, 1250, 0);
        // A format '5' advert too short for a full block still counts as received but leaves the
        // engine speed from the full block.
        send(ADDRESS, '5', 0x12, 1, 2, 0, 0, 0, 0, 0, 0);
        assertEquals(2, Main.PuckArray[0].RecvCount);
        assertEquals(1500f, Main.PuckArray[0].EngineSpeed, 0);
    }

    @Test
    public void sequenceRepeatsWrapAndLostAdverts () {
        launch();
        // Repeating 10 gives six received but five unique; for this run, which wraps after 250,
        // LostAdv ends at 7 and LostCount at 2.
        int[] Sequences = {10, 10, 13, 17, 250, 2};
        for (int Seq : Sequences)
            block(ADDRESS, Seq, 1500, 250, 1800, 0x37, 1250, 1250, 0);
        Puck P = Main.PuckArray[0];
        assertEquals(6, P.RecvCount);
        assertEquals(5, P.UniqueCount);
        assertEquals(7, P.LostAdv);
        assertEquals(2, P.LostCount);
    }

    @Test
    public void atMostSixteenPucks () {
        launch();
        // The seventeenth address, 00:11:22:33:44:10, is not added, and the first puck stays
        // selected.
        for (int x = 0; x < 17; x++)
            engine(String.format("00:11:22:33:44:%02X", x));
        assertEquals(MainActivity.MAX_PUCK_COUNT, Main.PuckCount);
        assertEquals("00:11:22:33:44:0F", Main.PuckArray[15].Address);
        assertEquals("00:11:22:33:44:00", MainActivity.SelectedPuck.Address);
    }

    @Test
    public void timerStopsWithTheActivity () {
        launch();
        engine(ADDRESS);
        // Once paused and stopped the timer no longer runs, so five ticks, more than the four that
        // drop a silent puck, leave it in place.
        Controller.pause().stop();
        for (int x = 0; x < 5; x++)
            tick();
        assertEquals(1, Main.PuckCount);
    }

    @Test
    public void engineSpeedSeventySevenIsOffAndOutOfRangeKeepsLastText () {
        launch();
        show();
        // 64999 rpm leaves the last rpm text on screen and is left out of the wearable message; 77
        // rpm is shown and sent as OFF.
        block(ADDRESS, ++Sequence, 64999, 250, 1800, 0x37, 1250, 1250, 0);
        assertEquals("1500 rpm", text(R.id.RPM));
        assertFalse(lastWearableItem().contains("RPM"));
        block(ADDRESS, ++Sequence, 77, 250, 1800, 0x37, 1250, 1250, 0);
        assertEquals("OFF", text(R.id.RPM));
        assertTrue(lastWearableItem().contains("RPM=OFF"));
    }

    @Test
    public void oilAndLampStatusTexts () {
        launch();
        show();
        // Oil statuses 0x4D and 0x10 show ALERT! where 0x37 shows OK; a lamp byte of 0x63 shows
        // CHECK LAMP while the wearable still gets OIL_PRESSURE=OK.
        block(ADDRESS, ++Sequence, 1500, 250, 1800, 0x4D, 1250, 1250, 0);
        assertEquals("ALERT!", text(R.id.OilPressureStatus));
        block(ADDRESS, ++Sequence, 1500, 250, 1800, 0x10, 1250, 1250, 0);
        assertEquals("ALERT!", text(R.id.OilPressureStatus));
        block(ADDRESS, ++Sequence, 1500, 250, 1800, 0x37, 1250, 1250, 0x63);
        assertEquals("CHECK LAMP", text(R.id.OilPressureStatus));
        assertTrue(lastWearableItem().contains("OIL_PRESSURE=OK"));
    }

    @Test
    public void lowTerminalAndLampOutBlinkEachRefresh () {
        launch();
        show();
        View Terminal = Main.findViewById(R.id.TerminalVoltageLabel);
        View Battery = Main.findViewById(R.id.LabelBatteryVoltage);
        // With 6.00 V battery and 1.50 V terminal the labels read Terminal and LAMP OUT and flip
        // between invisible and visible on each refresh.
        block(ADDRESS, ++Sequence, 1500, 250, 1800, 0x37, 600, 150, 0);
        assertEquals("Terminal", text(R.id.TerminalVoltageLabel));
        assertEquals("LAMP OUT", text(R.id.LabelBatteryVoltage));
        assertEquals(View.INVISIBLE, Terminal.getVisibility());
        assertEquals(View.INVISIBLE, Battery.getVisibility());
        block(ADDRESS, ++Sequence, 1500, 250, 1800, 0x37, 600, 150, 0);
        assertEquals(View.VISIBLE, Terminal.getVisibility());
        assertEquals(View.VISIBLE, Battery.getVisibility());

        // With preferencelamp 11 and a round trip through the engine screen, the battery label
        // reads OK and stays visible.
        settings().edit().putInt("preferencelamp", 11).commit();
        open(R.id.engineGroup);
        click(R.id.BackArrow);
        block(ADDRESS, ++Sequence, 1500, 250, 1800, 0x37, 600, 150, 0);
        assertEquals("OK", text(R.id.LabelBatteryVoltage));
        assertEquals(View.VISIBLE, Battery.getVisibility());
    }

    @Test
    public void settingsConvertCelsiusAndRejectBadEntries () {
        launch();
        show();
        click(R.id.C_Button);
        open(R.id.settingsGroup);
        // In Celsius the 189 F alarm shows as 87, since (189 - 32) × 5/9 = 87.2; entering 90
        // stores 194 F.
        assertEquals("87", text(R.id.tempAlarm));
        assertEquals("C", text(R.id.setTempScale));
        EditText Cylinders = (EditText) Main.findViewById(R.id.numberCylinders);
        ((EditText) Main.findViewById(R.id.tempAlarm)).setText("90");
        Cylinders.setText("0");
        Cylinders.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(194, settings().getInt("preferencetempalarm", 0));
        // A cylinder count of 0 is stored as 1, and a non-number leaves the stored count
        // unchanged.
        assertEquals(1, settings().getInt("preferencecylinders", 0));

        Cylinders.setText("six");
        Cylinders.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1, settings().getInt("preferencecylinders", 0));
    }

    @Test
    public void graphButtonsPlotTheirQuantity () {
        launch();
        show();
        int[] Buttons = {R.id.GraphVAC, R.id.GraphBAT, R.id.GraphTEMP};
        // Each graph button sets the header: vacuum 18 inHg, 12.5 V rounded to 13 Volts, and 77 F.
        String[] Texts = {"18 inHg.", "13 Volts.", "77 F"};
        for (int x = 0; x < Buttons.length; x++) {
            open(Buttons[x]);
            assertEquals(Texts[x], text(R.id.HeartRate));
            click(R.id.BackArrow);
        }
    }

    @Test
    public void gaugeSetsPickTheirImages () {
        int[] Faces = {R.drawable.ic_rpm_n_sz, R.drawable.rpmspty400, R.drawable.rpmold, R.drawable.ic_rpm_n_sz};
        int[] Needles = {R.drawable.ic_needleblue, R.drawable.needlespty, R.drawable.needleold, R.drawable.ic_needleblue};
        launch();
        show();
        for (int Set = 0; Set < 4; Set++) {
            // Sets 0 to 3 are each stored before a round trip through the engine screen; set 3
            // uses the same face and needle as set 0, and every one of these sets keeps vacuum on
            // the oil screen.
            settings().edit().putInt("preferencegauge", Set).commit();
            open(R.id.engineGroup);
            click(R.id.BackArrow);
            open(R.id.oilGroup);
            assertEquals(Faces[Set], shadowOf(((ImageView) Main.findViewById(R.id.TachGauge)).getDrawable()).getCreatedFromResId());
            assertEquals(Needles[Set], shadowOf(((ImageView) Main.findViewById(R.id.TachNeedle)).getDrawable()).getCreatedFromResId());
            assertEquals("18 inHg.", text(R.id.DisplayVAC));
            click(R.id.BackArrow);
        }
    }
}
