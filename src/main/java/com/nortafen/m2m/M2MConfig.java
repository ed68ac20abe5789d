package com.nortafen.m2m;

/**
 * The SDK's configuration as the publisher sees it (M2MBeaconMonitor.getConfig and the service callback).
 */
public interface M2MConfig {

    boolean isOptedInForGeofencing();

    boolean isOptedInForPush();

    boolean isDemoModeOn();
}
