/* Stand-in for the Capptain SDK's CapptainConfiguration: the settings handed to the agent. */
package com.evriza.capptain;

public class CapptainConfiguration {

    private String mAppId;

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public String getAppId() {
        return mAppId;
    }
}
