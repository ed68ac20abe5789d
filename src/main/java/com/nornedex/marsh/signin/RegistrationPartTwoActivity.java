/*
 * Runs the second registration step for a user signed in through Janrain's Jump library. The user
 * either types a 12-digit FIC, which is checked locally by a check digit and then looked up on the
 * server, or asks the server to generate one, and then supplies a 10-digit mobile number. Progress
 * is kept in default SharedPreferences keys such as got_fic, fic_id, got_altID and alt_id, which
 * onCreate reads back to skip steps already done. Boolean fields shared by all listeners record
 * whether a card is held, whether the number is validated or was filled in from the server, and
 * whether the token refresh begun in onCreate has returned. Registering checks these in order
 * (card present and valid, number validated, card held, refresh returned), then attaches the
 * number to the card, finishes registration on the server, syncs the user record with the opt-ins
 * and store, and opens HomeActivity.
 */
package com.nornedex.marsh.signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.janrain.android.Jump;
import com.janrain.android.capture.Capture;
import com.janrain.android.capture.CaptureApiError;
import com.janrain.android.capture.CaptureRecord;
import com.nornedex.marsh.AppActivity;
import com.nornedex.marsh.R;
import com.nornedex.marsh.home.HomeActivity;
import com.nornedex.marsh.model.Fic;
import com.nornedex.marsh.model.Store;
import com.nornedex.marsh.web.WebActivity;
import com.nornedex.marsh.widgets.ApplicationButton;

import org.json.JSONException;

public class RegistrationPartTwoActivity extends AppActivity {

    /**
     * Same value that onCreate reads through the literal "got_fic", so changing one without the
     * other stops a saved card from being restored.
     */
    public static final String PREFS_KEY_GOT_FIC = "got_fic";
    /**
     * Same value that onCreate reads through the literal "got_altID"; it is written only by the
     * local number check.
     */
    public static final String PREFS_KEY_GOT_ALTID = "got_altID";
    /**
     * Passed to WebActivity under the "url" extra by viewTerms, as PRIVACY_URL is by viewPrivacy.
     */
    public static final String TERMS_URL = "http://www.grocer.example/terms-conditions/";
    public static final String PRIVACY_URL = "http://www.grocer.example/privacy-policy/";


    /**
     * Same object as RegistrationPartTwoActivity.this, used by the sync callback to build the
     * HomeActivity intent.
     */
    Activity mActivity;

    ProgressBar mProgressBar;
    ApplicationButton registerButton;
    ImageView ficVerified;
    ImageView mobileNumberVerified;
    EditText ficID;
    EditText mobileNumber;
    TextView ficDescription;
    /**
     * Address and id of the default Store, read once in onCreate and written to the user record
     * only when registration finishes.
     */
    String favoriteStore;
    String storeID;

    /**
     * True while the number field holds the value the card lookup returned. The text watcher then
     * skips the in-use check, and any edit that leaves the field at a length other than 10 clears
     * it.
     */
    boolean mobileNumberAutoFilled;
    /**
     * Set once the focus listener has run the local check on a non-empty field. registerClicked
     * uses it to stop quietly when the number was checked before and no longer passes.
     */
    boolean mobileNumberAlreadyValidated;
    /**
     * True once a card is held, whether from saved prefs, generation or lookup. A failed user sync
     * in passFICToJanrain sets it back to false.
     */
    boolean gotFic;
    /**
     * Both opt-ins start true in onCreate and can only be toggled once the number is validated.
     */
    boolean smsAccepted;
    boolean mailAccepted;
    /**
     * Gate for the opt-in toggles and for registering. It is set by the local check, by a free
     * result from the server check, or from saved prefs, and cleared whenever the field stops
     * holding exactly 10 characters.
     */
    boolean mobileNumberValidated;
    /**
     * Means only that the refresh attempt has returned. registerClicked sends nothing until it is
     * true.
     */
    boolean refreshedAccessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Store store = Store.defaultStore(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.sign_in_registration_two);

        mActivity = this;

        /**
         * Initializing the UI elements
         */
        registerButton = (ApplicationButton) findViewById(R.id.register_two_btn);
        ficID = (EditText) findViewById(R.id.register_txt_ficID);
        mobileNumber = (EditText) findViewById(R.id.register_txt_mobile);
        ficDescription = (TextView) findViewById(R.id.reg_fic_description);
        favoriteStore = store.getAddress();
        storeID = store.getStoreId();
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        registerButton.setClickable(true);
        ficVerified = (ImageView) findViewById(R.id.icon_fic_verified);
        mobileNumberVerified = (ImageView) findViewById(R.id.icon_mobile_verified);
        mobileNumberAutoFilled = false;
        mobileNumberAlreadyValidated = false;
        smsAccepted = true;
        mailAccepted = true;

        setupKeyboardListeners();

        // Both callbacks set the same flag, so registration waits for the refresh to return but
        // does not require it to succeed.
        Jump.getSignedInUser().refreshAccessToken(new Capture.CaptureApiRequestCallback() {

            @Override
            public void onSuccess() {
                System.out.println("refreshAccessTokenDidSucceed");
                refreshedAccessToken = true;
            }

            @Override
            public void onFailure(CaptureApiError error) {
                System.out.println("refreshAccessTokenDidFail");
                refreshedAccessToken = true;
            }
        });


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        System.out.println(prefs.getBoolean("is_registered", false));
        System.out.println("Fic id: "+prefs.getString("fic_id", null));

        // Restores a card saved by an earlier visit. Dropping the key listener makes the field
        // read-only, and the form moves on to the mobile number view.
        if(prefs.getBoolean("got_fic", false)){
            gotFic = true;
            ficID.setText(prefs.getString("fic_id", null));
            ficID.setKeyListener(null);
            ficVerified.setVisibility(View.VISIBLE);

            swapViews();

            // A saved number is restored as already validated. Its text is set before the text
            // watcher below is attached, so restoring it starts no server check.
            if(prefs.getBoolean("got_altID", false)){
                mobileNumberValidated = true;
                mobileNumber.setText(prefs.getString("alt_id", null));

                swapViews();
            }
        } else {
            // No saved card, so the view that lets the user generate one is shown.
            findViewById(R.id.reg_generate_vw).setVisibility(View.VISIBLE);
        }

        //Listen to the changes on the mobile number EditText
        //and hide the verified image if found that it is incorrect
        mobileNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if(!mobileNumber.getText().toString().matches("")){
                    mobileNumberValidated();
                    mobileNumberAlreadyValidated = true;
                }
            }
        });

        //Listen to the text changes on the mobile number EditText
        //and check a 10 digit number with the server
        mobileNumber.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {

            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            // Only an exact length of 10 triggers the server check. Typing the tenth digit fires
            // it; deleting one back to 9 hides the tick and clears both flags.
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                if(mobileNumber.getText().toString().length() == 10){

                    // Skipped when the value was filled in from the card lookup.
                    if(!mobileNumberAutoFilled){
                        Animations.fadeIn(mProgressBar);
                        Fic.verifyAltId(mobileNumber.getText().toString(), RegistrationPartTwoActivity.this, new Fic.FicListener() {

                            // Only the failure callback marks the number usable. Here the tick
                            // stays hidden and mobileNumberValidated is left as it was.
                            @Override
                            public void onSuccess(String response) {
                                //The number is already in use
                                Animations.fadeOut(mProgressBar);
                                AlertDialog.Builder alert = new AlertDialog.Builder(RegistrationPartTwoActivity.this);
                                alert.setTitle(R.string.reg_fic_in_use);
                                alert.setMessage(R.string.reg_fic_in_use_msg);
                                alert.setPositiveButton("OK", null);
                                alert.create().show();
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                mobileNumberVerified.setVisibility(View.VISIBLE);
                                Animations.fadeOut(mProgressBar);
                                mobileNumberValidated = true;
                            }

                        });
                    }
                }else{
                    mobileNumberVerified.setVisibility(View.INVISIBLE);
                    mobileNumberAutoFilled = false;
                    mobileNumberValidated = false;
                }
            }
        });
    }

    /**
     * Toggles the SMS opt-in image and smsAccepted, then animates reg_terms_accept. Without a
     * validated number it shows an alert instead, whose message depends on whether the card passes
     * the check digit test.
     */
    public void acceptTermsClicked(View view){
        // Clearing focus first fires the focus listener, so a typed 10-character number is
        // validated before the flag below is read.
        mobileNumber.clearFocus();
        if(mobileNumberValidated){
            if(smsAccepted){
                ((ImageButton) findViewById(R.id.reg_sms_checkbox)).setImageResource(R.drawable.signup_checkbox_normal);
                smsAccepted = false;
            }else{
                ((ImageButton) findViewById(R.id.reg_sms_checkbox)).setImageResource(R.drawable.signup_checkbox_checked);
                smsAccepted = true;
            }
            Animations.morphView(findViewById(R.id.reg_terms_accept));
        }else{
            AlertDialog.Builder alert = new AlertDialog.Builder(RegistrationPartTwoActivity.this);
            alert.setTitle(R.string.reg_required_fields_missing);
            alert.setMessage(validateFIC() ? R.string.reg_fic_mobile_empty : R.string.reg_invalid_fic);
            alert.setPositiveButton("OK", null);
            alert.create().show();
        }
    }

    /**
     * Same pattern as acceptTermsClicked, but for the mail opt-in image and mailAccepted.
     */
    public void acceptMailClicked(View view){
        mobileNumber.clearFocus();
        if(mobileNumberValidated){
            if(mailAccepted){
                ((ImageButton) findViewById(R.id.reg_mail_checkbox)).setImageResource(R.drawable.signup_checkbox_normal);
                mailAccepted = false;
            }else{
                ((ImageButton) findViewById(R.id.reg_mail_checkbox)).setImageResource(R.drawable.signup_checkbox_checked);
                mailAccepted = true;
            }
            Animations.morphView(findViewById(R.id.reg_mail_accept));
        }else{
            AlertDialog.Builder alert = new AlertDialog.Builder(RegistrationPartTwoActivity.this);
            alert.setTitle(R.string.reg_required_fields_missing);
            alert.setMessage(validateFIC() ? R.string.reg_fic_mobile_empty : R.string.reg_invalid_fic);
            alert.setPositiveButton("OK", null);
            alert.create().show();
        }
    }

    /**
     * Shows the spinner and disables the button before testing each precondition in order. Every
     * branch that stops early restores both, and the button stays unclickable while a request is
     * in flight.
     */
    public void registerClicked(View view){

        //Removing focus from the mobile number field
        mobileNumber.clearFocus();

        Animations.fadeIn(mProgressBar);
        registerButton.setClickable(false);

        if(ficID.getText().length() == 0){
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.reg_required_fields_missing);
            alert.setMessage(R.string.reg_null_fic);
            alert.setPositiveButton("OK", null);
            alert.create().show();
            Animations.fadeOut(mProgressBar);
            registerButton.setClickable(true);
        }else if(!validateFIC()){
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.reg_required_fields_missing);
            alert.setMessage(R.string.reg_invalid_fic);
            alert.setPositiveButton("OK", null);
            alert.create().show();
            Animations.fadeOut(mProgressBar);
            registerButton.setClickable(true);
        }else if(!mobileNumberValidated && mobileNumberAlreadyValidated){//The mobile number was checked before and is no longer valid
            Animations.fadeOut(mProgressBar);
            registerButton.setClickable(true);
        }else if(!mobileNumberValidated){//The mobile number has not been validated yet
            mobileNumberValidated();
            Animations.fadeOut(mProgressBar);
            registerButton.setClickable(true);
        }else if(gotFic){

            // Nothing is sent until the token refresh attempt started in onCreate has finished;
            // until then a press only restores the spinner and button.
            if(refreshedAccessToken){
                // Attaches the number to the card on the server. Only its success leads on to
                // finishing the registration.
                Fic.setAltId(ficID.getText().toString(), mobileNumber.getText().toString(), RegistrationPartTwoActivity.this, new Fic.FicListener() {

                    @Override
                    public void onSuccess(String response) {
                        mobileNumberVerified.setVisibility(View.VISIBLE);
                        finishNewUserRegistration();
                    }

                    // The alert is chosen from the field as it is now, not from the server error:
                    // empty, not 10 characters, or otherwise treated as the number being in use.
                    @Override
                    public void onFailure(Throwable error) {
                        Animations.fadeOut(mProgressBar);

                        if(mobileNumber.getText().toString().matches("")){
                            AlertDialog.Builder alert = new AlertDialog.Builder(RegistrationPartTwoActivity.this);
                            alert.setTitle(R.string.reg_required_fields_missing);
                            alert.setMessage(R.string.reg_empty_mobile);
                            alert.setPositiveButton("OK", null);
                            alert.create().show();
                        }else if(mobileNumber.getText().toString().length() != 10){
                            AlertDialog.Builder alert = new AlertDialog.Builder(RegistrationPartTwoActivity.this);
                            alert.setTitle(R.string.reg_invalid_mobile);
                            alert.setMessage(R.string.reg_invalid_mobile_msg);
                            alert.setPositiveButton("OK", null);
                            alert.create().show();
                            mobileNumberValidated = false;
                            Animations.fadeOut(mProgressBar);
                        } else {
                            AlertDialog.Builder alert = new AlertDialog.Builder(RegistrationPartTwoActivity.this);
                            alert.setTitle(R.string.reg_fic_in_use);
                            alert.setMessage(R.string.reg_fic_in_use_msg);
                            alert.setPositiveButton("OK", null);
                            alert.create().show();
                            // Clearing the text also fires the text watcher's else branch, which
                            // resets mobileNumberAutoFilled as well.
                            mobileNumber.setText("");
                            mobileNumberValidated = false;
                            mobileNumberVerified.setVisibility(View.INVISIBLE);
                            registerButton.setClickable(true);
                        }
                    }
                });
            }else{
                Animations.fadeOut(mProgressBar);
                registerButton.setClickable(true);
            }

        }else {
            Animations.fadeOut(mProgressBar);
            registerButton.setClickable(true);
        }
    }

    /**
     * Asks the server for a new card number. On success the number is shown read-only, written to
     * the user record, and saved to prefs, and the form moves to the number view.
     */
    public void generateNoClicked(View view){
        Animations.fadeIn(mProgressBar);
        registerButton.setClickable(false);

        Fic.generateFic(this, new Fic.FicListener() {

            @Override
            public void onSuccess(String response) {
                CaptureRecord user = Jump.getSignedInUser();
                ficID.setText(response);
                ficID.setKeyListener(null);
                // Sends the full value; passFICToJanrain trims a 12-character value to 11 before
                // storing it.
                passFICToJanrain(user,response);
                // swapViews also fades out the spinner started above.
                swapViews();
                registerButton.setClickable(true);
                gotFic = true;

                //Saving the FIC to the Shared Preferences
                SharedPreferences prefs =
                        PreferenceManager.getDefaultSharedPreferences(RegistrationPartTwoActivity.this);

                SharedPreferences.Editor editor = prefs.edit();
                // These two keys are what onCreate reads to restore the card on a later visit;
                // commit writes them synchronously.
                editor.putBoolean(PREFS_KEY_GOT_FIC, true);
                editor.putString("fic_id", response);
                editor.commit();

                ficVerified.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Throwable error) {
                Animations.fadeOut(mProgressBar);
                registerButton.setClickable(true);
                AlertDialog.Builder alert = new AlertDialog.Builder(RegistrationPartTwoActivity.this);
                alert.setTitle(R.string.reg_error_title);
                alert.setMessage(R.string.reg_error_gnrt_fic);
                alert.setPositiveButton("OK", null);
                alert.create().show();
            }
        });
    }

    public void viewTerms(View view){

        Intent intent = new Intent(RegistrationPartTwoActivity.this, WebActivity.class);
        intent.putExtra("url", TERMS_URL);
        startActivity(intent);
    }

    public void viewPrivacy(View view){

        Intent intent = new Intent(RegistrationPartTwoActivity.this, WebActivity.class);
        intent.putExtra("url", PRIVACY_URL);
        startActivity(intent);
    }

    /**
     * Wires the Enter key of both fields. Each handler returns false, so the key event still
     * reaches the field's normal handling.
     */
    private void setupKeyboardListeners(){
        /**
         * Code to listen for the keyboard's OK key
         * to start searching for the FIC when typing it
         */
        ficID.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on key release only, so one press of Enter runs the lookup once rather than
                // on both down and up.
                if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ficID.getWindowToken(), 0);

                    if(!validateFIC()){
                        // A failing value that is empty or 12 characters long gets one message,
                        // and any other length gets another. For example, "412345012340" has 12
                        // digits but the wrong check digit, so it takes the first branch.
                        if(ficID.getText().length() == 0 || ficID.getText().length() == 12){
                            AlertDialog.Builder alert = new AlertDialog.Builder(RegistrationPartTwoActivity.this);
                            alert.setTitle(R.string.reg_invalid_fic);
                            alert.setMessage(R.string.reg_invalid_new_logic_fic);
                            alert.setPositiveButton("OK", null);
                            alert.create().show();
                        }else{
                            AlertDialog.Builder alert = new AlertDialog.Builder(RegistrationPartTwoActivity.this);
                            alert.setTitle(R.string.reg_invalid_fic);
                            alert.setMessage(R.string.reg_invalid_fic_msg);
                            alert.setPositiveButton("OK", null);
                            alert.create().show();
                        }
                    }else{
                        Animations.fadeIn(mProgressBar);

                        SharedPreferences prefs =
                                PreferenceManager.getDefaultSharedPreferences(RegistrationPartTwoActivity.this);

                        // Looks the card up together with the login email saved in prefs. The
                        // success response is treated as the mobile number already linked to the
                        // card, if any.
                        Fic.getAltId(ficID.getText().toString(), prefs.getString("login_email", null) , RegistrationPartTwoActivity.this, new Fic.FicListener() {
                            @Override
                            public void onSuccess(String response) {
                                ficVerified.setVisibility(View.VISIBLE);

                                CaptureRecord user = Jump.getSignedInUser();
                                passFICToJanrain(user, ficID.getText().toString());
                                swapViews();
                                ficID.setKeyListener(null);
                                ficID.clearFocus();
                                gotFic = true;

                                // An empty body or the text "null" means no number came back, so
                                // the field is cleared and the user must type one.
                                if(response != null && !response.isEmpty() && !response.equals("null")){
                                    // Taken as sent, so a leading zero stays, e.g. "0412345678".
                                    String mobileNumberReturned = response;
                                    mobileNumberVerified.setVisibility(View.VISIBLE);
                                    mobileNumberValidated = true;
                                    // Set before setText so the text watcher skips the in-use
                                    // check for this value. mobileNumberValidated is set first so
                                    // that a 10-character value keeps it; a value of any other
                                    // length reaches the watcher's else branch, which clears both
                                    // flags.
                                    mobileNumberAutoFilled = true;
                                    mobileNumber.setText(mobileNumberReturned);
                                }else{
                                    mobileNumber.setText("");
                                }
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                ficID.setText("");
                                Animations.fadeOut(mProgressBar);

                                AlertDialog.Builder alert = new AlertDialog.Builder(RegistrationPartTwoActivity.this);
                                alert.setTitle(R.string.reg_fic_registered);
                                alert.setMessage(R.string.reg_fic_registered_msg);
                                alert.setPositiveButton("OK", null);
                                alert.create().show();
                            }
                        });
                    }
                }
                return false;
            }
        });

        /**
         * Code to listen for the soft OK key to validate the mobile number
         */
        mobileNumber.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){
                    mobileNumberValidated();
                }

                return false;
            }
        });
    }

    /**
     * Checks if the FIC is valid
     *
     * @return true/false depending on if the FIC is valid or not
     */
    private boolean validateFIC(){
        // Rules applied in order: exactly 12 characters, first character '4', second character not
        // '6', '8' or '9', and then a matching check digit in the last place.
        boolean valid = true;

        if(ficID.getText().length() != 12){
            valid = false;
        }else if(ficID.getText().charAt(0) != '4'){
            valid = false;
        }else if(ficID.getText().toString().startsWith("46") || ficID.getText().toString().startsWith("48") || ficID.getText().toString().startsWith("49")){
            valid = false;
        }else{
            int arrayFic[] = new int[12];

            //Making a int array with the single digits of the FIC
            arrayFic[0] = Character.getNumericValue(ficID.getText().charAt(0));
            arrayFic[1] = Character.getNumericValue(ficID.getText().charAt(1));
            arrayFic[2] = Character.getNumericValue(ficID.getText().charAt(2));
            arrayFic[3] = Character.getNumericValue(ficID.getText().charAt(3));
            arrayFic[4] = Character.getNumericValue(ficID.getText().charAt(4));
            arrayFic[5] = Character.getNumericValue(ficID.getText().charAt(5));
            arrayFic[6] = Character.getNumericValue(ficID.getText().charAt(6));
            arrayFic[7] = Character.getNumericValue(ficID.getText().charAt(7));
            arrayFic[8] = Character.getNumericValue(ficID.getText().charAt(8));
            arrayFic[9] = Character.getNumericValue(ficID.getText().charAt(9));
            arrayFic[10] = Character.getNumericValue(ficID.getText().charAt(10));
            arrayFic[11] = Character.getNumericValue(ficID.getText().charAt(11));

            // The check digit weights the six characters at positions 0 to 10 by 3 and the five at
            // positions 1 to 9 by 1. For "412345012349": (4+2+4+0+2+4)*3 = 48 and 1+3+5+1+3 = 13,
            // giving a total of 61. Its last digit is 1, so the expected check is 10 - 1 = 9,
            // which matches the final 9.
            int checkNumber = arrayFic[11];

            //adding the odd numbers
            int oddNumbers = arrayFic[0]+arrayFic[2]+arrayFic[4]+arrayFic[6]+arrayFic[8]+arrayFic[10];

            //times 3
            oddNumbers = oddNumbers * 3;

            //adding the even numbers
            int evenNumbers = arrayFic[1]+arrayFic[3]+arrayFic[5]+arrayFic[7]+arrayFic[9];

            //adding to the times 3 number
            int finalAddition = oddNumbers + evenNumbers;

            //Getting the last digit
            finalAddition = finalAddition % 10;

            int finalValue;

            //if it's zero then the check number has to be zero also
            if(finalAddition == 0){
                finalValue = finalAddition;
            }else{
                // Either branch yields 0 to 9, so the result compares directly against a single
                // digit.
                finalValue = 10 - finalAddition;
            }

            valid = finalValue == checkNumber;
        }
        return valid;
    }

    /**
     * Stores the card in the signed-in user record under freshIdeasCardNumber and syncs the
     * record. A 12-character value loses its last character, so "412345012349" is stored as
     * "41234501234"; null and other lengths are stored as given.
     */
    void passFICToJanrain(CaptureRecord user, String fic){

        if (fic != null && fic.length() == 12) {
            fic = fic.substring(0, 11);
        }

        try {
            user.put("freshIdeasCardNumber", fic);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // A failed sync shows an error and clears gotFic, so registerClicked will not attach a
            // number until a card is obtained again.
            user.synchronize(new Capture.CaptureApiRequestCallback() {

                @Override
                public void onSuccess() {
                    Log.v("%s", "Parameter updated!");
                }

                @Override
                public void onFailure(CaptureApiError error) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(RegistrationPartTwoActivity.this);
                    alert.setTitle(R.string.reg_error_title);
                    alert.setMessage(R.string.reg_failed_update_user);
                    alert.setPositiveButton("OK", null);
                    alert.create().show();
                    gotFic = false;
                }
            });
        } catch (Capture.InvalidApidChangeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only after setAltId succeeds. It finishes registration on the server with the card
     * and the names and email saved in prefs. It then writes the opt-ins, store, number and
     * completion flag to the user record and syncs it.
     */
    private void finishNewUserRegistration() {

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(RegistrationPartTwoActivity.this);

        Fic.finishRegistration(ficID.getText().toString(), prefs.getString("first_name", null), prefs.getString("last_name", null), prefs.getString("login_email", null), RegistrationPartTwoActivity.this, new Fic.FicListener() {

            @Override
            public void onSuccess(String response) {

                //Fetching the JUMP record from the disk
                Jump.loadFromDisk(RegistrationPartTwoActivity.this);
                CaptureRecord user = Jump.getSignedInUser();

                try {
                    user.put("optInEmail", mailAccepted);
                    user.put("optInSMS", smsAccepted);
                    user.put("termsAndConditions", true);
                    // The same response string is later saved in prefs as coupons_access_token.
                    user.put("ccomGuid", response);
                    user.put("favoriteStore", favoriteStore);
                    user.put("storeID", storeID);
                    user.put("regSource", "mobile");
                    user.put("ficAltId", mobileNumber.getText().toString());
                    user.put("registrationComplete", true);

                    user.synchronize(new Capture.CaptureApiRequestCallback() {

                        @Override
                        public void onSuccess() {

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("logged", true);
                            editor.putString("fic_id", ficID.getText().toString());
                            editor.putString("coupons_access_token", response);
                            editor.commit();

                            Animations.fadeOut(mProgressBar);
                            Intent intent = new Intent(mActivity, HomeActivity.class);
                            // If HomeActivity is already in the task, the activities above it,
                            // this one included, are finished.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }

                        @Override
                        public void onFailure(CaptureApiError error) {
                            Animations.fadeOut(mProgressBar);
                            AlertDialog.Builder alert = new AlertDialog.Builder(RegistrationPartTwoActivity.this);
                            alert.setTitle(R.string.reg_error_title);
                            alert.setMessage(R.string.reg_failed_update_user);
                            alert.setPositiveButton("OK", null);
                            alert.create().show();
                            // Re-enabled so the user can press Register again, which resends the
                            // number before retrying the finish.
                            registerButton.setClickable(true);
                        }

                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Capture.InvalidApidChangeException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                Animations.fadeOut(mProgressBar);
                AlertDialog.Builder alert = new AlertDialog.Builder(RegistrationPartTwoActivity.this);
                alert.setTitle(R.string.reg_smth_went_wrong_title);
                alert.setMessage(R.string.reg_smth_went_wrong_message);
                alert.setPositiveButton("OK", null);
                alert.create().show();
                registerButton.setClickable(true);
            }

        });
    }

    /**
     * Hides the FIC generation view
     * and shows the mobile number view.
     */
    private void swapViews(){
        // Also hides the spinner, which the generate and lookup success paths rely on to end their
        // progress display.
        Animations.fadeOut(mProgressBar);
        Animations.fadeOut(findViewById(R.id.reg_generate_vw));
        Animations.fadeIn(findViewById(R.id.reg_mobile_vw));
    }

    /**
     * A local check only, with no server call. Empty and wrong-length values show an alert and
     * clear the field and the flag. Any 10 characters pass: they are saved under got_altID and
     * alt_id, and the number is marked validated.
     */
    private boolean mobileNumberValidated(){
        boolean valid = false;
        if(mobileNumber.getText().toString().matches("")){
            AlertDialog.Builder alert = new AlertDialog.Builder(RegistrationPartTwoActivity.this);
            alert.setTitle(R.string.reg_required_fields_missing);
            alert.setMessage(R.string.reg_empty_mobile);
            alert.setPositiveButton("OK", null);
            alert.create().show();

            // Setting empty text also fires the text watcher's else branch, which additionally
            // clears mobileNumberAutoFilled.
            mobileNumber.setText("");
            mobileNumberValidated = false;
            mobileNumberVerified.setVisibility(View.INVISIBLE);
        }else if(mobileNumber.getText().length() != 10){
            AlertDialog.Builder alert = new AlertDialog.Builder(RegistrationPartTwoActivity.this);
            alert.setTitle(R.string.reg_invalid_mobile);
            alert.setMessage(R.string.reg_invalid_mobile_msg);
            alert.setPositiveButton("OK", null);
            alert.create().show();

            mobileNumber.setText("");
            mobileNumberValidated = false;
            registerButton.setClickable(true);
            mobileNumberVerified.setVisibility(View.INVISIBLE);
        }else{
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(RegistrationPartTwoActivity.this);

            SharedPreferences.Editor editor = prefs.edit();
            // These two keys let onCreate restore the number as validated on a later visit.
            editor.putBoolean(PREFS_KEY_GOT_ALTID, true);
            editor.putString("alt_id", mobileNumber.getText().toString());
            editor.commit();

            mobileNumberValidated = true;
            valid = true;
        }
        return valid;
    }
}
