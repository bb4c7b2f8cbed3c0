/*
 * Presents a report-abuse form, checks it, posts it to a web endpoint in a background task, and
 * then shows a success or error alert. Login state is read each time from the "Username" key in
 * the "SmooshuData" shared preferences. When a username is present, the email row is hidden, the
 * email checks are skipped and the username is sent with the message. onCreate wires up the form
 * and onClick validates it and starts SendAbuseEmail. SendAbuseEmail shows a progress dialog that
 * is kept in an activity field, so onPause can dismiss it. Menu items open the home, members home
 * or contact page.
 */
package com.lanravik.smooshu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ReportAbuseActivity extends ActionBarActivity implements View.OnClickListener {

	private LinearLayout linearLayoutLabels;
	private EditText emailTextbox;
	private EditText abusebodyTextbox;
	private TextView reportabusenoteLabel;
	/**
	 * Created by SendAbuseEmail.onPreExecute and shared with onPause and onPostExecute; it is null
	 * until the first send starts.
	 */
	private ProgressDialog sendAbuseEmailDialog;
	  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the setup calls below, because each of them looks up views in this
        // layout.
        setContentView(R.layout.activity_reportabuse);
        
        // To hide keyboard by default
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// Initialise reportabuse form
		InitialiseForm();
		
		// Initialise edittext for abusebody
		SetupAbuseTextView();
		
		// Setup onclicklistener for "SUBMIT" button
		SetupReportAbuseButton();
		
		// Fill the abusebody edittext with its initial content
		InitialiseAbuseBody();
		
    }
    
    @Override
    protected void onPause() {

		super.onPause();
		// Moving focus to the label container takes it off the body box, whose focus listener then
		// restores the normal background.
		linearLayoutLabels = (LinearLayout) findViewById(R.id.linearLayoutLabels);
	    linearLayoutLabels.requestFocus();
	    // Closes any dialog left showing when the activity pauses; onPostExecute checks isShowing
	    // before dismissing it again.
	    if ((sendAbuseEmailDialog!= null))
	        sendAbuseEmailDialog.dismiss();
	}
    
    @Override
    protected void onResume() {
        super.onResume();
        // Focus goes to the label container again so that no edit text starts focused.
        linearLayoutLabels = (LinearLayout) findViewById(R.id.linearLayoutLabels);
	    linearLayoutLabels.requestFocus();
    }
    
	private void InitialiseForm() {
		
		// Only a stored username counts as logged in; a missing key gives null, which means
		// anonymous.
		SharedPreferences settings = getApplicationContext().getSharedPreferences("SmooshuData", Context.MODE_PRIVATE);
	    String CurrentLoggedInUsername = settings.getString("Username", null);
		
	    // If a user is currently logged in; hide email row; change initial note
	    if (CurrentLoggedInUsername != null)
	    {
	    	LinearLayout emailLayoutRow=(LinearLayout) this.findViewById(R.id.emailLayoutRow);
			emailLayoutRow.setVisibility(View.GONE);
			// The field is assigned only in this branch, so it stays null when nobody is logged
			// in.
			reportabusenoteLabel = (TextView)findViewById(R.id.reportabusenoteLabel);
			reportabusenoteLabel.setText(getResources().getString(R.string.reportabusenote_TitleLoggedIn));
	    }
	}
	
    private void SetupAbuseTextView()
	{
		abusebodyTextbox = (EditText)findViewById(R.id.abusebodyTextbox);
		// Swaps the drawable each time the box gains or loses focus.
		abusebodyTextbox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasfocus) {
	            if (hasfocus)
	               v.setBackgroundResource(R.drawable.bg_edittext_focused);
	            else                  
	            	v.setBackgroundResource(R.drawable.bg_edittext_normal);
			    }
		});
		// The normal background is set up front because the listener only runs on a focus change.
		abusebodyTextbox.setBackgroundResource(R.drawable.bg_edittext_normal);
	}
    
    // onClickListener for Button
  	private void SetupReportAbuseButton()
  	{
  		Button reportAbuseButton = (Button) findViewById(R.id.reportabuseButton);
  		// The activity itself handles the click in onClick, which dispatches on the view id.
  		reportAbuseButton.setOnClickListener(this);
  	}
  	
  	// Sets the initial contents of abusebodyTextbox
  	private void InitialiseAbuseBody()
  	{
  		// The field was already assigned in SetupAbuseTextView; this finds the same view again.
  		abusebodyTextbox = (EditText)findViewById(R.id.abusebodyTextbox);
  		abusebodyTextbox.setText(getResources().getString(R.string.reportAbuse_InitialBody));
  	}
  	
    public void onClick(View view)
	{
    	// Fetched before the switch and used by all three validation alerts.
    	String errorKeyword = getResources().getString(R.string.error_keyword);
    	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
		switch (view.getId())
		{
			case R.id.reportabuseButton:
	    	
				// Hide keyboard
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
				// HIDE_NOT_ALWAYS hides the keyboard unless it was opened explicitly.
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
			      	InputMethodManager.HIDE_NOT_ALWAYS);
	    	
				// Initialise views
		        emailTextbox = (EditText) findViewById(R.id.emailTextbox);
		        abusebodyTextbox = (EditText) findViewById(R.id.abusebodyTextbox);
		        
		        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("SmooshuData", Context.MODE_PRIVATE);
		        String CurrentLoggedInUsername = sharedPreferences.getString("Username", null);
		        
		        // The email is only validated when no user is logged in
		        if ((emailTextbox.getText().toString().trim().matches("")) && CurrentLoggedInUsername == null)
				{
		        	// The checks are chained, so only the first failure is reported: an anonymous
		        	// user with a blank email and a blank body sees only the empty-email error.
		        	FunctionsAndExtensions.openErrorAlert(view, errorKeyword, 
		        			getResources().getString(R.string.emailempty_Error), this, inflater);
				}
				else if (!FunctionsAndExtensions.isEmailValid(emailTextbox.getText().toString()) && CurrentLoggedInUsername == null)
				{
					// isEmailValid receives the untrimmed text, while the emptiness check above
					// trims it first.
					FunctionsAndExtensions.openErrorAlert(view, errorKeyword, 
							getResources().getString(R.string.emailvalidexpression_Error), this, inflater);
				}
				else if (abusebodyTextbox.getText().toString().trim().matches(""))
				{
			       	// The body check applies whether or not a user is logged in.
			       	FunctionsAndExtensions.openErrorAlert(view, errorKeyword, 
			       			getResources().getString(R.string.abusebody_Error), this, inflater);
				}
				else
				{
					// Send abuse email in separate thread
					new SendAbuseEmail().execute();
				}
				break;
		}
	}
    
    /**
     * Runs the request off the UI thread and hands its outcome to onPostExecute through
     * sendAbuseEmailExceptionMessage.
     */
    private class SendAbuseEmail extends AsyncTask<Void, Void, Void> {  
        /**
         * An empty value means success; each failure path in doInBackground sets it to the
         * reportAbuseError text.
         */
        private String sendAbuseEmailExceptionMessage = "";
        HttpResponse sendAbuseEmailResponse;
        String jsonStr = null;
             
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
          
            // Showing progress dialog 
            sendAbuseEmailDialog = new ProgressDialog(ReportAbuseActivity.this);
            sendAbuseEmailDialog.setMessage(getResources().getString(R.string.spinner_SendReportAbuseEmail));
            // Not cancelable, so the user cannot close it while the request runs; it closes in
            // onPostExecute or onPause.
            sendAbuseEmailDialog.setCancelable(false);
            sendAbuseEmailDialog.show();
        }
             
        @Override
        protected Void doInBackground(Void... arg0) {
        	
            // Creating service handler class instance
            String sendAbuseEmailURL = "https://www.datingapp.example/api/account/contact";
            ServiceHandler sendAbuseEmailServiceHandler = new ServiceHandler();      
            List<NameValuePair> sendAbuseEmailValuePairs = new ArrayList<NameValuePair>();
            String CurrentLoggedInUsername;
            
            // Determine current username 
            SharedPreferences settings = getApplicationContext().getSharedPreferences("SmooshuData", Context.MODE_PRIVATE);
    	    // The CurrentUsernameLoggedIn pair is always sent; when nobody is logged in its value
    	    // is the literal "s".
    	    CurrentLoggedInUsername = settings.getString("Username", null);
    	    
    	    // If there is a user currently logged in
    	    if (CurrentLoggedInUsername != null)
    	    	sendAbuseEmailValuePairs.add(new BasicNameValuePair("CurrentUsernameLoggedIn", CurrentLoggedInUsername));
    	    else
    	    	sendAbuseEmailValuePairs.add(new BasicNameValuePair("CurrentUsernameLoggedIn", "s"));
            
    	    abusebodyTextbox = (EditText) findViewById(R.id.abusebodyTextbox);
            sendAbuseEmailValuePairs.add(new BasicNameValuePair("MessageBody", abusebodyTextbox.getText().toString()));
              
            emailTextbox = (EditText) findViewById(R.id.emailTextbox);
            // ContactEmail is sent even for logged-in users, whose email row is hidden, so it then
            // carries whatever the hidden box holds.
            sendAbuseEmailValuePairs.add(new BasicNameValuePair("ContactEmail", emailTextbox.getText().toString()));
              
            // Making a request to url and getting response
            sendAbuseEmailResponse = sendAbuseEmailServiceHandler.makeServiceCall(sendAbuseEmailURL, 2, sendAbuseEmailValuePairs);
            
            // If the response is null, getStatusLine throws a NullPointerException, and the catch
            // turns that into the error message.
            try {
            	
            	int status = sendAbuseEmailResponse.getStatusLine().getStatusCode();
            	// The body is read only to test for null; it is not parsed.
            	jsonStr = EntityUtils.toString(sendAbuseEmailResponse.getEntity());
              	   
            	if (jsonStr != null)
            	{
            		// Only 2xx counts as success: 200 and 299 pass, while 300 or 404 set the error
            		// message.
            		if (status < 200 || status >= 300) {
            		
            			sendAbuseEmailExceptionMessage = getResources().getString(R.string.reportAbuseError);
            		}
           }
               else
               {
	            	   sendAbuseEmailExceptionMessage = getResources().getString(R.string.reportAbuseError);
               }
             
            } catch (Exception e) {
            	sendAbuseEmailExceptionMessage = getResources().getString(R.string.reportAbuseError);
            }
        return null;
      }
         @Override
         protected void onPostExecute(Void result) {
             super.onPostExecute(result);
             // Dismiss the progress dialog
             if (sendAbuseEmailDialog.isShowing())
            	 sendAbuseEmailDialog.dismiss();
             
             // The message keeps its initial empty literal only when doInBackground reached none
             // of its failure branches.
             if (sendAbuseEmailExceptionMessage != "")
             {
            	// If sending the email failed show error alert
	        	View newSendAbuseErrorView = new View(ReportAbuseActivity.this);
	 	         
	        	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	             
	        	String errorKeyword = getResources().getString(R.string.error_keyword);
            	// A new View is built here because no clicked view exists in this callback.
            	FunctionsAndExtensions.openErrorAlert(newSendAbuseErrorView, errorKeyword, sendAbuseEmailExceptionMessage, 
            			ReportAbuseActivity.this, inflater);
             }
             else
             {
            	// Clear textboxes
	        	 emailTextbox.setText("");
		   		 // Both boxes are cleared only after a successful send, so a failed send keeps the
		   		 // user's text for a retry.
		   		 abusebodyTextbox.setText("");
		   		 
		   		 // If the send email succeeded show alert
	        	 View newReportAbuseView = new View(ReportAbuseActivity.this);
	   	         
	        	 LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        	 
	        	 String successKeyword = getResources().getString(R.string.success_keyword);
               FunctionsAndExtensions.openSuccessAlert(newReportAbuseView, successKeyword, 
            		   getResources().getString(R.string.reportAbuseSuccess), ReportAbuseActivity.this, inflater);
             }
         }
     
     }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.reportabuse, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        
        // Records whether a branch handled the item; unhandled items go to the superclass.
        boolean actionMatched = false;
        
        // Both the up arrow and the action_home item pick a home screen by login state.
        if (id == android.R.id.home || id == R.id.action_home){
        	
        	// Check if any user is active
        	SharedPreferences settings = getApplicationContext().getSharedPreferences("SmooshuData", Context.MODE_PRIVATE);
    	    String CurrentLoggedInUsername = settings.getString("Username", null);
    	    
    	    if (CurrentLoggedInUsername == null)
    	    {
    	    	// If no current user go to home page
    	        Intent i = new Intent(this, HomeActivity.class);
    	        startActivity(i);
    	        // Replaces the default activity transition with a fade, as the other navigation
    	        // branches do.
    	        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out); 
    	    }
    	    else
    	    {
    	    	// If current user go to members home page
    	    	Intent i = new Intent(this, MembersHomeActivity.class);
    	        startActivity(i);
    	        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    	    }
        	
        	actionMatched = true;
        }
        else if (id == R.id.action_contactus)
        {
        	// Contact us page
        	Intent i = new Intent(this, ContactUsActivity.class);
	        startActivity(i);
	        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        	actionMatched = true;
        }
        
        if (!actionMatched)
        {
        	return super.onOptionsItemSelected(item);
        }
        else {
        	return true;
        }
    }
}
