/*
 * Ticks an unregistered iBeacon id, lets a second project in the registry stub claim that same id
 * before saving, and checks that the save ends in the registry's error dialog. Nothing is added to
 * the user's project, and the other project keeps the id.
 */
package com.obvetor.ibks_config_tool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import com.obvetor.ibks_config_tool.connection.BeaconConfigActivity;
import com.obvetor.ibks_config_tool.connection.ConnectionMainActivity;
import com.obvetor.ibks_config_tool.stubs.RegistryServer;
import com.obvetor.ibks_config_tool.stubs.SimulatedBeacon;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Base64;
import java.util.Collections;

/** J6/J9: registering an id that another project took meanwhile shows the registry's error. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTakenIdTest {
    /**
     * A 16-byte UUID, then major 7 and minor 8.
     */
    static final String IBEACON = "e2c56db5dffb48d2b060d0f5a71096e0" + "0007" + "0008";

    @Rule
    public final Registry.Project project = new Registry.Project();

    @Test
    public void idTakenByAnotherProjectShowsTheErrorAndStaysThere() throws Exception {
        RegistryServer server = project.server;
        server.addProject("bob@example.com", "bob-shop", "Bob's shop");
        SimulatedBeacon b = new SimulatedBeacon("C4:BE:84:00:00:22", "iBKS105", -60);
        b.ibkFrame[0] = IBEACON;
        ActivityController<ConnectionMainActivity> c = Registry.connect(Flow.tapInList(b), null);
        Registry.tick(c, R.id.ibksBtn, R.id.ibksExpanded, BeaconConfigActivity.class, R.id.checkbox_iBeacon,
                "Register iBeacon");

        // Another project registers the same id before the user saves.
        String id = Base64.getEncoder().encodeToString(SimulatedBeacon.hex(IBEACON));
        // The stub takes the id as Base64 of its raw bytes, the same bytes the beacon advertises
        // in hex.
        server.register("bob-shop", new JSONObject().put("advertisedId",
                new JSONObject().put("type", "IBEACON").put("id", id)).put("status", "ACTIVE"));
        Registry.saveAndDisconnect(c);
        // The error shows some time after the save, so the test polls until error() finds it.
        Flow.waitFor("error dialog", () -> error() != null);
        // The message names the beacon by type 1 and hex id and ends with the registry's status,
        // which goes with the 403 title that error() looks for.
        assertEquals("Beacon beacons/1!" + IBEACON + " is registered by another project.\n\nStatus: PERMISSION_DENIED",
                String.valueOf(shadowOf(error()).getMessage()));
        assertEquals(Collections.emptyList(), server.beaconNames(Registry.PROJECT));
        assertEquals(Collections.singletonList("beacons/1!" + IBEACON), server.beaconNames("bob-shop"));
    }

    /** The showing dialog titled with the registry's error code, or null. */
    private static AlertDialog error() {
        // Every shown dialog is searched, not just the latest, so the error still counts if
        // another dialog appeared after it.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && Registry.title((AlertDialog) d).equals("Error 403")) {
                return (AlertDialog) d;
            }
        }
        return null;
    }
}
