package com.nortafen.geofencing.locations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.nortafen.geofencing.Config;
import com.nortafen.geofencing.Constants;
import com.nortafen.geofencing.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Main implementation of Geofencing service. Handles receiving location notifications,
 * comparing to existing geofences, and then broadcasting intended results. Also handles
 * the 'Geofencing State Machine' that changes from low fix intervals to high fix intervals
 * When necessary.
 * 
 */
public class IMLocationNotifier implements IMLocationChangeListener {
	/**
	 * Reaction enum to notify all
	 * 	- high level reactions that will
	 *    be sent to client
	 */
	public enum Reaction {
		NONE, // Default state
		STOPPED_MOVING, // might have stopped near notification (based on mode)
		RESUMED_MOVING, // At least an N meter threshold that got beyond noise above
		DECREASE_ALERT, // alert level dropped a state
		INCREASE_ALERT, // stopped or increasingly approaching coupon
		NOTIFICATION,   // causing notification
		DISMISSED		// We have been here for a bit...
	};
	
	/**
	 * Status used for internal state tracking. Not
	 * broadcast to client. 
	 */
	public enum Status {
		LOW_ALERT,
		HIGH_ALERT
	};
	
	/** Convenience string for logging **/
	private static String LOG_TAG = IMLocationNotifier.class.getSimpleName();
	
	/** BroadcastReceiver instantiation. Handles valid intent/cache request locations **/
	public static BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
	    public void onReceive(Context context, Intent intent) {
	        Log.d("BROADCASTS", String.format("IMLocationNotifier$BroadcastReceiver::onReceive() - receiving action %s, for package %s", 
	        	    intent.getAction(), intent.getPackage()));
			if (context.getPackageName().equals(intent.getPackage())) {
				if (Util.validateIntentSignature(context, intent)) {
					
					if (intent.getAction().equals(Constants.LOCATIONS_PURGE_ACTION)) {
						IMLocationNotifier.purgeLocations(context);
					}
					else if (intent.getAction().equals(Constants.LOCATIONS_REQUEST_ACTION)) {
						String sendingPackageName = intent.getStringExtra("PACKAGE_NAME");
						Log.d("PKG_DIAG", String.format("IMLocationNotifier %s receiving from %s", context.getPackageName(), sendingPackageName));
						
						boolean purge = intent.getBooleanExtra(Constants.LOCATIONS_PURGE_ACTION, true);
						if (purge) {
							IMLocationNotifier.purgeLocations(context);
						}
						byte[] extra = intent.getByteArrayExtra(Constants.LOCATIONS_REQUEST_EXTRA);
						@SuppressWarnings("unchecked")
						List<IMLocation> locations = (List<IMLocation>)Util.deserializeObject(extra);
						if (locations != null) {
							IMLocationNotifier.addLocations(context, locations);
							Log.v(LOG_TAG, "LOCATIONS_REQUEST_ACTION RECEIVED with Extra" + extra);
						}
					}
				}
				else {
					Log.e(LOG_TAG, "Unable to validate intent signature");
				}
			}
			else {
				Log.w(LOG_TAG, String.format("Intent received did not match %s", context.getPackageName()));
			}
			
	    }
	};

	/** Record whether on wifi/network or not **/
	public static boolean NETWORK_ON = false;
	
	/** last geofences on network **/
	private static ArrayList<IMLocation> lastNetworkRequestedBatch = new ArrayList<IMLocation>(300);
	
	/** Cache file for the last geofence batch **/
	private static String LAST_BATCH_FILE = "IMLocationNotifier.Batch.ser";
	
	/** Cache file for geofencing state machine **/
    private static String STATE_FILE = "IMLocationNotifier.State.ser";

    /**
     * State object, fenced because we don't want it being written to with nested references.
     * In order to add references here..need to be sure they are marked 'transient'
     */
	private static class State implements Serializable {
		private static final long serialVersionUID = -7324993863338548771L;
		private transient Context context = null;
		
		public IMLocation lastUserLocation;
		public IMLocation lastSignificantReaction;
		public Status currentState = Status.LOW_ALERT;
		public int currentHighAccPingCount = 0;
		public boolean timedOutLowAlert = false;
		
		public State(Context inContext) 
		{
			context = inContext;
		}
		
		/**
		 * serialize the state to the cache
		 */
		public void save()
		{
			Util.serializeObject(new File(context.getCacheDir(), STATE_FILE), this);
		}
		
		/**
		 * restore the state from the cache
		 */
		public void restore()
		{
			File stateFile = new File(context.getCacheDir(), STATE_FILE);
			if (stateFile != null) {
				State obj = (State)Util.deserializeObject(stateFile);
				if (obj != null) {
					lastUserLocation = obj.lastUserLocation;
					lastSignificantReaction = obj.lastSignificantReaction;
					currentState = obj.currentState;
					currentHighAccPingCount = obj.currentHighAccPingCount;
					timedOutLowAlert = obj.timedOutLowAlert;
				}
			}
		}
	};
	
	/**
	 * Add/update existing list of geofences given a new list sent by client
	 * @param context application context
	 * @param locations list of geofences to use
	 */
	public static void addLocations(Context context, List<IMLocation> locations) 
	{
		synchronized(lastNetworkRequestedBatch) {
			loadLastBatch(context);
			
			for(IMLocation location: locations) {
				// this is a valid use of indexOf because the uids will be the same
				// even if the other data is not
				int idx = lastNetworkRequestedBatch.indexOf(location);
				if (idx != -1) {
					lastNetworkRequestedBatch.remove(idx);
				}
				lastNetworkRequestedBatch.add(location);
			}
			Util.serializeObject(new File(context.getCacheDir(), LAST_BATCH_FILE), lastNetworkRequestedBatch);
		}
	}
	
	/**
	 * Purge all geofences in memory cache.
	 * @param context application context
	 */
	public static void purgeLocations(Context context) 
	{
		synchronized(lastNetworkRequestedBatch) {
			lastNetworkRequestedBatch.clear();
			Util.serializeObject(new File(context.getCacheDir(), LAST_BATCH_FILE), lastNetworkRequestedBatch);
		}
	}
	
	/**
	 * Loads the cached geofence batch from disk when the in-memory list is empty
	 * @param context application context
	 */
	public static void loadLastBatch(Context context) 
	{
		synchronized(lastNetworkRequestedBatch) {
        	if (lastNetworkRequestedBatch.size() == 0) {
        		@SuppressWarnings("unchecked")
				ArrayList<IMLocation> locs = (ArrayList<IMLocation>)Util.deserializeObject(new File(context.getCacheDir(), LAST_BATCH_FILE));
        		
        		if (locs != null) {
        			lastNetworkRequestedBatch.addAll(locs);
        		}
        	}
		}
	}
	
	/** application context **/
	private Context context;
	
	/** fix provider implementation **/
	private IMLocationFixProvider locationFixProvider;
	
	/** Main state machine data **/
	private State state;
	
	/** Core config object for geofencing internal state machine **/
	private Config config;
	
	
	/**
	 * Constructor
	 * @param inContext main application context
	 * @param inFixProvider provider of location data
	 */
	public IMLocationNotifier(Context inContext, IMLocationFixProvider inFixProvider) 
	{	
		context = inContext;
		
		config = Config.load(context);
		
		// save ref to fix provider
		locationFixProvider = inFixProvider;
		
		// register to receive the updates
		locationFixProvider.registerListener(this);
		
		// restore the last state machine state
		state = new State(context);
		state.restore();
		
		LocationFixService.setCurrentInterval(context, config.sleepSeconds);
		
		// register for intents
		Context app_context = context.getApplicationContext();
		try {
			app_context.unregisterReceiver(broadcastReceiver);
		}
		catch(IllegalArgumentException iae) {}
		
		app_context.registerReceiver(broadcastReceiver, new IntentFilter(Constants.LOCATIONS_REQUEST_ACTION));
		app_context.registerReceiver(broadcastReceiver, new IntentFilter(Constants.LOCATIONS_PURGE_ACTION));
	}

	/**
	 * Implementation of location change interface method. Core state machine code lie here. This is
	 * the logic used to move/pass data to geofences and sending intents back to client application.
	 * Restores state, increase/decrease polling rates based on relative distance. Raise alerts etc.
	 * Method is synchronized so should be safe on multi-threaded
	 */
	@Override
	public synchronized void onLocationChange(IMLocation inLocation) {
		if (inLocation != null) {
			// refresh the configuration
			config.refresh();
		
			// pull the last known user location and find closest geofence
	        state.restore();
	        
	        IMLocation bestLoc = null;
	        IMLocation closestUnconstrainedCriteria = null;
	        
	        synchronized(lastNetworkRequestedBatch) {
	        	if (lastNetworkRequestedBatch.size() == 0) {
	        		loadLastBatch(context);
		        }
	
				if (lastNetworkRequestedBatch.size() != 0) {
					closestUnconstrainedCriteria = getClosestTo(inLocation);
				}
				
				bestLoc = (closestUnconstrainedCriteria != null) ? closestUnconstrainedCriteria : inLocation;
	        }
		    
		    // copy bestLoc
		    IMLocation userLocation = new IMLocation(bestLoc);
		    //distances can be overwritten, so, copy info that should be ~instantaneous from user location
		    userLocation.setUserLatitude(inLocation.getUserLatitude());
		    userLocation.setUserLongitude(inLocation.getUserLongitude());
		    userLocation.setAccuracy(inLocation.getAccuracy());
		    userLocation.setAltitude(inLocation.getAltitude());
		    
		    userLocation.setReaction(Reaction.NONE);
			
			// Convenience bool to catch/handle initialization.
		    State priorState = state;
			if (state.lastUserLocation == null || closestUnconstrainedCriteria == null || state.lastSignificantReaction == null) {
				// initialize so we have a base point to sample against
				state.lastUserLocation = userLocation;
				state.lastSignificantReaction = userLocation;
				
				state.save();
				
				// broadcast to client that they are now 'on' the list
				sendNotification(userLocation, true);
			}
			else {
				int newSleepSeconds = LocationFixService.getCurrentInterval(context);
				
				double distToClosestCriteria = 100000.0;
				if ((closestUnconstrainedCriteria != null) && (closestUnconstrainedCriteria.distance != null)) {
					distToClosestCriteria = closestUnconstrainedCriteria.distance;
				}

				IMLocationFixProvider.Mode currentPriority = LocationFixService.getCurrentMode(context);
				IMLocationFixProvider.Mode newPriority = currentPriority;
				
				// distance from last location used to determine if the user is stopped
				double userMovedDist = 0.0;
				
				// distance from last location we sent a significant reaction for
				// We use this as a threshold to ensure that we don't raise the
				// dwell alerts unless we are far enough away from our last dwell event
				double userMovedSignificantReactionDist = 0.0;

				userMovedDist = Util.userDistance(userLocation, priorState.lastUserLocation);
				userMovedSignificantReactionDist = Util.userDistance(userLocation, priorState.lastSignificantReaction);
				Util.Log(LOG_TAG, "distanceFromClosest " + distToClosestCriteria);
				Log.v(LOG_TAG, "Current state " + priorState.currentState.toString());
				
				if (priorState.currentState == Status.LOW_ALERT) {
					// check if is the user is stopped, the flag is a little shakey, but seems to work
					boolean userStopped = (userMovedDist < config.stoppedDistThresh) ? true : false;
					
					if (userStopped) {
						// determine if the user is moving away from last stopped location
						if ((userMovedSignificantReactionDist < config.stoppedDistThresh) && 
							((priorState.lastSignificantReaction.reaction == Reaction.NOTIFICATION) ||
							 (priorState.lastSignificantReaction.reaction == Reaction.DISMISSED)) &&
							distToClosestCriteria < config.highAccurThresh) {
								if (priorState.lastSignificantReaction.reaction != Reaction.DISMISSED) {
									priorState.lastSignificantReaction.reaction = Reaction.DISMISSED;
								}
								userLocation.reaction = Reaction.DISMISSED;								
						}
						else {
							userLocation.reaction = (Reaction.STOPPED_MOVING != priorState.lastSignificantReaction.reaction) ? Reaction.STOPPED_MOVING : userLocation.reaction;
							newSleepSeconds = config.sleepSeconds;
	
							// raise an alarm if we find a criteria within configured threshold
							// this roof can be set to 'top range' if the user has timedOut otherwise high_accur. Thresh.  
							double roof = (priorState.timedOutLowAlert) ? config.topOppRange : config.highAccurThresh;
							if (distToClosestCriteria < roof) {
								newPriority = IMLocationFixProvider.Mode.HIGH_ACCURACY;
								newSleepSeconds = config.highAccurSleepSeconds;
								
								// for the first round... we won't detect a change..so just echo back that we stopped.
								if (userLocation.reaction == Reaction.STOPPED_MOVING) {
									sendNotification(new IMLocation(userLocation), false);
								}
								// we raise the 'approach' alarm but only if there is a coupon close (by config settings)
								userLocation.reaction = Reaction.INCREASE_ALERT;
								
								// update the 'check point' so we can have the delta's needed
								state.lastSignificantReaction = userLocation;
								
								// update the current state
								state.currentState = Status.HIGH_ALERT;
								
								if (priorState.timedOutLowAlert) {
									state.timedOutLowAlert = false;
								}
								else {
									// only reset this if we didn't just 'timeout'
									state.currentHighAccPingCount = 0;
								}
								
								locationFixProvider.requestLocation(IMLocationFixProvider.Mode.HIGH_ACCURACY);
							} else if(!priorState.timedOutLowAlert && (userLocation.reaction == Reaction.STOPPED_MOVING)) {
								//already stopped -- just update state, and send a notification anyways
								sendNotification(new IMLocation(userLocation), false);
								state.timedOutLowAlert = false;
								state.lastSignificantReaction = new IMLocation(userLocation);
								state.lastSignificantReaction.reaction = Reaction.STOPPED_MOVING;
							
							}
						}
					}
					else {
						// if it was last set here, we already raised the user could get moving again
						// although we did not 'officially' raise the alert flag to send it to client
						if ((priorState.lastSignificantReaction.reaction != Reaction.RESUMED_MOVING) &&
							(priorState.lastSignificantReaction.reaction != Reaction.DECREASE_ALERT)) {
							userLocation.reaction = Reaction.RESUMED_MOVING;
							// update our state machine so we can detect exact movement away from location
							state.lastSignificantReaction = userLocation;
						}
					}
				}
				else if (priorState.currentState == Status.HIGH_ALERT) {
					newSleepSeconds = config.highAccurSleepSeconds;

					state.currentHighAccPingCount++;
					
					// just baby-sit...so even if we didn't change states, we are ensuring a checkpoint
					// if timed out, essentially flags to move back to low alert state
					if (distToClosestCriteria > config.highAccurThresh) {
						state.timedOutLowAlert = false;
						state.currentHighAccPingCount = 0;

						newPriority = IMLocationFixProvider.Mode.BALANCED;
						newSleepSeconds = config.sleepSeconds;
						
						userLocation.reaction = Reaction.DECREASE_ALERT;
						state.lastSignificantReaction = userLocation;
						state.currentState = Status.LOW_ALERT;
					}
					// comfortably close to coupon...move up hood
					else if (distToClosestCriteria < config.topOppRange) {
						state.currentHighAccPingCount = 0;
						state.timedOutLowAlert = false;
						
						userLocation.reaction = Reaction.NOTIFICATION;
						state.lastSignificantReaction = userLocation;
						state.currentState = Status.LOW_ALERT;

						newPriority = IMLocationFixProvider.Mode.BALANCED;
						newSleepSeconds = config.sleepSeconds;
					} 
					// still can't find a fix...
					else if (state.currentHighAccPingCount > config.maxHighAccuracyPingCount) {
						state.timedOutLowAlert = true;
						
						newPriority = IMLocationFixProvider.Mode.BALANCED;
						newSleepSeconds = config.sleepSeconds;
						
						userLocation.reaction = Reaction.DECREASE_ALERT;
						state.currentState = Status.LOW_ALERT;
					}
				}
				

				LocationFixService.setCurrentInterval(context, newSleepSeconds);
				LocationFixService.setCurrentMode(context, newPriority);

				// update last user location for state machine
				state.lastUserLocation = userLocation;
				
				state.save();
				
				// everything else can result in a callback...
				sendNotification(userLocation, false);
			}
		}
	}
	
	/**
	 * Last modification time of the location cache file,
	 * or the epoch if it does not exist.
	 */
	public Date getCacheTime()
	{
		File cacheFile = getCacheFile();
		Date cacheTime = new Date(0);
		
		if (cacheFile.exists()) {
			cacheTime = new Date(cacheFile.lastModified());
		}
		
		return(cacheTime);
	}
	
	private File getCacheFile()
	{
		File cacheDir = context.getCacheDir();
		File cacheFile = new File(cacheDir, Constants.LOCATION_CACHE);
		
		return(cacheFile);		
	}
	
	/**
	 * Determine the closest geofence to a user based on 
	 * the input location.
	 * @param newUserLocation user location
	 * @return nearest geofence
	 */
	private IMLocation getClosestTo(IMLocation newUserLocation)
	{
		synchronized(lastNetworkRequestedBatch) {
			IMLocation bestLoc = null;
			if (lastNetworkRequestedBatch.size() > 0) {
				sortRelativeTo(lastNetworkRequestedBatch, newUserLocation);
			
				if (lastNetworkRequestedBatch.size() > 0) {
					// store it off so when we use it later the distance will be
					// correct for multiple returns
					bestLoc = lastNetworkRequestedBatch.get(0); 
					if (lastNetworkRequestedBatch.size() == 1) {
						bestLoc.distance = Util.distanceToUserLocation(newUserLocation, bestLoc);
					}
				}	
			}
			
			return(bestLoc);
		}
	}
	
	/**
	 * Sorts the list of locations based on relative distance
	 * to an input location. Ascending.
	 * @param locations list of geofences
	 * @param centerOn new user location
	 */
	private void sortRelativeTo(List<IMLocation> locations, IMLocation centerOn)
	{
		Collections.sort(locations, new Comparator<IMLocation>() {
			private IMLocation userLocation;
			
			@Override
			public int compare(IMLocation arg0, IMLocation arg1) {
				
				// calculate signed distance. If in the future using some more
				// complex criteria to return 'closest' this must change			
				arg0.accuracy = userLocation.accuracy;
				arg0.userLatitude = userLocation.userLatitude;
				arg0.userLongitude = userLocation.userLongitude;
				
				arg0.distance = Util.distanceToUserLocation(userLocation, arg0);
				
				arg1.accuracy = userLocation.accuracy;
				arg1.userLatitude = userLocation.userLatitude;
				arg1.userLongitude = userLocation.userLongitude;
				
				arg1.distance = Util.distanceToUserLocation(userLocation, arg1);
				
				return Double.compare(arg0.distance, arg1.distance);
			}

			public Comparator<IMLocation> setCenter(IMLocation l) {
				userLocation = new IMLocation(l);
				return this;
			}
			
		}.setCenter(centerOn));
	}
	
	/**
	 * Send a geofence location to client
	 * @param locationNotification location to broadcast
	 * @param firstRound whether this is the initial notification
	 */
	private void sendNotification(IMLocation locationNotification, boolean firstRound) 
	{
		Util.Log(LOG_TAG, "Broadcasting Geofencing reaction: " + locationNotification.reaction.toString());
		locationNotification.setDate(new Date());
		Intent notify = new Intent(Constants.LOCATION_NOTIFY_ACTION);
		notify.setPackage(context.getPackageName());
		notify.putExtra(Constants.LOCATION_NOTIFY_EXTRA, serializeObject(locationNotification));
		notify.putExtra(Constants.LOCATION_FIRST_ROUND, firstRound);		
		Util.addIntentSignature(context, notify);
	    Log.d("BROADCASTS", String.format("IMLocationNotifier::sendNotification() - sending action %s",
	    	    Constants.LOCATION_NOTIFY_ACTION));
		context.getApplicationContext().sendBroadcast(notify);
	}
	
	public static byte[] serializeObject(Serializable objectToSerialize)
    {
        byte[] buffer = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos;
		try {
			oos = new ObjectOutputStream(baos);
	        oos.writeObject(objectToSerialize);
	        oos.close();
	        buffer = baos.toByteArray();			
		} 
		catch (IOException e) {
			Log.e(LOG_TAG, "DatabaseManager.serializeObject", e);
		}
        
        return buffer;
    }
}
