package com.nortafen.m2m;

/**
 * Callback interface to be notified with M2M service startup status.
 *
 */
public interface M2MServiceCallback
{
    /** Successful start of M2M service. */
    public static final int SUCCESS = 1;
    /** ERROR: Generic Server error. */
    public static final int ERR_GENERICSERVER = -1;
    /** ERROR: Generic HTTP error. */
    public static final int ERR_GENERICHTTP = -2;
    /** ERROR: Bluetooth LE is unavailable. */
    public static final int ERR_BLEUNAVAILABLE = -3;
    
    /**
     * Google Play Services is not installed, up-to-date, or enabled.
     */
    public static final int ERR_GOOGLEPLAYSERVICES = -50;
    
    /**
     * Callback method for notifying the publisher of the service startup status.
     * 
     * @param config
     *            the M2MConfig instance
     * @param result
     *            the result code in the range of M2MServiceCallback.SUCCESS and M2MServiceCallback.ERROR_XXX
     * @param message
     *            the user readable message - only present in failure codes.
     */
    public void onM2MServiceConfig(M2MConfig config, int result, String message);

}
