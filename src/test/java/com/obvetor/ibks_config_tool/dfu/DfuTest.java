/*
 * Drives DfuActivity and the screens around it through the update lifecycle under Robolectric.
 * send() imitates the update service by posting a local broadcast tagged with the shared address
 * and then idling the main looper, so every assertion after it sees the activity's reaction;
 * progress() and error() build those broadcasts. The tests cover the route from the scan list, the
 * progress display, retries after errors, a second start while the service runs, Bluetooth
 * switched on from the request dialog, the scan stopped on leaving, and the back stack rebuilt
 * from the notification.
 */
package com.obvetor.ibks_config_tool.dfu;

import static com.obvetor.ibks_config_tool.dfu.DfuTargetTest.ADDRESS;
import static com.obvetor.ibks_config_tool.dfu.DfuTargetTest.openDfu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.obvetor.ibks_config_tool.R;
import com.obvetor.ibks_config_tool.ScanActivity;
import com.obvetor.ibks_config_tool.connection.ConnectionMainActivity;
import com.obvetor.ibks_config_tool.stubs.SimulatedBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;

@RunWith(RobolectricTestRunner.class)
public class DfuTest {
    /**
     * Every test uses this application; its shadow records the services that get started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends a broadcast as DfuBaseService does and lets the main looper deliver it. */
    private void send(Intent i) {
        // Adding the address makes every broadcast name the beacon that openDfu used.
        LocalBroadcastManager.getInstance(app).sendBroadcast(i.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS));
        // LocalBroadcastManager delivers through a main-looper handler, so the receivers have not
        // run until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The part is fixed at 1 of 2, so a value of 40 should read "Uploading (1/2)..." on the arc
     * and "part 1/2" in the title.
     */
    private Intent progress(int value) {
        return new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, value)
                .putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1).putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 2);
    }

    /**
     * A device-disconnected error of type other, which the retry tests feed in.
     */
    private Intent error() {
        return new Intent(DfuBaseService.BROADCAST_ERROR).putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_DEVICE_DISCONNECTED)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER);
    }

    @Test
    public void dfuModeBeaconTappedInListOffersUpdateAndOpensDfuActivity() throws Exception {
        SimulatedBeacon b = new SimulatedBeacon(ADDRESS, "iBKS", -50);
        b.dfuMode = "nrf52";
        b.advertise();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        RecyclerView list = scan.findViewById(R.id.recyclerView);
        // The list fills only after scan results reach it, so the loop idles the looper and sleeps
        // in 20 ms steps, for up to 10000 ms, until a row appears.
        long deadline = System.currentTimeMillis() + 10000;
        while (list.getChildCount() == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        ShadowActivity s = shadowOf(scan);
        while (s.getNextStartedActivity() != null) ; // the welcome intro
        list.getChildAt(0).performClick();
        Intent row = s.getNextStartedActivity();

        ConnectionMainActivity c = Robolectric.buildActivity(ConnectionMainActivity.class, row).setup().get();
        // The dialog is already showing after setup because the row's advertisement is in DFU
        // mode.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Device is on DFU mode! Would you like to update to the newest firmware?", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DfuActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        // ConnectionMainActivity finishes once it hands over to the update screen.
        assertTrue(c.isFinishing());
    }

    @Test
    public void progressMovesArcAndTitleThenCompletionFinishes() {
        DfuActivity a = openDfu("nrf52");
        ArcProgress arc = a.findViewById(R.id.arc_progress);
        send(progress(40));
        assertEquals(40, arc.getProgress());
        assertEquals("Uploading (1/2)...", arc.getBottomText());
        assertEquals("Updating beacon (part 1/2)...", ((TextView) a.findViewById(R.id.updateTitle)).getText().toString());

        // PROGRESS_COMPLETED changes the arc text at once; the toast and the finish are checked
        // only after the clock moves 250 ms.
        send(progress(DfuBaseService.PROGRESS_COMPLETED));
        assertEquals("Done", arc.getBottomText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals("Firmware updated successfully.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void firstErrorRetriesItselfSecondOffersTryAgainAndCancel() {
        DfuActivity a = openDfu("nrf51");
        // Consumes the service start from openDfu, so the next read can show only a second start.
        assertNotNull(shadowOf(app).getNextStartedService());
        View tryAgain = a.findViewById(R.id.tryDfuAgain);
        View cancel = a.findViewById(R.id.cancelDfu);

        // The first error makes the activity start the service again by itself while Try again
        // stays hidden.
        send(error());
        assertNotNull("retried by itself", shadowOf(app).getNextStartedService());
        assertEquals(View.GONE, tryAgain.getVisibility());

        // The second error stops the automatic retry and shows both buttons and a failure toast
        // instead.
        send(error());
        assertEquals(View.VISIBLE, tryAgain.getVisibility());
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Upload failed: "));
        // Try again starts the service once more and hides the button again.
        tryAgain.performClick();
        assertNotNull("started again", shadowOf(app).getNextStartedService());
        assertEquals(View.GONE, tryAgain.getVisibility());

        // After a further error, Cancel finishes the screen.
        send(error());
        cancel.performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void secondStartWhileServiceRunsPausesAndCancelAborts() {
        openDfu("nrf51");
        // Listing DfuService as running makes the next DfuActivity find an upload already under
        // way.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DfuService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        final List<Integer> actions = new ArrayList<>();
        // Records the EXTRA_ACTION of every BROADCAST_ACTION, the channel the activity uses to
        // pause and abort the service.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getIntExtra(DfuBaseService.EXTRA_ACTION, -1));
            }
        }, new IntentFilter(DfuBaseService.BROADCAST_ACTION));

        // the update screen is opened again while the upload runs
        DfuActivity again = Robolectric.buildActivity(DfuActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity shows its question as a DialogFragment tagged "DfuActivity"; its positive
        // button leads to the cancel.
        DialogFragment f = (DialogFragment) again.getSupportFragmentManager().findFragmentByTag("DfuActivity");
        ((androidx.appcompat.app.AlertDialog) f.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Pause has to come before abort, and exactly once each.
        assertEquals(List.of(DfuBaseService.ACTION_PAUSE, DfuBaseService.ACTION_ABORT), actions);
        assertEquals("DFU CANCELLED", ((ArcProgress) again.findViewById(R.id.arc_progress)).getBottomText());

        // The activity waits for the service's PROGRESS_ABORTED reply before it toasts and offers
        // Try again.
        send(progress(DfuBaseService.PROGRESS_ABORTED)); // the service's answer
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals("Firmware update aborted.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, again.findViewById(R.id.tryDfuAgain).getVisibility());
    }

    @Test
    public void bluetoothTurnedOnFromTheOpeningDialogStartsTheScan() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        SimulatedBeacon b = new SimulatedBeacon(ADDRESS, "iBKS", -50);
        b.dfuMode = "nrf52";
        b.advertise();
        // DfuActivity is built with no intent here, so the beacon is handed over through the
        // static field.
        ConnectionMainActivity.dev = b.device();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false); // no scanner while Bluetooth is off
        DfuActivity a = Robolectric.buildActivity(DfuActivity.class).setup().get();
        // With Bluetooth off, the activity asks for it to be enabled through
        // startActivityForResult.
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());

        // The adapter is turned on before RESULT_OK is delivered, so the activity finds Bluetooth
        // on when it reacts.
        shadowOf(adapter).setEnabled(true); // the user accepts
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The scan that follows finds the DFU-mode beacon, and the service starts for its address.
        assertEquals(ADDRESS, shadowOf(app).getNextStartedService().getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
    }

    @Test
    public void leavingBeforeADfuDeviceIsFoundStopsTheScan() {
        // This beacon never advertises, so no DFU device is found and the scan stays open.
        ConnectionMainActivity.dev = new SimulatedBeacon(ADDRESS, "iBKS", -50).device();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ActivityController<DfuActivity> c = Robolectric.buildActivity(DfuActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Exactly one registered callback means the activity's scan is running.
        assertEquals(1, scanner.getScanCallbacks().size());
        // Going through pause, stop and destroy must remove that callback.
        c.pause().stop().destroy();
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }

    @Test
    public void notificationRebuildsScanWithDfuOnTop() {
        // Imitates a tap on the update notification, carrying its address, name and progress
        // extras.
        Intent tap = new Intent(app, NotificationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_NAME, "IBKSDFU52")
                .putExtra(DfuBaseService.EXTRA_PROGRESS, 40);
        NotificationActivity n = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();
        // the stack is read from its top
        assertEquals(DfuActivity.class.getName(), shadowOf(n).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ScanActivity.class.getName(), shadowOf(n).getNextStartedActivity().getComponent().getClassName());
        // NotificationActivity starts both screens and then finishes itself.
        assertTrue(n.isFinishing());
    }
}
