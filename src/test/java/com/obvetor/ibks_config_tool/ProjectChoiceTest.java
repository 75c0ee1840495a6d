/*
 * Checks the account and project choice in the scan screen against a local registry stub that
 * holds two projects for one account and one project for another. Each test opens the account
 * chooser from the menu and answers it with a picked account name. It then waits for either the
 * project list dialog or a recovery request. Background replies reach the UI through the main
 * looper, so the helpers idle it while polling. The stub's static consent flag is shared state and
 * is reset after every test.
 */
package com.obvetor.ibks_config_tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.obvetor.ibks_config_tool.main_fragments.ConfigurationFragment;
import com.obvetor.ibks_config_tool.stubs.RegistryServer;
import com.obvetor.ibks_config_tool.utilities.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** J3: choose an account in the ScanActivity menu, then one of its registry projects. */
@RunWith(RobolectricTestRunner.class)
public class ProjectChoiceTest {
    /**
     * Started in setUp and stopped in tearDown, so each test gets a fresh set of projects.
     */
    private RegistryServer registry;
    private ScanActivity activity;

    @Before
    public void setUp() throws Exception {
        registry = new RegistryServer();
        registry.addProject("ann@example.com", "ann-home", "Home");
        registry.addProject("ann@example.com", "ann-shop", "Shop");
        registry.addProject("bob@example.com", "bob-shop", "Bob's shop");
        // Done before the activity is built, so the activity talks to this stub from its start.
        registry.useFor(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The static flag outlives the test, so it is cleared here even when a test fails before
        // clearing it itself.
        GoogleAuthUtil.consentMissing = false;
        registry.stop();
    }

    private void chooseAccount(String name) throws InterruptedException {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_account));
        // The account chooser answers with the account the user picked.
        IntentForResult chooser = await(Constants.REQUEST_CODE_PICK_ACCOUNT);
        // The chosen name comes back as the chooser's result, and the app's reaction to it is what
        // the tests then wait on.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name));
    }

    @Test
    public void choosingAProjectShowsItAndStoresItsId() throws Exception {
        chooseAccount("ann@example.com");
        ListView list = awaitProjects().getListView();
        // Only this account's two projects are listed. Position 1 is the second one added, Shop,
        // whose id ann-shop must be stored under projectId.
        assertEquals(2, list.getCount());
        list.performItemClick(null, 1, 1);
        // The click's effects are posted, so the main looper is idled before the label and
        // preference are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Project: Shop", ConfigurationFragment.projectTV.getText().toString());
        assertEquals("ann-shop", PreferenceManager.getDefaultSharedPreferences(activity).getString("projectId", null));
    }

    @Test
    public void anotherAccountDropsTheLastAccountsProject() throws Exception {
        chooseAccount("ann@example.com");
        awaitProjects().getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // This account owns no projects, so no list is awaited. Choosing it must reset the label
        // and remove the stored id of the previous account's project.
        chooseAccount("carl@example.com");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Project: No project selected", ConfigurationFragment.projectTV.getText().toString());
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("projectId", null));
    }

    @Test
    public void missingConsentIsAskedForAndThenTheProjectsAreListed() throws Exception {
        GoogleAuthUtil.consentMissing = true;
        chooseAccount("ann@example.com");
        // With the flag set, the app asks for consent through an activity started with the
        // recovery request code. The flag is cleared before answering, so the retried lookup
        // succeeds and lists both projects.
        IntentForResult consent = await(Constants.REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
        GoogleAuthUtil.consentMissing = false;
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertEquals(2, awaitProjects().getListView().getCount());
    }

    /**
     * Polls for up to five seconds and idles the main looper on each pass. Started-for-result
     * activities with another request code are taken off the queue and skipped without sleeping. A
     * timeout fails with the awaited code.
     */
    private IntentForResult await(int requestCode) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next == null) {
                Thread.sleep(20);
            } else if (next.requestCode == requestCode) {
                return next;
            }
        }
        throw new AssertionError("no activity started for request " + requestCode);
    }

    private AlertDialog awaitProjects() throws InterruptedException {
        // Same five-second poll, sleeping 20 ms after each pass. Only a showing androidx
        // AlertDialog ends the wait; a dialog of another class does not.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no project list shown");
    }
}
