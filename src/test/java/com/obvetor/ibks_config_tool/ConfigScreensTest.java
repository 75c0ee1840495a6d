/*
 * Checks each config screen reached from a beacon overview. Valid edits are stored in
 * ConnectionMainActivity.newValues at fixed indexes when the user goes back, and refused edits
 * leave a toast and keep the screen open. The last test covers a write refused by a relocked
 * beacon. B and the cached tap intent are static, so every test reuses one list tap; overview()
 * builds a fresh ConnectionMainActivity from that intent, waits until its slots are read, and
 * keeps newValues for the asserts that follow back().
 */
package com.obvetor.ibks_config_tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obvetor.ibks_config_tool.connection.BeaconConfigActivity;
import com.obvetor.ibks_config_tool.connection.CardConfigActivity;
import com.obvetor.ibks_config_tool.connection.ConnectionMainActivity;
import com.obvetor.ibks_config_tool.connection.EddystoneConfigActivity;
import com.obvetor.ibks_config_tool.connection.GlobalConfigActivity;
import com.obvetor.ibks_config_tool.stubs.SimulatedBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * J5-J8: from the overview of a card beacon into each config screen, change something, go back:
 * the overview shows "changes". Then the checks of the Eddystone and global screens. The class
 * taps the beacon in the list once; each test opens the overview from that tap's intent.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigScreensTest {

    /**
     * 20 hex digits plus 12 make the 32 characters that the Eddystone screen requires for a UID.
     */
    static final String UID = "0102030405060708090a" + "000000000007";
    static final String UUID = "e2c56db5dffb48d2b060d0f5a71096e0";
    static final SimulatedBeacon B = new SimulatedBeacon("C4:BE:84:00:00:21", "iBKS105", -60);
    /**
     * Null until the first overview() call; after that every test reuses the same intent and no
     * new scan list is built.
     */
    static Intent tap;

    static {
        // The card flag makes the overview offer the card section that j8 enters.
        B.card = true;
        B.eddSlots[0] = "00ee" + UID;
        B.eddSlots[1] = "10ee" + "0061636d6507";
        B.eddSlots[2] = "20";
        B.ibkFrame[0] = UUID + "0001" + "0002";
        // 60 s and 10 s in hex (0x3c, 0x0a), padded to six digits; the global screen shows the
        // period as "60".
        B.connPeriod = "00003c";
        B.connWindow = "00000a";
    }

    ActivityController<ConnectionMainActivity> main;
    List<String> values;

    /** The overview of the beacon, its slots read (a fresh newValues). */
    private ConnectionMainActivity overview() {
        if (tap == null) tap = Flow.tapInList(B);
        main = Robolectric.buildActivity(ConnectionMainActivity.class, tap).setup();
        ConnectionMainActivity a = Flow.waitOverview(main.get());
        // Read after back() to see what the config screen stored at each index.
        values = ConnectionMainActivity.newValues;
        return a;
    }

    /** The toolbar's back icon closes the screen; the overview comes back to the front. */
    private void back(Activity screen) {
        screen.findViewById(R.id.actionBarBackIcon).performClick();
        assertTrue(screen.isFinishing());
        // Pausing and resuming the overview brings it back to the front; after that its changes
        // marker must be visible.
        main.pause().resume();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.changes).getVisibility());
    }

    /** Taps the back icon of a screen whose form is refused: the toast, the screen stays. */
    private static void refused(Activity screen, String toast) {
        // Reset first, so a toast from an earlier step cannot satisfy the check.
        ShadowToast.reset();
        screen.findViewById(R.id.actionBarBackIcon).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void j5EddystoneSlotBecomesUrl() {
        EddystoneConfigActivity e = Flow.enter(overview(), R.id.eddBtn, R.id.eddExpanded, EddystoneConfigActivity.class);
        assertEquals(UID, Flow.text(e, R.id.uidet));
        e.findViewById(R.id.urlRB).performClick();
        type(e, R.id.urlet, "https://acme.org");
        type(e, R.id.advet, "500");
        back(e);
        // Index 3 holds slot 1's frame, now a URL frame. The typed 500 ms interval is stored as
        // hex 01f4 at index 0.
        assertEquals("10" + "03" + "61636d65" + "08", values.get(3));
        assertEquals("01f4", values.get(0));
    }

    @Test
    public void j6IBeaconMajorMinor() {
        BeaconConfigActivity i = Flow.enter(overview(), R.id.ibksBtn, R.id.ibksExpanded, BeaconConfigActivity.class);
        assertEquals(UUID, Flow.text(i, R.id.uuidet));
        type(i, R.id.majoret, "0007");
        type(i, R.id.minoret, "0009");
        back(i);
        // Index 19 holds the iBeacon frame: the UUID followed by the typed major and minor.
        assertEquals(UUID + "0007" + "0009", values.get(19));
    }

    @Test
    public void j7GlobalPeriodAndAdvertisingHours() {
        GlobalConfigActivity g = Flow.enter(overview(), R.id.globalBtn, R.id.globalExpanded, GlobalConfigActivity.class);
        assertEquals("60", Flow.text(g, R.id.periodET));
        type(g, R.id.periodET, "120");
        g.findViewById(R.id.advSwitch).performClick();
        type(g, R.id.advonET, "8");
        type(g, R.id.advoffET, "20");
        back(g);
        // 120 s becomes 0x78, padded to 000078; the window stays 10 s (00000a); hours 8 and 20
        // become 08 and 14 in hex.
        assertEquals("000078", values.get(27));
        assertEquals("00000a", values.get(28));
        assertEquals("08", values.get(30));
        assertEquals("14", values.get(31));
    }

    @Test
    public void j8CardStaticMode() {
        CardConfigActivity c = Flow.enter(overview(), R.id.cardBtn, R.id.cardExpanded, CardConfigActivity.class);
        c.findViewById(R.id.staticModeSwitch).performClick();
        back(c);
        // Index 38 holds static mode, which reads 01 after the switch is turned on.
        assertEquals("01", values.get(38));
    }

    @Test
    public void eddystoneScreenRefusesBadUidUrlAndTlmInterval() {
        EddystoneConfigActivity e = Flow.enter(overview(), R.id.eddBtn, R.id.eddExpanded, EddystoneConfigActivity.class);
        e.findViewById(R.id.slot2).performClick();
        type(e, R.id.urlet, "www.acme.com");
        refused(e, "Incorrect URL format!! The URL must start with 'http://' or https://");
        // After each refusal the stored value is unchanged: slot 2's frame at index 7, the TLM
        // interval of 1000 ms (03e8) at index 8, and slot 1's UID frame at index 3.
        assertEquals("10" + "0061636d6507", values.get(7));

        // Each bad field is corrected before the next slot is opened, so only the new error can
        // cause the next refusal.
        type(e, R.id.urlet, "http://www.acme.com");
        e.findViewById(R.id.slot3).performClick();
        type(e, R.id.advet, "500");
        refused(e, "Advertising Interval for TLM must be greater than or equal to 1000 ms!");
        assertEquals("03e8", values.get(8));

        type(e, R.id.advet, "1000");
        e.findViewById(R.id.slot1).performClick();
        type(e, R.id.uidet, "0102030405");
        refused(e, "UID length must be 32 hex. characters!");
        assertEquals("00" + UID, values.get(3));

        type(e, R.id.uidet, UID);
        // A lone minus is no number, and it gets the range message.
        type(e, R.id.calpwr, "-");
        refused(e, "Cal. Power values range is from -126dBm to 127dBm.");
    }

    @Test
    public void globalScreenRefusesPeriodOutOfRangeAndEmptyFields() {
        GlobalConfigActivity g = Flow.enter(overview(), R.id.globalBtn, R.id.globalExpanded, GlobalConfigActivity.class);
        // Values just below 10 and just above 86400 are both refused, and index 27 keeps 00003c
        // (60 s) each time.
        for (String period : new String[]{"9", "86401"}) {
            type(g, R.id.periodET, period);
            refused(g, "Connectable period value must be between 10 and 86.400 seconds!");
            assertEquals("00003c", values.get(27));
        }
        type(g, R.id.periodET, "60");
        // An empty window gets the same range message as an out-of-range one.
        type(g, R.id.windowET, "");
        refused(g, "Connectable window value must be between 10 and 86.400 seconds!");

        type(g, R.id.windowET, "10");
        g.findViewById(R.id.advSwitch).performClick();
        type(g, R.id.advonET, "");
        type(g, R.id.advoffET, "20");
        refused(g, "Advertising ON value must be between 0 and 23 hours!");
    }

    @Test
    public void iBeaconScreenRefusesALoneMinusAsCalPower() {
        BeaconConfigActivity i = Flow.enter(overview(), R.id.ibksBtn, R.id.ibksExpanded, BeaconConfigActivity.class);
        type(i, R.id.calpwr, "-");
        refused(i, "Cal. Power values range is from -126dBm to 127dBm.");
    }

    @Test
    public void globalScreenWarnsTheFirstTimeNonConnectableIsChosen() {
        GlobalConfigActivity g = Flow.enter(overview(), R.id.globalBtn, R.id.globalExpanded, GlobalConfigActivity.class);
        // The warning must show on the very first toggle of the switch.
        g.findViewById(R.id.nonConnSwitch).performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertTrue(((TextView) warning.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Enabling this option will turn the device unconnectable!"));
    }

    @Test
    public void refusedRelockWriteStopsWaitingWhenTheLinkCloses() throws Exception {
        SimulatedBeacon b = new SimulatedBeacon("C4:BE:84:00:00:22", "iBKS105", -60);
        ConnectionMainActivity a = Flow.overview(b);
        GlobalConfigActivity g = Flow.enter(a, R.id.globalBtn, R.id.globalExpanded, GlobalConfigActivity.class);
        b.lockState = 0; // the beacon has relocked: it refuses the write
        g.findViewById(R.id.disRelockBtn).performClick();
        // After the refused write the link closes; the global screen must close along with the
        // overview, and no worker may still be waiting for the write.
        Flow.closed(a);
        assertTrue(g.isFinishing());
        Flow.noWriteWaitLeft();
    }
}
