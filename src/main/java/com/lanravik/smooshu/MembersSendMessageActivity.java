package com.lanravik.smooshu;

import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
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

public class MembersSendMessageActivity extends ActionBarActivity implements View.OnClickListener {
	
	private EditText messageTextbox;
	private Button sendMessageButton;
	
	private ProgressDialog sendMessageDialog;
	 
	private String otherUsername;
	
	private LinearLayout linearLayoutLabels;		//this is added to transfer focus away from the message text
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_memberssendmessage);
	
		// Keeps the soft keyboard hidden when the screen first opens; onResume and onPause take
		// focus away from the message box for the same reason.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		InitialiseForm();
		
		SetupMessageTextView();
		SetupSendButton();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Get the layout and fields
		linearLayoutLabels = (LinearLayout)findViewById(R.id.linearLayoutLabels);
		linearLayoutLabels.requestFocus(); //this is to stop message text having focus (so soft keyboard does not get displayed)
		
		//Cancel dialog associated with the send message service call
		if (sendMessageDialog != null) {
			sendMessageDialog.dismiss();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	
		// Get the layout and fields
		linearLayoutLabels = (LinearLayout)findViewById(R.id.linearLayoutLabels);
		linearLayoutLabels.requestFocus(); //this is to stop message text having focus (so soft keyboard does not get displayed)
	}
	
	/**
	 * Precondition: the calling intent must carry extras. If getExtras() is null this throws, and
	 * a missing "otherUsername" leaves the recipient null.
	 */
	private void InitialiseForm() {
		Intent callingIntent = getIntent();
		otherUsername = callingIntent.getExtras().getString("otherUsername");
	}
	
	private void SetupMessageTextView() {
		messageTextbox = (EditText) findViewById(R.id.messageTextbox);
		
		//This is adding the focus listener so that the textbox highlights when focused
		messageTextbox.setOnFocusChangeListener(new OnFocusChangeListener() {
		    @Override 
		    public void onFocusChange(View v, boolean hasfocus) {
		        if(hasfocus) {
		        	v.setBackgroundResource(R.drawable.bg_edittext_focused);
		        } else {
		        	v.setBackgroundResource(R.drawable.bg_edittext_normal);
		        }
		    }
		});
		
		messageTextbox.setBackgroundResource(R.drawable.bg_edittext_normal); 
	}
	
	private void SetupSendButton() {
		Button sendMessageButton = (Button) findViewById(R.id.sendMessageButton);
		sendMessageButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {

		String title;			//used with error popup alert
		LayoutInflater inflater;
		
		title = getResources().getString(R.string.error_keyword);
		inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Only the send button is handled; clicks from any other view fall through and do nothing.
		switch (v.getId()) {
			case R.id.sendMessageButton:
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before validation, so it goes away whether or not the
                // send goes ahead.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); //hide soft keyboard

				// Whitespace-only text counts as empty, e.g. "   " trims to "", so the error alert
				// is shown and no service call is made.
				if (messageTextbox.getText().toString().trim().matches("")) {
					FunctionsAndExtensions.openErrorAlert(v, title, getResources().getString(R.string.sendMessageEmpty_Error), MembersSendMessageActivity.this, inflater);
					break;										//goes out of this case in the switch statement
				}
				
				new SendMessage().execute();						//service call performed in the AsyncTask at the bottom of this activity file
				
				break;
		} //switch
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.memberssendmessage, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		boolean optionSelected = true;
		
		int id = item.getItemId();
		if (id == android.R.id.home) {
			Intent upIntent = NavUtils.getParentActivityIntent(this);

			//because we need to go back to this activity from 'view profile', we need to get the original 'causing' activity
			//this allows the 'navigate up' to work properly and allows it to determine the actual parent activity
			Intent intent = getIntent();
			
			// Extras may be absent here. The up target is overridden only when previousDestination
			// is exactly "ProfileDetailActivity"; otherwise the manifest parent from NavUtils is
			// used.
			if (intent.getExtras() != null) {
				if ("ProfileDetailActivity".equals(intent.getExtras().getString("previousDestination"))) {
					upIntent = new Intent(this, ProfileDetailActivity.class);
				}
			}
			
            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                // This activity is NOT part of this app's task, so create a new task
                // when navigating up, with a synthesized back stack.
                TaskStackBuilder.create(this)
                        // Add all of this activity's parents to the back stack
                        .addNextIntentWithParentStack(upIntent)
                        // Navigate up to the closest parent
                        .startActivities();

                //Add open animation
				overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);	
            } else {
                // This activity is part of this app's task, so simply
                // navigate up to the logical parent activity.
            	upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // CLEAR_TOP with SINGLE_TOP brings back an existing parent instance instead of
                // stacking a second copy on top.
                startActivity(upIntent);

                //Add open animation
				overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);	
            }			
		}
		else if (id == R.id.action_home) {
			Intent intent = new Intent(this, MembersHomeActivity.class);	
			startActivity(intent);
			
			//Add open animation
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		}
		else if (id == R.id.action_reportabuse) {
			Intent intent = new Intent(this, ReportAbuseActivity.class);	
			startActivity(intent);
			
			//Add open animation
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		}
		else if (id == R.id.action_contactus) {
			Intent intent = new Intent(this, ContactUsActivity.class);	
			startActivity(intent);
			
			//Add open animation
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		}
		else {
			// Ids not handled above go to the superclass, and its result is returned; the branches
			// above always return true.
			optionSelected = super.onOptionsItemSelected(item);
		}
		
		return optionSelected;
	}
	
	/**
	 * Sends one message off the UI thread. The outcome comes back through
	 * sendMessageExceptionMessage: empty means success, any text is the error to show.
	 */
	private class SendMessage extends AsyncTask<Void, Void, Void> {  	 //long running service call (so use async task)
	
		/**
		 * This stays empty only when the call succeeds. Every failure path below replaces it with
		 * a resource string.
		 */
		private String sendMessageExceptionMessage = "";
		private HttpResponse sendMessageResponse;

		String jsonStr = null;
		
		/**
		 * The dialog is stored in the activity field so onPause can dismiss it too.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Displaying progress dialog
			sendMessageDialog = new ProgressDialog(MembersSendMessageActivity.this);
			sendMessageDialog.setMessage(getResources().getString(R.string.spinner_SendMessage));
			// The user can't dismiss the dialog while the request is in flight; only onPostExecute
			// or onPause close it.
			sendMessageDialog.setCancelable(false);
			sendMessageDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {	
			
			//Build webservice URL and parameter list
			String sendMessageURL = "https://www.example-service.example/api/message/sendmessage";
			ServiceHandler sendMessageServiceHandler = new ServiceHandler();
			List<NameValuePair> sendMessageValuePairs = new ArrayList<NameValuePair>();
			
			//write the authorisation header
			SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("SmooshuData", Context.MODE_PRIVATE);
			String CurrentLoggedInUsername = sharedPref.getString("Username", null);		//if key not found, use default 'null'
			String Token = sharedPref.getString("Token", null);
			// The username and token come from the same preferences the click handler reads. For
			// example, user "amy" with token "t1" gives "Basic amy:t1".
			String AuthorisationString = CurrentLoggedInUsername + ":" + Token;
			String AuthorisationValue = "Basic " + AuthorisationString;			
			
			//parameters
			sendMessageValuePairs.add(new BasicNameValuePair("CurrentUsernameLoggedIn", CurrentLoggedInUsername));
			sendMessageValuePairs.add(new BasicNameValuePair("OtherUsername", otherUsername));
			// The body is sent as typed, untrimmed; trimming is only used for the empty check in
			// onClick.
			sendMessageValuePairs.add(new BasicNameValuePair("MessageBody", messageTextbox.getText().toString()));

			//Make a service call to the web service
			sendMessageResponse = sendMessageServiceHandler.makeServiceCall(sendMessageURL, 2, sendMessageValuePairs, AuthorisationValue);
			
			try {											//exception handling here is when we access the 'response' object or any of its methods
        		
        		//Get the status code
				int statusCode = sendMessageResponse.getStatusLine().getStatusCode();
				
        		//Get the response string (from the HTTP response object)
				jsonStr = EntityUtils.toString(sendMessageResponse.getEntity());
        		
        		// A null body counts as failure even when the status is 2xx.
        		if (jsonStr != null) {
				
        			// Any 2xx status, e.g. 204 with an empty body, leaves the message empty and is
        			// reported as success.
        			if (!(statusCode >= 200 && statusCode < 300)) { //Request unsuccessful
        				
        				// Only 400 gets the blocked-message text; every other non-2xx status
        				// shares the generic error.
        				if(statusCode == 400) {	//bad request
        					sendMessageExceptionMessage = getResources().getString(R.string.sendMessageBlocked_Error);
        				}
	     	           	else {
	     	           		//Example - 401 Unauthorised
	     	           		sendMessageExceptionMessage = getResources().getString(R.string.sendMessage_Error);
	     	           	}
        				
        			}
        			
        		} else {
	 	 			sendMessageExceptionMessage = getResources().getString(R.string.sendMessage_Error);  //no response body
        		}
        	} catch (Exception e) {
				sendMessageExceptionMessage = getResources().getString(R.string.sendMessage_Error);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Dismiss the progress dialog
			if (sendMessageDialog.isShowing()) {
				sendMessageDialog.dismiss();
			}
			
	     	// Any non-empty message means failure. The typed text is kept in that case; only a
	     	// success clears the textbox.
	     	if (sendMessageExceptionMessage != "") {
	     		
	     		View sendMessageErrorView = new View(MembersSendMessageActivity.this);
	     		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	     		String errorKeyword = getResources().getString(R.string.error_keyword);
	     		FunctionsAndExtensions.openErrorAlert(sendMessageErrorView, errorKeyword, sendMessageExceptionMessage, MembersSendMessageActivity.this, inflater);  
	     		
	     	} else {
	     		
	     		//clear textbox and display success message
	     		messageTextbox.setText("");
	     		
	     		View newSendMessageView = new View(MembersSendMessageActivity.this);
	     		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	     		String successKeyword = getResources().getString(R.string.success_keyword);
	     		FunctionsAndExtensions.openSuccessAlert(newSendMessageView, successKeyword, getResources().getString(R.string.sendMessage_Success), MembersSendMessageActivity.this, inflater);
	     	}
		}
	}
}
