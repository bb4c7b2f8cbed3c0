package com.lanravik.smooshu;

import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * <h1>ForgotPasswordActivity</h1>
 *
 * This activity is responsible for sending the user a reset password email.
 *
 */
public class ForgotPasswordActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * This layout takes focus in onPause and onResume so that the email textbox does not hold it.
     */
    private LinearLayout linearLayoutLabels;
    private EditText emailTextbox;
    /**
     * The address the reset was asked for, read on the UI thread when the reset starts; the reset
     * email goes to the same address.
     */
    private String resetEmailAddress;
    /**
     * ResetPassword creates this dialog. It is kept as a field so that onPause can dismiss it.
     */
    private ProgressDialog resetPasswordProgressDialog;

    /**
     * Set up the layout, the email textbox hint and the reset password button
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotpassword);
        // The keyboard stays hidden when the screen opens, until the user taps the textbox.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        SetupEmailTextBoxHint();
        SetupResetPasswordButton();
    }

    /**
     * Move focus away from the textbox and dismiss any open progress dialog when the activity is paused
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Moving focus to the labels layout keeps the textbox from holding focus and the keyboard
        // across a pause.
        linearLayoutLabels = (LinearLayout) findViewById(R.id.linearLayoutLabels);
        linearLayoutLabels.requestFocus();
        //Dismiss the progress dialog
        if (resetPasswordProgressDialog != null)
        {
            // The dialog cannot be cancelled by the user, so a pause is one of the two places it
            // gets closed.
            resetPasswordProgressDialog.dismiss();
        }
    }

    /**
     * Called when the user resumes an Activity which was previously visible
     */
    @Override
    protected void onResume() {
        super.onResume();
        linearLayoutLabels = (LinearLayout) findViewById(R.id.linearLayoutLabels);
        linearLayoutLabels.requestFocus();
    }
    
    /**
     * Set up hint for email textbox
     */
    private void SetupEmailTextBoxHint()
    {
        // This local shadows the field of the same name; the field is only assigned in onClick.
        EditText emailTextbox = (EditText) findViewById(R.id.emailTextbox);
        emailTextbox.setHint(getResources().getString(R.string.forgotPassword_Hint));
        emailTextbox.setHintTextColor(getResources().getColor(R.color.lightgrey));
    }

    /**
     * Set up reset password button
     */
    private void SetupResetPasswordButton()
    {
        Button resetPasswordButton = (Button) findViewById(R.id.forgotPasswordButton);
        resetPasswordButton.setOnClickListener(this);
    }

    /**
     * Provide on click functionality for page UI
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        // The reset password button is the only view registered with this listener.
        switch (view.getId()) {
            case R.id.forgotPasswordButton:
                //Validate input
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before validation, so it is already down when any alert
                // opens.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                String errorKeyword = getResources().getString(R.string.error_keyword);
                emailTextbox = (EditText) findViewById(R.id.emailTextbox);
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                //VALIDATE email address entered
                //If email address is empty return error message
                if (emailTextbox.getText().toString().trim().matches("")) {
                    FunctionsAndExtensions.openErrorAlert(view, errorKeyword, getResources().getString(R.string.emailempty_Error), this, layoutInflater);
                    break;
                }
                //If the email address is not valid return error message
                if (!FunctionsAndExtensions.isEmailValid(emailTextbox.getText().toString())) {
                    FunctionsAndExtensions.openErrorAlert(view, errorKeyword, getResources().getString(R.string.emailvalidexpression_Error), this, layoutInflater);
                    break;
                }
                //Attempt to reset the password for the email address
                new ResetPassword().execute();
        }
    }

    /**
     * Populate menu with template menu
     *
     * @param menu
     * @return true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.forgotpassword, menu);
        return true;
    }

    /**
     * Handle action bar item selections
     *
     * @param item
     * @return true if the item was handled here, otherwise the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        boolean result = false;

        if (id == android.R.id.home)
        {
            Intent upIntent = NavUtils.getParentActivityIntent(this);

            // If the parent activity is not in this task, a fresh back stack is built. Otherwise
            // CLEAR_TOP with SINGLE_TOP returns to the existing parent instance instead of
            // stacking a new one.
            if (NavUtils.shouldUpRecreateTask(this, upIntent))
            {
                TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(upIntent)
                        .startActivities();
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
            else
            {
                upIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }

            result = true;
        }
        else if (id == R.id.action_home)
        {
            // These items start a new activity each time and leave this one on the back stack.
            Intent homeIntent = new Intent(ForgotPasswordActivity.this, HomeActivity.class);
            startActivity(homeIntent);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            result = true;
        }
        else if (id == R.id.action_reportabuse)
        {
            Intent reportAbuseIntent  = new Intent(ForgotPasswordActivity.this, ReportAbuseActivity.class);
            startActivity(reportAbuseIntent);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            result = true;
        }
        else if (id == R.id.action_contactus)
        {
            Intent contactUsIntent  = new Intent(ForgotPasswordActivity.this, ContactUsActivity.class);
            startActivity(contactUsIntent);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            result = true;
        }
        else
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * This sub-class sends a request to the server to reset the users password and then sends
     * an email with a reset password link if the request was successful.
     */
    private class ResetPassword extends AsyncTask<Void, Void, Void> {

        private HttpResponse resetPasswordResponse;
        /**
         * An empty message means success. Any other value is shown as the error in onPostExecute.
         */
        private String resetPasswordExceptionMessage = "";
        String jsonStr = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            resetEmailAddress = emailTextbox.getText().toString();

            //Show the progress dialog
            resetPasswordProgressDialog = new ProgressDialog(ForgotPasswordActivity.this);
            resetPasswordProgressDialog.setMessage(getResources().getString(R.string.spinner_ResetPassword));
            // The user cannot dismiss the dialog while the request is in flight. It closes in
            // onPostExecute or in onPause.
            resetPasswordProgressDialog.setCancelable(false);
            resetPasswordProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            //Send a request to the server to reset the users password
            String resetPasswordURL = "https://www.app-service.example/api/account/forgotpassword";
            ServiceHandler resetPasswordServiceHandler = new ServiceHandler();
            List<NameValuePair> resetPasswordNameValuePairs = new ArrayList<NameValuePair>();
            // The address was read when the task started, so the value sent is the one checked.
            resetPasswordNameValuePairs.add(new BasicNameValuePair("EmailAddress", resetEmailAddress));
            // 2 selects a POST request
            resetPasswordResponse = resetPasswordServiceHandler.makeServiceCall(resetPasswordURL,
                    2, resetPasswordNameValuePairs);

            //Work out the error message, if any, from the response
            try {
                // Any exception in this block, including from reading the body or parsing the
                // JSON, falls to the generic reset error.
                int resetPasswordResponseCode = resetPasswordResponse.getStatusLine().getStatusCode();
                jsonStr = EntityUtils.toString(resetPasswordResponse.getEntity());

                if (jsonStr != null) {

                    // A status outside 200–299 is a failure. A 2xx status with a body leaves the
                    // message empty, which counts as success.
                    if (resetPasswordResponseCode < 200 || resetPasswordResponseCode >= 300) {

                        // Only a 403 body is parsed. A Message containing "The email address you
                        // entered" maps to the invalid-email text; every other failure gets the
                        // generic error, so server text is never shown.
                        if (resetPasswordResponseCode == 403)
                        {
                            //Get the server's error message
                            JSONObject root = new JSONObject(jsonStr);
                            resetPasswordExceptionMessage = root.getString("Message");

                            if (resetPasswordExceptionMessage.contains("The email address you entered"))
                            {
                                resetPasswordExceptionMessage = getResources().getString(R.string.resetPasswordEmailInvalid);
                            }
                            else
                            {
                                resetPasswordExceptionMessage = getResources().getString(R.string.resetPasswordError);
                            }
                        }
                        else
                        {
                            resetPasswordExceptionMessage = getResources().getString(R.string.resetPasswordError);
                        }

                    }
                }
                else
                {
                    // A null body is treated as a failure whatever the status code.
                    resetPasswordExceptionMessage = getResources().getString(R.string.resetPasswordError);
                }
            }
            catch (final Exception e) {
                resetPasswordExceptionMessage = getResources().getString(R.string.resetPasswordError);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            //Dismiss the progress dialog
            if (resetPasswordProgressDialog.isShowing()) {
                resetPasswordProgressDialog.dismiss();
            }

            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // The message keeps its initial empty value only when no error was recorded.
            if (resetPasswordExceptionMessage != "") {
                //return error message
                View newResetPasswordErrorView = new View(ForgotPasswordActivity.this);
                String errorKeyword =  getResources().getString(R.string.error_keyword);
                FunctionsAndExtensions.openErrorAlert(newResetPasswordErrorView, errorKeyword, resetPasswordExceptionMessage, ForgotPasswordActivity.this, layoutInflater);
            }

            else {

                //show success message
                View newResetPasswordView = new View(ForgotPasswordActivity.this);
                String successKeyword = getResources().getString(R.string.success_keyword);
                // Success is shown before the email request is sent. If that second request fails,
                // it opens its own error alert afterwards.
                FunctionsAndExtensions.openSuccessAlert(newResetPasswordView, successKeyword, getResources().getString(R.string.resetPasswordSuccess), ForgotPasswordActivity.this, layoutInflater);

                //Send forgot password email in background thread
                new SendForgotPasswordEmail().execute();
            }
        }
    }

    /**
     * This sub-class posts a message to the server to send an email with the link to reset their password
     * to the corresponding email address.
     */
    private class SendForgotPasswordEmail extends AsyncTask<Void, Void, Void> {

        private HttpResponse sendForgotPasswordEmailResponse;
        /**
         * As in ResetPassword, an empty message means success.
         */
        private String sendForgotPasswordEmailExceptionMessage = "";
        String jsonStr = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            //Send a request to the server to send the user a reset password email
            String sendForgotPasswordEmailURL = "https://www.app-service.example/api/account/sendforgotpasswordemail";
            ServiceHandler sendForgotPasswordEmailServiceHandler = new ServiceHandler();
            List<NameValuePair> sendForgotPasswordEmailNameValuePairs = new ArrayList<NameValuePair>();
            sendForgotPasswordEmailNameValuePairs.add(new BasicNameValuePair("EmailAddress", resetEmailAddress));
            // 2 selects a POST request
            sendForgotPasswordEmailResponse = sendForgotPasswordEmailServiceHandler.makeServiceCall(sendForgotPasswordEmailURL,
                    2, sendForgotPasswordEmailNameValuePairs);

            //Set an error message if the request failed
            try {
                int resetPasswordEmailResponseCode = sendForgotPasswordEmailResponse.getStatusLine().getStatusCode();
                jsonStr = EntityUtils.toString(sendForgotPasswordEmailResponse.getEntity());

                if (jsonStr != null) {

                    // Only the status code decides the outcome. The body is checked for null and
                    // otherwise ignored.
                    if (resetPasswordEmailResponseCode < 200 || resetPasswordEmailResponseCode >= 300) {
                        sendForgotPasswordEmailExceptionMessage = getResources().getString(R.string.sendResetPasswordEmailError);
                    }
                }
                else
                {
                    sendForgotPasswordEmailExceptionMessage = getResources().getString(R.string.sendResetPasswordEmailError);
                }
            }
            catch (final Exception e) {
                sendForgotPasswordEmailExceptionMessage = getResources().getString(R.string.sendResetPasswordEmailError);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // No success alert appears here, because ResetPassword has already shown one.
            if (sendForgotPasswordEmailExceptionMessage != "") {
                //return error message
                View sendForgotPasswordEmailErrorView = new View(ForgotPasswordActivity.this);
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                String errorKeyword =  getResources().getString(R.string.error_keyword);
                FunctionsAndExtensions.openErrorAlert(sendForgotPasswordEmailErrorView, errorKeyword, sendForgotPasswordEmailExceptionMessage, ForgotPasswordActivity.this, layoutInflater);
            }
        }
    }
}
