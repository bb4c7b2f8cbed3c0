package com.lanravik.smooshu;

import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LoginActivity extends ActionBarActivity implements View.OnClickListener {

	// Declare reusable variables.
	private EditText usernameTextbox, passwordTextbox;
	private TextView forgotPasswordLink, registerAccountLink;
	private LinearLayout linearLayoutLabels;
	private ProgressDialog loginProgressDialog;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Setup the login button for the login form.
		SetupLoginButton();

		// Setup the links on the login form.
		SetupLoginLinks();

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		linearLayoutLabels = (LinearLayout)findViewById(R.id.linearLayoutLabels);
		linearLayoutLabels.requestFocus();
		
		// Dismiss any existing login progress dialog.
		if(loginProgressDialog != null) {
			loginProgressDialog.dismiss();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		linearLayoutLabels = (LinearLayout)findViewById(R.id.linearLayoutLabels);
		linearLayoutLabels.requestFocus();
	}
	
	private void SetupLoginButton() {
		Button loginButton = (Button) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(this);
	}

	private void SetupLoginLinks() {
		// Setup Forgot Password link.
		forgotPasswordLink = (TextView) findViewById(R.id.forgotPasswordLink);
		forgotPasswordLink.setPaintFlags(forgotPasswordLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		
		forgotPasswordLink.setText(getResources().getString(R.string.forgot_Password));
		
		// Setup Register New Account link.
		registerAccountLink = (TextView) findViewById(R.id.registerAccountLink);
		registerAccountLink.setPaintFlags(registerAccountLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		
		registerAccountLink.setText(getResources().getString(R.string.register_Account));
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.loginButton:

			// Make sure the soft keyboard is closed before taking action.
			InputMethodManager imm = (InputMethodManager)getSystemService(
				    Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
			// Error keyword to display for any error messages.
			String errorKeyword = getResources().getString(R.string.error_keyword);

			// Declare or re-assign the username and password textbox variables.
			usernameTextbox = (EditText) findViewById(R.id.usernameTextbox);
			passwordTextbox = (EditText) findViewById(R.id.passwordTextbox);
				
			// Create a layout inflater from the current context, which will be
			// used to inflate the calls to show the proper message popovers on
			// the screen.
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			/*
			 * Make sure that the log in details the user entered are filled in.
			 * If so, proceed with logging into the app. Otherwise, display an
			 * informative error popover.
			 */
			if (usernameTextbox.getText().toString().trim().matches("")) {
				// Display a popover alerting of the empty username.
				FunctionsAndExtensions.openErrorAlert(v, errorKeyword, 
					getResources().getString(R.string.usernameempty_Error), this, inflater);
				
			} else if (passwordTextbox.getText().toString().trim().matches("")) {
				// Display a popover alerting of the empty password.
				FunctionsAndExtensions.openErrorAlert(v, errorKeyword,
					getResources().getString(R.string.passwordempty_Error), this, inflater);
				
			} else {
				// Login the user!
				new LoginUser().execute();
			}
			break;
		case R.id.forgotPasswordLink:
			// Launch the forgot password activity.
			Intent forgotPasswordIntent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
			startActivity(forgotPasswordIntent);
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			break;
		case R.id.registerAccountLink:
			// Launch the registration activity.
			Intent registerAccountIntent = new Intent(LoginActivity.this, RegisterActivity.class);
			registerAccountIntent.putExtra("previousDestination", "LoginActivity");
			startActivity(registerAccountIntent);
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean onOptionsItemSelectedActionTaken = false;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			if(bundle != null && bundle.getString("previousDestination").equals("ProfileDetailActivity")) {
				// Navigate back to the profile detail screen when that is where the user came from.
				upIntent = new Intent(this, ProfileDetailActivity.class);
			}
			
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
				// This activity is NOT part of this app's task, so create a new task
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
			onOptionsItemSelectedActionTaken = true;
		}else if (id == R.id.action_home) {
			// Go back to the Home screen.
			Intent myIntent = new Intent(LoginActivity.this, HomeActivity.class);
			startActivity(myIntent);
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			onOptionsItemSelectedActionTaken = true;
		} else if (id == R.id.action_reportabuse) {				 
			Intent myIntent = new Intent(LoginActivity.this, ReportAbuseActivity.class);				
			startActivity(myIntent);				
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			onOptionsItemSelectedActionTaken = true;
				
		} else if (id == R.id.action_contactus) {
			Intent myIntent = new Intent(LoginActivity.this, ContactUsActivity.class);			
			startActivity(myIntent);
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			onOptionsItemSelectedActionTaken = true;
		}
		if(onOptionsItemSelectedActionTaken) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Async task class to log the user in through the web service.
	 */
	private class LoginUser extends AsyncTask<Void, Void, Void> {
		  
		String jsonStr = null;
		private HttpResponse loginResponse; 
		private String loginUserExceptionMessage = "";
		  
		/**
		 * Display the spinner dialog.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Open a new progress dialog.
			loginProgressDialog = new ProgressDialog(LoginActivity.this);
			loginProgressDialog.setMessage(getResources().getString(R.string.spinner_LoggingIn));
			loginProgressDialog.setCancelable(false);
			loginProgressDialog.show();
		}
		  
		@Override
		protected Void doInBackground(Void... arg0) {
			// Using the url for the online web service.
		    String loginUserURL = "https://www.loginservice.example/api/account/login";
		    
		    // Create service handler object
		    ServiceHandler loginUserServiceHandler = new ServiceHandler();
	  		
	  		// The user's log in details, passed to the service handler as post params.
	  		List<NameValuePair> loginNameValuePairs = new ArrayList<NameValuePair>();
	  		
  	    	usernameTextbox = (EditText)findViewById(R.id.usernameTextbox);
  	    	loginNameValuePairs.add(new BasicNameValuePair("Username", usernameTextbox.getText().toString()));
    		passwordTextbox = (EditText)findViewById(R.id.passwordTextbox);
    		loginNameValuePairs.add(new BasicNameValuePair("Password", passwordTextbox.getText().toString()));
    		
    		// Request method 2 is POST.
			loginResponse = loginUserServiceHandler.makeServiceCall(loginUserURL, 2, loginNameValuePairs);
		    
	      	
	      	try {
	      		// Get the status code of the response.
	      		int loginResponseCode = loginResponse.getStatusLine().getStatusCode();
	      		
	      		// Get the JSON string result from the service call.
				jsonStr = EntityUtils.toString(loginResponse.getEntity());
	      		
	      		// If the user response is not null, then go ahead and process the response.
				if (jsonStr != null) {
					
					// And if response code is between 200 and 299, then the user
					// has logged in successfully, otherwise they were
					// not logged in.
					if(loginResponseCode >= 200 && loginResponseCode < 300) {
						// If the user successfully logged in, then store the user's token and log in details
						// in their local device's shared preferences (data storage file).
						
						// Get the user's token.
						JSONObject jObj = new JSONObject(jsonStr);
						String token = jObj.getString("Token");
						
						// Get the username entered in the form. The password is not kept on the device.
						String username = usernameTextbox.getText().toString();
						
						// Get a SharedPreferences.Editor object to write to the file which stores these details.
						SharedPreferences sharedPref = getApplicationContext().
								getSharedPreferences("SmooshuData", MODE_PRIVATE);
						
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putString("Token", token);
						editor.putString("Username", username);
						editor.commit();
					}
					// If the user failed to login, then get the message that explains why,
					// and pick an informative error message for it.
					else if (loginResponseCode == 403) {
						// Get the JSON object version of the JSON response string.
						JSONObject jObj = new JSONObject(jsonStr);
						
						// Get the exception message for the explanation of the error.
						loginUserExceptionMessage = jObj.getString("Message");
						
						// Depending on the response error message, display an appropriate informative
						// message to the user.
						if(loginUserExceptionMessage.contains("The log in details you entered are incorrect")) {
							loginUserExceptionMessage = getResources().getString(R.string.loginUserErrorIncorrectDetails);
						}else if(loginUserExceptionMessage.contains("Your account was deleted!")) {
							loginUserExceptionMessage = getResources().getString(R.string.loginUserErrorDeletedAccount);
						}else if(loginUserExceptionMessage.contains("Your account was banned!")) {
							loginUserExceptionMessage = getResources().getString(R.string.loginUserErrorBannedAccount);
						}else {
							loginUserExceptionMessage = getResources().getString(R.string.loginUserError);
						}
						
					} else {
						// Display a generic user log in error if the user failed to login.
						loginUserExceptionMessage = getResources().getString(R.string.loginUserError);
					}
				}else {
					loginUserExceptionMessage = getResources().getString(R.string.loginUserError);
				}

			} catch (Exception e) {
				loginUserExceptionMessage = getResources().getString(R.string.loginUserError);
			}
	     
		    return null;
		}
		  
		
		/**
		 * If the login was successful, transfer the user to the next step of the user flow.
		 */
		@Override
		protected void onPostExecute(Void unused) {
		   super.onPostExecute(unused);
		   
		   // If the loginProgressDialog is currently being displayed, then close it.
		    if (loginProgressDialog.isShowing()) {
		    	loginProgressDialog.dismiss();
		    }
		    
		    // If there was an error, then display an alert with it.
		    if(loginUserExceptionMessage != "") {
		    	// Display the popover.
		    	View newLoginErrorView = new View(LoginActivity.this);
		    	
		    	// Create a layout inflater from the current context, which will be
				// used to inflate the calls to show the proper message popovers on
				// the screen.
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				String errorKeyword = getResources().getString(R.string.error_keyword);
		    	FunctionsAndExtensions.openErrorAlert(newLoginErrorView, errorKeyword, loginUserExceptionMessage, 
		    			LoginActivity.this, inflater);
			}
		    // Otherwise, launch the members home view.
		    else {
		    	Intent myIntent = new Intent(LoginActivity.this, MembersHomeActivity.class);
		    	startActivity(myIntent);
		    	overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		    }
		}
		  
	}

}
