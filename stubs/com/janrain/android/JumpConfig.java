// Stand-in for the sign-in library's settings (com.janrain.android.JumpConfig): the fields the app sets.
package com.janrain.android;

/**
 * These stubs read none of these fields, unlike the library.
 */
public class JumpConfig {
	public String engageAppId;
	public String captureDomain;
	public String captureClientId;
	public String captureLocale;
	public String captureTraditionalSignInFormName;
	public Jump.TraditionalSignInType traditionalSignInType;
	public String captureAppId;
	public String captureFlowName;
	public String captureFlowVersion;
	public String captureSocialRegistrationFormName;
	public String captureTraditionalRegistrationFormName;
	public String captureEditUserProfileFormName;
	public boolean captureEnableThinRegistration;
	public String captureForgotPasswordFormName;
	public String captureResendEmailVerificationFormName;
}
