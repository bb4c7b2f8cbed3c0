package com.lanravik.smooshu;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one page of the member's messages with paging, lets the member clear them all, and opens a
 * conversation when a message is tapped. The page number and the last clicked row are kept in
 * fields so reloads on resume return to the same place.
 */
public class MembersMessagesActivity extends ActionBarActivity implements View.OnClickListener{
	private ListView messagesListView;
	private Button noMessagesButton;
	private Button clearAllMessagesButton;
	private ProgressDialog clearMessagesProgressDialog;
	private ProgressDialog loadMessagesProgressDialog;
	private View footerView;
	/**
	 * Index of the last clicked row, kept as a string. It is null until the first row click or
	 * page change.
	 */
	private String messagePositionClickedGlobal;
	private String clearAction;
    
    //The messages of the current page and the paging details returned with them
	private ArrayList<Messaging> listOfMessages = new ArrayList<Messaging>();
    private Paging paging = new Paging();
    /**
     * One-based page number kept as a string. It is parsed whenever it changes and sent to the
     * service as is.
     */
    private String PageNumber = "1";
    // The page number of the last load that succeeded; a failed load goes back to it.
    private String loadedPageNumber = "1";
	
	@Override
	// Defines the actions when this activity is opened
	protected void onCreate(Bundle savedInstanceState) {
		// The buttons and swipe listener are wired before the first load starts, so they are ready
		// when its results are shown.
		super.onCreate(savedInstanceState);
		//Assigns the layout file to be used by this activity
		setContentView(R.layout.activity_membersmessages);
		
		// Calls the method that sets up the button listeners
		SetupButtons();
		//Call the method that sets up the swipe to refresh options
		setupSwipeRefresh();
		//Call the method to run the LoadMessages AsyncTask that loads the messages
        new LoadMessages().execute();
	}
	
	@Override
	//Store the clear action passed with the new intent
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only an intent with extras updates clearAction; one without extras keeps the previous
		// value.
		if(intent.getExtras() != null){
			clearAction = intent.getExtras().getString("clearAction");
		}	
	}	
	
	@Override
	 public void onPause() {
		//Dismiss the loading messages popup
	    super.onPause();
	    // Dialogs are dismissed when the activity leaves the foreground so none stays attached to
	    // a window that is going away. The tasks' onPostExecute methods only dismiss a dialog that
	    // is still showing.
	    if (clearMessagesProgressDialog != null) {
	    	clearMessagesProgressDialog.dismiss();
	    }
	    if (loadMessagesProgressDialog != null) {
	    	loadMessagesProgressDialog.dismiss();
	    }
	}    
	

	@Override
	// Refresh the messages when the activity resumes.
	public void onResume() {
		super.onResume();
		// messagesListView is only assigned after a successful load, so the resume that follows
		// onCreate skips this reload; onCreate has already started one.
		if(messagesListView != null){
			//If a message was removed and there is only 1 result showing
			if(clearAction != null && clearAction.length() > 0){
				if(clearAction.equals("Removed")){
					//loop back to the previous page if only one result was shown, as the page will be
					//refreshed and then the user will get the no messages page shown
					Integer pageNumberInteger = Integer.parseInt(PageNumber);
					// Removing the only message on a page would leave that page empty after the
					// reload, so step back one page first. For example, page 3 showing 1 message
					// becomes page 2, while page 1 stays page 1.
					if(listOfMessages.size() == 1){
						if(pageNumberInteger > 1){
							pageNumberInteger --;
							PageNumber = pageNumberInteger.toString();
						}
					}
				}
			}
			//Call the Async task to load and refresh messages
			new LoadMessages().execute();
		}
	}	
	
	// This method sets up the buttons. It also assigns the listeners using onClick 
	private void SetupButtons() {
		Button clearAllMessagesButton = (Button) findViewById(R.id.clearAllMessagesButton);
		clearAllMessagesButton.setOnClickListener(this);
		noMessagesButton = (Button) findViewById(R.id.noMessagesButton);
		noMessagesButton.setOnClickListener(this);
	}
	
	private void setupSwipeRefresh(){
		final ListView messagesListView = (ListView) findViewById(R.id.messagesListView);
		final SwipeRefreshLayout swipeView = (SwipeRefreshLayout) findViewById(R.id.swipe);
		
		//Set the swipe refresh color scheme
		FunctionsAndExtensions.setupSwipeRefreshColorScheme(swipeView);
		
	    swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {        
	        @Override
	        public void onRefresh() {    
	        	// The Handler is created on the main thread, so the delayed reload also runs
	        	// there, where AsyncTask.execute has to be called.
	        	swipeView.setRefreshing(true);	        	
	        	( new Handler()).postDelayed(new Runnable() {
	        	   @Override
	        	   public void run() {
	        		// Hide the swipe spinner before reloading because LoadMessages covers the
	        		// screen with its own progress dialog.
	        		swipeView.setRefreshing(false);	                
	                new LoadMessages().execute();
	        	   }
	        	}, 1000L);
	        }
	    });
	    
		//Add the scroll listener to the list view
		FunctionsAndExtensions.setupScrollSwipeListener(swipeView, messagesListView);		
	}
	
    private void openConfirmAlert(View view, String title, String message, final String methodPerform) {
		final Dialog dialog = new Dialog(MembersMessagesActivity.this);
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		FunctionsAndExtensions.setupConfirmAlert(dialog,view, title, message, layoutInflater);
		Button btnOK = (Button) dialog.findViewById(R.id.btn_OK);
		
		
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 // Only the "Clear" action does anything. The dialog is dismissed only after
				 // starting that task, so any other value leaves it open.
				 if(methodPerform.equals("Clear")){
					//Call the Async task to clear all messages
					new ClearMessages().execute();
					dialog.dismiss();
				}
				
			}
		});
		dialog.show();
		
	}

	
	// Defines the actions when a button is clicked
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clearAllMessagesButton:
			// Prompt the user to confirm they want to clear all messages
			final String clearMessagesIdentifier = "Clear";  
			
			View clearMessagesView = new View(this);
			String clearMessageHeading = getResources().getString(R.string.confirm_keyword);
			String clearMessageMessage = getResources().getString(R.string.confirmClearAllMessages_Message);
			
			openConfirmAlert(clearMessagesView, clearMessageHeading, clearMessageMessage, clearMessagesIdentifier);
			break;
		case R.id.noMessagesButton:
			// Navigate to the body of the app
    		Intent intent = new Intent(MembersMessagesActivity.this, HomeActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			break;
		}
	}
	
    @Override
    //This method checks to see if there are any values in the options menu (already defined in the xml file) that need setting
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflates the XML values into the existing options menu
        getMenuInflater().inflate(R.menu.membersmessages, menu);
        return true;
    }
    
    @Override
    //This method performs the appropriate action for the relevant menu items selected
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean returnValue = true;

        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Respond to the home being pressed in the action bar or navigation drawer menu
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                // This activity is NOT part of this app's task, so create a new task
                TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(upIntent)
                        .startActivities();
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            } else {
                // This activity is part of this app's task, so simply
                // navigate up to the logical parent activity. Use the Up button in the action bar or the back button
            	upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(upIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        }else if (id == R.id.action_home) {
            // Navigate to the body of the app
            Intent intent = new Intent(MembersMessagesActivity.this, MembersHomeActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        }else if (id == R.id.action_reportabuse) {
            // Navigate to the report abuse page
            Intent intent = new Intent(MembersMessagesActivity.this, ReportAbuseActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        }else if (id == R.id.action_contactus) {
            // Navigate to the contact us page
            Intent intent = new Intent(MembersMessagesActivity.this, ContactUsActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
         }else{
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }
	
	
	// Use the async task to carry out some work in a separate thread from the main UI thread - doing this to prevent the UI freezing up.
	private class LoadMessages extends AsyncTask<Void, Void, Void> {
		/**
		 * An empty exception message means the load succeeded; any failure replaces it with the
		 * generic load error text.
		 */
		private HttpResponse loadMessagesResponse; 

		private String loadMessagesExceptionMessage = "";
		private ArrayList<Messaging> loadedMessages;
	    String jsonStr = null;
	    
		@Override
		protected void onPreExecute() {
		    // Each load fills a list of its own, which replaces listOfMessages only once the page
		    // has loaded, so a failed load leaves the page still shown and its list together.
		    loadedMessages = new ArrayList<Messaging>();
			super.onPreExecute();
	        // A load can start while another is still running (swipe, paging, resume), so the
	        // earlier dialog is dismissed before its reference is overwritten. Otherwise it would
	        // stay on screen with nothing left to close it.
	        if(loadMessagesProgressDialog != null){
	        	loadMessagesProgressDialog.dismiss();
	        }
			//Create a new ProgressDialog called loadMessagesProgressDialog
			loadMessagesProgressDialog = new ProgressDialog(MembersMessagesActivity.this);

			// Assigns a message for this ProgressDialog
			loadMessagesProgressDialog.setMessage(getResources().getString(R.string.spinner_GeneralLoading));

			// Assigns the loadMessagesProgressDialog that the user cannot cancel by clicking outside it
			loadMessagesProgressDialog.setCancelable(false);

			// Shows the ProgressDialog that was just created on screen
			loadMessagesProgressDialog.show();
		}
	    
		@Override
		protected Void doInBackground(Void... unused) {
			/******The following section prepares and actions the calling of the web service******/

			// Set the URL of the method of the web service that will be called
    		String loadMessagesURL = "https://www.messaging-service.example/api/message/getallmessages";

			// Get details from the Shared Prefs SmooshuData ready for sharing with the web service. These are needed for authorisation.
			SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("SmooshuData", MODE_PRIVATE);
			String CurrentLoggedInUsername = sharedPref.getString("Username", null);
    		String Token = sharedPref.getString("Token", null);
    		String AuthorisationString = CurrentLoggedInUsername + ":" + Token;
            String AuthorisationValue = "Basic " + AuthorisationString;

			// BasicNameValuePairs contains a list of the items passed to the web service.
    		List<NameValuePair> loadMessagesNameValuePairs = new ArrayList<NameValuePair>();

    		// This sends the data from the app to the web service. This is the username of the current members logged in to use the app. 
    		// CurrentUsernameLoggedIn is the name of the variable on the web service that will receive the Username variable that was passed to it. 
    		loadMessagesNameValuePairs.add(new BasicNameValuePair("CurrentUsernameLoggedIn", CurrentLoggedInUsername));
       		// This sends the data from the app to the web service. This is the page number to be returned. 
    		// PageNumber is the name of the variable on the web service that will receive the PageNumber variable that was passed to it. 
    		loadMessagesNameValuePairs.add(new BasicNameValuePair("PageNumber", PageNumber));
       		// This sends the data from the app to the web service. This is the page size of the results. 
    		// PageSize is the name of the variable on the web service that will receive the PageSize variable that was passed to it. 
    		loadMessagesNameValuePairs.add(new BasicNameValuePair("PageSize", getResources().getString(R.string.page_size)));
    		
    		// Calling the makeServiceCall method on the ServiceHandler class and passing the request info.
    		// The other parameters that need to be passed to it have already been defined above.
    		// Web service calling parameters: url = the url of the web service
    		//								   method = either Post or Get depending on the data being sent to the web service
    		//								   params = the actual data values that should be passed through to the web service when it is called
    		//								   authorisationValue = the authorisation string, this includes the username and token for the currently logged in user
            ServiceHandler loadMessagesServiceHandler = new ServiceHandler();
            // PageNumber is read when the request is built, so a page change made while this
            // request runs only affects the next load.
            loadMessagesResponse = loadMessagesServiceHandler.makeServiceCall(loadMessagesURL, 2,loadMessagesNameValuePairs, AuthorisationValue);
 
    		try {
    			//Gets the success code from the web service call, we want to have a 2xx response back
    			int statusCode = loadMessagesResponse.getStatusLine().getStatusCode();
    			// If the service call gave back no response, the dereference above throws inside
    			// this try and is reported as the load error like any other failure.
    			jsonStr = EntityUtils.toString(loadMessagesResponse.getEntity());
    			
    			if (jsonStr != null){
    				if(statusCode >= 200 && statusCode < 300){
    					JSONObject JSONReturned = new JSONObject(jsonStr);
        				
      					//Add the Messages JSON result to the object
        				JSONArray Messages = JSONReturned.getJSONArray("Messages");
        				
        				//Convert the JSON data back to objects
        				JSONToObjectLoader jSONToObjectLoader = new JSONToObjectLoader();
        				
        				for (int n = 0; n < Messages.length(); n++)
        				{
        					Messaging messaging = jSONToObjectLoader.LoadMessagingFromJSON(Messages.getJSONObject(n));
        					
        					//Add it to the list of Messages returned from the web service
        					loadedMessages.add(messaging);
        				}
        				
        				//Add the Paging JSON result to the object
        				JSONObject pagingJSONObject = JSONReturned.getJSONObject("Paging");
        				// "Messages" and "Paging" are both required. A missing key throws, and
        				// because the error message is then set, the partly filled list is never
        				// shown.
        				paging = jSONToObjectLoader.LoadPagingFromJSON(pagingJSONObject);  				
        				
    				}else{
    					loadMessagesExceptionMessage = getResources().getString(R.string.getMessages_Error);	
    				}
    			}else{
    				loadMessagesExceptionMessage = getResources().getString(R.string.getMessages_Error);
    			}
    		}	catch (Exception e)
    			{
    				loadMessagesExceptionMessage = getResources().getString(R.string.getMessages_Error);
    			}
			return null;
			}	
		
		@Override
		protected void onPostExecute(Void unused) {
	    	super.onPostExecute(unused);
	        // Only dismiss if onPause has not already done so.
	        if (loadMessagesProgressDialog.isShowing()){
	        	loadMessagesProgressDialog.dismiss();
	        }
	        
			//Validation to check if there is any error message stored in loadMessagesExceptionMessage
			if(loadMessagesExceptionMessage != ""){
				View loadMessagesErrorView = new View(MembersMessagesActivity.this);
				String loadMessagesErrorHeading = getResources().getString(R.string.error_keyword);
				LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				FunctionsAndExtensions.openErrorAlert(loadMessagesErrorView, loadMessagesErrorHeading, loadMessagesExceptionMessage, MembersMessagesActivity.this, layoutInflater);
				PageNumber = loadedPageNumber;
			}else{
				listOfMessages = loadedMessages;
				loadedPageNumber = PageNumber;
				// The removal that onResume stepped back for is now shown, so the flag is spent.
				clearAction = null;
		        final TextView membersMessagesHeading = (TextView) findViewById(R.id.membersMessagesHeading);
				noMessagesButton = (Button) findViewById(R.id.noMessagesButton);
				messagesListView = (ListView) findViewById(R.id.messagesListView);
				clearAllMessagesButton = (Button) findViewById(R.id.clearAllMessagesButton);

				// An empty page shows only the no messages button. A non-empty page shows the heading,
				// the list, the clear button and the paging footer.
				if(listOfMessages.isEmpty()){
					noMessagesButton.setVisibility(View.VISIBLE);
			        membersMessagesHeading.setVisibility(View.GONE);
			        messagesListView.setVisibility(View.GONE);
			        clearAllMessagesButton.setVisibility(View.GONE);	
				}else{
					noMessagesButton.setVisibility(View.GONE);
			        membersMessagesHeading.setVisibility(View.VISIBLE);
			        messagesListView.setVisibility(View.VISIBLE);
			        clearAllMessagesButton.setVisibility(View.VISIBLE);				
				
					// Each successful load inflates a new footer, so the previous one is removed
					// first to keep exactly one paging footer under the list.
					if (footerView != null){
						messagesListView.removeFooterView(footerView);
					}
					
				    // Inflate the paging footer
				    LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				    footerView = inflater.inflate(R.layout.footer_paging, null,
				            false);
				        		
				    Button previousButton = (Button) footerView.findViewById(R.id.previousButton);
				    Button nextButton = (Button) footerView.findViewById(R.id.nextButton);
				    TextView nextPreviousButtonSpacing = (TextView) footerView.findViewById(R.id.nextPreviousButtonSpacing);
				    TextView resultsLabel = (TextView) footerView.findViewById(R.id.resultsLabel);
				    
				    //Set the visibility of the previous/next buttons depending on the current page number
				    FunctionsAndExtensions.SetupFooterButtons(paging, previousButton, nextButton, nextPreviousButtonSpacing);
				    //Set the resultsLabel for the paging section
				    FunctionsAndExtensions.SetupFooterResultsLabel(resultsLabel, paging, getResources().getString(R.string.pagingTo_Label), getResources().getString(R.string.pagingOf_Label), getResources().getString(R.string.pagingMessages_Label));
				    
				    // Add paging buttons to the listview at the bottom
				    messagesListView.setFooterDividersEnabled(false);

				    // The footer is added before setAdapter so the adapter set below is wrapped to
				    // include it. Passing false makes the footer not selectable, so item clicks
				    // never reach it.
				    messagesListView.addFooterView(footerView, null, false);

				    previousButton.setOnClickListener(new View.OnClickListener() {
				        public void onClick(View v) {
				        	// Reset the list position to the top
				        	messagePositionClickedGlobal = "0";
				        	//Update the page number
				        	Integer PageNumberInt = Integer.parseInt(PageNumber);
				        	PageNumberInt -= 1;
				        	PageNumber = PageNumberInt.toString();
				        	
				            // Call the Async task again to go back and load the messages
				            new LoadMessages().execute();
				        }
				    });
				
				    nextButton.setOnClickListener(new View.OnClickListener() {

				        public void onClick(View v) {
				        	// Reset the list position to the top
				        	messagePositionClickedGlobal = "0";
				        	//Update the page number
				        	Integer PageNumberInt = Integer.parseInt(PageNumber);
				        	PageNumberInt += 1;
				        	PageNumber = PageNumberInt.toString();
				        	
				            // Call the Async task again to go forward and load the messages
				            new LoadMessages().execute();
				        }
				    });		

					CustomMessageList messagesListAdapter = new CustomMessageList(MembersMessagesActivity.this, listOfMessages);
					messagesListView.setAdapter(messagesListAdapter);
					
	              //When an item in the message list is clicked takes you to the conversation for that message
					messagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
							// Get the position that was clicked
							messagePositionClickedGlobal = Integer.toString(position);
							// No header views are added, so the clicked position is also the index
							// into listOfMessages.
							Messaging messageClicked = listOfMessages.get(position);
							
				    		//Navigate to the conversation activity
				            Intent intent = new Intent(MembersMessagesActivity.this, MembersConversationActivity.class);
				            // putExtra only accepts this object if Messaging is Serializable or
				            // Parcelable.
				            intent.putExtra("messaging", messageClicked);
				            startActivity(intent);
				            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
	    
						}
					});
					
					// This stays null until a row is clicked or a page button is pressed, so the
					// first load keeps the list at the top.
					if (messagePositionClickedGlobal != null){
						//The method below takes you back to the row item in the list view you last clicked on
						View v = messagesListView.getChildAt(0);
						int top = (v == null) ? 0 : v.getTop();
						messagesListView.setSelectionFromTop(Integer.parseInt(messagePositionClickedGlobal), top);
					}
				}
			}    
		}
	}

	
	// The AsyncTask that carries out the web service calling
	private class ClearMessages extends AsyncTask<Void, Void, Void> {
		private HttpResponse clearMessagesResponse; 

		/**
		 * An empty exception message means the clear succeeded; any failure replaces it with the
		 * generic clear error text.
		 */
		private String clearMessagesExceptionMessage = "";
	    String jsonStr = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			//Create a new ProgressDialog called clearMessagesProgressDialog
			clearMessagesProgressDialog = new ProgressDialog(MembersMessagesActivity.this);

			// Assigns a message for this ProgressDialog
			clearMessagesProgressDialog.setMessage(getResources().getString(R.string.spinner_ClearAllMessages));

			// Assigns the clearMessagesProgressDialog that the user cannot cancel by clicking outside it
			clearMessagesProgressDialog.setCancelable(false);

			// Shows the ProgressDialog that was just created on screen
			clearMessagesProgressDialog.show();
		}
	    
		@Override
		protected Void doInBackground(Void... unused) {
			/******The following section prepares and actions the calling of the web service******/

			// Set the URL of the method of the web service that will be called
    		String clearMessagesURL = "https://www.messaging-service.example/api/message/clearallmessages";

			// Get details from the Shared Prefs SmooshuData ready for sharing with the web service. These are needed for authorisation.
			SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("SmooshuData", MODE_PRIVATE);
			String CurrentLoggedInUsername = sharedPref.getString("Username", null);
    		String Token = sharedPref.getString("Token", null);
    		String AuthorisationString = CurrentLoggedInUsername + ":" + Token;
            String AuthorisationValue = "Basic " + AuthorisationString;

			// BasicNameValuePairs contains a list of the items passed to the web service.
    		List<NameValuePair> clearMessagesNameValuePairs = new ArrayList<NameValuePair>();

    		// This sends the data from the app to the web service. This is the username of the current members logged in to use the app. 
    		// CurrentUsernameLoggedIn is the name of the variable on the web service that will receive the Username variable that was passed to it. 
    		clearMessagesNameValuePairs.add(new BasicNameValuePair("CurrentUsernameLoggedIn", CurrentLoggedInUsername));
    		
    		// Calling the makeServiceCall method on the ServiceHandler class and passing the request info.
    		// The other parameters that need to be passed to it have already been defined above.
    		// Web service calling parameters: url = the url of the web service
    		//								   method = either Post or Get depending on the data being sent to the web service
    		//								   params = the actual data values that should be passed through to the web service when it is called
    		//								   authorisationValue = the authorisation string, this includes the username and token for the currently logged in user
    		ServiceHandler clearMessagesServiceHandler = new ServiceHandler();
            clearMessagesResponse = clearMessagesServiceHandler.makeServiceCall(clearMessagesURL, 2,clearMessagesNameValuePairs, AuthorisationValue);
 
    		try {
    			//Gets the success code from the web service call, we want to have a 2xx response back
    			int statusCode = clearMessagesResponse.getStatusLine().getStatusCode();
    			jsonStr = EntityUtils.toString(clearMessagesResponse.getEntity());
    			
    			if (jsonStr != null){
    				// Clearing counts as successful on any 2xx status; the body is read but not
    				// parsed.
    				if(statusCode < 200 || statusCode >= 300){
	    				clearMessagesExceptionMessage = getResources().getString(R.string.clearMessages_Error);	
    				}
    			}else{
    				clearMessagesExceptionMessage = getResources().getString(R.string.clearMessages_Error);
    			}
    		}	catch (Exception e)
    			{
    				clearMessagesExceptionMessage = getResources().getString(R.string.clearMessages_Error);
    			}
			return null;
			}	
		
		@Override
		protected void onPostExecute(Void unused) {
	    	super.onPostExecute(unused);
	        // Only dismiss if onPause has not already done so.
	        if (clearMessagesProgressDialog.isShowing()){
	        	clearMessagesProgressDialog.dismiss();
	        }
	        
			//Validation to check if there is any error message stored in clearMessagesExceptionMessage
			if(clearMessagesExceptionMessage != ""){
				View clearMessagesErrorView = new View(MembersMessagesActivity.this);
				String clearMessagesErrorHeading = getResources().getString(R.string.error_keyword);
				LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				FunctionsAndExtensions.openErrorAlert(clearMessagesErrorView, clearMessagesErrorHeading, clearMessagesExceptionMessage, MembersMessagesActivity.this, layoutInflater);
			}else{
				//All messages were cleared, so show the no messages button
				final TextView membersMessagesHeading = (TextView) findViewById(R.id.membersMessagesHeading);	
				noMessagesButton = (Button) findViewById(R.id.noMessagesButton);
				messagesListView = (ListView) findViewById(R.id.messagesListView);
				clearAllMessagesButton = (Button) findViewById(R.id.clearAllMessagesButton);

				// The list is not reloaded after clearing; the views are switched straight to the
				// empty state.
				noMessagesButton.setVisibility(View.VISIBLE);
				membersMessagesHeading.setVisibility(View.GONE);
				messagesListView.setVisibility(View.GONE);
				clearAllMessagesButton.setVisibility(View.GONE);
			} 
		}
	}	
	
}
