package com.nornedex.marsh.utils;

import com.nornedex.marsh.CustomBuildConfig;

/**
 * Keys and ids of the services the app uses, and the hosts of the grocer's services for the
 * environment CustomBuildConfig.ENV names.
 */
public class Constants {

	public static final String GOOGLE_ANALYTICS_TRACKER_ID = "GOOGLE_ANALYTICS_TRACKER_ID_PLACEHOLDER";

	public static final String JANRAIN_ENGAGE_APP_ID = "JANRAIN_ENGAGE_APP_ID_PLACEHOLDER";
	public static final String JANRAIN_CAPTURE_DOMAIN = "signin.grocer.example";
	public static final String JANRAIN_CAPTURE_CLIENT_ID = "JANRAIN_CAPTURE_CLIENT_ID_PLACEHOLDER";
	public static final String JANRAIN_CAPTURE_APP_ID = "JANRAIN_CAPTURE_APP_ID_PLACEHOLDER";
	public static final String JANRAIN_CAPTURE_FLOW_VERSION = "HEAD";
	public static final boolean JANRAIN_CAPTURE_ENABLE_THIN_REGISTRATION = false;

	public static final String SA_APP_HOST = "SA_APP_HOST_PLACEHOLDER";
	public static final String SA_APP_KEY = "SA_APP_KEY_PLACEHOLDER";
	public static final String GCM_SENDER_ID = "GCM_SENDER_ID_PLACEHOLDER";
	public static final String ARCGIS_CLIENT_ID = "ARCGIS_CLIENT_ID_PLACEHOLDER";
	public static final String[] ARCGIS_DEFAULT_TAGS = { "grocery" };

	/** The grocer's API: weekly ads, stores, coupons and card registration. */
	public static final String API_BASE_URL;
	static {
		switch (CustomBuildConfig.ENV) {
		case STAGING:
			API_BASE_URL = "https://staging-api.grocer.example";
			break;
		case DEVELOPMENT:
			API_BASE_URL = "https://dev-api.grocer.example";
			break;
		default:
			API_BASE_URL = "https://api.grocer.example";
		}
	}

	/** The in-store product search. */
	public static final String AISLE411_BASE_URL = "https://aisle411.grocer.example";

	/** The e-mail validation service, and the token it is called with. */
	public static final String EXPERIAN_VALIDATION_URL = "https://emailvalidation.grocer.example/EmailValidate";
	public static final String EXPERIAN_AUTH_TOKEN = "EXPERIAN_AUTH_TOKEN_PLACEHOLDER";
}
