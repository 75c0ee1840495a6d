/*
 * Shared steps of the UI tests: waiting by polling, reaching an overview from a list tap, entering
 * config screens, unlocking, and confirming that a connection closed. waitFor is the core step: it
 * idles Robolectric's main looper and sleeps between checks, so the app's real worker threads can
 * make progress. tapInList, open, overview and waitOverview build on each other in that order.
 * closed and noWriteWaitLeft read and write ConnectionMainActivity's static fields, which tests
 * share across activity instances.
 */
package com.obvetor.ibks_config_tool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvetor.ibks_config_tool.connection.ConnectionMainActivity;
import com.obvetor.ibks_config_tool.stubs.SimulatedBeacon;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * Steps the UI tests share (not a test): waiting for the app's worker threads, and reaching a
 * beacon's overview the way a user does, from its row in the scan list.
 */
public final class Flow {

    private Flow() {
    }

    /** Runs the main looper (and sleeps) until cond holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier cond) {
        waitFor(what, cond, 20000);
    }

    public static void waitFor(String what, BooleanSupplier cond, long ms) {
        // The deadline uses wall-clock time because the worker threads run in real time. The
        // condition is checked after each idle, so work those threads posted to the looper counts.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                // The short sleep lets worker threads run between idles; a 20000 ms limit allows
                // at most about a thousand rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The beacon advertises, ScanActivity starts and lists it, the user taps its row: the intent started. */
    public static Intent tapInList(SimulatedBeacon b) {
        b.advertise();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        final RecyclerView list = scan.findViewById(R.id.recyclerView);
        waitFor("row of " + b.address, () -> row(list, b.address) != null);
        row(list, b.address).performClick();
        Intent i;
        // Skips other started activities until it finds the overview's intent; returns null if
        // none was started.
        do {
            i = shadowOf(scan).getNextStartedActivity();
        } while (i != null && !i.getComponent().getClassName().equals(ConnectionMainActivity.class.getName()));
        return i;
    }

    /** The overview screen started from the list tap; it connects to the beacon. */
    public static ConnectionMainActivity open(SimulatedBeacon b) {
        return Robolectric.buildActivity(ConnectionMainActivity.class, tapInList(b)).setup().get();
    }

    /** Opens the overview of an unlocked beacon and waits until all its slots are read and shown. */
    public static ConnectionMainActivity overview(SimulatedBeacon b) {
        return waitOverview(open(b));
    }

    /** Waits until the overview shows what the beacon holds (its slots are all read). */
    public static ConnectionMainActivity waitOverview(ConnectionMainActivity a) {
        // Uses a longer 30 s limit. The Eddystone text starting with SLOT 1 marks that all slots
        // were read.
        waitFor("overview", () -> text(a, R.id.eddDesc).startsWith("SLOT 1"), 30000);
        return a;
    }

    /**
     * Waits until the overview is closed and the app has handled the link loss, so that a new
     * connection (ConnectionMainActivity built again from the list tap's intent) can start.
     */
    public static void closed(ConnectionMainActivity a) {
        // Both must hold: the activity is finishing and the static isConnected flag is cleared.
        // The flag is read by reflection.
        waitFor("connection closed", () -> a.isFinishing()
                && !(Boolean) ReflectionHelpers.getStaticField(ConnectionMainActivity.class, "isConnected"));
    }

    /**
     * After a closed connection: no worker thread still waits for a write's completion, so a later
     * write's writeOK is left to the thread that waits for it.
     */
    public static void noWriteWaitLeft() throws InterruptedException {
        // Sets writeOK after a pause, then checks that it is still set 200 ms later. A thread
        // still waiting would take the flag and reset it, which fails the check. The flag is
        // cleared afterwards, so later code starts with false.
        Thread.sleep(200);
        ConnectionMainActivity.writeOK = true;
        Thread.sleep(200);
        boolean left = ConnectionMainActivity.writeOK;
        ConnectionMainActivity.writeOK = false;
        if (!left) throw new AssertionError("a worker thread still waited for a write and took its completion");
    }

    /** Expands a section of the overview and taps its area: the config screen it starts, built. */
    public static <T extends Activity> T enter(ConnectionMainActivity a, int header, int area, Class<T> cls) {
        a.findViewById(header).performClick();
        a.findViewById(area).performClick();
        Intent i;
        do {
            i = shadowOf(a).getNextStartedActivity();
        } while (i != null && !i.getComponent().getClassName().equals(cls.getName()));
        // Null means the section tap started no activity of the requested class.
        if (i == null) throw new AssertionError(cls.getSimpleName() + " not started");
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** Types a key into the unlock dialog (when it shows) and taps Unlock; returns that dialog. */
    public static Dialog unlock(String key) {
        // The dialog can appear only after the connection is made, so the test waits for it first.
        waitFor("unlock dialog", () -> dialogWith(R.id.unlockBtn) != null);
        Dialog d = dialogWith(R.id.unlockBtn);
        ((EditText) d.findViewById(R.id.actual_key_et)).setText(key);
        d.findViewById(R.id.unlockBtn).performClick();
        return d;
    }

    /** The showing dialog that holds this view id, or null. */
    public static Dialog dialogWith(int viewId) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked, so an older dialog beneath it is never returned.
        return d != null && d.isShowing() && d.findViewById(viewId) != null ? d : null;
    }

    public static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View row(RecyclerView list, String address) {
        // Measures and lays out the list at a fixed 1080x1920, so RecyclerView creates its child
        // rows without a real window.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            TextView t = v.findViewById(R.id.devAddress);
            if (t != null && address.equals(t.getText().toString())) return v;
        }
        return null;
    }
}
