/*
 * Signs a user in with email and password through Jump, and offers a password reset and a move to
 * registration. onCreate wires two result handlers: pHandler shows the reset outcome, and the
 * MySignInResultHandler listener either finishes registration through Fic or sends the user on.
 * The progress bar is shown by onLoginClick and hidden again on each outcome. On start, the
 * layout's children grow in one after another. A sign-up tap plays shootItOut, whose end callback
 * opens RegistrationActivity; mAnim is created in setupAnimations, so that must run before
 * onSignUpClick.
 */
package com.nornedex.marsh.signin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.janrain.android.Jump;
import com.janrain.android.capture.Capture;
import com.janrain.android.capture.CaptureApiError;
import com.janrain.android.capture.CaptureRecord;
import com.nornedex.marsh.AppActivity;
import com.nornedex.marsh.R;
import com.nornedex.marsh.model.Fic;
import com.nornedex.marsh.widgets.ApplicationButton;

import org.json.JSONException;

public class EmailSignInActivity extends AppActivity {
	
	/**
	 * Hidden until onLoginClick fades it in; a successful sign-in sets it GONE, while failures
	 * fade it out.
	 */
	ProgressBar mProgressBar;
	MySignInResultHandler mHandler;
	/**
	 * Reports the result of the Capture.performForgotPassword call started from
	 * forgotPasswordClick.
	 */
	Capture.ForgotPasswordResultHandler pHandler;
	Animations mAnim;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_in_email);
		
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mProgressBar.setVisibility(View.GONE);
		
		mHandler = new MySignInResultHandler(this);

		pHandler = new Capture.ForgotPasswordResultHandler() {

			@Override
			public void onSuccess() {
			    AlertDialog.Builder b = new AlertDialog.Builder(EmailSignInActivity.this);
		        b.setMessage("Reset Password email Sent");
		        b.setNeutralButton("OK!", null);
		        b.show();
		        
			}
			
			@Override
			public void onFailure(CaptureApiError error) {
			    AlertDialog.Builder b = new AlertDialog.Builder(EmailSignInActivity.this);
		        b.setMessage("Could Not Reset Password");
		        b.setNeutralButton("Dismiss", null);
		        b.show();
				
			}
		};
		
		mHandler.setSignInResultListener(new MySignInResultHandler.MySignInResultHandlerListener() {
			
			@Override
			public void onSignInSuccess(CaptureRecord signedUser) {
				mProgressBar.setVisibility(View.GONE);
				// The record is saved before branching, so it is stored even when the user is sent
				// on to finish registration.
				signedUser.saveToDisk(EmailSignInActivity.this);
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EmailSignInActivity.this);
				// An empty fic_id sends the user to RegistrationPartTwoActivity without finishing
				// this activity.
				if (prefs.getString("fic_id", "").isEmpty() || prefs.getString("fic_id", "") == null || prefs.getString("fic_id", "").equals(""))
				{
					Intent intent = new Intent(EmailSignInActivity.this, RegistrationPartTwoActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
				}else
				{
					System.out.println("FIC ID" + prefs.getString("fic_id", ""));
					try {
						// The card number is fic_id; the names come from the signed-in record. A
						// missing field throws JSONException, which shows the same alert as a
						// failed registration.
						Fic.finishRegistration(prefs.getString("fic_id", ""), signedUser.getString("givenName"), signedUser.getString("familyName"),signedUser.getString("email"), EmailSignInActivity.this, new Fic.FicListener() {
							
							@Override
							public void onSuccess(String result) {
								// Marks the user as logged in and stores the returned token before
								// closing this screen; commit writes synchronously, so the values
								// are saved before finish runs.
								final SharedPreferences.Editor editor = prefs.edit();
								 editor.putBoolean("logged", true);
								 editor.putString("coupons_access_token", result);
								 editor.commit();
								Animations.fadeOut(mProgressBar);
								EmailSignInActivity.this.finish();
							}
							
							@Override
							public void onFailure(Throwable error) {
								android.app.AlertDialog.Builder alert = new AlertDialog.Builder(EmailSignInActivity.this);
		        				alert.setTitle(R.string.reg_smth_went_wrong_title);
		        				alert.setMessage(R.string.reg_smth_went_wrong_message);
		        				alert.setPositiveButton("OK", null);
		        				alert.create().show();
		        				Animations.fadeOut(mProgressBar);
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
						new AlertDialog.Builder(EmailSignInActivity.this).setTitle(R.string.reg_smth_went_wrong_title)
								.setMessage(R.string.reg_smth_went_wrong_message).setPositiveButton("OK", null).show();
					}
				}
				
				
			
			}
			
			@Override
			public void onError(Jump.SignInResultHandler.SignInError error) {
				// Chooses the message from the Capture error code; an error with no Capture error
				// (e.g. a network failure) gets the last message. Every branch hides the progress
				// bar.
				if((error.captureApiError != null && error.captureApiError.error.equals("invalid_form_fields")))
				{
					AlertDialog.Builder b = new AlertDialog.Builder(EmailSignInActivity.this);
					b.setTitle("Invalid Form Fields");
			        b.setMessage("Incorrect email or Password");
			        b.setNeutralButton("Dismiss", null);
			        b.show();
			        Animations.fadeOut(mProgressBar);
				}
				else if ((error.captureApiError != null && error.captureApiError.error.equals("invalid_credentials")))
				{
				    AlertDialog.Builder b = new AlertDialog.Builder(EmailSignInActivity.this);
			        b.setMessage("Incorrect username or password. Try again!");
			        b.setNeutralButton("OK!", null);
			        b.show();					
			        Animations.fadeOut(mProgressBar);
				}else
				{
					AlertDialog.Builder b = new AlertDialog.Builder(EmailSignInActivity.this);
					b.setTitle("Something went wrong");
			        b.setMessage("Something went wrong. Please try again");
			        b.setNeutralButton("OK!", null);
			        b.show();
			        Animations.fadeOut(mProgressBar);
				}
			}
		});
		
		

		final EditText passText = (EditText) findViewById(R.id.txt_pass);
		passText.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acts only on the release of Enter, so one press triggers one login rather than
				// one for each down and up event.
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					InputMethodManager imm = (InputMethodManager)getSystemService(
						      EmailSignInActivity.INPUT_METHOD_SERVICE);
						// Hides the keyboard, then taps the login button in code, so Enter follows
						// the same path as a tap.
						imm.hideSoftInputFromWindow(passText.getWindowToken(), 0);
						ApplicationButton loginBtn= (ApplicationButton) EmailSignInActivity.this.findViewById(R.id.email_login_btn);
						loginBtn.performClick();
				}
				// Returning false leaves the key event to the field's default handling.
				return false;
			}
		});
		
		setupAnimations();

	}
	
	/**
	 * The tapped view is kept while the rest exit. The move to RegistrationActivity happens in
	 * setupAnimations' listener when the animation ends.
	 */
	public void onSignUpClick(View view){
		mAnim.shootItOut((ViewGroup) findViewById(R.id.signin_email_parent), view);
	}
	
	 /**
	  * Sends the trimmed text from the dialog to Capture as the email address; the outcome arrives
	  * in pHandler.
	  */
	 public void forgotPasswordClick(View view) {			 
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			 
			final EditText input = new EditText(this);
			alert.setTitle("ShopApp");
			alert.setMessage("Please enter your email address. We will help by sending instructions to you.");
			alert.setView(input);
		
			alert.setPositiveButton("Send", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			String value = input.getText().toString().trim();
                      
						Capture.performForgotPassword(value, pHandler);

			  }
			});
		
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
			    dialog.cancel();
			  }
			});
			alert.show();

	 }
	
	public void onLoginClick(View view){
		final String email = ((EditText) findViewById(R.id.txt_email)).getText().toString();
		final String pass = ((EditText) findViewById(R.id.txt_pass)).getText().toString();
		
		// Blank fields end the attempt with no message and without showing the progress bar.
		if(email.isEmpty() || pass.isEmpty())
			return;
			
		mHandler.setProvider(0, null);

		Animations.fadeIn(mProgressBar);
		// The result comes back through the mHandler listener set in onCreate.
		Jump.performTraditionalSignIn(email, pass, mHandler, null);
		
	}
	
	private void setupAnimations(){
		mAnim = new Animations();
		mAnim.setAnimationListener(new Animations.AnimationListener() {
			@Override
			public void onAnimationStart(String animName) {}
			@Override
			public void onAnimationEnd(String animName) {
				// Only the end of shootItOut, started by onSignUpClick, leads anywhere; other
				// names are ignored.
				if (animName.equals("shootItOut")){
					Intent intent = new Intent(EmailSignInActivity.this, RegistrationActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    // Zero transition resources, together with FLAG_ACTIVITY_NO_ANIMATION, replace
                    // the system transition with none, so the exit animation is the only visible
                    // change.
                    overridePendingTransition(0, 0);
                    EmailSignInActivity.this.finish();
				}
			}
		});
		
		LinearLayout parentLayout = (LinearLayout) findViewById(R.id.signin_email_parent);
		int startOffSet = 0;
		// Each child grows in over 1000 ms, starting 100 ms after the one before; e.g. with four
		// children the last starts at 300 ms and settles at 1300 ms.
		for (int i = 0; i < parentLayout.getChildCount(); i++) {
			mAnim.blobIn(parentLayout.getChildAt(i), 1000, startOffSet);
			startOffSet += 100;
		}
		
	}
}
