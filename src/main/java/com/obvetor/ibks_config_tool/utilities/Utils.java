/*
 * Static helpers: one hands a recoverable Play Services authorization error to the user on the UI
 * thread, and the others convert between hex strings, byte arrays and base64. Hex work is
 * delegated to ConnectionMainActivity and base64 work to Android's Base64.
 */
package com.obvetor.ibks_config_tool.utilities;

import android.app.Activity;
import android.util.Base64;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.obvetor.ibks_config_tool.connection.ConnectionMainActivity;

/**
 * Static helpers for the authorization flow and for hex / base64 conversions.
 */
public class Utils {

    /**
     * The private constructor means the class is never instantiated and only its static methods
     * are used.
     */
    private Utils() {
    }

    /**
     * Lets the user fix the authorization problem. May be called off the UI thread.
     */
    public static void handleAuthException(final Activity activity, final UserRecoverableAuthException e) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The result comes back to this activity's onActivityResult under this request
                // code.
                activity.startActivityForResult(e.getIntent(), Constants.REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
            }
        });
    }

    /**
     * Two lowercase hex digits per byte.
     */
    public static String toHexString(byte[] bytes) {
        return ConnectionMainActivity.byteArrayToHex(bytes);
    }

    /**
     * Hex string (either case) to bytes.
     */
    public static byte[] toByteArray(String hexString) {
        return ConnectionMainActivity.hexStringToByteArray(hexString);
    }

    public static String base64Encode(byte[] b) {
        // NO_WRAP leaves out line breaks, so the result is always a single line.
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    /**
     * Takes a hex string: its bytes are encoded, not its characters.
     */
    public static String base64Encode(String hexString) {
        return base64Encode(toByteArray(hexString));
    }

    public static byte[] base64Decode(String s) {
        return Base64.decode(s, Base64.DEFAULT);
    }

}
