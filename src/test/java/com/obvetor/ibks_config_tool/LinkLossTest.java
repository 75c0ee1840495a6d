/*
 * Checks that when a simulated card beacon leaves range while its card screen is open, both that
 * screen and the overview beneath it close, and the connection state is cleared.
 */
package com.obvetor.ibks_config_tool;

import com.obvetor.ibks_config_tool.connection.CardConfigActivity;
import com.obvetor.ibks_config_tool.connection.ConnectionMainActivity;
import com.obvetor.ibks_config_tool.stubs.SimulatedBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A lost link closes the overview and the config screen open on top of it. */
@RunWith(RobolectricTestRunner.class)
public class LinkLossTest {

    @Test
    public void lostLinkClosesTheCardScreen() {
        SimulatedBeacon b = new SimulatedBeacon("C4:BE:84:00:00:51", "iBKS105", -60);
        // The card flag makes the overview offer the card section entered below.
        b.card = true;
        ConnectionMainActivity main = Flow.overview(b);
        CardConfigActivity card = Flow.enter(main, R.id.cardBtn, R.id.cardExpanded, CardConfigActivity.class);
        b.leaveRange();
        Flow.waitFor("card screen closed", card::isFinishing);
        Flow.closed(main);
    }
}
