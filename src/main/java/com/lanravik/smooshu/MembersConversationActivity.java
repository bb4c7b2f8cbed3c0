package com.lanravik.smooshu;

import android.app.Dialog;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MembersConversationActivity extends ActionBarActivity implements
		View.OnClickListener {
	private ArrayList<Messaging> conversationMessages = new ArrayList<Messaging>();
	private TextView membersConversationHeading;
	private Button noConversationMessagesButton;
	private ListView conversationListView;
	private Messaging messaging;
	private Button clearConversationButton;
	private Button viewProfileButton;
	private Button conversationNewMessageButton;
	private ProgressDialog loadConversationProgressDialog;
	private ProgressDialog clearConversationProgressDialog;
	private ProgressDialog getUserProfileProgressDialog;
	private User user = new User();
	private String otherUsername;
	private String clearAction;
	private ImageView profileImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_membersconversation);
		SetupButtons();
		initialiseForm();
		new LoadConversation().execute();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Dismiss any open progress dialogs
		if (loadConversationProgressDialog != null)
			loadConversationProgressDialog.dismiss();

		if (clearConversationProgressDialog != null)
			clearConversationProgressDialog.dismiss();

		if (getUserProfileProgressDialog != null)
			getUserProfileProgressDialog.dismiss();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (conversationListView != null)
			new LoadConversation().execute();
	}

	public void initialiseForm() {
		// Load the existing Messaging passed in the intent
		messaging = (Messaging) getIntent().getSerializableExtra("messaging");
		otherUsername = messaging.otherUsername;

		if (otherUsername.toLowerCase().equals("siteteam")) {
			viewProfileButton.setVisibility(View.GONE);
			conversationNewMessageButton.setVisibility(View.GONE);
		}

		// Add Username as heading
		membersConversationHeading = (TextView) findViewById(R.id.membersConversationHeading);
		membersConversationHeading.setText(messaging.otherUsername);

		// Add the Image
		profileImage = (ImageView) findViewById(R.id.profileImage);

		String genderName = messaging.otherUsernameGender;
		String imageURL = messaging.mediumImageName;

		if (genderName.equals("Male")) {
			if (imageURL.equals("")) {
				Picasso.with(getApplicationContext())
						.load(R.drawable.placeholdermale)
						.placeholder(R.drawable.placeholdermale)
						.into(profileImage);
			} else {
				Picasso.with(getApplicationContext())
						.load(imageURL)
						.placeholder(R.drawable.placeholdermale)
						.into(profileImage);
			}
		} else {
			if (imageURL.equals("")) {
				Picasso.with(getApplicationContext())
						.load(R.drawable.placeholderfemale)
						.placeholder(R.drawable.placeholderfemale)
						.into(profileImage);
			} else {
				Picasso.with(getApplicationContext())
						.load(imageURL)
						.placeholder(R.drawable.placeholderfemale)
						.into(profileImage);
			}
		}
	}

	private void SetupButtons() {
		// Define the nothing found label
		noConversationMessagesButton = (Button) findViewById(R.id.noConversationMessagesButton);
		noConversationMessagesButton.setOnClickListener(this);

		// Define View Profile button
		viewProfileButton = (Button) findViewById(R.id.viewProfileButton);
		viewProfileButton.setOnClickListener(this);

		// Define New Message button
		conversationNewMessageButton = (Button) findViewById(R.id.conversationNewMessageButton);
		conversationNewMessageButton.setOnClickListener(this);

		// Define Clear Conversation button
		clearConversationButton = (Button) findViewById(R.id.clearConversationButton);
		clearConversationButton.setOnClickListener(this);
	}

	// ////////////////////// Click Events Start ///////////////////////////

	// Handles clicks on the buttons and the profile picture
	@Override
	public void onClick(View v) {
		View alertView;
		String confirmKeyword;
		String methodPerform;

		switch (v.getId()) {
		case R.id.profileImage:
			if (!otherUsername.toLowerCase().equals("siteteam")) {
				// Get the user profile and load up ProfileDetailActivity
				new GetUserProfile().execute();

			}
			break;

		case R.id.viewProfileButton:
			// Get the user profile and load up ProfileDetailActivity
			new GetUserProfile().execute();
			break;

		case R.id.conversationNewMessageButton:
			// Load up the MembersSendMessageActivity with the otherUsername
			Intent intent = new Intent(this, MembersSendMessageActivity.class);
			intent.putExtra("previousDestination",
					"MembersConversationActivity");
			intent.putExtra("otherUsername", otherUsername);
			startActivity(intent);
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			break;

		case R.id.clearConversationButton:
			// Popup confirmation of clear all messages
			alertView = new View(this);
			confirmKeyword = this.getResources().getString(
					R.string.confirm_keyword);
			String confirmDeleteMessage = this
					.getResources()
					.getString(R.string.confirmClearAllConversation_Message);
			methodPerform = "Clear";

			// Open an confirmation alert to confirm whether to clear
			// conversation
			openConfirmAlert(alertView, confirmKeyword, confirmDeleteMessage,
					methodPerform);
			break;
		}
	}

	private void openConfirmAlert(View view, String keyword,
			String message, final String methodPerform) {
		final Dialog dialog = new Dialog(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Setup the confirm alert control
		FunctionsAndExtensions.setupConfirmAlert(dialog, view, keyword,
				message, inflater);

		// Set the OK button Click event
		Button btnOK = (Button) dialog.findViewById(R.id.btn_OK);

		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (methodPerform.equals("Clear")) {
					new ClearConversation().execute();
					dialog.dismiss();
				}
			}
		});

		dialog.show();
	}

	// ////////////////////// Click Events End ///////////////////////////

	// ////////////////////// Navigation Events Start ///////////////////////
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.membersconversation, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == android.R.id.home) {

			Intent upIntent = NavUtils.getParentActivityIntent(this);

			// If the conversation was cleared, pass that back to the parent
			// activity in the intent
			if (clearAction != null && clearAction.length() > 0)
				upIntent.putExtra("clearAction", clearAction);

			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
				// This activity is NOT part of this app's task, so create a new
				// task
				// when navigating up, with a synthesized back stack.
				TaskStackBuilder.create(this)
						// Add all of this activity's parents to the back stack
						.addNextIntentWithParentStack(upIntent)
						// Navigate up to the closest parent
						.startActivities();

				overridePendingTransition(R.anim.abc_fade_in,
						R.anim.abc_fade_out);
			} else {
				// This activity is part of this app's task, so simply
				// navigate up to the logical parent activity.
				upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(upIntent);
				overridePendingTransition(R.anim.abc_fade_in,
						R.anim.abc_fade_out);
			}
			return true;

		} else if (id == R.id.action_home) {
			// Define the intent
			Intent intent = new Intent(this, MembersHomeActivity.class);
			startActivity(intent);

			// Create the transition from the current view to the MembersHome
			// view
			this.overridePendingTransition(R.anim.abc_fade_in,
					R.anim.abc_fade_out);
			return true;
		} else if (id == R.id.action_reportabuse) {
			// Define the intent
			Intent intent = new Intent(this, ReportAbuseActivity.class);
			startActivity(intent);

			// Create the transition from the current view to the ReportAbuse
			// view
			this.overridePendingTransition(R.anim.abc_fade_in,
					R.anim.abc_fade_out);
			return true;
		} else if (id == R.id.action_contactus) {
			// Define the intent
			Intent intent = new Intent(this, ContactUsActivity.class);
			startActivity(intent);

			// Create the transition from the current view to the ContactUs
			// view
			this.overridePendingTransition(R.anim.abc_fade_in,
					R.anim.abc_fade_out);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	// ////////////////////// Navigation Events End ///////////////////////

	// ////////////////////// Web handling Start ///////////////////////

	// ////////////////////// Get User Profile (Start) ///////////////////////
	private class GetUserProfile extends AsyncTask<Void, Void, Void> {
		private String getUserProfileExceptionMessage = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Showing progress dialog
			getUserProfileProgressDialog = new ProgressDialog(
					MembersConversationActivity.this);
			getUserProfileProgressDialog
					.setMessage(getResources().getString(
							R.string.spinner_GeneralLoading));
			getUserProfileProgressDialog.setCancelable(false);
			getUserProfileProgressDialog.show();

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Build the profile URL for the other user
			String getUserProfileURL = "https://www.chat-service.example/api/profile/getuserprofile/";
			getUserProfileURL += otherUsername;

			ServiceHandler sh = new ServiceHandler();

			// Making a request to url and getting response
			HttpResponse getUserProfileResponse = sh.makeServiceCall(
					getUserProfileURL, 1);

			try {
				String jsonStr = EntityUtils.toString(getUserProfileResponse
						.getEntity());

				if (jsonStr != null) {
					try {
						JSONToObjectLoader jSONToObjectLoader = new JSONToObjectLoader();

						JSONObject JSONReturned = new JSONObject(jsonStr);

						user = jSONToObjectLoader
								.LoadUserFromJSON(JSONReturned);
					} catch (JSONException je) {
						getUserProfileExceptionMessage = getResources()
								.getString(R.string.getUserProfileError);
					}
				} else {
					getUserProfileExceptionMessage = getResources().getString(
							R.string.getUserProfileError);
				}
			} catch (Exception ie) { // also no response at all
				getUserProfileExceptionMessage = getResources().getString(
						R.string.getUserProfileError);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Dismiss the progress dialog
			if (getUserProfileProgressDialog.isShowing()) {
				getUserProfileProgressDialog.dismiss();
			}

			// Update the UI
			if (getUserProfileExceptionMessage != "") {
				// Display the error in the alert
				View errorView = new View(MembersConversationActivity.this);

				LayoutInflater inflater = (LayoutInflater) MembersConversationActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// Get the error keyword used in messages
				String errorKeyword = MembersConversationActivity.this
						.getResources().getString(R.string.error_keyword);

				FunctionsAndExtensions.openErrorAlert(errorView,
						errorKeyword, getUserProfileExceptionMessage,
						MembersConversationActivity.this, inflater);

			} else {
				// Load up the ProfileDetailActivity
				Intent intent = new Intent(MembersConversationActivity.this,
						ProfileDetailActivity.class);
				intent.putExtra("previousDestination",
						"MembersConversationActivity");
				intent.putExtra("user", user);
				startActivity(intent);
				overridePendingTransition(R.anim.abc_fade_in,
						R.anim.abc_fade_out);

			}
		}
	}

	// ////////////////////// Get User Profile (End) ///////////////////////

	// ////////////////// Clear Conversation (Start) ///////////////////////
	private class ClearConversation extends AsyncTask<Void, Void, Void> {
		private HttpResponse clearConversationResponse;
		private String clearConversationExceptionMessage = "";
		String jsonStr = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Showing progress dialog
			clearConversationProgressDialog = new ProgressDialog(
					MembersConversationActivity.this);
			clearConversationProgressDialog.setMessage(getResources()
					.getString(R.string.spinner_ClearConversation));
			clearConversationProgressDialog.setCancelable(false);
			clearConversationProgressDialog.show();

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String clearConversationURL = "https://www.chat-service.example/api/message/clearconversation";

			// Get the stored login details
			SharedPreferences sharedPref = getApplicationContext()
					.getSharedPreferences("SmooshuData",
							Context.MODE_PRIVATE);

			// Get User for Authentication
			String CurrentLoggedInUsername = sharedPref.getString(
					"Username", null);
			String Token = sharedPref.getString("Token", null);

			// Do Basic authentication in web service
			String AuthorisationString = CurrentLoggedInUsername + ":" + Token;

			// Write out the authorisation string as a value
			String AuthorisationValue = "Basic " + AuthorisationString;

			// Now get the values and send to the web service
			List<NameValuePair> clearConversationNameValuePairs = new ArrayList<NameValuePair>();

			// Insert the form values
			clearConversationNameValuePairs.add(new BasicNameValuePair(
					"CurrentUsernameLoggedIn", CurrentLoggedInUsername));
			clearConversationNameValuePairs.add(new BasicNameValuePair(
					"OtherUsername", otherUsername));

			ServiceHandler sh = new ServiceHandler();

			// Making a request to url and getting response
			clearConversationResponse = sh.makeServiceCall(
					clearConversationURL, 2,
					clearConversationNameValuePairs, AuthorisationValue);

			try {
				// Get the status code
				int statusCode = clearConversationResponse.getStatusLine()
						.getStatusCode();

				// Try and cast the response
				jsonStr = EntityUtils.toString(clearConversationResponse
						.getEntity());

				if (jsonStr != null) {
					if (statusCode < 200 || statusCode >= 300) {
						// Show the generic message on a failed status
						clearConversationExceptionMessage = getResources()
								.getString(R.string.clearConversation_Error);
					}
				} else {
					// Show the generic message
					clearConversationExceptionMessage = getResources()
							.getString(R.string.clearConversation_Error);
				}

			} catch (Exception ie) {
				clearConversationExceptionMessage = getResources()
						.getString(R.string.clearConversation_Error);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Dismiss the progress dialog
			if (clearConversationProgressDialog.isShowing()) {
				clearConversationProgressDialog.dismiss();
			}

			// Update the UI
			if (clearConversationExceptionMessage != "") {
				// Display the error in the alert
				View errorView = new View(MembersConversationActivity.this);

				// Get the error keyword used in messages
				String errorKeyword = MembersConversationActivity.this
						.getResources().getString(R.string.error_keyword);

				LayoutInflater inflater = (LayoutInflater) MembersConversationActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				FunctionsAndExtensions.openErrorAlert(errorView,
						errorKeyword, clearConversationExceptionMessage,
						MembersConversationActivity.this, inflater);
			} else {
				// Hide the clear conversation button and the list
				clearConversationButton.setVisibility(View.INVISIBLE);
				conversationListView.setVisibility(View.INVISIBLE);
				noConversationMessagesButton.setVisibility(View.VISIBLE);
				clearAction = "Removed";
			}
		}
	}

	// ////////////////// Clear Conversation (End) ///////////////////////

	// ////////////////// Load Conversation (Start) ///////////////////////
	private class LoadConversation extends AsyncTask<Void, Void, Void> {
		private HttpResponse loadConversationResponse;
		private String loadConversationExceptionMessage = "";
		String jsonStr = null;

		@Override
		protected void onPreExecute() {
			// Clear out the Messaging Collection
			conversationMessages = new ArrayList<Messaging>();

			super.onPreExecute();
			// Showing progress dialog
			loadConversationProgressDialog = new ProgressDialog(
					MembersConversationActivity.this);
			loadConversationProgressDialog.setMessage(getResources().getString(
					R.string.spinner_GeneralLoading));
			loadConversationProgressDialog.setCancelable(false);
			loadConversationProgressDialog.show();

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String loadConversationURL = "https://www.chat-service.example/api/message/getconversation";

			// Get the stored login details
			SharedPreferences sharedPref = getApplicationContext()
					.getSharedPreferences("SmooshuData",
							Context.MODE_PRIVATE);

			// Get User for Authentication
			String CurrentLoggedInUsername = sharedPref.getString(
					"Username", null);
			String Token = sharedPref.getString("Token", null);

			// Do Basic authentication in web service
			String AuthorisationString = CurrentLoggedInUsername + ":" + Token;

			// Write out the authorisation string as a value
			String AuthorisationValue = "Basic " + AuthorisationString;

			// Now get the values and send to the web service
			List<NameValuePair> loadConversationNameValuePairs = new ArrayList<NameValuePair>();

			// Insert the form values
			loadConversationNameValuePairs.add(new BasicNameValuePair(
					"CurrentUsernameLoggedIn", CurrentLoggedInUsername));
			loadConversationNameValuePairs.add(new BasicNameValuePair(
					"OtherUsername", otherUsername));

			ServiceHandler loadConversationServiceHandler = new ServiceHandler();

			// Making a request to url and getting response
			loadConversationResponse = loadConversationServiceHandler
					.makeServiceCall(loadConversationURL,
							2,
							loadConversationNameValuePairs,
							AuthorisationValue);

			try {
				// Get the status code
				int statusCode = loadConversationResponse.getStatusLine()
						.getStatusCode();

				// Try and cast the response
				jsonStr = EntityUtils.toString(loadConversationResponse
						.getEntity());

				if (jsonStr != null) {
					if (statusCode >= 200 && statusCode < 300) {
						JSONObject JSONReturned = new JSONObject(jsonStr);

						// Get the messages
						JSONArray Messages = JSONReturned
								.getJSONArray("Messages");

						// Build up the message collection
						JSONToObjectLoader jSONToObjectLoader = new JSONToObjectLoader();

						for (int n = 0; n < Messages.length(); n++) {

							// Get the messaging object
							Messaging messagingObject = jSONToObjectLoader
									.LoadMessagingFromJSON(Messages
											.getJSONObject(n));

							// Add the Messaging object to
							// the Collection
							conversationMessages.add(messagingObject);
						}
					} else {
						loadConversationExceptionMessage = getResources()
								.getString(R.string.getConversation_Error);
					}
				} else {
					// Show the generic message
					loadConversationExceptionMessage = getResources()
							.getString(R.string.getConversation_Error);
				}

			} catch (Exception ie) {
				loadConversationExceptionMessage = getResources().getString(
						R.string.getConversation_Error);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Dismiss the progress dialog
			if (loadConversationProgressDialog.isShowing()) {
				loadConversationProgressDialog.dismiss();
			}

			// Update the UI
			if (loadConversationExceptionMessage != "") {
				// Display the error in the alert
				View errorView = new View(MembersConversationActivity.this);

				// Get the error keyword used in messages
				String errorKeyword = MembersConversationActivity.this
						.getResources().getString(R.string.error_keyword);

				LayoutInflater inflater = (LayoutInflater) MembersConversationActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				FunctionsAndExtensions.openErrorAlert(errorView,
						errorKeyword, loadConversationExceptionMessage,
						MembersConversationActivity.this, inflater);
			} else {
				TextView membersConversationHeading = (TextView) findViewById(R.id.membersConversationHeading);

				conversationListView = (ListView) findViewById(R.id.conversationListView);

				clearConversationButton = (Button) findViewById(R.id.clearConversationButton);

				// Check if any conversation to see
				if (conversationMessages.isEmpty()) {
					// Hide the clear conversation button and the list
					clearConversationButton.setVisibility(View.INVISIBLE);
					conversationListView.setVisibility(View.INVISIBLE);
				} else {
					// Hide the noConversation
					noConversationMessagesButton
							.setVisibility(View.GONE);

					// Show the members conversation heading
					membersConversationHeading.setVisibility(View.VISIBLE);

					// show the conversationlist
					conversationListView.setVisibility(View.VISIBLE);

					// Show the clear conversation button
					clearConversationButton.setVisibility(View.VISIBLE);

					CustomConversationList conversationListAdapter = new CustomConversationList(
							MembersConversationActivity.this,
							conversationMessages);

					conversationListView.setAdapter(conversationListAdapter);
				}
			}
		}
	}

	// ////////////////// Load Conversation (End) ///////////////////////

	// ////////////////////// Web handling End ///////////////////////
}
