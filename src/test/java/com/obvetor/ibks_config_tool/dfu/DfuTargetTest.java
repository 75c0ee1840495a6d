/*
 * Runs the same DFU launch once for each beacon kind listed in kinds(). Each run makes a simulated
 * beacon advertise in that DFU mode, opens ConnectionMainActivity from its list row, accepts the
 * DFU dialog and builds the DfuActivity it starts. The test then checks the service intent
 * DfuActivity sends: the beacon's address, the firmware file written into the app's files
 * directory, and the firmware type for that kind. DfuTest also uses openDfu as its way into the
 * update screen.
 */
package com.obvetor.ibks_config_tool.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.obvetor.ibks_config_tool.connection.ConnectionMainActivity;
import com.obvetor.ibks_config_tool.stubs.SimulatedBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;

/** Each kind of DFU target gets its own firmware package and type. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DfuTargetTest {
    /**
     * DfuTest imports this and puts it on every simulated service broadcast, so the beacon and the
     * broadcasts name the same device.
     */
    static final String ADDRESS = "F2:5A:AA:00:00:01";

    /**
     * The name pattern puts each row's first element, the mode, into the run's name, so a failure
     * shows which kind broke.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> kinds() {
        // Each row holds a mode, the expected firmware file name and the expected DFU file type;
        // nrf51 expects TYPE_APPLICATION, and both nrf52 kinds expect TYPE_AUTO.
        return Arrays.asList(new Object[][]{
                {"nrf51", "edd_new.hex", DfuBaseService.TYPE_APPLICATION},
                {"nrf52", "sd_bl_app_pkg_card_ibks52_V2_2018_08_16_0.zip", DfuBaseService.TYPE_AUTO},
                {"nrf52v3", "2019_04_12_V2_app_pkg_ibks52.zip", DfuBaseService.TYPE_AUTO}});
    }

    private final String mode;
    private final String file;
    private final int type;

    /**
     * The parameterized runner calls this once per row, in the order kinds() returns them.
     */
    public DfuTargetTest(String mode, String file, int type) {
        this.mode = mode;
        this.file = file;
        this.type = type;
    }

    /** A beacon in DFU mode is tapped in the list; YES in the DFU dialog opens the update screen. */
    static DfuActivity openDfu(String mode) {
        Application app = RuntimeEnvironment.getApplication();
        // Marks the device as supporting Bluetooth LE before any activity starts, so checks for
        // this feature pass.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        SimulatedBeacon b = new SimulatedBeacon(ADDRESS, "iBKS", -50);
        b.dfuMode = mode;
        b.advertise();
        StringBuilder adv = new StringBuilder();
        // Encodes the scan record as two lowercase hex digits per byte, the form passed in the
        // BleAdv extra.
        for (byte x : b.scanRecord()) adv.append(String.format("%02x", x));
        Intent row = new Intent(app, ConnectionMainActivity.class)
                .putExtra("BleDev", b.device()).putExtra("BleAdv", adv.toString());
        // setup() takes the activity through create, start and resume, and the DFU-mode dialog is
        // showing by then.
        ConnectionMainActivity c = Robolectric.buildActivity(ConnectionMainActivity.class, row).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted, so the started activity is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent dfu = shadowOf(c).getNextStartedActivity();
        assertEquals(DfuActivity.class.getName(), dfu.getComponent().getClassName());
        return Robolectric.buildActivity(DfuActivity.class, dfu).setup().get();
    }

    @Test
    public void scanFindsTargetAndStartsDfuServiceWithItsFirmware() {
        // Granting write permission up front is what the external-storage assertion at the end
        // depends on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DfuActivity a = openDfu(mode);

        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DfuService.class.getName(), service.getComponent().getClassName());
        assertEquals(ADDRESS, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // The path must be absolute and inside getFilesDir, so the firmware has to be there before
        // the service starts.
        assertEquals(new File(a.getFilesDir(), file).getAbsolutePath(), service.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertEquals(type, service.getIntExtra(DfuBaseService.EXTRA_FILE_TYPE, -1));
        // A nonzero length shows that the firmware content was written, not only named.
        assertTrue(new File(a.getFilesDir(), file).length() > 0);
        // the samples are written to storage, since it may be written
        assertTrue(new File(Environment.getExternalStorageDirectory(), "iBKSConfigTool DFU/" + file).exists());
    }
}
