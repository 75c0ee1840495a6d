package com.obvetor.ibks_config_tool.utilities;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

/**
 * Manages a background AsyncTask that verifies we are authorized to access the service.
 */
public class AuthorizedServiceTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = AuthorizedServiceTask.class.getSimpleName();

    /**
     * This Activity might be asked to fix the problem with the authorization.
     */
    private final Activity activity;

    /**
     * This is the account name to be checked for authorization.
     */
    private final String accountName;

    /**
     * Only SCOPE_USERLOCATION selects AUTH_SCOPE; any other value, not just SCOPE_CLOUDPLATFORM,
     * falls through to AUTH_SCOPE_CLOUD_PLATFORM.
     */
    private final int scopetype;


    /**
     * Creates the AsyncTask to verify the authorization for the given account name.
     */
    public AuthorizedServiceTask(Activity activity, String name, int scopetype) {
        this.activity = activity;
        this.accountName = name;
        this.scopetype = scopetype;
    }

    /**
     * Runs on a background thread because GoogleAuthUtil.getToken blocks on the network and must
     * not be called from the main thread.
     */
    @Override
    protected Void doInBackground(Void... params) {
        Log.i(TAG, "checking authorization for " + accountName);

        // The returned token is discarded; the call only matters for whether it throws, so the
        // user can be prompted when consent is missing.
        try {
            if (scopetype == Constants.SCOPE_USERLOCATION){
                GoogleAuthUtil.getToken(activity, accountName, Constants.AUTH_SCOPE);
            } else {
                GoogleAuthUtil.getToken(activity, accountName, Constants.AUTH_SCOPE_CLOUD_PLATFORM);
            }

        } catch (UserRecoverableAuthException e) {
            // This error is recoverable so we can fix this with a user based authorization.
            Utils.handleAuthException(activity, e);

        } catch (GoogleAuthException authEx) {
            // This is likely unrecoverable.
            Log.w(TAG, "GoogleAuthException: " + authEx);

        } catch (IOException ioEx) {
            // In this case we were probably unable to reach the Google auth servers.
        }
        // Always null; the outcome shows only through side effects and the log.
        return null;


    }

}
