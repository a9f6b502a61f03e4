/* Stand-in for Google Play services' ConnectionResult: the status codes the app compares against. */
package com.google.android.gms.common;

public final class ConnectionResult {

    /** Google Play services are present and usable. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
