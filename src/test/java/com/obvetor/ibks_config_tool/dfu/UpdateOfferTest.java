/*
 * Connects simulated beacons whose firmware or GATT table calls for an update and answers the
 * app's custom yes/no dialogs. answer() waits through Flow until a dialog containing yesButton
 * shows a message that starts with the given text, then taps the chosen button. dfuStarted()
 * drains started activities until one of them is DfuActivity. Each test then checks what the
 * beacon recorded in writes and whether the connection screen closed.
 */
package com.obvetor.ibks_config_tool.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.obvetor.ibks_config_tool.Flow;
import com.obvetor.ibks_config_tool.R;
import com.obvetor.ibks_config_tool.connection.ConnectionMainActivity;
import com.obvetor.ibks_config_tool.stubs.SimulatedBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;

/** J13 from the overview: old firmware is offered the update; an invalid GATT table only for listed versions. */
@RunWith(RobolectricTestRunner.class)
public class UpdateOfferTest {

    /** The custom dialog with this message, once it shows; taps Yes or No. */
    private static void answer(String message, int button) {
        // The predicate looks the dialog up again on every poll and matches only the start of its
        // text, so each dialog in a chain is told apart by its message.
        Flow.waitFor("dialog " + message, () -> Flow.dialogWith(R.id.yesButton) != null
                && ((TextView) Flow.dialogWith(R.id.yesButton).findViewById(R.id.textcustom1)).getText().toString().startsWith(message));
        Flow.dialogWith(R.id.yesButton).findViewById(button).performClick();
    }

    /** Waits for the DfuActivity started from the overview. */
    private static Intent dfuStarted(ConnectionMainActivity a) {
        ShadowActivity s = shadowOf(a);
        // A one-element array lets the lambda pass back the intent it found, because a captured
        // local must be effectively final.
        Intent[] found = new Intent[1];
        Flow.waitFor("DfuActivity", () -> {
            // Reads started intents until none remain and skips those with no component or for
            // other screens; if several match, the last one wins.
            for (Intent i; (i = s.getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(DfuActivity.class.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** A connection from the beacon's row as the list would start it (the list is tapped once per class). */
    private static ConnectionMainActivity connect(SimulatedBeacon b) {
        // Advertising first gives the beacon the scan record that goes into the BleAdv extra.
        b.advertise();
        Intent row = new Intent(RuntimeEnvironment.getApplication(), ConnectionMainActivity.class)
                .putExtra("BleDev", b.device()).putExtra("BleAdv", SimulatedBeacon.hexOf(b.scanRecord()));
        return Robolectric.buildActivity(ConnectionMainActivity.class, row).setup().get();
    }

    @Test
    public void oldFirmwareYesWritesUpdateCharAndDfuFindsTheBootloader() {
        // the offer comes before the unlock, so a locked beacon takes the request
        SimulatedBeacon b = new SimulatedBeacon("C4:BE:84:00:00:61", "iBKS105", -55).locked("00112233445566778899aabbccddeeff");
        b.firmware = "EDSTEID52 V2.2018.06.01.1";
        // Opened through Flow.open here, while the other tests use connect().
        ConnectionMainActivity a = Flow.open(b);
        answer("A newer firmware version is available!", R.id.yesButton);
        Intent dfu = dfuStarted(a);
        // Yes causes exactly one write, and the simulated beacon then reports the nrf52v3 DFU
        // mode, which DfuTargetTest maps to TYPE_AUTO.
        assertEquals(List.of("0000ff05=01"), b.writes);
        assertEquals("nrf52v3", b.dfuMode);
        assertTrue(a.isFinishing());

        // the update screen finds the beacon advertising as its bootloader
        Robolectric.buildActivity(DfuActivity.class, dfu).setup();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(b.address, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // The file ends in the nrf52v3 package name from DfuTargetTest's kinds().
        assertTrue(service.getStringExtra(DfuBaseService.EXTRA_FILE_PATH).endsWith("/2019_04_12_V2_app_pkg_ibks52.zip"));
    }

    @Test
    public void oldFirmwareNoGoesToTheLockCheck() {
        SimulatedBeacon b = new SimulatedBeacon("C4:BE:84:00:00:62", "iBKS105", -55).locked("00112233445566778899aabbccddeeff");
        b.firmware = "EDSTEID V5.2016.06.01.1";
        connect(b);
        // No skips the update and moves on to the unlock dialog, with nothing written.
        answer("A newer firmware version is available!", R.id.noButton);
        Flow.waitFor("unlock dialog", () -> Flow.dialogWith(R.id.unlockBtn) != null);
        assertTrue(b.writes.isEmpty());
    }

    @Test
    public void invalidTableListedVersionYesWritesLegacyTrigger() {
        SimulatedBeacon b = new SimulatedBeacon("C4:BE:84:00:00:63", "iBKS105", -55);
        // With oldGattTable set, the app reports invalid or old firmware instead of offering the
        // newer version.
        b.oldGattTable = true;
        b.firmware = "EDST V3.2015.11.10.1";
        ConnectionMainActivity a = connect(b);
        answer("Invalid or old firmware found!", R.id.yesButton);
        dfuStarted(a);
        // For a listed version, Yes sends a single write that differs from the one sent after the
        // newer-firmware offer.
        assertEquals(List.of("0000fff8=ff"), b.writes);
    }

    @Test
    public void invalidTableOtherVersionIsNotUpgradeable() {
        // No firmware string is set here, so the version is not one of those the app upgrades.
        SimulatedBeacon b = new SimulatedBeacon("C4:BE:84:00:00:64", "iBKS105", -55);
        b.oldGattTable = true;
        ConnectionMainActivity a = connect(b);
        answer("Invalid or old firmware found!", R.id.yesButton);
        // A second dialog says the version cannot be upgraded; confirming it closes the screen
        // without a write.
        answer("This firmware version is not upgradeable!", R.id.yesButton);
        Flow.waitFor("screen closed", a::isFinishing);
        assertTrue(b.writes.isEmpty());
    }
}
