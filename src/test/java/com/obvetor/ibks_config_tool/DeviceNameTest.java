/*
 * Renames a simulated beacon from the overview's menu and checks that the beacon receives the new
 * name. The name dialog is found by its field, filled in, and confirmed through the follow-up
 * alert's positive button. The test then waits for the link to close before it reads what the
 * beacon recorded.
 */
package com.obvetor.ibks_config_tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import com.obvetor.ibks_config_tool.connection.ConnectionMainActivity;
import com.obvetor.ibks_config_tool.stubs.SimulatedBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J11: the connection menu's change device name writes the new name to the beacon. */
@RunWith(RobolectricTestRunner.class)
public class DeviceNameTest {

    @Test
    public void newNameIsWrittenToTheBeacon() {
        SimulatedBeacon b = new SimulatedBeacon("C4:BE:84:00:00:51", "iBKS105", -60);
        ConnectionMainActivity a = Flow.overview(b);

        shadowOf(a).clickMenuItem(R.id.action_change_devname);
        Dialog d = Flow.dialogWith(R.id.devname);
        EditText name = d.findViewById(R.id.devname);
        // The field starts with the beacon's current name.
        assertEquals("iBKS105", name.getText().toString());
        name.setText("Lobby-7");
        d.findViewById(R.id.changeBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Flow.closed(a);
        assertEquals("Lobby-7", b.name);
        // The beacon's write log must hold the name's bytes, built by SimulatedBeacon.ascii, under
        // the key 0000ff01.
        assertTrue(b.writes.contains("0000ff01=" + SimulatedBeacon.ascii("Lobby-7")));
    }
}
