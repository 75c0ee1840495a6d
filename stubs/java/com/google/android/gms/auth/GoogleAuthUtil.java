/*
 * Stand-in for Google Play services auth (com.google.android.gms:play-services-auth), which is not
 * available to this build: getToken hands out a token naming the account and the scope, which the
 * registry stand-in reads back. No network; consent is missing only while a test sets
 * consentMissing.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /**
     * While true, the user has not granted the scope yet: getToken throws
     * UserRecoverableAuthException, whose intent stands for the consent screen.
     */
    public static volatile boolean consentMissing;

    /**
     * Returns "stub." + base64url(accountName + " " + scope). A null or empty account fails.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("No account");
        }
        if (consentMissing) {
            throw new UserRecoverableAuthException("NeedPermission",
                    new Intent("com.google.android.gms.auth.stub.CONSENT").putExtra("authAccount", accountName));
        }
        byte[] data = (accountName + " " + scope).getBytes("UTF-8");
        return "stub." + Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
