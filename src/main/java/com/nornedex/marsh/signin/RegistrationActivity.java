/*
 * Registration screen that collects first name, last name, email and password, checks them locally
 * and through Experian, then creates the account with Jump.registerNewUser using a
 * MySignInResultHandler. On a successful result it saves Jump's state and opens
 * RegistrationPartTwoActivity through nextIntent, which setNextActivity prepares right after each
 * registration request. When launched by MySignInResultHandler's two-step branch, the intent
 * extras prefill the form and, if an email came with them, registration starts at once with the
 * social token; otherwise the password row is hidden and the user is asked to type an email.
 * isValidatedWithExperian is shared between the email watcher and registerClicked so that any
 * email edit forces a new check.
 */
package com.nornedex.marsh.signin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.janrain.android.Jump;
import com.janrain.android.capture.CaptureRecord;
import com.nornedex.marsh.AppActivity;
import com.nornedex.marsh.R;
import com.nornedex.marsh.model.Experian;
import com.nornedex.marsh.widgets.ApplicationButton;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends AppActivity{

	ApplicationButton registerButton;
	EditText fName, lName, email, password;
	ProgressBar mProgressBar;
	MySignInResultHandler mHandler;
	Intent nextIntent;
	boolean removeLogo;
	JSONObject userRecord;
	String socialRegToken;
	/**
	 * Set only when a social registration token arrives; it waives the password length rule and
	 * hides the password row on errors.
	 */
	boolean fromSocialLogin = false;
	boolean isValidatedWithExperian = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_in_registration);
		
		fName = (EditText) findViewById(R.id.register_txt_firstName);
		lName = (EditText) findViewById(R.id.register_txt_lastName);
		email = (EditText) findViewById(R.id.register_txt_email);
		password = (EditText) findViewById(R.id.register_txt_password);
		registerButton = (ApplicationButton) findViewById(R.id.register_btn);
		registerButton.setClickable(true);
		email.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Any edit to the email, including setText calls made below, clears the Experian
				// result so the next register tap checks again.
				isValidatedWithExperian = false;
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		
		password.setOnKeyListener(new View.OnKeyListener() {
	           public boolean onKey(View v, int keyCode, KeyEvent event) {
	               // Enter released on the password field submits like the register button;
	               // returning false lets the key event continue to other handlers.
	               if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
	            	   InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				       imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
	            	   try {
	            		   registerClicked(null);
	       				} catch (JSONException e) {
	       					e.printStackTrace();
	       				}
	            	   return false;
	               }
				return false;
	          }
	       });
		
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mProgressBar.setVisibility(View.GONE);
		
		//initialize handler
		mHandler = new MySignInResultHandler(this);
		mHandler.setSignInResultListener( new MySignInResultHandler.MySignInResultHandlerListener() {
			
			@Override
			public void onSignInSuccess(CaptureRecord user) {
				// Persisting Jump's signed-in user lets it survive a restart; navigation happens
				// only if a registration request has already set nextIntent.
				Jump.saveToDisk(RegistrationActivity.this);
				System.out.println("Social Registration Token: "+socialRegToken);
		        if(nextIntent!=null){
		        	startActivity(nextIntent);
		        }
			}
			
			@Override
			public void onError(Jump.SignInResultHandler.SignInError error) {
				Animations.fadeOut(mProgressBar);
				if (error.captureApiError != null && error.captureApiError.error.equals("invalid_form_fields")) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(RegistrationActivity.this); 
                    alert.setTitle(R.string.reg_inv_form_fields_title);
                    JSONObject invalid_fields = error.captureApiError.raw_response.optJSONObject("invalid_fields");
                    // A rejected email gets a specific message; any other invalid field gets the
                    // generic one.
                    if (invalid_fields.has("traditionalRegistration_emailAddress"))
                        alert.setMessage(R.string.reg_inv_email);
                    else {
                        alert.setMessage(R.string.reg_inv_form_fields_message);
                        if(fromSocialLogin){
                        	Animations.fadeOut((ViewGroup)password.getParent());
                        }
                    }
                    alert.setPositiveButton("OK", null);
                    alert.create().show();
                   
                }
				// Re-enabled on every error so the user can retry, whether or not a dialog was
				// shown.
				registerButton.setClickable(true);
			}
		});
		userRecord = new JSONObject();

		//get data from social login
		Bundle extras = getIntent().getExtras(); 
		if(extras !=null)
		{
		    try {
				JSONObject preregistrationRecord = new JSONObject(extras.getString("preregistrationRecord"));
				socialRegToken = extras.getString("socialRegistrationToken");
				//fill data fields from social
				fName.setText(preregistrationRecord.getString("givenName"));
				lName.setText(preregistrationRecord.getString("familyName"));
				// A record without an e-mail leaves the field empty, which the prompt below handles.
				email.setText(preregistrationRecord.optString("email"));
				//if the token is not null, proceed to register. 
				if(socialRegToken != null){
					fromSocialLogin = true;
					userRecord.put("givenName", fName.getText().toString());
					userRecord.put("familyName", lName.getText().toString());
					if(!email.getText().toString().equals(""))
					{
						userRecord.put("email", email.getText().toString());
					    	
						Jump.registerNewUser(userRecord, socialRegToken, mHandler);
					    	
					    Animations.fadeIn(mProgressBar);
					    setNextActivity();
				    }
					else 
					{
						Animations.fadeOut((ViewGroup)password.getParent());
						email.setImeOptions(EditorInfo.IME_ACTION_SEND);
						AlertDialog.Builder alert = new AlertDialog.Builder(this);
						alert.setTitle("Error in retrieving you mail");
						alert.setMessage("Please insert your email and click register");
						alert.setNeutralButton("OK", null);
						alert.create().show();
				    }
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		removeLogo = false;
		
	}
	
	/**
	 * Runs only after validateFields passes; a passed Experian check is reused until the email
	 * changes.
	 */
	public void registerClicked(View v) throws JSONException{

		if(validateFields()) {
			
			if(!isValidatedWithExperian){
				Animations.fadeIn(mProgressBar);
				registerButton.setClickable(false);
				Experian.validateWithExperian(email.getText().toString(), this, new Experian.ExperianListener() {
					@Override
					public void onSuccessVerified(String response, boolean result) {
						if(result)
						{
							isValidatedWithExperian = true;
							goToRegistrationPartTwo();
						}
						else {
							isValidatedWithExperian = false;
							Animations.fadeOut(mProgressBar);
							registerButton.setClickable(true);
						}
						
					}
					
					@Override
					public void onSuccessUnknown(String response, boolean result) {
						// An unknown verdict does not continue; the user must tap again, and a
						// true result then goes straight to registration.
						isValidatedWithExperian = result;
						Animations.fadeOut(mProgressBar);
						registerButton.setClickable(true);
					}
					
					@Override
					public void onSuccessReplace(String response, boolean valid,String replace,boolean result) {
						// When the address is invalid and a suggestion exists, it replaces the
						// field; either setText resets the validation flag through the watcher, so
						// the next tap checks again.
						if(!valid){
							if(result)
							{
								email.setText(replace);
							} else {
								email.setText(email.getText().toString());
							}
						}
						Animations.fadeOut(mProgressBar);
						registerButton.setClickable(true);
					}
					
					@Override
					public void onFailure(Throwable error) {
						AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
						builder.setMessage("We could not verify your email. Please try again.")
						       .setTitle("Error!")
						       .setCancelable(false)
						       .setPositiveButton("Dismiss",
						           new DialogInterface.OnClickListener() {
						               public void onClick(DialogInterface dialog, int id) {
						            	   dialog.cancel();
						               }
						           });
						AlertDialog alert = builder.create();
						alert.show();
						Animations.fadeOut(mProgressBar);
						registerButton.setClickable(true);
					}
				});
			} else {
				goToRegistrationPartTwo();
			}
		}
	}
	
	public void signInClicked(View v){
		startActivity(new Intent(this, EmailSignInActivity.class));
		finish();
	}
	
	private boolean validateFields(){
		boolean valid = false;
		if( (!fName.getText().toString().equals("")) && (!lName.getText().toString().equals(""))
				&& (!email.getText().toString().equals(""))){
			if( (!(password.getText().toString().length() < 6) ) || fromSocialLogin ){
				if(email.getText().toString().matches("^[_A-Za-z0-9%+-]+(\\.[_A-Za-z0-9%+-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")){
					valid = true;
				} else {
					Toast.makeText(RegistrationActivity.this, "Email address is invalid", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(RegistrationActivity.this, "Password needs at least 6 characters!", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(RegistrationActivity.this, "All fields required!", Toast.LENGTH_SHORT).show();
		}
		return valid;
	}
	
	/**
	 * Reuses the shared userRecord, so each attempt overwrites the same keys; socialRegToken stays
	 * null for a plain registration.
	 */
	private void goToRegistrationPartTwo(){
		try {
			userRecord.put("givenName", fName.getText().toString());
			userRecord.put("familyName", lName.getText().toString());
			userRecord.put("email", email.getText().toString());
			userRecord.put("password", password.getText().toString());
			userRecord.put("optInEmail", true);
			userRecord.put("optInSMS", true);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
		Jump.registerNewUser(userRecord, socialRegToken, mHandler);
		Animations.fadeIn(mProgressBar);
		// Kept disabled until onError re-enables it, preventing duplicate requests.
		registerButton.setClickable(false);
		setNextActivity();
	}
	
	private void setNextActivity(){		
		nextIntent = new Intent(this, RegistrationPartTwoActivity.class);	
		// CLEAR_TOP removes screens above an existing instance of the next activity.
		nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		removeLogo = true;
	}
	
}
