/*
 * Stand-in for Google Play services auth: the checked exception getToken throws when a token
 * can't be had.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException() {
        super();
    }

    public GoogleAuthException(String msg) {
        super(msg);
    }
}
