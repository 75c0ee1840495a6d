/*
 * Connects to a beacon that holds an Eddystone UID and an iBeacon frame, passing null to
 * Registry.connect. It then checks, through Registry.shows, that the register checkbox on each of
 * the two config screens reads READ_ERROR and is disabled.
 */
package com.obvetor.ibks_config_tool;

import com.obvetor.ibks_config_tool.connection.BeaconConfigActivity;
import com.obvetor.ibks_config_tool.connection.ConnectionMainActivity;
import com.obvetor.ibks_config_tool.connection.EddystoneConfigActivity;
import com.obvetor.ibks_config_tool.stubs.SimulatedBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J5/J6: without a project the registry can't be asked; the register boxes stay disabled. */
@RunWith(RobolectricTestRunner.class)
public class NoProjectTest {

    @Test
    public void registerBoxesShowReadErrorAndStayDisabled() {
        SimulatedBeacon b = new SimulatedBeacon("C4:BE:84:00:00:24", "iBKS105", -60);
        b.eddSlots[0] = "00ee" + RegisterIdsTest.UID;
        b.ibkFrame[0] = RegisterIdsTest.IBEACON;
        // The null second argument is the absent project.
        ActivityController<ConnectionMainActivity> c = Registry.connect(Flow.tapInList(b), null);
        Registry.shows(c, R.id.eddBtn, R.id.eddExpanded, EddystoneConfigActivity.class, R.id.checkbox_UID,
                "Register Eddystone-UID (READ_ERROR)", false);
        Registry.shows(c, R.id.ibksBtn, R.id.ibksExpanded, BeaconConfigActivity.class, R.id.checkbox_iBeacon,
                "Register iBeacon (READ_ERROR)", false);
    }
}
