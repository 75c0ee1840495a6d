/*
 * Drives the scan screen against simulated beacons under Robolectric and checks the rows of its
 * list. Each test makes beacons advertise, builds ScanActivity, and polls the list with
 * Flow.waitFor while the app's worker threads run; rows() flattens the list into one string that
 * can be compared. The scanning state is read from ConfigurationFragment's static flag and thread
 * field, so the checks see state shared across activity instances.
 */
package com.obvetor.ibks_config_tool;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvetor.ibks_config_tool.main_fragments.ConfigurationFragment;
import com.obvetor.ibks_config_tool.stubs.SimulatedBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BeaconListTest {

    /**
     * Joins each laid-out row as its name, then a space and the EID text when that view is
     * visible, then a semicolon. Two rows give "EidBeacon EID: 1122334455667788;UidBeacon;".
     */
    static String rows(RecyclerView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            sb.append(((TextView) row.findViewById(R.id.devName)).getText());
            TextView eid = row.findViewById(R.id.devEid);
            if (eid.getVisibility() == View.VISIBLE) sb.append(" ").append(eid.getText());
            sb.append(";");
        }
        return sb.toString();
    }

    @Test
    public void listsBeaconsStrongestFirstAndKeepsFavourites() throws Exception {
        SimulatedBeacon uid = new SimulatedBeacon("C4:BE:84:00:00:01", "UidBeacon", -75);
        uid.eddSlots[0] = "00ee0102030405060708090a000000000001";
        // -50 is stronger than the UID beacon's -75, so this row is expected first.
        SimulatedBeacon eid = new SimulatedBeacon("C4:BE:84:00:00:02", "EidBeacon", -50);
        eid.eddSlots[0] = "300a00001000" + "1122334455667788";
        uid.advertise();
        eid.advertise();

        ScanActivity a = Robolectric.buildActivity(ScanActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        String all = "EidBeacon EID: 1122334455667788;UidBeacon;";
        Flow.waitFor("both rows", () -> rows(list).equals(all));

        View fab = a.findViewById(R.id.scanBtn);
        assertTrue(ConfigurationFragment.getisScanning());
        // This tap stops the running scan. The favourite filter below is set while the scan is
        // stopped, and the second tap starts a new scan.
        fab.performClick();
        Flow.waitFor("scan stopped", () -> !ConfigurationFragment.getisScanning());

        // Row 1 is the UID beacon because the EID beacon sorts first; starring it makes it the
        // only favourite.
        list.getChildAt(1).findViewById(R.id.favStar).performClick();
        shadowOf(a).clickMenuItem(R.id.action_only_fav);
        fab.performClick();
        Flow.waitFor("favourite only", () -> rows(list).equals("UidBeacon;"));
        assertTrue(ConfigurationFragment.getisScanning());
    }

    @Test
    public void eidFrameEndingBeforeItsEidIsListedWithoutEid() {
        SimulatedBeacon b = new SimulatedBeacon("C4:BE:84:00:00:03", "Short", -60);
        b.eddSlots[0] = "30ee"; // the EID frame's marker comes near the record's end
        b.advertise();
        ScanActivity a = Robolectric.buildActivity(ScanActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        Flow.waitFor("its row", () -> rows(list).equals("Short;"));
    }

    @Test
    public void secondScanScreenEndsTheRunOfTheFirst() {
        Robolectric.buildActivity(ScanActivity.class).setup();
        Thread first = ReflectionHelpers.getStaticField(ConfigurationFragment.class, "scanRunThread");
        Robolectric.buildActivity(ScanActivity.class).setup(); // as the DFU notification rebuilds it
        // The first screen's scan thread was read before the rebuild; building a second screen
        // must end it.
        assertFalse(first.isAlive());
    }

    @Test
    public void runOfARecreatedScreenEndsItsFullWait() {
        // recreated, e.g. on rotation, the fragment is made before the layout with the button
        Robolectric.buildActivity(ScanActivity.class).setup().recreate();
        // The wait of 65 s outlasts the 60 s run; idling afterwards runs whatever the run's end
        // posted to the main looper.
        Flow.waitFor("the run's 60 s", () -> !ConfigurationFragment.getisScanning(), 65000);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
