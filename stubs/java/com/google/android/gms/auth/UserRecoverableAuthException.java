/*
 * Stand-in for Google Play services auth: the exception whose intent lets the user fix the
 * problem (e.g. grant consent). The sign-in stand-in throws it only while consentMissing is set.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent mIntent;

    public UserRecoverableAuthException(String msg, Intent intent) {
        super(msg);
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent == null ? null : new Intent(mIntent);
    }
}
