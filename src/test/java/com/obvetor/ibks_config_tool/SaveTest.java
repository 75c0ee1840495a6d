/*
 * Runs two rounds of the same edits on a locked simulated beacon: a new Eddystone UID and
 * interval, then a longer connectable period. The first round leaves with Don't save and must
 * leave the beacon's write log and values untouched. The second round saves and checks the written
 * hex values and the result dialog. A third connection then reads the new values back in the
 * overview. Each connection builds a new controller into main from the same list-tap intent.
 */
package com.obvetor.ibks_config_tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.obvetor.ibks_config_tool.connection.ConnectionMainActivity;
import com.obvetor.ibks_config_tool.connection.EddystoneConfigActivity;
import com.obvetor.ibks_config_tool.connection.GlobalConfigActivity;
import com.obvetor.ibks_config_tool.stubs.SimulatedBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J9: a new UID and interval (Eddystone screen) and a longer connectable period (global screen);
 * "Don't save & disconnect" writes nothing, "Save & disconnect" writes them and a new connection
 * reads them back.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {

    static final String NEW_UID = "0102030405060708090a" + "000000000042";

    /**
     * Shared by every connection in the test, so values written in one round are what the next
     * connection reads.
     */
    final SimulatedBeacon b = new SimulatedBeacon("C4:BE:84:00:00:31", "iBKS105", -60).locked(OverviewTest.KEY);
    /**
     * Set once in the test, after the beacon's fields, and reused by every connect.
     */
    Intent tap;
    ActivityController<ConnectionMainActivity> main;

    /** A new connection from the list tap's intent, unlocked, its overview shown. */
    private ConnectionMainActivity connect() {
        main = Robolectric.buildActivity(ConnectionMainActivity.class, tap).setup();
        Flow.unlock(OverviewTest.KEY);
        return Flow.waitOverview(main.get());
    }

    /** Makes the changes in the two screens, back on the overview taps its back icon: the save dialog. */
    private AlertDialog changeAndLeave() {
        ConnectionMainActivity a = connect();
        EddystoneConfigActivity e = Flow.enter(a, R.id.eddBtn, R.id.eddExpanded, EddystoneConfigActivity.class);
        type(e, R.id.uidet, NEW_UID);
        type(e, R.id.advet, "500");
        e.findViewById(R.id.actionBarBackIcon).performClick();
        GlobalConfigActivity g = Flow.enter(a, R.id.globalBtn, R.id.globalExpanded, GlobalConfigActivity.class);
        type(g, R.id.periodET, "120");
        g.findViewById(R.id.actionBarBackIcon).performClick();
        // Both screens have finished by now. Pausing and resuming the overview once brings it back
        // before its back icon is tapped.
        main.pause().resume();
        a.findViewById(R.id.actionBarBackIcon).performClick();
        // Tapping the overview's back icon opens the save question as the latest alert.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void saveWritesTheChangesDontSaveWritesNothing() {
        b.eddSlots[0] = "00ee" + OverviewTest.UID;
        // 0x3c is 60 and 0x0a is 10, the starting period and window that the overview later shows
        // in seconds.
        b.connPeriod = "00003c";
        b.connWindow = "00000a";
        tap = Flow.tapInList(b);

        AlertDialog ask = changeAndLeave();
        assertEquals("Don't save &\nDisconnect", ask.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The write count before leaving; Don't save must not add to it.
        int written = b.writes.size();
        ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Flow.closed(main.get());
        assertEquals(written, b.writes.size());
        assertEquals("00ee" + OverviewTest.UID, b.eddSlots[0]);
        // 03e8 is 1000, the interval the beacon already had, which is kept because nothing was
        // saved.
        assertEquals("03e8", b.eddInterval[0]);
        assertEquals("00003c", b.connPeriod);

        final AlertDialog save = changeAndLeave();
        assertEquals("Save &\nDisconnect", save.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A progress dialog shows while saving, so the wait ends only on a later alert that is not
        // one.
        Flow.waitFor("result dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != save
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Config saved OK!", shadowOf(result).getTitle().toString());
        assertEquals(R.drawable.tick3, shadowOf(result).getIconId());
        assertEquals("00ee" + NEW_UID, b.eddSlots[0]);
        // The 500 typed is 0x01f4 and the 120 is 0x000078. The window was not edited and keeps
        // 00000a.
        assertEquals("01f4", b.eddInterval[0]);
        assertEquals("000078", b.connPeriod);
        assertEquals("00000a", b.connWindow);
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Flow.closed(main.get());

        ConnectionMainActivity a = connect();
        // The third connection reads the saved values back: the UID in upper case and the period
        // as 120 sec.
        assertTrue(Flow.text(a, R.id.eddDesc).startsWith("SLOT 1 | UID | " + NEW_UID.toUpperCase() + "\n"));
        assertTrue(Flow.text(a, R.id.globalDesc).startsWith("CONN. PERIOD: 120 sec.\nCONN. WINDOW: 10 sec."));
    }
}
