/*
 * Sets up an EID slot on an unlocked simulated beacon under the project that the Registry.Project
 * rule chose beforehand, saves, and checks what reached the registry stub and the beacon. The
 * registered public key and initial EID are checked independently. The test redoes the service's
 * X25519 exchange with the stub's private key and derives the EID with SimulatedBeacon's helpers.
 * It then reconnects with the beacon's key to see the slot listed and its ID field locked.
 */
package com.obvetor.ibks_config_tool;

import static com.obvetor.ibks_config_tool.stubs.SimulatedBeacon.hex;
import static com.obvetor.ibks_config_tool.stubs.SimulatedBeacon.hexOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.ParcelUuid;
import android.widget.EditText;

import com.obvetor.ibks_config_tool.connection.ConnectionMainActivity;
import com.obvetor.ibks_config_tool.connection.EddystoneConfigActivity;
import com.obvetor.ibks_config_tool.stubs.RegistryServer;
import com.obvetor.ibks_config_tool.stubs.SimulatedBeacon;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.KeyAgreement;

/** J5/J9: an EID slot saved with a project: key exchange with the beacon, registration, found by its EID next time. */
@RunWith(RobolectricTestRunner.class)
public class RegisterEidTest {
    /**
     * The 16-byte EID slot ID typed into the screen. The registry names the beacon after it, with
     * type prefix 3.
     */
    static final String ID = "00112233445566778899aabbccddeeff";

    @Rule
    public final Registry.Project project = new Registry.Project();

    @Test
    public void savedEidSlotIsKeyedRegisteredAndFoundByItsEid() throws Exception {
        RegistryServer server = project.server;
        SimulatedBeacon b = new SimulatedBeacon("C4:BE:84:00:00:23", "iBKS105", -60);
        Intent tap = Flow.tapInList(b);
        // A null key, because this beacon was not created locked.
        ActivityController<ConnectionMainActivity> c = Registry.connect(tap, null);
        Activity s = Flow.enter(c.get(), R.id.eddBtn, R.id.eddExpanded, EddystoneConfigActivity.class);
        s.findViewById(R.id.eidRB).performClick();
        ((EditText) s.findViewById(R.id.eidet)).setText(ID);
        // The slot's own interval and powers are written after the key exchange, before registering.
        ((EditText) s.findViewById(R.id.advet)).setText("900");
        s.findViewById(R.id.n8RB).performClick();
        ((EditText) s.findViewById(R.id.calpwr)).setText("-30");
        s.findViewById(R.id.k12).performClick();
        // Waiting for the ready status keeps the save from starting before the key exchange has
        // set up the slot.
        Flow.waitFor("EID status", () -> Flow.text(s, R.id.eidStatus).equals("ID Status: Ready to be registered"));
        Registry.back(c, s);
        AlertDialog done = Registry.saveAndDisconnect(c);
        assertEquals("Config saved OK!", Registry.title(done));
        // Registration happens after the save, so the test polls the stub until a beacon is
        // listed.
        Flow.waitFor("registration", () -> !server.beaconNames(Registry.PROJECT).isEmpty());
        assertEquals(Collections.singletonList("beacons/3!" + ID), server.beaconNames(Registry.PROJECT));

        JSONObject reg = server.beacon(Registry.PROJECT, "beacons/3!" + ID).getJSONObject("ephemeralIdRegistration");
        byte[] beaconKey = Base64.getDecoder().decode(reg.getString("beaconEcdhPublicKey"));
        byte[] initialEid = Base64.getDecoder().decode(reg.getString("initialEid"));
        // 12 is the exponent picked with the k12 button above.
        assertEquals(12, reg.getInt("rotationPeriodExponent"));
        // The 900 typed above is 0x0384. e2 is -30 as a signed byte, the typed calibrated power,
        // and f8 is the radio power set through n8RB.
        assertEquals("0384", b.eddInterval[0]);
        assertEquals("f8", b.eddRadioTx[0]);
        assertEquals("e2", b.eddAdvTx[0]);
        // The service's side of the key exchange gives the identity key the beacon derived.
        KeyFactory kf = KeyFactory.getInstance("X25519", "SunEC");
        KeyAgreement ka = KeyAgreement.getInstance("X25519", "SunEC");
        // The fixed prefixes wrap the raw keys in the PKCS8 and X509 encodings that the KeyFactory
        // specs take.
        ka.init(kf.generatePrivate(new PKCS8EncodedKeySpec(
                hex("302e020100300506032b656e04220420" + hexOf(server.servicePrivateKey())))));
        ka.doPhase(kf.generatePublic(new X509EncodedKeySpec(hex("302a300506032b656e032100" + hexOf(beaconKey)))), true);
        byte[] ik = SimulatedBeacon.identityKey(ka.generateSecret(), server.servicePublicKey(), beaconKey);
        // The EID computed from that key, exponent 12 and the registered clock value must equal
        // the registered initial EID. The beacon must advertise the same 8 bytes after the two
        // leading bytes of its Eddystone service data.
        assertEquals(hexOf(initialEid), hexOf(SimulatedBeacon.eid(ik, 12, reg.getLong("initialClockValue"))));
        byte[] frame = b.scanResult().getScanRecord()
                .getServiceData(ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb"));
        assertEquals(hexOf(initialEid), hexOf(Arrays.copyOfRange(frame, 2, 10)));

        // Dismissing the result dialog closes the connection before the test reconnects with the
        // beacon's key.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flow.closed(c.get());
        c = Registry.connect(tap, b.key);
        // Only slot 1 holds the EID, and it is shown with the ID in upper case.
        assertEquals("SLOT 1 | EID | " + ID.toUpperCase() + "\nSLOT 2 | OFF\nSLOT 3 | OFF\nSLOT 4 | OFF",
                Flow.text(c.get(), R.id.eddDesc));

        // the EID slot's ID is locked; once that slot is off, another slot can take EID with a new ID
        Activity again = Flow.enter(c.get(), R.id.eddBtn, R.id.eddExpanded, EddystoneConfigActivity.class);
        assertFalse(again.findViewById(R.id.eidet).isEnabled());
        again.findViewById(R.id.offRB).performClick();
        again.findViewById(R.id.slot2).performClick();
        again.findViewById(R.id.eidRB).performClick();
        assertTrue(again.findViewById(R.id.eidet).isEnabled());
    }
}
