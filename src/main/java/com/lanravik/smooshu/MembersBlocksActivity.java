/*
 * Shows the logged-in member's blocked users one server page at a time and lets them clear every
 * block at once. onCreate wires the two buttons and starts a LoadBlocks task. onResume reloads
 * only after a list has been shown, stepping back a page when a "Removed" action empties the
 * current page. LoadBlocks fetches a page in the background with the stored username and token. On
 * the UI thread it then either installs the users, paging footer and adapter, or shows an error
 * and restores the last good page number. ClearBlocks runs from the confirm dialog and on success
 * switches the screen to its empty state.
 */
package com.lanravik.smooshu;

import android.app.Activity;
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
 * PageNumber, loadedPageNumber, blockAction, blockPositionClickedGlobal, paging and blockedUsers
 * are shared by the lifecycle callbacks, the click listeners and both tasks, so each reload reads
 * whatever they hold when it starts.
 */
public class MembersBlocksActivity extends ActionBarActivity implements View.OnClickListener{
    /**
     * Both endpoints are called through ServiceHandler.makeServiceCall with the same mode argument
     * and a Basic authorisation header.
     */
    private static final String blocksURL = "https://www.service-host.example/api/block/getblocks";
    private static final String clearAllBlocksURL = "https://www.service-host.example/api/block/clearallblocks";
    
    //No blocks button
    private Button noBlocksButton;
    
    //List
    private ListView blocksListView;
    /**
     * Kept so the previous footer can be removed before a new one is added, leaving at most one
     * paging footer on the list.
     */
    private View footerView ;
    
    //Button
    private Button clearAllBlocksButton;
    
    //Collections
    private ArrayList<User> blockedUsers = new ArrayList<User>();
    
    //Paging
    private Paging paging = new Paging();
    
    /**
     * Both dialogs are dismissed in onPause and checked with isShowing in onPostExecute, so a task
     * that finishes after a pause does not dismiss twice.
     */
    private ProgressDialog loadBlocksProgressDialog;
    private ProgressDialog clearBlocksProgressDialog;
    
    /**
     * Kept as a string because it goes straight into the request pairs, and parsed to an int
     * whenever it is stepped up or down.
     */
    private String PageNumber = "1";
    // The page number of the last load that succeeded; a failed load goes back to it.
    private String loadedPageNumber = "1";
    /**
     * blockAction comes from a new intent; blockPositionClickedGlobal starts null, holds the
     * clicked row's index so a reload can scroll back to it, and is set to "0" by the paging
     * buttons so a new page opens at its top.
     */
    private String blockAction, blockPositionClickedGlobal;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_membersblocks);
		
		SetupButtons();
		
		// The first load happens here; the onResume that follows skips its own load because
		// blocksListView stays null until a load succeeds.
		new LoadBlocks().execute();
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the extras of the new intent are read, and blockAction keeps its old value when
        // there are none.
        if (intent.getExtras() != null) {
            blockAction = intent.getExtras().getString("blockAction");
        }
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Without a null check the first onResume would start a second load alongside the one from
    	// onCreate; after a failed first load this also means resuming does not retry.
    	if (blocksListView != null) {
	    	//If length greater than zero, an item was removed from block list
	        if (blockAction != null && blockAction.length() > 0 ) {
	        	if (blockAction.equals("Removed")) {
	        		// Example: one user shown on page "3" and "Removed" arriving gives page "2",
	        		// because reloading page 3 would return an empty page. On page "1" the number
	        		// stays put and the reload shows the empty state.
	        		final Integer pageNumberInteger = Integer.parseInt(PageNumber);
	        		
	        		//Only one block listed and page number greater than 1, so go back a page
		        	if (blockedUsers.size() == 1 && pageNumberInteger > 1) {
		        		PageNumber = Integer.valueOf(pageNumberInteger-1).toString();
		        	}
	        	}
	        }
	        
	        //Load blocks
	        new LoadBlocks().execute();
    	}
    }
    
    @Override
    public void onPause() {
        super.onPause();

        // The dialogs are bound to this window, so they are closed when it leaves the foreground
        // rather than left showing.
        if (clearBlocksProgressDialog != null) {
    		clearBlocksProgressDialog.dismiss();
    	}
        
        if (loadBlocksProgressDialog != null) {
        	loadBlocksProgressDialog.dismiss();
    	}
    }
    
    private void SetupButtons () {
    	// This local variable shadows the field of the same name; the field is only assigned later
    	// in onPostExecute.
    	Button clearAllBlocksButton = (Button) findViewById(R.id.clearAllBlocksButton);
    	clearAllBlocksButton.setOnClickListener(this);
    	
    	noBlocksButton = (Button) findViewById(R.id.noBlocksButton);
    	noBlocksButton.setOnClickListener(this);
    }
    
    private void openConfirmAlert(View view, String alertTitle, String alertMessage, final String methodPerform){
        // Builds a custom confirm dialog whose layout FunctionsAndExtensions fills in. Only the OK
        // button gets a listener here, and only the "Clear" action does anything.
        final Dialog dialog = new Dialog(this);
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        
        FunctionsAndExtensions.setupConfirmAlert(dialog, view, alertTitle, alertMessage, inflater);
    
        Button btnOK = (Button) dialog.findViewById(R.id.btn_OK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	// Any other methodPerform value leaves the dialog open and OK does nothing.
            	if (methodPerform.equals("Clear")) {
	             	new ClearBlocks().execute();
		             	dialog.dismiss();
            	}
            }
        });
        
        dialog.show();
    }
    
	/* For handling onClick Event
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
    	switch (view.getId()) {
	    	// Shown only in the empty state, this button leaves the list for HomeActivity.
	    	case R.id.noBlocksButton: {
		        Intent intent = new Intent(this, HomeActivity.class);
		    	startActivity(intent);
		    	overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out); 
		        break;
	    	}
	    	case R.id.clearAllBlocksButton: {
	          	String confirmKeyword = getResources().getString(R.string.confirm_keyword);
	       	  	String confirmClearAllMessage = getResources().getString(R.string.confirmClearAllBlocks_Message);
	       	  	String methodPerform = "Clear";
	       	  	
	       	  	// A fresh, unattached View is passed through because openConfirmAlert forwards it
	       	  	// to setupConfirmAlert.
	       	  	View clearBlocksView = new View(MembersBlocksActivity.this);
	        
				openConfirmAlert(clearBlocksView, confirmKeyword, confirmClearAllMessage, methodPerform);
	          break;
	    	}
    	}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.membersblocks, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//Displays relevant page based on menu item clicked 
		boolean result = true;
		
		final int id = item.getItemId();
		// The up arrow goes to the manifest parent, rebuilding a back stack when this activity
		// runs in another task, or reusing the existing parent instance through CLEAR_TOP and
		// SINGLE_TOP.
		if (id == android.R.id.home) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                // This activity is NOT part of this app's task, so create a new task
                // when navigating up, with a synthesized back stack.
                TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            } else {
                // This activity is part of the application's task, so simply
                // navigate up to the hierarchical parent activity.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(upIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        }
		else if (id == R.id.action_home){
			Intent intent = new Intent(this, MembersHomeActivity.class);
	        startActivity(intent);
	        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		}
		else if (id == R.id.action_reportabuse) {
			Intent intent = new Intent(this, ReportAbuseActivity.class);
	        startActivity(intent);
	        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		}
		else if (id == R.id.action_contactus) {
	        Intent intent = new Intent(this, ContactUsActivity.class);
	    	startActivity(intent);
	    	overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out); 
		}
		else {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	/**
	 * Each instance runs once. A failure leaves blockedUsers, the list and loadedPageNumber
	 * untouched, so the screen keeps the last good page.
	 */
	private class LoadBlocks extends AsyncTask<Void, Void, Void> {
		private HttpResponse loadBlocksResponse;
		private String loadBlocksExceptionMessage = "";
		String jsonStr = null;
		// Filled by this load alone; it becomes blockedUsers only once the page has loaded.
		private ArrayList<User> loadedUsers;
    	
		@Override
		protected void onPreExecute() {
			// loadedUsers is created here, on the UI thread before the background work, so it
			// starts empty for this load.
			loadedUsers = new ArrayList<User>();
			
			super.onPreExecute();
			
			//show loading spinner
			loadBlocksProgressDialog = new ProgressDialog(MembersBlocksActivity.this);
			loadBlocksProgressDialog.setMessage(getResources().getString(R.string.spinner_GeneralLoading));
			loadBlocksProgressDialog.setCancelable(false);
			loadBlocksProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {			
			//Get user login data
			SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("SmooshuData", Context.MODE_PRIVATE);
			String CurrentLoggedInUsername = sharedPref.getString("Username", null);
			String Token = sharedPref.getString("Token", null);
			String AuthorisationString = CurrentLoggedInUsername + ":" + Token;
            String AuthorisationValue = "Basic " + AuthorisationString;
            
            //Load NameValuePairs
			List<NameValuePair> loadBlocksNameValuePairs = new ArrayList<NameValuePair>();
			loadBlocksNameValuePairs.add(new BasicNameValuePair("BlockSenderUsername", CurrentLoggedInUsername));
			// PageNumber is read when the background work runs, so a value a button or onResume
			// changed just before execute is the page requested.
			loadBlocksNameValuePairs.add(new BasicNameValuePair("PageNumber", PageNumber));
			loadBlocksNameValuePairs.add(new BasicNameValuePair("PageSize", getResources().getString(R.string.page_size)));
			
			// Creating service handler class instance then calls Web Service
			ServiceHandler loadBlocksServiceHandler = new ServiceHandler();
			// Any exception from reading the response, including a missing response, is caught
			// below and turned into the generic load error.
			loadBlocksResponse = loadBlocksServiceHandler.makeServiceCall(blocksURL, 2, loadBlocksNameValuePairs, AuthorisationValue);
			
			try {
	            int statusCode = loadBlocksResponse.getStatusLine().getStatusCode();
	            jsonStr = EntityUtils.toString(loadBlocksResponse.getEntity());
	            
	            if (jsonStr != null) {
	            	// Only a 2xx reply is parsed; a "Users" array and a "Paging" object are both
	            	// required, and a missing one throws into the catch below.
	            	if (statusCode >= 200 && statusCode < 300) {
	            		JSONObject JSONReturned = new JSONObject(jsonStr);
	                    JSONArray Users = JSONReturned.getJSONArray("Users");
	                    
	                    JSONToObjectLoader jSONToObjectLoader = new JSONToObjectLoader();
	                    
	                    // Looping through Users
	                    for (int n = 0; n < Users.length(); n++) {
	
		                    User user = jSONToObjectLoader.LoadUserFromJSON(Users.getJSONObject(n));
	                    	
		                    loadedUsers.add(user);
	                    }
	                    
                    	// paging is replaced only after every user parsed, so a reply that fails
                    	// before this point keeps the old paging for the old list.
                    	JSONObject pagingJSONObject = JSONReturned.getJSONObject("Paging");
                    	paging = jSONToObjectLoader.LoadPagingFromJSON(pagingJSONObject);
	            	}
	            	else {
	            		loadBlocksExceptionMessage = getResources().getString(R.string.getBlocks_Error);
	            	}
	            }
				else {
					loadBlocksExceptionMessage = getResources().getString(R.string.getBlocks_Error);
	            }
	        } catch (Exception e) {
	        	loadBlocksExceptionMessage = getResources().getString(R.string.getBlocks_Error);
	        }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// onPause may already have dismissed the spinner, hence the isShowing check.
			if (loadBlocksProgressDialog.isShowing()) {
				loadBlocksProgressDialog.dismiss();
			}
			
			//Display error if any, otherwise the blocked users
			if (loadBlocksExceptionMessage != "") {
				View loadBlocksErrorView = new View(MembersBlocksActivity.this);
				String errorKeyword = getResources().getString(R.string.error_keyword);
				
				LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				
				FunctionsAndExtensions.openErrorAlert(loadBlocksErrorView, errorKeyword, loadBlocksExceptionMessage, MembersBlocksActivity.this, inflater);
				// Example: next tapped on page "2" sets PageNumber to "3"; if that load fails,
				// PageNumber returns to "2" so the footer buttons step from the page still shown.
				PageNumber = loadedPageNumber;
			}
			else {
				// The list is replaced only on success, so the item click handler always indexes
				// the users the adapter is showing.
				blockedUsers = loadedUsers;
				loadedPageNumber = PageNumber;
				// The removal that onResume stepped back for is now shown, so the flag is spent.
				blockAction = null;
				// Get TextView objects from layout file   
				TextView membersBlocksHeading = (TextView) findViewById(R.id.membersBlocksHeading); 
				noBlocksButton = (Button) findViewById(R.id.noBlocksButton); 
				blocksListView = (ListView) findViewById(R.id.blocksListView); 
				clearAllBlocksButton = (Button) findViewById(R.id.clearAllBlocksButton);
				
				if (blockedUsers.isEmpty()) {
					noBlocksButton.setVisibility(View.VISIBLE);
					
					membersBlocksHeading.setVisibility(View.GONE);
					
					blocksListView.setVisibility(View.GONE);
					
					clearAllBlocksButton.setVisibility(View.GONE);
				}
				else {
					noBlocksButton.setVisibility(View.GONE);
					
					membersBlocksHeading.setVisibility(View.VISIBLE);
					
					blocksListView.setVisibility(View.VISIBLE);
					
					clearAllBlocksButton.setVisibility(View.VISIBLE);
					
					// The adapter is re-created on every load, but the same ListView is reused, so
					// the old footer has to be taken off before a new one is added.
					if (footerView != null) {
						blocksListView.removeFooterView(footerView);
			        }
					
					//Load Footer and determine whether Next and Previous buttons should be visible
					footerView = ((LayoutInflater) getApplicationContext()
						     .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						     .inflate(R.layout.footer_paging, null, false);
					
					Button previousButton = (Button) footerView.findViewById(R.id.previousButton);
					Button nextButton = (Button) footerView.findViewById(R.id.nextButton);
					TextView nextPreviousButtonSpacing = (TextView) footerView.findViewById(R.id.nextPreviousButtonSpacing); 
					TextView resultsLabel = (TextView) footerView.findViewById(R.id.resultsLabel);
					
					// How many of the two paging buttons are visible is decided from paging by
					// FunctionsAndExtensions, not here.
					FunctionsAndExtensions.SetupFooterButtons(paging, previousButton, nextButton, nextPreviousButtonSpacing);
					
					FunctionsAndExtensions.SetupFooterResultsLabel(resultsLabel, paging, getResources().getString(R.string.pagingTo_Label), getResources().getString(R.string.pagingOf_Label), getResources().getString(R.string.pagingBlocks_Label));
					
					blocksListView.setFooterDividersEnabled(false);
					// The footer is added as not selectable, so it does not act as a list item
					// when tapped.
					blocksListView.addFooterView(footerView, null, false);
					
					previousButton.setOnClickListener(new View.OnClickListener() {
						
					    @Override
					    public void onClick(View v) {
					        // Both paging buttons reset the scroll target to row 0 before changing
					        // the page, so the new page is shown from its top.
					        blockPositionClickedGlobal = "0";
					    	Integer PageNumberInt = Integer.parseInt(PageNumber) - 1;
					    	PageNumber = PageNumberInt.toString();
							new LoadBlocks().execute();
					    }
					});
					
					nextButton.setOnClickListener(new View.OnClickListener() {
						
					    @Override
					    public void onClick(View v) {
					    	blockPositionClickedGlobal = "0";
					    	Integer PageNumberInt = Integer.parseInt(PageNumber) + 1;
					    	PageNumber = PageNumberInt.toString();
							new LoadBlocks().execute();
					    }
					});
					
					//Apply Custom Adapter to Listview
					CustomBlockList blocksListAdapter = new CustomBlockList(MembersBlocksActivity.this, blockedUsers, paging, PageNumber, footerView);
					blocksListView.setAdapter(blocksListAdapter);
					
					//Open the clicked user's profile with a fast fade in and out
					blocksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
							 // Storing the position lets the reload from onResume, after the
							 // profile screen closes, scroll back to this row.
							 blockPositionClickedGlobal = Integer.toString(position);
							 User userClicked = blockedUsers.get(position);
							 
							 Intent intent = new Intent(MembersBlocksActivity.this, ProfileDetailActivity.class);
						     intent.putExtra("previousDestination", "MembersBlockActivity");
						     intent.putExtra("user", userClicked);
						     startActivity(intent);
						     overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out); 
						}
					});
					
					// The stored row is scrolled to with the same offset the first visible child
					// has now, or 0 if the list has no children yet; while it is null, as on the
					// first load, the list keeps its default scroll.
					if (blockPositionClickedGlobal != null) {
						View v = blocksListView.getChildAt(0);
						int top = (v == null) ? 0 : v.getTop();
						blocksListView.setSelectionFromTop(Integer.parseInt(blockPositionClickedGlobal) , top);
					}
				}
			}
		}
	}
	
	/**
	 * Sends a single request with the username; the reply body is read but not parsed, and only
	 * the status code decides success.
	 */
	private class ClearBlocks extends AsyncTask<Void, Void, Void> {
		private HttpResponse clearBlocksResponse;
		private String clearBlocksExceptionMessage = "";
		String jsonStr = null;
    	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			//show clear all blocks spinner
			clearBlocksProgressDialog = new ProgressDialog(MembersBlocksActivity.this);
			clearBlocksProgressDialog.setMessage(getResources().getString(R.string.spinner_ClearAllBlocks));
			clearBlocksProgressDialog.setCancelable(false);
			clearBlocksProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {			
			//Get user login data
			SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("SmooshuData", Context.MODE_PRIVATE);
			String CurrentLoggedInUsername = sharedPref.getString("Username", null);
			String Token = sharedPref.getString("Token", null);
			String AuthorisationString = CurrentLoggedInUsername + ":" + Token;
            String AuthorisationValue = "Basic " + AuthorisationString;
            
            //Load NameValuePairs
			List<NameValuePair> clearBlocksNameValuePairs = new ArrayList<NameValuePair>();
			clearBlocksNameValuePairs.add(new BasicNameValuePair("BlockSenderUsername", CurrentLoggedInUsername));
			
			// Creating service handler class instance then calls Web Service
			ServiceHandler clearBlocksServiceHandler = new ServiceHandler();
			clearBlocksResponse = clearBlocksServiceHandler.makeServiceCall(clearAllBlocksURL, 2, clearBlocksNameValuePairs, AuthorisationValue);
			
			try {
	            int statusCode = clearBlocksResponse.getStatusLine().getStatusCode();
	            jsonStr = EntityUtils.toString(clearBlocksResponse.getEntity());
	            
	            if (jsonStr != null) {
	            	// A 2xx status with any body counts as success and leaves the message empty.
	            	if (statusCode < 200 || statusCode >= 300) {
	            		clearBlocksExceptionMessage = getResources().getString(R.string.clearBlocks_Error);
	            	}
	            }
				else {
					clearBlocksExceptionMessage = getResources().getString(R.string.clearBlocks_Error);
	            }
	        } catch (Exception e) {
	        	clearBlocksExceptionMessage = getResources().getString(R.string.clearBlocks_Error);
	        }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// As with loading, onPause may have closed this spinner already.
			if (clearBlocksProgressDialog.isShowing()) {
				clearBlocksProgressDialog.dismiss();
			}
			
			//Display error if any, otherwise the empty block list
			if (clearBlocksExceptionMessage != "") {
				View clearBlocksErrorView = new View(MembersBlocksActivity.this);
				String errorKeyword = getResources().getString(R.string.error_keyword);

				LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				
				FunctionsAndExtensions.openErrorAlert(clearBlocksErrorView, errorKeyword, clearBlocksExceptionMessage, MembersBlocksActivity.this, inflater);
			}
			else {
				// Get TextView objects from layout file   
				TextView membersBlocksHeading = (TextView) findViewById(R.id.membersBlocksHeading); 
				noBlocksButton = (Button) findViewById(R.id.noBlocksButton); 
				blocksListView = (ListView) findViewById(R.id.blocksListView); 
				clearAllBlocksButton = (Button) findViewById(R.id.clearAllBlocksButton);
				
				// On success the empty state is shown without reloading, and blockedUsers, paging
				// and the page numbers keep their earlier values until the next load.
				noBlocksButton.setVisibility(View.VISIBLE);
				
				membersBlocksHeading.setVisibility(View.GONE);
				
				blocksListView.setVisibility(View.GONE);
				
				clearAllBlocksButton.setVisibility(View.GONE);
			}
		}
	}
}
