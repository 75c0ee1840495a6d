/*
 * Drives the change-password dialog of the connection overview on a simulated locked beacon, then
 * reconnects with the same list-tap intent to see which key now opens it. The first connection is
 * unlocked with the shared key from OverviewTest; the second must refuse that key and accept
 * NEW_KEY.
 */
package com.obvetor.ibks_config_tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.obvetor.ibks_config_tool.connection.ConnectionMainActivity;
import com.obvetor.ibks_config_tool.stubs.SimulatedBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J10: the connection menu's change password; afterwards the old key no longer unlocks, the new one does. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    static final String NEW_KEY = "fedcba9876543210fedcba9876543210";

    @Test
    public void newPasswordReplacesTheOldOne() {
        SimulatedBeacon b = new SimulatedBeacon("C4:BE:84:00:00:41", "iBKS105", -60).locked(OverviewTest.KEY);
        Intent tap = Flow.tapInList(b);
        ConnectionMainActivity a = Robolectric.buildActivity(ConnectionMainActivity.class, tap).setup().get();
        Flow.unlock(OverviewTest.KEY);
        Flow.waitOverview(a);

        shadowOf(a).clickMenuItem(R.id.action_change_pass);
        Dialog d = Flow.dialogWith(R.id.new_key_et);
        assertEquals("Change Password", shadowOf(d).getTitle().toString());
        ((EditText) d.findViewById(R.id.actual_key_et)).setText(OverviewTest.KEY);
        ((EditText) d.findViewById(R.id.new_key_et)).setText(NEW_KEY);
        d.findViewById(R.id.unlockBtn).performClick();
        Flow.waitFor("saved", () -> "New password saved!".equals(ShadowToast.getTextOfLatestToast()));
        Flow.closed(a);

        // Reusing tap builds a fresh connection to the same simulated beacon, whose stored key was
        // replaced by the save above.
        a = Robolectric.buildActivity(ConnectionMainActivity.class, tap).setup().get();
        Dialog first = Flow.unlock(OverviewTest.KEY);
        // lockState stays 0 after the old key. assertNotSame below needs a second, different
        // unlock dialog, so the old key was refused rather than accepted. lockState becomes 1 only
        // once the new key opens the beacon.
        assertEquals(0, b.lockState);
        assertNotSame(first, Flow.unlock(NEW_KEY));
        Flow.waitOverview(a);
        assertEquals(1, b.lockState);
    }
}
