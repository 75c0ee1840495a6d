/*
 * Walks through unlocking a locked simulated beacon, then checks every section of the overview
 * text. The beacon is given card, Eddystone, iBeacon and global values. The test tries a short
 * key, then a wrong key, then the right one, and compares the device info and each section's
 * description with the configured values.
 */
package com.obvetor.ibks_config_tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.obvetor.ibks_config_tool.connection.ConnectionMainActivity;
import com.obvetor.ibks_config_tool.stubs.SimulatedBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J4: tap a locked beacon in the list, unlock it with its key, see its overview. */
@RunWith(RobolectricTestRunner.class)
public class OverviewTest {

    /**
     * 32 hex characters, the length the unlock dialog requires, as the four-character try below
     * shows.
     */
    static final String KEY = "0123456789abcdef0123456789abcdef";
    static final String UID = "0102030405060708090a" + "000000000007";
    static final String UUID = "e2c56db5dffb48d2b060d0f5a71096e0";

    @Test
    public void lockedBeaconIsUnlockedAndShowsWhatItHolds() {
        SimulatedBeacon b = new SimulatedBeacon("C4:BE:84:00:00:11", "iBKS105", -60).locked(KEY);
        b.card = true;
        b.staticMode = "01";
        b.eddSlots[0] = "00ee" + UID;
        b.eddSlots[1] = "10ee" + "0061636d6507";
        b.eddSlots[2] = "20";
        b.ibkFrame[1] = UUID + "0001" + "0002";
        // 0x64 is 100, which the iBeacon description shows as T: 100 ms.
        b.ibkInterval[1] = "0064";
        b.connPeriod = "00003c";
        b.connWindow = "00000a";
        b.onHour = "08";
        b.offHour = "14";
        ConnectionMainActivity a = Flow.open(b);

        Dialog d = Flow.unlock("0123");
        // A key of the wrong length is refused within the dialog, and the dialog stays open.
        assertEquals("INCORRECT VALUE LENGTH! Must be 32 hex. characters!", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());

        long tap = System.nanoTime();
        // A key of the right length but wrong value leaves the beacon locked, with lockState 0.
        Flow.unlock(KEY.replace('0', 'f'));
        // the unlock write is waited for off the UI thread, so the tap returns before the second's pause
        assertTrue(System.nanoTime() - tap < 1_000_000_000L);
        assertEquals(0, b.lockState);
        // A refused key brings up a new dialog, so the correct key goes into a different instance.
        assertNotSame(d, Flow.unlock(KEY));
        Flow.waitOverview(a);
        assertEquals(1, b.lockState);

        String info = Flow.text(a, R.id.devInfo);
        assertTrue(info, info.startsWith("DEVICE NAME: iBKS105\nFIRMWARE VER: EDSTEID52 V2.2019.04.12.1\n"
                + "HARDWARE VER: IBKS105 V3\nMANUFACTURER: Accent Systems\nSN: IBKS105-000011\n"));
        assertTrue(info, info.matches("(?s).*Battery Life Estimation \\(new batt.\\): \\d+[.,]?\\d* months"));
        // The UID is shown in upper case, and the empty third and fourth slots show as TLM and
        // OFF.
        assertEquals("SLOT 1 | UID | " + UID.toUpperCase() + "\nSLOT 2 | URL | http://www.acme.com\n"
                + "SLOT 3 | TLM | \nSLOT 4 | OFF", Flow.text(a, R.id.eddDesc));
        assertEquals("SLOT 1 | OFF\nSLOT 2 | UID: " + UUID + "\nM: 0001 | m: 0002 | T: 100 ms | Tx: 0 dB",
                Flow.text(a, R.id.ibksDesc));
        // The hex values come back converted: 00003c as 60 sec., 00000a as 10 sec., 08 as 8h and
        // 14 as 20h.
        assertEquals("CONN. PERIOD: 60 sec.\nCONN. WINDOW: 10 sec.\nADVERT. ON: 8h\nADVERT. OFF: 20h",
                Flow.text(a, R.id.globalDesc));
        assertEquals(View.VISIBLE, a.findViewById(R.id.cardBtn).getVisibility());
        assertEquals("STATIC MODE | ON", Flow.text(a, R.id.cardDesc));
    }
}
