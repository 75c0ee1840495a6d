/*
 * Exercises the Deployment tab of ScanActivity through Robolectric shadows. Helpers build a
 * 45-column semicolon-separated config row, write it to a file and open the tab on the Deployment
 * page. startScan fires the surface callbacks, taps SCAN and reads the static mCamera that the
 * fragment opened; showQr feeds that camera one synthetic NV21 frame holding a QR code, and
 * stopScan taps the button again and must end the preview. The config lives at
 * iBKSConfigTool/config.csv under external storage: imports write it there, and removal deletes
 * it.
 */
package com.obvetor.ibks_config_tool.main_fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obvetor.ibks_config_tool.R;
import com.obvetor.ibks_config_tool.ScanActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * Deployment tab (J14): import a config file, scan a beacon's QR code with the camera, remove
 * the file. Each test stops the scan it starts, since the tab keeps its scan state in statics.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class DeploymentTest {

    /**
     * The file the tab imports into and reads on every start.
     */
    static File cfg() {
        return new File(Environment.getExternalStorageDirectory(), "iBKSConfigTool/config.csv");
    }

    /** A config.csv row of 45 columns (inventory A.5): the case serial in column 2, the MAC in 44. */
    static String row(String board, String serial) {
        // All 45 cells start empty, so String.join writes empty fields rather than "null", and
        // only the cells the tests check are filled in.
        String[] c = new String[45];
        Arrays.fill(c, "");
        c[0] = board; c[1] = "5"; c[2] = serial;
        c[5] = "00"; c[6] = "-4"; c[15] = "01"; c[16] = "0";
        c[23] = "12345678"; c[24] = "1";
        c[28] = "E2C56DB5DFFB48D2B060D0F5A71096E0"; c[29] = "0001"; c[30] = "0002"; c[31] = "1";
        c[39] = "0"; c[44] = "A1B2C3D4E5F6";
        // The cells are joined with semicolons, so a full row has 44 separators.
        return String.join(";", c);
    }

    static void write(File f, String rows) throws Exception {
        // mkdirs creates any missing folders, because FileWriter cannot create a file in a
        // directory that does not exist.
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write(rows + "\n");
        }
    }

    static ActivityController<ScanActivity> startOnDeploymentTab() {
        ActivityController<ScanActivity> c = Robolectric.buildActivity(ScanActivity.class).setup();
        ((TabLayout) c.get().findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** Fires the surface callbacks as the platform does, then taps SCAN; returns the open camera. */
    static Camera startScan(Activity a) throws Exception {
        // Robolectric never creates a real surface, so the test calls each registered callback
        // itself with a 1080x1440 surface.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) a.findViewById(R.id.qrscanner)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, PixelFormat.OPAQUE, 1080, 1440);
        }
        // The button is looked up inside the view pager, within the fragment's page.
        View scan = a.findViewById(R.id.viewpager).findViewById(R.id.scanBtn);
        assertTrue(scan.isEnabled());
        scan.performClick();
        assertEquals("STOP SCAN", ((TextView) scan.findViewById(R.id.scanTV)).getText().toString());
        // mCamera is a private static field, so it is read by reflection with a null receiver.
        Field f = DeploymentFragment.class.getDeclaredField("mCamera");
        f.setAccessible(true);
        Camera cam = (Camera) f.get(null);
        assertTrue(shadowOf(cam).isPreviewing());
        // the largest size the camera offers (Robolectric's: 320x240, 640x480)
        assertEquals(640 * 480, cam.getParameters().getPreviewSize().width * cam.getParameters().getPreviewSize().height);
        return cam;
    }

    /** Shows a QR code to the camera: one NV21 frame of the preview size the tab chose. */
    static void showQr(Camera cam, String text) throws Exception {
        Camera.Size s = cam.getParameters().getPreviewSize();
        // The 300x300 code sits centered in a 640x480 frame at ox = (640-300)/2 = 170 and oy =
        // (480-300)/2 = 90.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 holds width*height luma bytes followed by half as many interleaved chroma bytes:
        // 640*480*3/2 = 460800.
        byte[] nv21 = new byte[s.width * s.height * 3 / 2];
        // The luma plane is filled with 235, the white end of video range.
        Arrays.fill(nv21, 0, s.width * s.height, (byte) 235);
        // A chroma value of 128 is neutral, so the frame carries no colour.
        Arrays.fill(nv21, s.width * s.height, nv21.length, (byte) 128);
        int ox = (s.width - m.getWidth()) / 2, oy = (s.height - m.getHeight()) / 2;
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                if (m.get(x, y)) nv21[(oy + y) * s.width + ox + x] = 16;
        // Delivers the frame to the fragment's preview callback; idling then lets the result
        // dialog appear.
        shadowOf(cam).invokePreviewCallback(nv21);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void stopScan(Activity a, Camera cam) {
        View scan = a.findViewById(R.id.viewpager).findViewById(R.id.scanBtn);
        scan.performClick();
        assertEquals("SCAN", ((TextView) scan.findViewById(R.id.scanTV)).getText().toString());
        // Stopping the scan must also stop the camera preview.
        assertFalse(shadowOf(cam).isPreviewing());
    }

    @Test
    public void importedFileIsReadOnNextStartAndQrShowsItsRow() throws Exception {
        File chosen = new File(Environment.getExternalStorageDirectory(), "Download/beacons.csv");
        // Two rows, so the lookup has to pick the second one by its serial.
        write(chosen, row("iBKSplus-B", "SN-OTHER") + "\n" + row("iBKS105-A", "SN-0042"));
        ActivityController<ScanActivity> first = startOnDeploymentTab();
        ScanActivity a = first.get();
        View noCfg = a.findViewById(R.id.noconfig);
        assertEquals(View.VISIBLE, noCfg.getVisibility());
        a.findViewById(R.id.addcfg).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        // The tab starts a chooser whose wrapped EXTRA_INTENT is the GET_CONTENT request.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        assertEquals("Done!", ShadowToast.getTextOfLatestToast());
        assertTrue(cfg().exists());
        assertEquals(View.GONE, noCfg.getVisibility());
        // Destroying the first activity means the next start has to read the file again from
        // storage.
        first.pause().stop().destroy();

        // next start: back on the Deployment tab, the file is read again
        a = Robolectric.buildActivity(ScanActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.noconfig).getVisibility());
        Camera cam = startScan(a);
        showQr(cam, "SN-0042");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The board "iBKS105-A" yields the title "iBKS 105" and the ibks105 icon.
        assertEquals("iBKS 105", ((TextView) d.findViewById(R.id.dialogTitle)).getText().toString());
        assertEquals(R.drawable.ibks105, shadowOf(((ImageView) d.findViewById(R.id.dialogDevIcon)).getDrawable()).getCreatedFromResId());
        // The MAC cell A1B2C3D4E5F6 appears as colon-separated pairs, and the lock code comes from
        // cell 23.
        assertEquals("Case: SN-0042\nBoard: iBKS105-A\nMAC: A1:B2:C3:D4:E5:F6\nEddystone Slots"
                + "\nSlot 1: ON | UID | -4\nSlot 2: OFF\nSlot 3: ON | URL | 0\nSlot 4: OFF\niBeacon Slots"
                + "\nSlot 1 iB: ON | UUID: E2C56DB5DFFB48D2B060D0F5A71096E0 | Major: 0001 | Minor: 0002 | EB: ON"
                + "\nSlot 2 iB: OFF\nLock Code: 12345678\nConnection: Always Connectable",
                ((TextView) d.findViewById(R.id.dialogInfo)).getText().toString());
        d.findViewById(R.id.closeBtn).performClick();
        assertFalse(d.isShowing());
        // Stopping the scan keeps the static scan state from carrying over into the next test.
        stopScan(a, cam);
    }

    @Test
    public void unknownQrShowsNotFound() throws Exception {
        write(cfg(), row("iBKS105-A", "SN-0042"));
        ScanActivity a = startOnDeploymentTab().get();
        Camera cam = startScan(a);
        // A serial that no row of config.csv holds.
        showQr(cam, "SN-9999");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Error!", ((TextView) d.findViewById(R.id.dialogTitle)).getText().toString());
        assertEquals("iBKS with serial:\nSN-9999\nnot found in your config file!",
                ((TextView) d.findViewById(R.id.dialogInfo)).getText().toString());
        d.findViewById(R.id.closeBtn).performClick();
        stopScan(a, cam);
    }

    @Test
    public void scanAsksTheCameraOnlyForFocusAndPictureSizeItOffers() throws Exception {
        // Robolectric's camera focuses only on request; this one also takes no 640x480 pictures
        Camera offered = Camera.open();
        offered.getParameters().set("picture-size-values", "320x240,800x600");
        offered.getParameters().setPictureSize(800, 600);
        offered.release();
        ScanActivity a = startOnDeploymentTab().get();
        Camera cam = startScan(a);
        Camera.Parameters p = cam.getParameters();
        // Both settings must come from the camera's own supported lists.
        assertTrue(p.getSupportedFocusModes().contains(p.getFocusMode()));
        assertTrue(p.getSupportedPictureSizes().contains(p.getPictureSize()));
        stopScan(a, cam);
    }

    @Test
    public void scanEndsWithTheSurfaceAndGoesOnWhenItIsBack() throws Exception {
        ScanActivity a = startOnDeploymentTab().get();
        startScan(a);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) a.findViewById(R.id.qrscanner)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceDestroyed(holder); // the app is left
        TabLayout tabs = a.findViewById(R.id.tabs);
        tabs.getTabAt(2).select(); // stops a scan, if one runs
        tabs.getTabAt(1).select();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) { // and shown again
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, PixelFormat.OPAQUE, 1080, 1440);
        }
        // Once the surface is back, the fragment's camera must be previewing again.
        Field f = DeploymentFragment.class.getDeclaredField("mCamera");
        f.setAccessible(true);
        Camera cam = (Camera) f.get(null);
        assertTrue(shadowOf(cam).isPreviewing());
        stopScan(a, cam);
    }

    @Test
    public void chooserWithoutUsableFileLeavesNoConfig() {
        ScanActivity a = startOnDeploymentTab().get();
        ShadowActivity sa = shadowOf(a);
        a.findViewById(R.id.addcfg).performClick();
        // A cancelled chooser only shows a toast.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("No file selected!", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.addcfg).performClick();
        Uri missing = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "Download/missing.csv"));
        // A file URI pointing to a file that does not exist gives a parse-error toast and leaves
        // no config behind.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(missing));
        assertEquals("Error parsing config file!", ShadowToast.getTextOfLatestToast());
        assertFalse(cfg().exists());
        assertEquals(View.VISIBLE, a.findViewById(R.id.noconfig).getVisibility());
    }

    @Test
    public void fileFromThePickersContentUriIsImported() throws Exception {
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/12");
        String csv = row("iBKS105-A", "SN-0042") + "\n";
        ScanActivity a = startOnDeploymentTab().get();
        // Serves these bytes for the content URI, in place of a document provider.
        shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(csv.getBytes()));
        a.findViewById(R.id.addcfg).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("Done!", ShadowToast.getTextOfLatestToast());
        // The file is copied byte for byte, trailing newline included.
        assertEquals(csv, new String(Files.readAllBytes(cfg().toPath())));
    }

    @Test
    public void removeConfigFileOnlyAfterYes() throws Exception {
        write(cfg(), row("iBKS105-A", "SN-0042"));
        ScanActivity a = startOnDeploymentTab().get();
        View noCfg = a.findViewById(R.id.noconfig);
        assertEquals(View.GONE, noCfg.getVisibility());
        a.findViewById(R.id.removeCfg).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cfg().exists());
        assertEquals(View.GONE, noCfg.getVisibility());
        a.findViewById(R.id.removeCfg).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button deletes the file and shows the no-config view again.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
        assertFalse(cfg().exists());
        assertEquals(View.VISIBLE, noCfg.getVisibility());
    }
}
