/*
 * Handles sign-in by email and password or by a social provider, and also offers forgot-password
 * and sign-up. The email and password fields are checked when they lose focus and again before
 * login. Each check shows or hides a marker view for its field and may set the shared
 * errorMessage, which login then shows in a toast. Every sign-in path reports to one
 * MySignInResultHandler. Its listener, set up in onCreate, saves the signed-in record and then
 * either opens the second registration step or completes registration with Fic and stores the
 * returned token. onCreate must run before login or any click handler, since they use the handler
 * and the views it finds.
 */
package com.nornedex.marsh.signin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.janrain.android.Jump;
import com.janrain.android.capture.Capture;
import com.janrain.android.capture.CaptureApiError;
import com.janrain.android.capture.CaptureRecord;
import com.nornedex.marsh.AppActivity;
import com.nornedex.marsh.R;
import com.nornedex.marsh.model.Fic;

import org.json.JSONException;

public class SignInOptionsActivity extends AppActivity {

	EditText emailText;
	EditText passText;
	LinearLayout buttonView;

	ProgressBar mProgressBar;
	View selectedView;

	MySignInResultHandler mHandler;

	boolean removeLogoOnTransition;
	Intent nextIntent;

	View mEmailValidation;
	View mPasswordValidation;
	/**
	 * Holds the first validation message since the last reset. The validators write to it only
	 * when it is empty, and a passing check or a login clears it, so login shows whichever failure
	 * was recorded first.
	 */
	String errorMessage;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_in_options);

		/*
    	 * Set elements on XML
    	 */
		buttonView = (LinearLayout) findViewById(R.id.sign_in_options_buttons);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		// Stays hidden until a sign-in starts: login and the social buttons fade it in, and each
		// outcome in the listener hides it again.
		mProgressBar.setVisibility(View.GONE);


		mEmailValidation = findViewById(R.id.sign_in_email_validation);
		mPasswordValidation = findViewById(R.id.sign_in_password_validation);

		errorMessage = "";

		// Set to validate email
		emailText = (EditText) findViewById(R.id.sign_in_email);
		emailText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					validateEmail();
				}
			}
		});

		// Set to validate password
		passText = (EditText) findViewById(R.id.sign_in_password);
		passText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					validatePassword();
				}
			}
		});

		passText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acts only when Enter is released, so one press starts one login rather than one
				// for the key-down and one for the key-up.
				if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(passText.getWindowToken(), 0);
					login();
				}
				// Returning false leaves the key event unconsumed, so the field still gets its
				// default handling.
				return false;
			}
		});

		mHandler = new MySignInResultHandler(this);
		mHandler.setSignInResultListener(new MySignInResultHandler.MySignInResultHandlerListener() {

			@Override
			public void onSignInSuccess(CaptureRecord signedUser) {
				System.out.println(signedUser);
				// The record is written to disk before either branch below runs, so it stays
				// stored even when the Fic step later fails.
				signedUser.saveToDisk(SignInOptionsActivity.this);


				try {
					// Without a card number (fic_id, completed from the record by the handler) the
					// user goes on to the second registration step.
					String fic = PreferenceManager.getDefaultSharedPreferences(SignInOptionsActivity.this).getString("fic_id", "");
					if(fic.isEmpty()) {
						Animations.fadeOut(mProgressBar);
						startActivity(new Intent(SignInOptionsActivity.this, RegistrationPartTwoActivity.class));
					} else {
						Fic.finishRegistration(fic, 
								signedUser.getString("givenName"), 
								signedUser.getString("familyName"), 
								signedUser.getString("email"), 
								SignInOptionsActivity.this, 
								new Fic.FicListener() {
							@Override
							public void onSuccess(String result) {
								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SignInOptionsActivity.this);
								SharedPreferences.Editor editor = prefs.edit();
								// The flag and the coupons token are saved together through
								// commit, which writes synchronously, so both are in place before
								// finish closes the screen.
								editor.putBoolean("logged", true);
								editor.putString("coupons_access_token", result);
								editor.commit();
								Animations.fadeOut(mProgressBar);
								finish();
							}

							@Override
							public void onFailure(Throwable error) {
								Animations.fadeOut(mProgressBar);
								AlertDialog.Builder alert = new AlertDialog.Builder(SignInOptionsActivity.this);
								alert.setTitle(R.string.reg_smth_went_wrong_title);
								alert.setMessage(R.string.reg_smth_went_wrong_message);
								alert.setPositiveButton("OK", null);
								alert.create().show();
							}
						}
								);
					}
				} catch (JSONException e) {
					// A JSONException from any getString hides the spinner and shows the same alert
					// as a failed registration.
					e.printStackTrace();
					Animations.fadeOut(mProgressBar);
					new AlertDialog.Builder(SignInOptionsActivity.this).setTitle(R.string.reg_smth_went_wrong_title)
							.setMessage(R.string.reg_smth_went_wrong_message).setPositiveButton("OK", null).show();
				}

			}

			@Override
			public void onError(com.janrain.android.Jump.SignInResultHandler.SignInError error) {
				mProgressBar.setVisibility(View.GONE);

				mEmailValidation.setVisibility(View.GONE);
				mPasswordValidation.setVisibility(View.GONE);
				// Each link of the chain is checked because an error may not carry a Capture API
				// error or a description. Without one, the spinner and markers are hidden and no
				// toast is shown.
				if(error!=null && error.captureApiError!=null && error.captureApiError.error_description!=null) {
					Toast.makeText(mHandler.getActivity(), error.captureApiError.error_description.toString(), Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	public void login() {
		String email = emailText.getText().toString();
		String pass = passText.getText().toString();
		// The && stops at the first failed check, so with a bad email the password is not
		// validated. For example, an empty email gives the toast "All the fields are required".
		if(validateEmail() && validatePassword()) {
			// Resets the handler's provider for the email path; the social buttons pass 1 with a
			// provider name instead.
			mHandler.setProvider(0, null);
			Animations.fadeIn(mProgressBar);
			// The result arrives later at mHandler, whose listener from onCreate hides the spinner
			// and handles success or error.
			Jump.performTraditionalSignIn(email, pass, mHandler, null);
		} else {
			Toast.makeText(this, this.errorMessage, Toast.LENGTH_SHORT).show();
			// Cleared so the next attempt starts with a fresh first message.
			this.errorMessage = "";
		}
	}

	private boolean validateEmail() {
		boolean returnEmail = true;
		String email = emailText.getText().toString();
		String expression = "^[_A-Za-z0-9%+-]+(\\.[_A-Za-z0-9%+-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		if(email.length() == 0) {
			mEmailValidation.setVisibility(View.GONE);
			this.errorMessage = this.errorMessage.isEmpty() ? "All the fields are required" : this.errorMessage;
			returnEmail = false;
		} else if(!email.matches(expression)) {
			mEmailValidation.setVisibility(View.GONE);
			this.errorMessage = this.errorMessage.isEmpty() ? "Email address is invalid" : this.errorMessage;
			returnEmail = false;
		} else {
			// The marker view is shown only for a valid field, so it works as a success mark; any
			// failure hides it.
			mEmailValidation.setVisibility(View.VISIBLE);
			this.errorMessage = "";
		}
		return returnEmail;
	}
	
	private boolean validatePassword() {

		boolean returnPassword = true;
		
		// Only length is checked: "abcde" (5) fails and "abcdef" (6) passes.
		if(passText.getText().toString().length()<6) {
			mPasswordValidation.setVisibility(View.GONE);
			this.errorMessage = this.errorMessage.isEmpty() ? "Please check password. It must contain at least 6 characters" : this.errorMessage;
			returnPassword = false;
		} else {
			mPasswordValidation.setVisibility(View.VISIBLE);
			this.errorMessage = "";
		}
		
		return returnPassword;
	}

	public void onLogInClick(final View v) {
		login();
	}

	public void onSignInFacebookClick(View v) {
		// The provider dialog opens first. The handler is then tagged with provider 1 and the
		// provider's name, so the shared listener handles the social result.
		Jump.showSignInDialog(this, "facebook", mHandler);
		mHandler.setProvider(1, "facebook");
		Animations.fadeIn(mProgressBar);

		nextIntent = new Intent(this, RegistrationPartTwoActivity.class);
		// CLEAR_TOP removes activities above RegistrationPartTwoActivity if it is already in the
		// task, and NO_ANIMATION skips the transition. The intent and the flag below are only
		// stored here.
		nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		removeLogoOnTransition = true;

		selectedView = v;
	}

	public void onSignInGoogleClick(View v) {
		Jump.showSignInDialog(this, "googleplus", mHandler);
		mHandler.setProvider(1, "googleplus");
		Animations.fadeIn(mProgressBar);

		nextIntent = new Intent(this, RegistrationPartTwoActivity.class);
		nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		removeLogoOnTransition = true;

		selectedView = v;
	}

	/**
	 * onSignUpClick
	 * redirects user to registration page
	 * @param v
	 */
	public void onSignUpClick(final View v) {

		nextIntent = new Intent(this, RegistrationActivity.class);
		// CLEAR_TOP returns to an existing RegistrationActivity in the task instead of stacking a
		// second one.
		nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		removeLogoOnTransition = false;
		startActivity(nextIntent);

	}


	public void onForgotPasswordClick(View v) {
		// The dialog's only input, read when Send is pressed.
		final EditText input = new EditText(this);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Marsh");
		alert.setMessage("Please enter your email address. We will help by sending instructions to you.");
		alert.setView(input);

		alert.setPositiveButton("Send", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Trimmed so leading or trailing spaces are not sent with the address.
				String value = input.getText().toString().trim();

				// Each outcome opens its own message dialog. The input dialog is already gone by
				// then, because an AlertDialog button dismisses its dialog.
				Capture.performForgotPassword(value, new Capture.ForgotPasswordResultHandler() {
					@Override
					public void onSuccess() {
						AlertDialog.Builder b  = new AlertDialog.Builder(SignInOptionsActivity.this);
						b.setMessage("Reset Password email Sent");
						b.setNeutralButton("OK!", null);
						b.show();
					}

					@Override
					public void onFailure(CaptureApiError error) {
						AlertDialog.Builder b = new AlertDialog.Builder(SignInOptionsActivity.this);
						b.setMessage("Could Not Reset Password");
						b.setNeutralButton("Dismiss", null);
						b.show();
					}
				});
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		alert.show();


	}

}
