package com.nortafen.m2m.internal.data;

import android.content.Context;

import com.nortafen.geofencing.locations.IMLocationNotifier;
import com.nortafen.m2m.M2MConfig;
import com.nortafen.m2m.internal.IoUtil;
import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.State;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * A single config for the whole process, persisted as a Java-serialized file in the app cache
 * directory. Call commit after changes, or they are lost on the next refresh.
 */
public class M2MSvcConfig implements Serializable, M2MConfig
{
    private static final long serialVersionUID = 2601336582782663086L;
    
    private static final transient String TAG = "inmarket." + M2MSvcConfig.class.getSimpleName();
    
    /**
     * The file name is the class's canonical name. Renaming or moving the class changes the file,
     * so the old stored config is no longer found and defaults are written.
     */
    private static final transient String M2M_CONFIG_FILE = M2MSvcConfig.class.getCanonicalName();

    private static transient M2MSvcConfig config = null;

    /**
     * A snapshot of the values at the last successful init, or at the first write when no file
     * existed. onInitFailed rolls back to it. The snapshot is taken with includeLastInitConfig
     * false, so it never holds a snapshot of its own.
     */
    private M2MSvcConfig lastInitConfig = null;

    private String publisherId = null;

    private String publisherUserId = null;

    private boolean foreground = false;

    private boolean background = false;

    /**
     * All these timings are in seconds.
     */
    private int inStoreRangingTime = 5;

    private int sessionTime = 15;

    // Gets decision done within `decision_interval` seconds
    private int decisionInterval = 5;

    // Prevents in-store messages from ever appearing more often than `ibeacon_cooldown` seconds apart
    private int iBeaconCooldown = 60;

    // iBeacon proximity UUIDs for M2M
    private List<String> proximityUuids = new LinkedList<String>();

    // Beacons list with damping info
    private List<IBeacon> beaconsList = new LinkedList<IBeacon>();

    // Geofencing batch
    private List<CP_Location> locationsList = new LinkedList<CP_Location>();

    private String instanceId = null;

    private String instanceIdSignature = null;
    
    /**
     * 600 seconds is 10 minutes.
     */
    private int initInterval = 600; //in seconds
	
	private long server_time_offset = 0; // Server time minus local time, in milliseconds.  Zero means local time and server's are in sync.

    private int monitorSessionTime = 10;     //how long to wait to see whether we should stop monitoring
    // How long to sleep before starting the beacon registration
    private int monitorSleepInterval = 60;
    
    /**
     * The default icon is a platform drawable, so it resolves without any app resources.
     */
    private int notificationDrawableId = android.R.drawable.star_on;
    
    //Geofencing specific configuration
    private boolean geofencingEnabled = true;
    private int geofencingLocationFetchRetries = 3;
    private ArrayList<IMLocationNotifier.Reaction> geofencingLoggedReactions = new ArrayList<IMLocationNotifier.Reaction>(10);

    //Engagement specific configuration
    private boolean enableLocalPushes = true; //comms to user 2nd-parties, by default is on

    private boolean demoModeOn = false;

    private String strategyType = "original"; //TEST/TRACKING ONLY, TO SEE WHAT STRATEGY WAS USED
    
    /**
     * A fresh random value for each new object. A stored file overwrites it in copyFrom, so once
     * committed it stays the same across restarts.
     */
    private String notificationSecret = UUID.randomUUID().toString();

    public M2MSvcConfig()  {
    }

    private M2MSvcConfig(Context ctx) {
        refresh(ctx.getApplicationContext());
    }

    public static synchronized M2MSvcConfig instance(Context ctx) {
        // Only the first call builds and loads the instance. Later calls ignore the context they
        // are given.
        if(config == null) config = new M2MSvcConfig(ctx.getApplicationContext());
        return config;
    }

    /**
     * Re-reads current config from file.
     * If no stored config exists, the current one is written out.
     */
    public M2MSvcConfig refresh(Context ctx) {
        // This locks the class object, the same monitor as the static synchronized instance(), so
        // loading, saving and first creation never overlap.
        synchronized(M2MSvcConfig.class) {
            File configFile = getConfigFile(ctx.getApplicationContext());
            M2MSvcConfig config = null;
            if(configFile.exists()) {
                // copyFrom ignores null, so a null result falls through to the default branch
                // below.
                config = (M2MSvcConfig)IoUtil.deserializeObject(configFile);
                copyFrom(config, true);
            }
            // When nothing is stored, the init-interval state is reset, the current defaults
            // become the rollback snapshot, and they are written out so the next refresh finds a
            // file.
            if(config == null) {
                State.resetInitInterval(ctx.getApplicationContext());
                lastInitConfig = new M2MSvcConfig();
                lastInitConfig.copyFrom(this, false);
                commit(ctx.getApplicationContext());
            }
            return this;
        }
    }

    /**
     * Writes this out as a serialized
     * object.
     */
    public M2MSvcConfig commit(Context ctx) {
        synchronized(M2MSvcConfig.class) {
            File configFile = getConfigFile(ctx.getApplicationContext());
            IoUtil.serializeObject(configFile, this);
            return this;
        }
    }

    /**
     * The lists are refilled in place with the same element objects, so the beacons and locations
     * are shared with the source rather than copied. The logged reactions are replaced only when
     * the source list is non-null.
     */
    private void copyFrom(M2MSvcConfig config, boolean includeLastInitConfig) {
        if(config != null) {
            foreground = config.foreground;
            background = config.background;
            notificationSecret = config.notificationSecret;
            inStoreRangingTime = config.inStoreRangingTime;
            sessionTime = config.sessionTime;
            decisionInterval = config.decisionInterval;
            iBeaconCooldown = config.iBeaconCooldown;
            // The null checks cover lists, here or in the source, that were set to null through
            // the setters.
            if(proximityUuids == null) proximityUuids = new LinkedList<String>();
            proximityUuids.clear();
            if(config.proximityUuids != null) proximityUuids.addAll(config.proximityUuids);
            if(beaconsList == null) beaconsList = new LinkedList<IBeacon>();
            beaconsList.clear();
            if(config.beaconsList != null) beaconsList.addAll(config.beaconsList);
            if(locationsList == null) locationsList = new LinkedList<CP_Location>();
            locationsList.clear();
            if(config.locationsList != null) locationsList.addAll(config.locationsList);
            instanceId = config.instanceId;
            instanceIdSignature = config.instanceIdSignature;
            monitorSessionTime = config.monitorSessionTime;
            monitorSleepInterval = config.monitorSleepInterval;
            notificationDrawableId = config.notificationDrawableId;
            geofencingEnabled = config.geofencingEnabled;
            enableLocalPushes = config.enableLocalPushes;
            if(config.geofencingLoggedReactions != null) {
                geofencingLoggedReactions = new ArrayList<IMLocationNotifier.Reaction>();
                geofencingLoggedReactions.addAll(config.geofencingLoggedReactions);
            }
            demoModeOn = config.demoModeOn;
            initInterval = config.initInterval;
            server_time_offset = config.server_time_offset;
            geofencingLocationFetchRetries = config.geofencingLocationFetchRetries;
            publisherId = config.publisherId;
            publisherUserId = config.publisherUserId;
            // False when taking a snapshot, so the snapshot chain stays one level deep.
            if(includeLastInitConfig) lastInitConfig = config.lastInitConfig;
            strategyType = config.strategyType;
        }
    }

     // Accessors //

    /**
     * Sets the interval until the next INIT call.
     * NOTE: Does not change the timers.  Only change
     * what the next interval will be set to in the automatic timers.
     * @param initInterval
     */
    public void setInitInterval(int initInterval) {
        this.initInterval = initInterval;
    }

    /**
     * Gets the INIT interval, in seconds.
     * @return INIT interval in seconds.
     */
    public int getInitInterval() {
        return initInterval;
    }

    /**
     * Whether to monitor in foreground.
     * 
     * @return <code>true</code> to monitor in foreground, or <code>false</code> to
     *         monitor in background/not at all.
     */
    public boolean monitorInForeground()
    {
        return foreground;
    }

    /**
     * Sets whether to monitor in foreground.
     * 
     * @param foreground
     *            <code>true</code> to monitor in foreground, or <code>false</code>
     *            to monitor in background/not at all.
     */
    public M2MSvcConfig setForeground(boolean foreground)
    {
        this.foreground = foreground;
        return this;
    }

    /**
     * Whether to monitor in background when in-store ranging is true
     * 
     * @return <code>true</code> to monitor in background, or <code>false</code> to not
     *         monitor.
     */
    public boolean monitorInBackground()
    {
        return background;
    }

    /**
     * Sets whether to monitor in background.
     * 
     * @param background
     *            <code>true</code> to monitor in background, or <code>false</code> to
     *            not monitor.
     */
    public M2MSvcConfig setBackground(boolean background)
    {
        this.background = background;
        return this;
    }

    /**
     * Length in seconds of Beacon session (how long the Beacon
     * session thread operates on the Beacon scanes).
     * 
     * @return Length of beacon session.
     */
    public int getSessionTime()
    {
        return sessionTime;
    }

    /**
     * Sets length of beacon session in seconds.
     * 
     * @param sessionTime Length of beacon session in seconds.
     * @return Current M2MSvcConfig object.
     */
    public M2MSvcConfig setSessionTime(int sessionTime)
    {
        this.sessionTime = sessionTime;
        return this;
    }

    /**
     * Length in seconds of each decision-loop.
     * Determines how long the loop that checks the buffer of collected BLE
     * Beacons has to be run before ensuing that it runs at least once, at the
     * indicated interval.
     * 
     * @return Length of each decision-loop in seconds.
     */
    public int getDecisionInterval()
    {
        return decisionInterval;
    }

    /**
     * Sets decision-loop length in seconds.
     * 
     * @param decisionInterval
     *            decision-loop length in seconds.
     * @return Current M2MSvcConfig object.
     */
    public M2MSvcConfig setDecisionInterval(int decisionInterval)
    {
        this.decisionInterval = decisionInterval;
        return this;
    }

    /**
     * Length of lockout time in seconds before a visit to the same beacon can
     * reoccur.  Prevents in-store messages from ever appearing more often than
     * this time.
     * 
     * @return Time in seconds.
     */
    public int getIBeaconCooldown()
    {
        return iBeaconCooldown;
    }

    /**
     * Sets the length in seconds of the beacon cooldown
     * time.
     * 
     * @param iBeaconCooldown
     *            New length of beacon cooldown time in seconds.
     * @return Current M2MSvcConfig object.
     */
    public M2MSvcConfig setIBeaconCooldown(int iBeaconCooldown)
    {
        this.iBeaconCooldown = iBeaconCooldown;
        return this;
    }

    /**
     * Proximity UUIDs for M2M.
     * 
     * @return List of M2M proximity UUIDs.
     */
    public List<String> getProximityUuids()
    {
        // Returns the live list. Changes made through it are stored on the next commit.
        return proximityUuids;
    }

    /**
     * Sets the proximity UUIDs for M2M.
     * 
     * @param proximityUuids
     *            Proximity UUIDs for M2M.
     * @return Current M2MSvcConfig object.
     */
    public M2MSvcConfig setProximityUuids(List<String> proximityUuids)
    {
        // Stores the given reference, not a copy. copyFrom replaces a null list with an empty one.
        this.proximityUuids = proximityUuids;
        return this;
    }

    /**
     * Gets the instance id of registration.
     * 
     * @return Instance id of registration
     */
    public String getInstanceId()
    {
        return instanceId;
    }

    /**
     * Sets instance id of registration.
     * 
     * @param instanceId
     *            New instance id.
     * @return Current M2MSvcConfig object.
     */
    public M2MSvcConfig setInstanceId(String instanceId)
    {
        this.instanceId = instanceId;
        return this;
    }

    /**
     * Digital signature of the instance id.
     * 
     * @return Current instance id signature.
     */
    public String getInstanceIdSignature()
    {
        return instanceIdSignature;
    }

    /**
     * Sets a new instance id signature.
     * 
     * @param instanceIdSignature
     *            New instance id signature.
     * @return Current M2MSvcConfig instance.
     */
    public M2MSvcConfig setInstanceIdSignature(String instanceIdSignature)
    {
        this.instanceIdSignature = instanceIdSignature;
        return this;
    }

    /**
     * How long to wait to see whether monitoring should stop.
     * @return Monitor session time in seconds.
     */
    public int getMonitorSessionTime() {
        return monitorSessionTime;
    }

    /**
     * Sets how long to wait to see whether monitoring should stop.
     * @param monitorSessionTime Monitor session time in seconds.
     */
    public void setMonitorSessionTime(int monitorSessionTime) {
        this.monitorSessionTime = monitorSessionTime;
    }

    /**
     * How long to sleep before starting the beacon registration and detection, used only if background monitoring is disable
     * @return Amount of seconds to sleep before start BLE detection
     */
    public int getMonitorSleepInterval() {
        return monitorSleepInterval;
    }

    /**
     * Sets the amount of seconds the BLE detection should wait to start monitoring
     * @param monitorSleepInterval Amount of seconds to sleep
     */
    public void setMonitorSleepInterval(int monitorSleepInterval) {
        this.monitorSleepInterval = monitorSleepInterval;
    }

    public int getGeofenceLocRefreshRetries() {
    	return geofencingLocationFetchRetries;
    }

    public void setGeofenceLocRefreshRetries(int geofence_loc_refresh_retries) {
    	geofencingLocationFetchRetries = geofence_loc_refresh_retries;
    }

    /**
     * Android drawable ID for creating a custom push notification icon
     */
	public int getNotificationDrawableId() {
		return notificationDrawableId;
	}

	/**
	 * Set the Android Drawable ID resource for the push notification icon
	 * @param notificationDrawableId
	 */
	public void setNotificationDrawableId(int notificationDrawableId) {
		this.notificationDrawableId = notificationDrawableId;
	}

	/**
     * User opted-in app flag for Geofencing context
     */
    @Override
	public boolean isOptedInForGeofencing() {
		return geofencingEnabled;
	}

    /**
     * This method is used to specify in geofencing is enabled (true)
     * or disabled (false).
     * @param geofencingEnabled <code>true</code> for geofencing
     * functionality to be enabled, or <code>false</code> otherwise.
     */
	public void setOptInForGeofencing(boolean geofencingEnabled) {
		this.geofencingEnabled = geofencingEnabled;
	}

    /**
     * User opted-in app flag for push notification display
     */
    @Override
	public boolean isOptedInForPush() {
		return enableLocalPushes;
	}

    /**
     * Enable Push notifications if argument is a boolean true.
     * @param enableLocalPushes <code>true</code> if push notifications have to be on.
     */
	public void setOptInForPush(boolean enableLocalPushes) {
		this.enableLocalPushes = enableLocalPushes;
	}

    /**
     * Whether demo mode is on (true) or off (false).
     */
    @Override
	public boolean isDemoModeOn() {
		return demoModeOn;
	}

    /**
     * Set the setting of demo mode.
     * @param demoModeOn is <code>true</code> when on, <code>false</code> when off.
     */
	public void setDemoModeOn(boolean demoModeOn) {
		this.demoModeOn = demoModeOn;
	}

    /**
     * Set your user's ID for tying user-profiles across platforms.  An opaque blob.
     * @param userId string value that represents our publisher user
     */
    public void setPublisherUserId(String userId) {
    	this.publisherUserId = userId;
    }

    /**
     * Get your user's ID for tying user-profiles across platforms.  An opaque blob
     * @return the publisher user ID
     */
    public String getPublisherUserId() {
    	return publisherUserId;
    }

	/**
	 * Gets the publisher ID that is sent in the init call.
	 * @return the publisher ID
	 */
	public String getPublisherId() {
		return publisherId;
	}

	/**
	 * Sets the publisher ID that is sent in the init call.
	 */
	public void setPublisherId(String publisherId) {
		this.publisherId = publisherId;
	}

    public void onInitSuccess(Context ctx) {
        // A fresh snapshot of the values that just worked. Committing it lets the rollback survive
        // a restart.
        lastInitConfig = new M2MSvcConfig();
        lastInitConfig.copyFrom(this, false);
        commit(ctx.getApplicationContext());
    }

    public void onInitFailed(Context ctx) {
        // If no snapshot exists, copyFrom does nothing and the current values are simply written
        // back.
        copyFrom(lastInitConfig, false);
        commit(ctx);
    }

	public ArrayList<IMLocationNotifier.Reaction> getGeofencingLoggedReactions() {
		return geofencingLoggedReactions;
	}

	/**
	 * Sets the geofence reaction types to output to the logs
	 * @param geofencingLoggedReactions input string of comma separated {@link IMLocationNotifier.Reaction} names
	 */
	public void setGeofencingLoggedReactions(String geofencingLoggedReactions) {
		ArrayList<IMLocationNotifier.Reaction> reactions = new ArrayList<IMLocationNotifier.Reaction>();
		// Each token is trimmed and upper-cased before valueOf. Unknown names are logged and
		// dropped. An empty string yields one empty token, which is rejected, so the result is an
		// empty list. A null argument throws.
		String[] tokens = geofencingLoggedReactions.split(",");
		for(String token : tokens) {
			String name = (token.trim()).toUpperCase();
			try {
				IMLocationNotifier.Reaction reaction = IMLocationNotifier.Reaction.valueOf(name);
				reactions.add(reaction);
			} catch(Exception e) {
				Log.w(TAG, "The reaction type " + name + " is not known");
			}
		}
		// Replaces the whole list; earlier entries are not kept.
		setGeofencingLoggedReactions(reactions);
	}

	public void setGeofencingLoggedReactions(ArrayList<IMLocationNotifier.Reaction> geofencingLoggedReactions) {
		this.geofencingLoggedReactions = geofencingLoggedReactions;
	}

	public long getServer_time_offset() {
		return server_time_offset;
	}

	public void setServer_time_offset(long server_time_offset) {
		this.server_time_offset = server_time_offset;
	}


    public String getStrategyType() {
        return strategyType;
    }

    public void setStrategyType(String strategyType) {
        this.strategyType = strategyType;
    }


    public List<IBeacon> getBeaconsList() {
        return beaconsList;
    }

    public void setBeaconsList(List<IBeacon> beaconsList) {
        this.beaconsList = beaconsList;
    }

    public List<CP_Location> getLocationsList() {
        return locationsList;
    }

    public void setLocationsList(List<CP_Location> locationsList) {
        this.locationsList = locationsList;
    }

    public int getInStoreRangingTime() {
        return inStoreRangingTime;
    }

    public void setInStoreRangingTime(int rangingTime) {
        this.inStoreRangingTime = rangingTime;
    }

    /**
     * There is no setter. The value comes only from construction or from the stored file.
     */
    public String getNotificationSecret() {
        return notificationSecret;
    }

    // Internal // 

    private File getConfigFile(Context ctx) {
        Context appCtx = ctx.getApplicationContext();
        File dir = appCtx.getCacheDir();
        // Android may delete cache files when storage runs low. refresh then finds no file and
        // writes defaults.
        return new File(dir, M2M_CONFIG_FILE);
    }
}
