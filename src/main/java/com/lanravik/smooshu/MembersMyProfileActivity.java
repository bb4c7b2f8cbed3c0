package com.lanravik.smooshu;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen where the logged-in member views, edits and deletes their profile. The Username and Token
 * kept in the "SmooshuData" preferences identify the member on every call.
 */
public class MembersMyProfileActivity extends ActionBarActivity implements View.OnClickListener {

    private EditText usernameTextbox, passwordTextbox, emailTextbox, birthdayTextbox,
            aboutMeTextbox;

    private Spinner countrySpinner;
    /**
     * Filled on the background thread by GetCountries with the label at index 0, then bound to the
     * country spinner.
     */
    ArrayList<String> countriesList = new ArrayList<String>();

    private Spinner sexualitySpinner;
    private String[] sexualities;

    private LinearLayout linearLayoutLabels;

    private RadioGroup genderRadioSex, visibleRadio;

    private Button updateProfileButton, deleteProfileButton;

    private DatePickerDialog birthdayDatePickerDialog;

    private SimpleDateFormat dateFormatter;

    private ProgressDialog getUserProfileProgressDialog;
    private ProgressDialog loadingCountriesProgressDialog;
    private ProgressDialog updateProfileProgressDialog;
    private ProgressDialog deleteProfileProgressDialog;

    /**
     * Starts as an empty User and is replaced by the profile loaded from the server.
     */
    private User user = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_membersmyprofile);

        //Hides soft keyboard on page load
        getWindow()
                .setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        //Sets up date picker
        SetupBirthdayDatePicker();

        //Gets list of countries from the database; until they load, the spinner has no country chosen
        countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
        new GetCountries().execute();

        //Sets up list of sexualities
        SetupSexualitySpinner();

        //Sets up "About me" multi line text box
        SetupAboutMeTextView();

        //Sets up buttons
        SetupButtons();

        //Gets users profile details from database
        new GetUserProfile().execute();
    }

    @Override
    protected void onPause() {
        super.onPause();

        //Makes the linear layout focused so it removes hint
        linearLayoutLabels = (LinearLayout) findViewById(R.id.linearLayoutLabels);
        linearLayoutLabels.requestFocus();

        // dismisses get user profile progress bar when going back / event driven
        // app switch button pressed
        if (getUserProfileProgressDialog != null) {
            getUserProfileProgressDialog.dismiss();
        }

        // dismisses loading countries progress bar when going back / event driven
        // app switch button pressed
        if (loadingCountriesProgressDialog != null) {
            loadingCountriesProgressDialog.dismiss();
        }

        // dismisses update profile progress bar when going back / event driven
        // app switch button pressed
        if (updateProfileProgressDialog != null) {
            updateProfileProgressDialog.dismiss();
        }

        // dismisses delete profile progress bar when going back / event driven
        // app switch button pressed
        if (deleteProfileProgressDialog != null) {
            deleteProfileProgressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Makes the linear layout focused so it removes hint
        linearLayoutLabels = (LinearLayout) findViewById(R.id.linearLayoutLabels);
        linearLayoutLabels.requestFocus();
    }

    private void SetupBirthdayDatePicker() {
        // Locale.US keeps month names in English whatever the device language, for example "05
        // March 1990".
        dateFormatter = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
        birthdayTextbox = (EditText) findViewById(R.id.birthdayTextbox);
        // TYPE_NULL and the null key listener below leave the date picker as the only way to fill
        // the birthday. The text therefore always has the "dd MMMM yyyy" form.
        birthdayTextbox.setInputType(InputType.TYPE_NULL);
        // The birthday box takes focus here, and onResume later moves focus to linearLayoutLabels.
        birthdayTextbox.requestFocus();

        birthdayTextbox.setOnClickListener(this);

        Calendar newCalendar = Calendar.getInstance();
        // The picker opens on today's date until GetUserProfile moves it to the stored birthday.
        birthdayDatePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        Calendar newDate = Calendar.getInstance();
                        // monthOfYear is zero-based like Calendar, so it is passed through
                        // unchanged. The time of day stays the current one, but only the date is
                        // formatted.
                        newDate.set(year, monthOfYear, dayOfMonth);
                        birthdayTextbox.setText(dateFormatter.format(newDate.getTime()));
                    }

                }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH),
                newCalendar.get(Calendar.DAY_OF_MONTH));

        //This disables keyboard.
        birthdayTextbox.setKeyListener(null);
    }

    private void SetupSexualitySpinner() {
        // The order of this array is the order of the spinner, and index 0 is the "not chosen"
        // entry.
        sexualities = getResources().getStringArray(R.array.sexualities_list);
        ArrayAdapter<String> sexualitiesDataAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, sexualities);
        sexualitiesDataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sexualitySpinner = (Spinner) findViewById(R.id.sexualitySpinner);
        sexualitySpinner.setAdapter(sexualitiesDataAdapter);
    }

    private void SetupAboutMeTextView() {
        // Sets up background change on focus for "About me" textbox
        final EditText aboutMeTextbox = (EditText) findViewById(R.id.aboutmeTextbox);
        aboutMeTextbox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Setup focus appearance changes for About me textbox
                    v.setBackgroundResource(R.drawable.bg_edittext_focused);
                } else {
                    // Setup normal appearance changes for About me textbox
                    v.setBackgroundResource(R.drawable.bg_edittext_normal);
                }
            }
        });

        // Setup how About me textbox appears on page load
        aboutMeTextbox.setBackgroundResource(R.drawable.bg_edittext_normal);
        aboutMeTextbox.setHint(getResources().getString(R.string.aboutme_Hint));
        aboutMeTextbox.setHintTextColor(getResources().getColor(
                R.color.lightgrey));
    }

    private void SetupButtons() {
        //Sets up delete profile button
        Button deleteProfileButton = (Button) findViewById(R.id.deleteProfileButton);
        deleteProfileButton.setOnClickListener(this);

        //Sets up update profile button
        Button updateProfileButton = (Button) findViewById(R.id.updateProfileButton);
        updateProfileButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.birthdayTextbox:
                birthdayDatePickerDialog.show();
                break;

            case R.id.updateProfileButton:
                //Hides soft keyboard on button click
                InputMethodManager imm1 = (InputMethodManager) this
                        .getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm1.hideSoftInputFromWindow(this.getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                String errorAlertHeader = "";
                errorAlertHeader = getResources().getString(R.string.error_keyword);

                LayoutInflater layoutInflaterErrorAlert = (LayoutInflater) this
                        .getSystemService(LAYOUT_INFLATER_SERVICE);

                usernameTextbox = (EditText) findViewById(R.id.usernameTextbox);
                passwordTextbox = (EditText) findViewById(R.id.passwordTextbox);
                emailTextbox = (EditText) findViewById(R.id.emailTextbox);
                genderRadioSex = (RadioGroup) findViewById(R.id.genderRadioSex);
                aboutMeTextbox = (EditText) findViewById(R.id.aboutmeTextbox);
                visibleRadio = (RadioGroup) findViewById(R.id.visibleRadio);

                //Sets up error checking when user clicks on update profile button

                //Checks if username empty
                if (usernameTextbox.getText().toString().trim().matches("")) {
                    String errorAlertMessage = "";
                    errorAlertMessage = getResources().getString(
                            R.string.usernameempty_Error);
                    FunctionsAndExtensions.openErrorAlert(view, errorAlertHeader,
                            errorAlertMessage, this, layoutInflaterErrorAlert);

                }
                //Checks if username below 5 characters
                else if (usernameTextbox.getText().toString().length() < 5) {
                    String errorAlertMessage = "";
                    errorAlertMessage = getResources().getString(
                            R.string.usernamelength_Error);
                    FunctionsAndExtensions.openErrorAlert(view, errorAlertHeader,
                            errorAlertMessage, this, layoutInflaterErrorAlert);

                }
                //Checks if password is entered and below 5 characters
                else if (!passwordTextbox.getText().toString().trim()
                        .matches("")
                        && passwordTextbox.getText().toString().length() < 5) {
                    String errorAlertMessage = "";
                    errorAlertMessage = getResources().getString(
                            R.string.passwordlength_Error);
                    FunctionsAndExtensions.openErrorAlert(view, errorAlertHeader,
                            errorAlertMessage, this, layoutInflaterErrorAlert);

                }
                //Checks if email empty
                else if (emailTextbox.getText().toString().trim().matches("")) {
                    String errorAlertMessage = "";
                    errorAlertMessage = getResources().getString(
                            R.string.emailempty_Error);
                    FunctionsAndExtensions.openErrorAlert(view, errorAlertHeader,
                            errorAlertMessage, this, layoutInflaterErrorAlert);

                }
                //Checks if email is valid
                else if (!FunctionsAndExtensions.isEmailValid(emailTextbox
                        .getText().toString())) {
                    String errorAlertMessage = "";
                    errorAlertMessage = getResources().getString(
                            R.string.emailvalidexpression_Error);
                    FunctionsAndExtensions.openErrorAlert(view, errorAlertHeader,
                            errorAlertMessage, this, layoutInflaterErrorAlert);

                }
                //Checks if gender selected
                else if (genderRadioSex.getCheckedRadioButtonId() == View.NO_ID) {
                    String errorAlertMessage = "";
                    errorAlertMessage = getResources().getString(
                            R.string.genderempty_Error);
                    FunctionsAndExtensions.openErrorAlert(view, errorAlertHeader,
                            errorAlertMessage, this, layoutInflaterErrorAlert);

                }
                //Checks if birthday selected
                else if (birthdayTextbox.getText().toString().trim().matches("")) {
                    String errorAlertMessage = "";
                    errorAlertMessage = getResources().getString(
                            R.string.birthdayempty_Error);
                    FunctionsAndExtensions.openErrorAlert(view, errorAlertHeader,
                            errorAlertMessage, this, layoutInflaterErrorAlert);

                }
                //Checks if country selected
                else if (countrySpinner.getSelectedItemPosition() <= 0) {
                    String errorAlertMessage = "";
                    errorAlertMessage = getResources().getString(
                            R.string.countryempty_Error);
                    FunctionsAndExtensions.openErrorAlert(view, errorAlertHeader,
                            errorAlertMessage, this, layoutInflaterErrorAlert);

                }
                //Checks if sexuality selected
                else if (sexualitySpinner.getSelectedItemPosition() == 0) {
                    String errorAlertMessage = "";
                    errorAlertMessage = getResources().getString(
                            R.string.sexualityempty_Error);
                    FunctionsAndExtensions.openErrorAlert(view, errorAlertHeader,
                            errorAlertMessage, this, layoutInflaterErrorAlert);

                }
                //Checks if about me entered
                else if (aboutMeTextbox.getText().toString().trim().matches("")) {
                    String errorAlertMessage = "";
                    errorAlertMessage = getResources().getString(
                            R.string.aboutmeempty_Error);
                    FunctionsAndExtensions.openErrorAlert(view, errorAlertHeader,
                            errorAlertMessage, this, layoutInflaterErrorAlert);

                }
                //Checks if yes or no entered for visible
                else if (visibleRadio.getCheckedRadioButtonId() == View.NO_ID) {
                    String errorAlertMessage = "";
                    errorAlertMessage = getResources().getString(
                            R.string.visibleempty_error);
                    FunctionsAndExtensions.openErrorAlert(view, errorAlertHeader,
                            errorAlertMessage, this, layoutInflaterErrorAlert);

                }
                //Passed all client side error checking
                else {
                    // Every field read by UpdateProfile has passed a check by this point,
                    // including a checked gender and visibility button.
                    new UpdateProfile().execute();

                }
                break;

            case R.id.deleteProfileButton:
                //Hides soft keyboard on button click
                InputMethodManager imm2 = (InputMethodManager) this
                        .getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm2.hideSoftInputFromWindow(this.getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                String btnPressed = "Delete";

                View deleteProfileView = new View(this);
                String deleteProfileHeader = getResources().getString(R.string.confirm_keyword);
                String deleteProfileBody = getResources().getString(R.string.confirmdelete_Message);
                openConfirmAlert(deleteProfileView, deleteProfileHeader,
                        deleteProfileBody, btnPressed);


                break;
        }
    }

    /**
     * Shows a confirmation dialog built by FunctionsAndExtensions.setupConfirmAlert. methodPerform
     * selects what the OK button does.
     */
    private void openConfirmAlert(View ceView, String ceTitle, String ceMessage,
                                  final String methodPerform) {
        final Dialog dialog = new Dialog(this);
        LayoutInflater layoutInflaterConfirmAlert = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        FunctionsAndExtensions.setupConfirmAlert(dialog, ceView, ceTitle, ceMessage, layoutInflaterConfirmAlert);

        Button btnOK = (Button) dialog.findViewById(R.id.btn_OK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "Delete" is the only action this dialog performs, and any other methodPerform
                // leaves OK doing nothing. The dialog closes only after the delete task has
                // started.
                if (methodPerform.equals("Delete")) {
                    // performs delete profile operation
                    new DeleteProfile().execute();
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.membersmyprofile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean toReturn = true;

        int id = item.getItemId();
        if (id == android.R.id.home) {
			/*
			 * This ID represents the Home or Up button. In the case of this
			 * activity, the Up button is shown. Use NavUtils to allow users to
			 * navigate up one level in the application structure.
			 */
            // goes back to the parent activity when the Up button is pressed
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                // This activity is NOT part of this app's task, so create a new
                // task
                // when navigating up, with a synthesized back stack.
                TaskStackBuilder.create(this)
                        // Add all of this activity's parents to the back stack
                        .addNextIntentWithParentStack(upIntent)
                                // Navigate up to the closest parent
                        .startActivities();
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            } else {
                // This activity is part of this app's task, so simply
                // navigate up to the logical parent activity.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(upIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        } else if (id == R.id.action_home) {
            // opens member home page
            Intent action_home_activity = new Intent(
                    MembersMyProfileActivity.this, MembersHomeActivity.class);
            startActivity(action_home_activity);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        } else if (id == R.id.action_reportabuse) {
            // opens report abuse page
            Intent reportabuse_activity = new Intent(
                    MembersMyProfileActivity.this, ReportAbuseActivity.class);
            startActivity(reportabuse_activity);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        } else if (id == R.id.action_contactus) {
            // opens contact us page
            Intent contactus_activity = new Intent(MembersMyProfileActivity.this,
                    ContactUsActivity.class);
            startActivity(contactus_activity);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        } else {
            toReturn = super.onOptionsItemSelected(item);
        }

        return toReturn;
    }

    /**
     * Deletes the stored user's account. On success it clears all stored preferences and opens
     * HomeActivity, and on any failure it shows one generic error.
     */
    private class DeleteProfile extends AsyncTask<Void, Void, Void> {
        private String deleteProfileExceptionMessage = "";
        String jsonStr = null;
        private HttpResponse deleteProfileResponse;

        // Creates delete profile progress bar
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            deleteProfileProgressDialog = new ProgressDialog(MembersMyProfileActivity.this);
            String deleteProfileMessage = getResources()
                    .getString(R.string.spinner_DeleteProfile);
            deleteProfileProgressDialog.setMessage(deleteProfileMessage);
            // Not cancelable, so Back cannot close it. The user cannot start another action until
            // the call ends or onPause dismisses it.
            deleteProfileProgressDialog.setCancelable(false);
            deleteProfileProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            String deleteProfileURL = "https://www.datingapp.example/api/account/deleteprofile";

            // Gets current username and token stored in app memory and performs
            // delete profile web service call
            SharedPreferences sharedPref = MembersMyProfileActivity.this
                    .getApplicationContext().getSharedPreferences(
                            "SmooshuData", MODE_PRIVATE);
            // The "SmooshuData" file holds the Username and Token that every call on this screen
            // reads.
            String CurrentLoggedInUsername = sharedPref.getString("Username",
                    null); // current logged in username
            String Token = sharedPref.getString("Token", null); // token for current logged in username

            // Forms up authorisation header value
            String AuthorisationString = CurrentLoggedInUsername + ":" + Token;
            // The header value is "Basic " followed by username and token joined by a colon, for
            // example "Basic user1:abc123".
            String AuthorisationValue = "Basic " + AuthorisationString;

            // Makes web service call
            ServiceHandler deleteProfileServiceHandler = new ServiceHandler();

            // Add delete profile parameters
            List<NameValuePair> deleteProfileNameValuePairs = new ArrayList<NameValuePair>();
            deleteProfileNameValuePairs.add(new BasicNameValuePair("Username",
                    CurrentLoggedInUsername));

            deleteProfileResponse = deleteProfileServiceHandler.makeServiceCall(
                    deleteProfileURL, 2,
                    deleteProfileNameValuePairs, AuthorisationValue);

            // Any exception here ends as the generic delete error, including a missing response or
            // an unreadable body.
            try {
                int statusCode = deleteProfileResponse.getStatusLine()
                        .getStatusCode();
                jsonStr = EntityUtils.toString(deleteProfileResponse
                        .getEntity());

                if (jsonStr != null) {
                    // success
                    if (statusCode >= 200 && statusCode < 300) {

                        // Removes token for username if they were deleted
                        // successfully
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // Clearing the whole preference file removes both Username and Token, so
                        // no stored credentials remain once the account is gone. The user is then
                        // sent to HomeActivity.
                        editor.clear();
                        editor.commit();
                    }

                    // any error
                    else {
                        deleteProfileExceptionMessage = getResources().getString(
                                R.string.deleteProfileError);
                    }
                } else {
                    deleteProfileExceptionMessage = getResources().getString(
                            R.string.deleteProfileError);
                }
            } catch (Exception e) {
                // any other error
                deleteProfileExceptionMessage = getResources().getString(
                        R.string.deleteProfileError);

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismisses progress bar once delete profile complete, either due to
            // webservice finish or timeout
            if (deleteProfileProgressDialog.isShowing()) {
                deleteProfileProgressDialog.dismiss();
            }

            // An empty message means every step succeeded, because each failure path sets a
            // non-empty one.
            if (deleteProfileExceptionMessage != "") {
                // Generates error alert box for web service call error
                View deleteProfileErrorView = new View(
                        MembersMyProfileActivity.this);
                LayoutInflater layoutInflaterErrorAlert = (LayoutInflater) MembersMyProfileActivity.this
                        .getSystemService(LAYOUT_INFLATER_SERVICE);
                String errorAlertheader = getResources().getString(
                        R.string.error_keyword);

                FunctionsAndExtensions.openErrorAlert(deleteProfileErrorView, errorAlertheader,
                        deleteProfileExceptionMessage,
                        MembersMyProfileActivity.this,
                        layoutInflaterErrorAlert);
            } else {
                //Successfully deleted so redirect to home page
                Intent intent = new Intent(MembersMyProfileActivity.this, HomeActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        }
    }

    /**
     * Sends the edited profile together with the stored username and email that identify the
     * current account. On success it updates the stored username and email.
     */
    private class UpdateProfile extends AsyncTask<Void, Void, Void> {
        private String updateProfileExceptionMessage = "";
        String jsonStr = null;
        private HttpResponse updateProfileResponse;

        // Creates update profile progress bar
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            updateProfileProgressDialog = new ProgressDialog(MembersMyProfileActivity.this);
            String updateProfileMessage = getResources()
                    .getString(R.string.spinner_UpdateProfile);
            updateProfileProgressDialog.setMessage(updateProfileMessage);
            updateProfileProgressDialog.setCancelable(false);
            updateProfileProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Update profile web service call
            String updateProfileURL = "https://www.datingapp.example/api/account/updateprofile";

            // Gets current username and token stored in app memory and performs
            // update profile web service call
            SharedPreferences sharedPref = MembersMyProfileActivity.this
                    .getApplicationContext().getSharedPreferences(
                            "SmooshuData", MODE_PRIVATE);
            String CurrentLoggedInUsername = sharedPref.getString("Username",
                    null); // current logged in username
            String Token = sharedPref.getString("Token", null); // token for current logged in username

            // Forms up authorisation header value
            String AuthorisationString = CurrentLoggedInUsername + ":" + Token;
            // Same header form as in DeleteProfile, built from the same two preferences.
            String AuthorisationValue = "Basic " + AuthorisationString;

            // Makes web service call
            ServiceHandler updateProfileServiceHandler = new ServiceHandler();

            // Add update profile parameters
            List<NameValuePair> updateProfileNameValuePairs = new ArrayList<NameValuePair>();
            // The stored username, not the textbox, identifies the account being changed.
            // UpdateUsername carries the possibly new name.
            updateProfileNameValuePairs.add(new BasicNameValuePair(
                    "CurrentUsername", CurrentLoggedInUsername));
            // CurrentEmail comes from the profile loaded from the server, or from the last
            // successful update, not from the textbox. The request therefore carries both the
            // stored email and the newly entered one.
            updateProfileNameValuePairs.add(new BasicNameValuePair(
                    "CurrentEmail", user.email));
            usernameTextbox = (EditText) findViewById(R.id.usernameTextbox);
            updateProfileNameValuePairs.add(new BasicNameValuePair(
                    "UpdateUsername", usernameTextbox.getText().toString()));
            passwordTextbox = (EditText) findViewById(R.id.passwordTextbox);
            updateProfileNameValuePairs.add(new BasicNameValuePair(
                    "UpdatePassword", passwordTextbox.getText().toString()));
            emailTextbox = (EditText) findViewById(R.id.emailTextbox);
            updateProfileNameValuePairs.add(new BasicNameValuePair(
                    "UpdateEmail", emailTextbox.getText().toString()));
            birthdayTextbox = (EditText) findViewById(R.id.birthdayTextbox);
            updateProfileNameValuePairs
                    .add(new BasicNameValuePair("UpdateDateOfBirth",
                            birthdayTextbox.getText().toString()));
            genderRadioSex = (RadioGroup) findViewById(R.id.genderRadioSex);
            int selectedGender = genderRadioSex.getCheckedRadioButtonId();
            RadioButton genderSelectedRadio = (RadioButton) findViewById(selectedGender);
            // The gender is sent as the checked button's label text, so renaming the button
            // changes the value sent.
            updateProfileNameValuePairs.add(new BasicNameValuePair(
                    "UpdateGender", genderSelectedRadio.getText().toString()));

            countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
            // Country and sexuality are likewise sent as the displayed item text, not as a
            // position.
            updateProfileNameValuePairs.add(new BasicNameValuePair(
                    "UpdateCountry", countrySpinner.getSelectedItem()
                    .toString()));
            sexualitySpinner = (Spinner) findViewById(R.id.sexualitySpinner);
            updateProfileNameValuePairs.add(new BasicNameValuePair(
                    "UpdateSexuality", sexualitySpinner.getSelectedItem()
                    .toString()));
            aboutMeTextbox = (EditText) findViewById(R.id.aboutmeTextbox);
            updateProfileNameValuePairs.add(new BasicNameValuePair(
                    "UpdateAboutMe", aboutMeTextbox.getText().toString()));
            visibleRadio = (RadioGroup) findViewById(R.id.visibleRadio);
            int selectedVisibility = visibleRadio.getCheckedRadioButtonId();
            RadioButton visibleRadioButton = (RadioButton) findViewById(selectedVisibility);
            String visibleValue = "";
            // Only the exact label "Yes" maps to "True", and any other label sends "False".
            // GetUserProfile reverses this by checking Yes only for the exact value "True".
            if (visibleRadioButton.getText().toString().equals("Yes")) {
                visibleValue = "True";
            } else {
                visibleValue = "False";
            }
            updateProfileNameValuePairs.add(new BasicNameValuePair(
                    "UpdateVisibility", visibleValue));

            // Initiates new update profile webservice call
            updateProfileResponse = updateProfileServiceHandler
                    .makeServiceCall(updateProfileURL, 2,
                            updateProfileNameValuePairs, AuthorisationValue);

            // Any exception here ends as the generic update error. This covers a missing response,
            // an unreadable body and a malformed 403 body.
            try {
                int statusCode = updateProfileResponse.getStatusLine()
                        .getStatusCode();
                jsonStr = EntityUtils.toString(updateProfileResponse
                        .getEntity());

                if (jsonStr != null) {
                    // success
                    if (statusCode >= 200 && statusCode < 300) {
                        // Stores the entered username in app memory
                        // and remembers the entered email
                        if (CurrentLoggedInUsername != usernameTextbox
                                .getText().toString()) {

                            String username = usernameTextbox.getText()
                                    .toString();
                            // Committing the entered username keeps later calls on this screen in
                            // step with a renamed account. These are the Basic header here and in
                            // DeleteProfile, and the profile URL.
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("Username", username);
                            editor.commit();
                            // The saved email becomes the one the next update sends as
                            // CurrentEmail.
                            user.email = emailTextbox.getText().toString();
                        }
                    }

                    // web service rejected the update
                    else if (statusCode == 403) {
                        // A 403 body must be a JSON object with a Message field. Known server
                        // phrases are matched by substring and swapped for the app's own strings.
                        // An unmatched message is shown as the server sent it. A missing Message
                        // throws and ends as the generic update error in the catch below.
                        JSONObject jObj = new JSONObject(jsonStr);
                        updateProfileExceptionMessage = jObj
                                .getString("Message");

                        if (updateProfileExceptionMessage
                                .contains("The username you have chosen is taken")) {
                            updateProfileExceptionMessage = getResources()
                                    .getString(
                                            R.string.registerUserErrorUsernameTaken);
                        } else if (updateProfileExceptionMessage
                                .contains("Your username can not be the same as your password")) {
                            updateProfileExceptionMessage = getResources()
                                    .getString(
                                            R.string.registerUserErrorUserAndPassSame);
                        } else if (updateProfileExceptionMessage
                                .contains("The email address you have chosen is taken")) {
                            updateProfileExceptionMessage = getResources()
                                    .getString(
                                            R.string.registerUserErrorEmailTaken);
                        } else if (updateProfileExceptionMessage
                                .contains("You must be 18")) {
                            updateProfileExceptionMessage = getResources()
                                    .getString(
                                            R.string.registerUserErrorAgeMyProfileMod);
                        }
                    }

                    // any error
                    else {
                        // Any status outside 2xx and 403 gets the generic error, whatever the body
                        // says.
                        updateProfileExceptionMessage = getResources()
                                .getString(R.string.updateProfileError);
                    }
                } else {
                    updateProfileExceptionMessage = getResources().getString(
                            R.string.updateProfileError);
                }
            } catch (Exception e) {
                // any other error
                updateProfileExceptionMessage = getResources().getString(
                        R.string.updateProfileError);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismisses progress bar once updateProfile complete, either due to
            // webservice finish or timeout
            if (updateProfileProgressDialog.isShowing()) {
                // Same guard as in DeleteProfile, since onPause can dismiss the dialog first.
                updateProfileProgressDialog.dismiss();
            }

            // As in DeleteProfile, an empty message marks success, and only then is the success
            // alert shown.
            if (updateProfileExceptionMessage != "") {
                // Generates error alert box for web service call error
                View updateProfileErrorView = new View(
                        MembersMyProfileActivity.this);
                LayoutInflater layoutInflaterErrorAlert = (LayoutInflater) MembersMyProfileActivity.this
                        .getSystemService(LAYOUT_INFLATER_SERVICE);
                String errorAlertheader = getResources().getString(
                        R.string.error_keyword);

                FunctionsAndExtensions.openErrorAlert(updateProfileErrorView, errorAlertheader,
                        updateProfileExceptionMessage,
                        MembersMyProfileActivity.this,
                        layoutInflaterErrorAlert);
            } else {
                View updateProfileSuccessView = new View(
                        MembersMyProfileActivity.this);
                String successAlertheader = getResources().getString(
                        R.string.success_keyword);
                LayoutInflater layoutInflaterSuccessAlert = (LayoutInflater) MembersMyProfileActivity.this
                        .getSystemService(LAYOUT_INFLATER_SERVICE);

                FunctionsAndExtensions.openSuccessAlert(updateProfileSuccessView, successAlertheader,
                        getResources().getString(
                                R.string.updateProfileSuccess),
                        MembersMyProfileActivity.this,
                        layoutInflaterSuccessAlert);
            }
        }
    }

    /**
     * Loads country names for the country spinner, with the label string first. On failure it
     * shows an error and leaves the spinner without an adapter.
     */
    private class GetCountries extends AsyncTask<Void, Void, Void> {
        private String getCountriesExceptionMessage = "";

        // Creates loading countries progress bar
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingCountriesProgressDialog = new ProgressDialog(MembersMyProfileActivity.this);
            String loadingCountriesMessage = getResources().getString(
                    R.string.spinner_GeneralLoading);
            loadingCountriesProgressDialog.setMessage(loadingCountriesMessage);
            loadingCountriesProgressDialog.setCancelable(false);
            loadingCountriesProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Gets list of countries web service call
            String getAllCountriesURL = "https://www.datingapp.example/api/country";
            ServiceHandler getCountriesServiceHandler = new ServiceHandler();

            // Initiates get countries operation
            HttpResponse getCountriesResponse = getCountriesServiceHandler
                    .makeServiceCall(getAllCountriesURL, 1);

            String jsonStr;
            // A missing response and body-read failures are caught here and JSON failures in the
            // inner block, and all give the same countries error.
            try {
                jsonStr = EntityUtils.toString(getCountriesResponse
                        .getEntity());

                // Gets list of countries from database web service call
                if (jsonStr != null) {
                    // A JSON failure partway through leaves the label and the countries read so
                    // far in countriesList. onPostExecute then shows the error and never attaches
                    // the adapter.
                    try {
                        String firstItemInListOfCountries = getResources()
                                .getString(R.string.countrySpinner_Label);
                        // The label goes in first so it sits at position 0. The update checks rely
                        // on that position meaning "nothing chosen". Countries from the server
                        // follow in the order they arrive.
                        countriesList.add(firstItemInListOfCountries);

                        JSONArray AllCountriesJsonArray = new JSONArray(jsonStr);
                        // looping through each country in json object
                        for (int i = 0; i < AllCountriesJsonArray.length(); i++) {
                            JSONObject singleCountryObj = AllCountriesJsonArray
                                    .getJSONObject(i);
                            String singleCountryName = singleCountryObj
                                    .getString("Name");
                            countriesList.add(singleCountryName);
                        }
                    } catch (JSONException e) {
                        getCountriesExceptionMessage = getResources()
                                .getString(R.string.getCountriesError);
                    }
                } else {
                    getCountriesExceptionMessage = getResources().getString(
                            R.string.getCountriesError);
                }
            } catch (Exception e) {
                getCountriesExceptionMessage = getResources().getString(
                        R.string.getCountriesError);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismisses progress bar once get countries complete, either due to
            // webservice finish or timeout
            if (loadingCountriesProgressDialog.isShowing()) {
                // Same guard, since onPause can dismiss the dialog before the task ends.
                loadingCountriesProgressDialog.dismiss();
            }

            // An empty message marks success, and only then is the adapter attached.
            if (getCountriesExceptionMessage != "") {
                // Generates error alert box for exception error due to webservice
                // call error when retrieving countries list
                View newCountriesErrorView = new View(MembersMyProfileActivity.this);
                LayoutInflater layoutInflaterErrorAlert = (LayoutInflater) MembersMyProfileActivity.this
                        .getSystemService(LAYOUT_INFLATER_SERVICE);
                String errorAlertheader = getResources().getString(R.string.error_keyword);

                FunctionsAndExtensions.openErrorAlert(newCountriesErrorView, errorAlertheader, getCountriesExceptionMessage, MembersMyProfileActivity.this, layoutInflaterErrorAlert);
            } else {
                // Fills up list of countries dropdown with items gotten from
                // database
                ArrayAdapter<String> countriesDataAdapter = new ArrayAdapter<String>(
                        MembersMyProfileActivity.this,
                        android.R.layout.simple_spinner_item, countriesList);
                countriesDataAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
                countrySpinner.setAdapter(countriesDataAdapter);
            }
        }
    }

    /**
     * Loads the stored user's profile and fills every field, the birthday picker and both spinners
     * from it.
     */
    private class GetUserProfile extends AsyncTask<Void, Void, Void> {
        private String getUserProfileExceptionMessage = "";

        // Creates get user profile progress bar
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getUserProfileProgressDialog = new ProgressDialog(MembersMyProfileActivity.this);
            String getUserProfileMessage = getResources().getString(
                    R.string.spinner_GeneralLoading);
            getUserProfileProgressDialog.setMessage(getUserProfileMessage);
            getUserProfileProgressDialog.setCancelable(false);
            getUserProfileProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Get user profile web service call
            String getUserProfileURL = "https://www.datingapp.example/api/profile/getuserprofile/";

            // Gets current username stored in app memory to retrieve
            // details and performs get user profile web service call
            SharedPreferences sharedPref = MembersMyProfileActivity.this
                    .getApplicationContext().getSharedPreferences(
                            "SmooshuData", MODE_PRIVATE);
            String CurrentLoggedInUsername = sharedPref.getString("Username",
                    null); // current logged in username

            // The username becomes the last path segment, for example "getuserprofile/user1".
            getUserProfileURL += CurrentLoggedInUsername;

            ServiceHandler getUserProfileServiceHandler = new ServiceHandler();
            HttpResponse getUserProfileResponse = getUserProfileServiceHandler
                    .makeServiceCall(getUserProfileURL, 1);

            // Gets user profile from database web service call
            String jsonStr;
            try {
                // A missing response is reported before any body is read.
                if (getUserProfileResponse == null) {
                    getUserProfileExceptionMessage = getResources().getString(
                            R.string.getUserProfileError);
                } else {
                    jsonStr = EntityUtils.toString(getUserProfileResponse
                            .getEntity());

                    if (jsonStr != null) {
                        try {
                            JSONToObjectLoader loader = new JSONToObjectLoader();
                            JSONObject userProfileObject = new JSONObject(jsonStr);
                            // The loaded User replaces the field. UpdateProfile later reads its
                            // email as the current one.
                            user = loader.LoadUserFromJSON(userProfileObject);
                        } catch (JSONException e) {
                            getUserProfileExceptionMessage = getResources()
                                    .getString(R.string.getUserProfileError);
                        }
                    } else {
                        getUserProfileExceptionMessage = getResources()
                                .getString(R.string.getUserProfileError);
                    }
                }
            } catch (IOException e) {
                getUserProfileExceptionMessage = getResources().getString(
                        R.string.getUserProfileError);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismisses progress bar once get user profile complete, either due to
            // webservice finish or timeout
            if (getUserProfileProgressDialog.isShowing()) {
                getUserProfileProgressDialog.dismiss();
            }

            // An empty message marks success, and only then are the fields filled from the loaded
            // User.
            if (getUserProfileExceptionMessage != "") {
                // Generates error alert box when the user profile could not
                // be loaded
                View getUserProfileErrorView = new View(MembersMyProfileActivity.this);

                LayoutInflater layoutInflaterErrorAlert = (LayoutInflater) MembersMyProfileActivity.this
                        .getSystemService(LAYOUT_INFLATER_SERVICE);
                String errorAlertheader = getResources().getString(R.string.error_keyword);

                FunctionsAndExtensions.openErrorAlert(getUserProfileErrorView, errorAlertheader, getUserProfileExceptionMessage, MembersMyProfileActivity.this, layoutInflaterErrorAlert);
            } else {
                // Sets up username textbox value based on database information
                usernameTextbox = (EditText) findViewById(R.id.usernameTextbox);
                usernameTextbox.setText(user.username);

                // Sets up email textbox value based on database information
                emailTextbox = (EditText) findViewById(R.id.emailTextbox);
                emailTextbox.setText(user.email);

                // Sets up radio button value based on database information
                if (user.genderName.equals("Female")) {
                    RadioButton rb = (RadioButton) findViewById(R.id.genderRadioFemale);
                    rb.setChecked(true);
                } else {
                    RadioButton rb = (RadioButton) findViewById(R.id.genderRadioMale);
                    rb.setChecked(true);
                }

                // Sets up birthday value based on database information
                String startBirthdayJSONValue = user.birthday;
                // The server sends the birthday as a date-time such as "1990-03-05T00:00:00". It
                // is reformatted to the "dd MMMM yyyy" text the picker writes, giving "05 March
                // 1990".
                SimpleDateFormat sdfStartBirthday = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss");
                Date dateStartBirthday = null;
                // If the stored value does not parse, the textbox stays blank and the picker keeps
                // today's date. The birthday check in onClick then asks the user to pick one
                // before updating.
                try {
                    dateStartBirthday = sdfStartBirthday
                            .parse(startBirthdayJSONValue);

                    SimpleDateFormat sdfFinalBirthday = new SimpleDateFormat(
                            "dd MMMM yyyy", Locale.US);

                    String finalBirthdayFormattedValue = sdfFinalBirthday
                            .format(dateStartBirthday);

                    birthdayTextbox.setText(finalBirthdayFormattedValue);

                    // sets the date picker to the stored birthday
                    Date date = sdfFinalBirthday
                            .parse(finalBirthdayFormattedValue);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    int year = cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH);
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    // Keeps the picker and the textbox on the same date.
                    birthdayDatePickerDialog.updateDate(year, month, day);
                } catch (ParseException e) {
                }

                // Sets up country spinner value based on database information
                ArrayAdapter countryAdapter = (ArrayAdapter) countrySpinner
                        .getAdapter();
                // The country is matched by name against the list items, so the stored name must
                // equal a server country name as loaded by GetCountries. If those failed to load,
                // the spinner has no adapter and stays without a country.
                if (countryAdapter != null) {
                    int countrySpinnerPosition = countryAdapter
                            .getPosition(user.countryName);
                    countrySpinner.setSelection(countrySpinnerPosition);
                }

                // Sets up sexuality spinner value based on database information
                ArrayAdapter sexualityAdapter = (ArrayAdapter) sexualitySpinner
                        .getAdapter();
                // Likewise, the stored sexuality must equal one of the array resource's entries.
                int sexualitySpinnerPosition = sexualityAdapter
                        .getPosition(user.sexualityName);
                sexualitySpinner.setSelection(sexualitySpinnerPosition);

                // Sets up about me textbox value based on database information
                aboutMeTextbox = (EditText) findViewById(R.id.aboutmeTextbox);
                aboutMeTextbox.setText(user.aboutMe);

                // Sets up visible value based on database information
                if (user.visible.equals("True")) {
                    RadioButton rb = (RadioButton) findViewById(R.id.visibleRadioYes);
                    rb.setChecked(true);
                } else {
                    RadioButton rb = (RadioButton) findViewById(R.id.visibleRadioNo);
                    rb.setChecked(true);
                }
            }
        }
    }
}
