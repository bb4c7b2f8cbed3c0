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
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager.LayoutParams;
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

public class ContactUsActivity extends ActionBarActivity  implements OnClickListener{

	
	private ProgressDialog sendContactEmailDialog;
	private EditText contactusEnquiryTextbox;
	private EditText emailTextbox;
	private TextView contactusnoteLabel;
	private LinearLayout linearLayoutLabels;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contactus);
		
		//On initial load, make sure keyboard does not pop up
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
        // Initialise the form, depending on whether the user is logged in or not
		InitialiseForm();
		
		//Setup the view enquiry text box
		SetupEnquiryTextView();
		
		//Setup the contact us button
		SetupContactUsButton();
		
	}

	//When on pause, clear the focus on contact us activity page
	@Override
	protected void onPause() {
		super.onPause();
		
		linearLayoutLabels = (LinearLayout)findViewById(R.id.linearLayoutLabels);
		linearLayoutLabels.requestFocus();	
		
		if (sendContactEmailDialog != null) sendContactEmailDialog.dismiss();
		
	}

	//When on resume, set the focus on the contact us activity page
	@Override
	protected void onResume() {
		super.onResume();
		
		linearLayoutLabels = (LinearLayout)findViewById(R.id.linearLayoutLabels);
		linearLayoutLabels.requestFocus();	
		
	}
	
	//Depending on whether the user is logged in, the contact us
	//form will be set up accordingly
	private void InitialiseForm(){
		
		// Get the current logged in username
        SharedPreferences mySharedPreferencesDetails = getApplicationContext().getSharedPreferences("SmooshuData", Context.MODE_PRIVATE);
        String CurrentLoggedInUsername = mySharedPreferencesDetails.getString("Username",null);
        
        // User is logged in, so hide the email row and change the contact us TextView label
        if (CurrentLoggedInUsername != null){
        	
        		LinearLayout emailLayoutRow = (LinearLayout)findViewById(R.id.emailLayoutRow);
        		emailLayoutRow.setVisibility(View.GONE);
                contactusnoteLabel = (TextView)findViewById(R.id.contactusnoteLabel);
                contactusnoteLabel.setText(getResources().getString(R.string.contactusnote_TitleLoggedIn));
        	
        }
		
	}
	
	//Sets up the enquiry text view. Namely, sets the various drawable resources
	//depending on where focus is on the view
	private void SetupEnquiryTextView(){
		
		//Get the feedback text view
		contactusEnquiryTextbox = (EditText) findViewById(R.id.contactusEnquiryTextbox);
				
		contactusEnquiryTextbox.setOnFocusChangeListener(new OnFocusChangeListener(){
			 @Override
			 public void onFocusChange(View view, boolean hasfocus){
				 if (hasfocus) {
					
					 view.setBackgroundResource(R.drawable.bg_edittext_focused);
		          
		          } else {
		        	  
		        	  view.setBackgroundResource(R.drawable.bg_edittext_normal);
		            
		          }
			 }
		});
				
		//Set the text view as the normal drawable resource first
		contactusEnquiryTextbox.setBackgroundResource(R.drawable.bg_edittext_normal);
		
	}
	
	//Sets up the contact us button
	private void SetupContactUsButton(){
	
		Button contactUsButton = (Button) findViewById(R.id.contactusButton);
		contactUsButton.setOnClickListener(this);		 			
	
	}
	
	//Validates the form and, if valid, sends off the contact us email
	@Override
	public void onClick(View v) {
		
		//Get the String value for the word "Error"
		String errorKeyword = getResources().getString(R.string.error_keyword);
		
		//Set up the layout inflater
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		switch (v.getId()){
			
			case R.id.contactusButton:
			
				//Hide the keyboard
				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			    im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			    
			    // Get references to the email and contact us message text box
			    emailTextbox = (EditText) findViewById(R.id.emailTextbox);
	       		contactusEnquiryTextbox = (EditText) findViewById(R.id.contactusEnquiryTextbox);
	        		          		        		          		
	       		//Get current logged in user. If it is null, run through the email validation
	        		//tests (otherwise, we can forget about it!)
	       		SharedPreferences mySharedPreferencesDetails =
	       			getApplicationContext().getSharedPreferences("SmooshuData", Context.MODE_PRIVATE);
	        	// Reading from SharedPreferences
	       		String CurrentLoggedInUsername = mySharedPreferencesDetails.getString("Username",null);
				        		
	       		// Check that the email address and/or username was not left blank.
	       		if (emailTextbox.getText().toString().trim().matches("") && CurrentLoggedInUsername == null){
	        			
	       			FunctionsAndExtensions.openErrorAlert(v,
							errorKeyword,
							getResources().getString(R.string.emailempty_Error),
							ContactUsActivity.this,
							inflater);
		       		        			
	       		// Check that the email is in a valid format
	        		} else if (!FunctionsAndExtensions.isEmailValid(emailTextbox.getText().toString())
	        				&& CurrentLoggedInUsername == null){
	        			
	        			FunctionsAndExtensions.openErrorAlert(v,
    							errorKeyword,
    							getResources().getString(R.string.emailvalidexpression_Error),
    							ContactUsActivity.this,
    							inflater);
	        		        			
	       		// The enquiry text field was left blank
	       		} else if (contactusEnquiryTextbox.getText().toString().trim().matches("")) {
	        			
	       			FunctionsAndExtensions.openErrorAlert(v,
							errorKeyword,
							getResources().getString(R.string.contactusEnquiry_Error),
							ContactUsActivity.this,
							inflater);
		       		        			
	       		} else {
	       			new SendContactEmail().execute();
	       		}
	        		
		}
				
	}

	//Create the action bar
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.contactus, menu);
		return true;
	}

	//Catch the open action menu items
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		boolean actionMatched = false;
		
		if (id == android.R.id.home || id == R.id.action_home) {
			
			// Get the current logged in username
	        SharedPreferences mySharedPreferencesDetails = getApplicationContext().getSharedPreferences("SmooshuData", Context.MODE_PRIVATE);
	        String CurrentLoggedInUsername = mySharedPreferencesDetails.getString("Username",null);
	        
	        // User is not logged in, so take them to the homepage
	        if (CurrentLoggedInUsername == null){
		        Intent goHomeScreen = new Intent(ContactUsActivity.this, HomeActivity.class);
				startActivity(goHomeScreen);
				
				overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
	        } else {
	        // User is logged in, so take them to the members page
	        		Intent goMembersScreen = new Intent(ContactUsActivity.this, MembersHomeActivity.class);
	        		startActivity(goMembersScreen);
	        		
	        		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
	        }
			
			actionMatched = true;
		} else if (id == R.id.action_reportabuse) {
			
			Intent goReportAbuse = new Intent(ContactUsActivity.this, ReportAbuseActivity.class);
			startActivity(goReportAbuse);
			
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			
			actionMatched = true;
		}
		
		if (actionMatched){
			return actionMatched;
		} else {
			return super.onOptionsItemSelected(item);
		}
		
	}
	
	/**
	 * Async task class to send off the Contact Us email
	 * */
	private class SendContactEmail extends AsyncTask<Void, Void, Void> {
		
		String jsonStr = null;
		private HttpResponse sendContactEmailResponse;
		private String sendContactEmailExceptionMessage = "";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			//Make the spinner active
			sendContactEmailDialog = new ProgressDialog(ContactUsActivity.this);
			sendContactEmailDialog.setMessage(getResources().getString(R.string.spinner_SendContactEmail));
			sendContactEmailDialog.setCancelable(false);
			sendContactEmailDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			
			// Creating a new HTTP POST request to the account contact method on the API
			String sendContactEmailURL = "https://www.contact-api.example/api/account/contact";
			ServiceHandler sendContactEmailServiceHandler = new ServiceHandler();
            List<NameValuePair> sendContactEmailValuePairs = new ArrayList<NameValuePair>();
            
            SharedPreferences mySharedPreferencesDetails = getApplicationContext().getSharedPreferences("SmooshuData", Context.MODE_PRIVATE);
         	String CurrentLoggedInUsername = mySharedPreferencesDetails.getString("Username",null);
         	
         	//User is logged in, so pass over username
            if (CurrentLoggedInUsername != null){
            	sendContactEmailValuePairs.add(new BasicNameValuePair("CurrentUsernameLoggedIn", CurrentLoggedInUsername));
            } else {
            	sendContactEmailValuePairs.add(new BasicNameValuePair("CurrentUsernameLoggedIn", "s"));
            }
            
            //Get the message body
            contactusEnquiryTextbox = (EditText) findViewById(R.id.contactusEnquiryTextbox);
            sendContactEmailValuePairs.add(new BasicNameValuePair("MessageBody", contactusEnquiryTextbox.getText().toString()));
            
            //Get the email
            emailTextbox = (EditText) findViewById(R.id.emailTextbox);
            sendContactEmailValuePairs.add(new BasicNameValuePair("ContactEmail", emailTextbox.getText().toString()));
             
            // 2 - POST request
            sendContactEmailResponse = sendContactEmailServiceHandler.makeServiceCall(sendContactEmailURL, 2, sendContactEmailValuePairs);	
			
			//Catch HTTP Response
			try {
				
				int httpStatusCode = sendContactEmailResponse.getStatusLine().getStatusCode();
				jsonStr = EntityUtils.toString(sendContactEmailResponse.getEntity());
						
				if (jsonStr != null) {
					
					if (httpStatusCode < 200 || httpStatusCode >= 300){
						
						sendContactEmailExceptionMessage = getResources().getString(R.string.contactUsError);
						
					}	
							
				} else {
		
					sendContactEmailExceptionMessage = getResources().getString(R.string.contactUsError);
					
				}		
				
			} catch (Exception e){
				//Save error message
				sendContactEmailExceptionMessage = getResources().getString(R.string.contactUsError);
			}	
				
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			 // dismiss the dialog contact us email's attempts have completed.
	        if (sendContactEmailDialog.isShowing()){
	        		sendContactEmailDialog.dismiss();
	        }
	        
	        //Catch any errors
	        if (sendContactEmailExceptionMessage != ""){
	        		View newContactUsErrorView = new View(ContactUsActivity.this);
	        		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        		String errorKeyword = getResources().getString(R.string.error_keyword);
	        		FunctionsAndExtensions.openErrorAlert(newContactUsErrorView,
	        			errorKeyword,
	        			sendContactEmailExceptionMessage,
					ContactUsActivity.this,
					inflater);
	        } else {
	        	
	        		//Clear any text in the email and view enquiry boxes
	        		emailTextbox.setText("");
	        		contactusEnquiryTextbox.setText("");
	        	
	        		//Display success message
	        		View newContactUsSuccessView = new View(ContactUsActivity.this);
	        		String successKeyword = getResources().getString(R.string.success_keyword);
	        		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        		FunctionsAndExtensions.openSuccessAlert(newContactUsSuccessView,
	        			successKeyword,
	        			getResources().getString(R.string.contactUsSuccess),
					ContactUsActivity.this,
					inflater);
	        		
	        }
        		        
		}
		
	}

}
