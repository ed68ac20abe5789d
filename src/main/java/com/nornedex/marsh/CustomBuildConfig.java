/*
 * Holds a compile-time constant naming which deployment environment this build targets.
 */
package com.nornedex.marsh;

public class CustomBuildConfig {

	public static final ENVIRONMENT ENV = ENVIRONMENT.PRODUCTION;
	public static enum ENVIRONMENT {
		PRODUCTION, STAGING, DEVELOPMENT
	};

}
