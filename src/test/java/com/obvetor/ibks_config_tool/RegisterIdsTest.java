/*
 * Gives a simulated beacon an Eddystone UID and an iBeacon id that the registry stub doesn't know.
 * The test ticks both register boxes, saves, and checks that both ids were registered under the
 * chosen project. A second connection must then show both boxes disabled, ticked and marked
 * ACTIVE.
 */
package com.obvetor.ibks_config_tool;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.obvetor.ibks_config_tool.connection.BeaconConfigActivity;
import com.obvetor.ibks_config_tool.connection.ConnectionMainActivity;
import com.obvetor.ibks_config_tool.connection.EddystoneConfigActivity;
import com.obvetor.ibks_config_tool.stubs.RegistryServer;
import com.obvetor.ibks_config_tool.stubs.SimulatedBeacon;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;

/** J5/J6/J9: ids the registry doesn't know are ticked, saved, registered, and ACTIVE next time. */
@RunWith(RobolectricTestRunner.class)
public class RegisterIdsTest {
    /**
     * A 10-byte namespace followed by a 6-byte instance, the Eddystone-UID layout.
     */
    static final String UID = "0102030405060708090a" + "000000000042";
    /**
     * A 16-byte UUID, then major 1 and minor 2.
     */
    static final String IBEACON = "e2c56db5dffb48d2b060d0f5a71096e0" + "0001" + "0002";

    @Rule
    public final Registry.Project project = new Registry.Project();

    @Test
    public void tickedUnknownIdsAreRegisteredOnSaveAndShowActiveNextTime() throws Exception {
        RegistryServer server = project.server;
        SimulatedBeacon b = new SimulatedBeacon("C4:BE:84:00:00:21", "iBKS105", -60);
        // The UID goes into slot 0 after the frame's two leading bytes.
        b.eddSlots[0] = "00ee" + UID;
        b.ibkFrame[0] = IBEACON;
        Intent tap = Flow.tapInList(b);
        ActivityController<ConnectionMainActivity> c = Registry.connect(tap, null);

        Registry.tick(c, R.id.eddBtn, R.id.eddExpanded, EddystoneConfigActivity.class, R.id.checkbox_UID,
                "Register Eddystone-UID");
        Registry.tick(c, R.id.ibksBtn, R.id.ibksExpanded, BeaconConfigActivity.class, R.id.checkbox_iBeacon,
                "Register iBeacon");
        AlertDialog done = Registry.saveAndDisconnect(c);
        assertEquals("Config saved OK!", Registry.title(done));
        // Registration finishes after the result dialog, so the test polls until both beacons
        // exist. The set comparison ignores their order.
        Flow.waitFor("registration", () -> server.beaconNames(Registry.PROJECT).size() == 2);
        // The names carry type 3 for the Eddystone UID and type 1 for the iBeacon, then the hex
        // id.
        assertEquals(new HashSet<>(Arrays.asList("beacons/3!" + UID, "beacons/1!" + IBEACON)),
                new HashSet<>(server.beaconNames(Registry.PROJECT)));
        assertEquals("ACTIVE", server.beacon(Registry.PROJECT, "beacons/1!" + IBEACON).getString("status"));

        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flow.closed(c.get());
        // The second connection passes b.key, and the box texts now end in the registry's status.
        c = Registry.connect(tap, b.key);
        Registry.shows(c, R.id.eddBtn, R.id.eddExpanded, EddystoneConfigActivity.class, R.id.checkbox_UID,
                "Register Eddystone-UID (ACTIVE)", true);
        Registry.shows(c, R.id.ibksBtn, R.id.ibksExpanded, BeaconConfigActivity.class, R.id.checkbox_iBeacon,
                "Register iBeacon (ACTIVE)", true);
    }
}
