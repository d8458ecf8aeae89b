// Stand-in for the outside Blackboard mobile shared SDK (com.blackboard.mobile.shared),
// written for this project (not the SDK's real code). Only records that the SDK was started.
package com.blackboard.mobile.shared.service;

public class CESharedLifeCycleService {

    private static volatile boolean sInitialized;

    public void initSDK() {
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
