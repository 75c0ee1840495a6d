/*
 * Factory-resets a simulated beacon from the overview menu and checks the result on the beacon
 * side. The first test gives the beacon a non-default name, slot, intervals and global timing,
 * confirms the reset dialog, waits for the link to close, and compares each field with its reset
 * value. The second test relocks the beacon so the reset write is refused, then checks that no
 * worker is left waiting.
 */
package com.obvetor.ibks_config_tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.obvetor.ibks_config_tool.connection.ConnectionMainActivity;
import com.obvetor.ibks_config_tool.stubs.SimulatedBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J12: a configured beacon, factory reset from the connection menu: its defaults are back. */
@RunWith(RobolectricTestRunner.class)
public class FactoryResetTest {

    @Test
    public void factoryResetRestoresTheDefaults() {
        SimulatedBeacon b = new SimulatedBeacon("C4:BE:84:00:00:61", "iBKS105", -60);
        // Every field set here differs from what the reset should leave, so each assert below
        // proves a change.
        b.name = "Lobby-7";
        b.eddSlots[0] = "00ee" + OverviewTest.UID;
        b.eddInterval[0] = "01f4";
        b.ibkFrame[1] = OverviewTest.UUID + "0001" + "0002";
        b.connPeriod = "00003c";
        b.connWindow = "00000a";
        b.onHour = "08";
        ConnectionMainActivity a = Flow.overview(b);

        shadowOf(a).clickMenuItem(R.id.action_factory_reset);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This option will wipe all your configuration!\n\nAre you sure you want to proceed?",
                shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Flow.closed(a);
        assertEquals("iBKS105", b.name);
        assertArrayEquals(new String[]{"", "", "", ""}, b.eddSlots);
        // Slot 1's interval goes back to 1000 ms (hex 03e8), while its frame becomes empty.
        assertEquals("03e8", b.eddInterval[0]);
        assertArrayEquals(new String[]{"00", "00"}, b.ibkFrame);
        // Period, window and on-hour are joined, so one assert checks that all three are zero.
        assertEquals("000000" + "000000" + "00", b.connPeriod + b.connWindow + b.onHour);
    }

    @Test
    public void refusedResetStopsWaitingWhenTheLinkCloses() throws Exception {
        SimulatedBeacon b = new SimulatedBeacon("C4:BE:84:00:00:62", "iBKS105", -60);
        ConnectionMainActivity a = Flow.overview(b);
        b.lockState = 0; // the beacon has relocked: it refuses the reset write
        shadowOf(a).clickMenuItem(R.id.action_factory_reset);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Flow.closed(a);
        Flow.noWriteWaitLeft();
    }
}
