/*
 * Helper steps shared by the registration tests. The Project rule starts the registry stub with
 * one project and stores that account and project in the default preferences before any activity
 * starts. The app therefore sees a chosen project without going through the menu. The other
 * helpers work on one ConnectionMainActivity controller: they open a config screen from the
 * overview, check or tick its register box, and go back. Finally they save through the warning
 * dialog and wait for the result dialog.
 */
package com.obvetor.ibks_config_tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.obvetor.ibks_config_tool.connection.ConnectionMainActivity;
import com.obvetor.ibks_config_tool.stubs.RegistryServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Steps the registration tests share (not a test): a chosen project, the config screens opened
 * from the overview, and the overview's back icon with "Save & disconnect".
 */
final class Registry {
    /**
     * The account that owns PROJECT in the stub.
     */
    static final String ACCOUNT = "ann@example.com";
    static final String PROJECT = "ann-home";

    private Registry() {
    }

    /** The registry with the user's project, chosen before the app starts (no menu); stopped after the test. */
    static class Project extends ExternalResource {
        RegistryServer server;

        @Override
        protected void before() throws Exception {
            server = new RegistryServer();
            server.addProject(ACCOUNT, PROJECT, "Home");
            // commit writes synchronously, so the stored choice is in place before the app reads
            // it.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("accountName", ACCOUNT).putString("projectId", PROJECT)
                    .putString("projectName", "Home").commit();
            server.useFor(RuntimeEnvironment.getApplication());
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /**
     * A connection from the list tap's intent, its overview shown, kept with its controller. A
     * beacon relocks when the app disconnects, so a later connection is unlocked with its key.
     */
    static ActivityController<ConnectionMainActivity> connect(Intent tap, String key) {
        ActivityController<ConnectionMainActivity> c =
                Robolectric.buildActivity(ConnectionMainActivity.class, tap).setup();
        // A null key skips the unlock, for beacons created without a lock.
        if (key != null) Flow.unlock(key);
        Flow.waitOverview(c.get());
        return c;
    }

    /** Waits until the screen's register box shows this text; returns the box. */
    private static CheckBox box(Activity screen, int boxId, String text) {
        final CheckBox box = screen.findViewById(boxId);
        // Waiting on the exact label, which can carry a registry status in parentheses, means the
        // box's state is checked only after that label is showing.
        Flow.waitFor(text, () -> box.getText().toString().equals(text));
        return box;
    }

    /** Opens a config screen from the overview; its register box shows text, enabled and unticked; ticks it; back. */
    static void tick(ActivityController<ConnectionMainActivity> c, int header, int area,
                     Class<? extends Activity> cls, int boxId, String text) {
        Activity s = Flow.enter(c.get(), header, area, cls);
        CheckBox box = box(s, boxId, text);
        // The text is the assertion message, so a failure names the box.
        assertTrue(text, box.isEnabled());
        assertFalse(text, box.isChecked());
        box.performClick();
        back(c, s);
    }

    /** Opens a config screen from the overview: its register box shows text, disabled, ticked or not; back. */
    static void shows(ActivityController<ConnectionMainActivity> c, int header, int area,
                      Class<? extends Activity> cls, int boxId, String text, boolean ticked) {
        Activity s = Flow.enter(c.get(), header, area, cls);
        CheckBox box = box(s, boxId, text);
        assertFalse(text, box.isEnabled());
        assertEquals(text, ticked, box.isChecked());
        back(c, s);
    }

    /** The config screen's back icon closes it and the overview comes back. */
    static void back(ActivityController<ConnectionMainActivity> c, Activity screen) {
        screen.findViewById(R.id.actionBarBackIcon).performClick();
        assertTrue(screen.isFinishing());
        // The screen finishes, but Robolectric does not resume the overview on its own. Pausing
        // and resuming the controller runs its resume code.
        c.pause().resume();
    }

    /** Overview back icon, "Save & disconnect"; returns the result dialog once it shows. */
    static AlertDialog saveAndDisconnect(ActivityController<ConnectionMainActivity> c) {
        c.get().findViewById(R.id.actionBarBackIcon).performClick();
        final AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warning!", title(warning));
        // The positive button is Save & disconnect. The wait is given its own limit of 40000
        // because it spans the beacon writes and the registration.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flow.waitFor("save result", () -> result(warning) != null, 40000);
        // Called again after the wait, and returns the same dialog the wait found.
        return result(warning);
    }

    /** The latest showing alert after the given one that is not the progress dialog, or null. */
    private static AlertDialog result(AlertDialog after) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is itself an AlertDialog, so it is excluded explicitly; the warning is
        // excluded by identity.
        return d != after && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
    }

    static String title(AlertDialog d) {
        // String.valueOf turns a missing title into "null" instead of throwing.
        return String.valueOf(shadowOf(d).getTitle());
    }
}
