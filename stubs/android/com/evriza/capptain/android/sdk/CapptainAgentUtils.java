/* Stand-in for the Capptain SDK's CapptainAgentUtils. */
package com.evriza.capptain.android.sdk;

import android.content.Context;

public final class CapptainAgentUtils {

    private CapptainAgentUtils() {
    }

    /**
     * The stand-in agent runs inside the app's own process and starts no process of its own.
     */
    public static boolean isInDedicatedCapptainProcess(Context context) {
        return false;
    }
}
