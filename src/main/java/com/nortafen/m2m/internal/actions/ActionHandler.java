package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.Log;

import java.lang.reflect.Constructor;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for server-sent actions. Build one with Type.factory, give it a context with
 * setContext, then run it directly or submit it as a Runnable or Callable.
 */
public abstract class ActionHandler implements Runnable, Callable<Void> {
	private ActionHandlerContext context;

	public static enum Type {

		AD_DEEPLINK("ad_deeplink", AdDeepLinkActionHandler.class),
		LOCAL_PUSH("local_push", LocalPushActionHandler.class),
		PUB_PUSH("pub_push", PublisherPushActionHandler.class),
		PUB_LINK("pub_link", PublisherLinkActionHandler.class),
		QUEUE_INTERSTIIAL("queue_interstitial", QueueInterstitialActionHandler.class),
		DISPLAY_INTERSTITIAL("disply_interstitial", DisplayInterstitialActionHandler.class),
		STRATEGY_SWITCH("strategy_switch", StrategyActionHandler.class), CONFIG_SWITCH("config", ConfigActionHandler.class);

		private static final String TAG = "inmarket.ActionHandler";

		public final String jsonName;
		public final Class<? extends ActionHandler> handlerClass;
		public final Constructor<? extends ActionHandler> constructor;

		/**
		 * Every handler class must declare a public constructor taking exactly one JSONObject.
		 * Otherwise enum initialisation throws, and the first use of Type fails.
		 */
		private Type(String jsonName, Class<? extends ActionHandler> clazz) {
			this.jsonName = jsonName;
			this.handlerClass = clazz;

			if (Log.isLoggable(TAG, Log.VERBOSE)) {
				Log.v(TAG, "in ActionHandler$Type::Type(), creating " + jsonName);
			}
			try {
				this.constructor = clazz.getConstructor(new Class<?>[] { JSONObject.class });
				if (Log.isLoggable(TAG, Log.VERBOSE)) {
					Log.v(TAG, "in ActionHandler$Type::Type(), created " + jsonName);
				}
			} catch (NoSuchMethodException e) {
				Log.e(TAG, "Unable to get the constructor for " + jsonName, e);
				throw new RuntimeException(e);
			}
		}

		/**
		 * Instantiate and ActionHandler from json.
		 * 
		 * @param jsonObjectWrapper
		 *            the json object that represents the action.
		 * @return the action handler, or null if the type is missing or unrecognized
		 * @throws ActionHandlerFactoryException
		 */
		static public ActionHandler factoryObject(JSONObject jsonObjectWrapper) throws ActionHandlerFactoryException {
			// A missing "type" gives an empty string and returns null without logging. Matching is
			// exact and case-sensitive, and the first constant in declaration order wins.
			try {
				String actionType = jsonObjectWrapper.optString("type");
				if (actionType.length() != 0) {
					for (Type t : Type.values()) {
						if (actionType.equals(t.jsonName)) {
							// A handler constructor that throws, or a null argument, lands in the
							// catch below and is rethrown as ActionHandlerFactoryException.
							return t.constructor.newInstance(jsonObjectWrapper);
						}
					}

					Log.w(TAG, "ActionHandler of type \"" + actionType + "\" is unrecognized");
				}
			} catch (Exception e) {
				throw new ActionHandlerFactoryException(e);
			}
			return null;
		}

		/**
		 * Instantiate and ActionHandler from json.
		 * 
		 * @param jsonArray
		 * @return a list containing all the action handlers.
		 * @throws ActionHandlerFactoryException
		 *             when a JSONException is thrown by the process
		 */
		static public List<ActionHandler> factoryArray(JSONArray jsonArray) throws ActionHandlerFactoryException {
			// Output keeps array order and skips entries with an unknown or missing type. An empty
			// array gives an empty list.
			List<ActionHandler> result = new LinkedList<ActionHandler>();
			for (int i = 0, j = jsonArray.length(); i < j; ++i) {
				try {
					// One element that is not a JSON object aborts the whole array, and no partial
					// list is returned.
					ActionHandler obj = factoryObject(jsonArray.getJSONObject(i));
					if (obj != null) {
						result.add(obj);
					}
				} catch (JSONException e) {
					throw new ActionHandlerFactoryException(e);
				}
			}
			return result;
		}

        /**
         * Parse the JSON the server sent and turn it into an ActionHandler
         * @param jsonObject the AH from the server
         * @return A list of ActionHandlers. If only one was passed in, then it will be a list of size one
         * @throws ActionHandlerFactoryException
         */
		static public List<ActionHandler> factory(Object jsonObject) throws ActionHandlerFactoryException {
			// Accepts a single object or an array. JSONObject.NULL and other values reach the else
			// branch and throw. Null also reaches it, but fails with a NullPointerException from
			// getClass().
			if (jsonObject instanceof JSONArray) {
				return factoryArray((JSONArray) jsonObject);
			} else if (jsonObject instanceof JSONObject) {
                List<ActionHandler> ahList = new LinkedList<ActionHandler>();
				ActionHandler obj = factoryObject((JSONObject) jsonObject);
                if(obj != null)
                    ahList.add(obj);

                return  ahList;
			} else {
				throw new ActionHandlerFactoryException("Unrecognized input class: "
						+ jsonObject.getClass().getCanonicalName() + ", expecting a JSONObject or a JSONArray");
			}
		}
	}

	/**
	 * JSON config.
	 */
	protected JSONObject config;

	public ActionHandler(JSONObject jsonObjectWrapper) {
		config = jsonObjectWrapper;
	}

	public ActionHandler setContext(final ActionHandlerContext context) {
		this.context = context;
		return this;
	}

	@Override
	public void run() {
		// If setContext was never called, the handler receives null.
		handle(context);
	}

	@Override
	public Void call() {
		// Lets a handler be submitted as a Callable. The result is always null.
		run();
		return null;
	}

	/**
	 * Subclass specific implementation of an action.
	 * 
	 * @param context
	 *            context
	 */
	abstract protected void handle(ActionHandlerContext context);
}
