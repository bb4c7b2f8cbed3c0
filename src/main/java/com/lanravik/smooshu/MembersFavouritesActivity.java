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

public class MembersFavouritesActivity extends ActionBarActivity implements
	View.OnClickListener
{

	private Button clearAllFavouritesButton;
	private Button noFavouritesButton;
	private ArrayList<User> favouriteUsers = new ArrayList<User>();
	private ListView favouritesListView;
	/**
	 * String form of the last clicked row position. It is null until a row is clicked and set to
	 * "0" after paging; a later load scrolls back to it.
	 */
	private String favouritePositionClickedGlobal;
	//Loading Spinner
	private ProgressDialog loadFavouritesProgressDialog;	
	private ProgressDialog clearFavouritesProgressDialog;
	//Paging
    private Paging paging = new Paging();
    //Page Number to fetch records for.
    private String PageNumber = "1";
    //The page number of the last load that succeeded; a failed load goes back to it.
    private String loadedPageNumber = "1";
    //The footer buttons view
    private View footerView;
    
    /**
     * Set from onNewIntent; "Removed" tells onResume that the favourite just viewed was removed.
     */
    private String favouriteAction;
    

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//Inflate the layout.
		setContentView(R.layout.activity_membersfavourites);

		//Setup our buttons.
		SetupButtons();

		//Execute the task to retrieve favourites.
		new LoadFavourites().execute();
		
	}
	
	/**
	 * Only the extra is read here; onResume acts on it when the activity returns to the
	 * foreground.
	 */
	@Override
	protected void onNewIntent(Intent intent) 
	{
		
		super.onNewIntent(intent);

		//If the calling activity passed an extra to the new intent, read it.
		if (intent.getExtras() != null) {			
			//Get the Favourite Action extra passed.
			favouriteAction = intent.getExtras().getString("favouriteAction");
		}
	}
	
	/**
	 * Reloads the current page when the user comes back, e.g. from the profile detail view. The
	 * list view field stays null until a load succeeds, so the first onResume after onCreate
	 * (which has already started a load) skips this and does not load twice. If the only favourite
	 * on a page above the first was removed, that page would now be empty, so the page number
	 * steps back first: page "3" holding one user becomes "2".
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		//We are returning from the Profile Detail view but have not even setup the list layout. We have most likely
		//navigated here from the 'View Favourites' method in the calling activity.
		//Therefore we do not want to treat this as a return from a the action of removing a favourite.
		//Therefore do not try to evaluate whether we need to switch a page.
		if (favouritesListView == null ) {	
			//Do Nothing.
		} else {			
			//We are returning from the Profile Detail view.
			//Check whether we have returned because a Favourite was removed.
			if (favouriteAction != null && favouriteAction.length() > 0 && favouriteAction.equals("Removed")) {					
				//Current Page Number as integer to perform arithmetic.
				Integer pageNumberInteger = Integer.parseInt(PageNumber);
				//We are returning from viewing the detail of a favourite that has been removed whilst viewing a page other than the first.
					//Check whether the favourite list is now empty.
					if (favouriteUsers.size() == 1 ) {
						//Return to the Previous Page unless on the first page.
						if (pageNumberInteger > 1) {								
							//Move to the previous page.
							pageNumberInteger = pageNumberInteger - 1;
							//Store the new page number so that the task below loads the previous page.
							PageNumber = pageNumberInteger.toString();
						}
					}			
			}			
			//Refresh the favourites in case we have returned from the ProfileDetailActivity and have removed a favourite.
			new LoadFavourites().execute();
		}
	}
	
	/**
	 * Dismisses any open progress dialog so it is not left attached to a window the activity no
	 * longer shows.
	 */
	@Override
	public void onPause()
    {
	  super.onPause();
	  //Try to make sure the progress dialog is closed if it is running. If we change activity.
	  if (clearFavouritesProgressDialog != null) {
		  clearFavouritesProgressDialog.dismiss();  
	  }	  
	  if (loadFavouritesProgressDialog != null) {
		  loadFavouritesProgressDialog.dismiss();  
	  }	  
    }
	
	private void SetupButtons()
	{
		// This local hides the field of the same name, so the field is still null after this
		// method and is only set when a load or clear completes.
		Button clearAllFavouritesButton;
		
		//Wire up buttons.
		clearAllFavouritesButton = (Button) findViewById(R.id.clearAllFavouritesButton);
		clearAllFavouritesButton.setOnClickListener(this);
		noFavouritesButton = (Button) findViewById(R.id.noFavouritesButton);
		noFavouritesButton.setOnClickListener(this);		
	}
	
	/**
	 * Only the "Clear" action is handled; any other methodPerform leaves the OK button doing
	 * nothing and the dialog open.
	 */
	private void openConfirmAlert(View view, final String title, final String message, final String methodPerform)
	{
		//Setup the Confirm Alert Dialog.
		final Dialog dialog = new Dialog(this);
		LayoutInflater li =(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		//Setup the alert.
		FunctionsAndExtensions.setupConfirmAlert(dialog, view, title, message, li);
		
		//Wire-up the OK button.
		Button btnOK = (Button) dialog.findViewById(R.id.btn_OK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				//Run the task.
				if (methodPerform.equals("Clear")) {
					//Run the task to clear all favourites.
					new ClearFavourites().execute();						
					// The clear task is started before the dialog closes; its own progress dialog
					// takes over from here.
					dialog.dismiss();						
				}				
			}
		});
		
		//Show the dialog.
		dialog.show();
	}
	
	/**
	 * The title defaults to the error keyword and is replaced only on the clear path.
	 */
	public void onClick(View view)
	{
		String title;
		String message;
		String methodPerform;
		
		title = getResources().getString(R.string.error_keyword);
		
		switch (view.getId())
		{

		case R.id.noFavouritesButton:
			//Start the home activity.
			final Intent HomeIntent = new Intent(this, HomeActivity.class);
			startActivity(HomeIntent);
			//Set transition animation.
			overridePendingTransition (R.anim.abc_fade_in, R.anim.abc_fade_out);			
			break;
		case R.id.clearAllFavouritesButton:

			//Display confirm alert.
			View confirmView = new View(this);
			title = getResources().getString(R.string.confirm_keyword);
			message = getResources().getString(R.string.confirmClearAllFavourites_Message);			
			methodPerform = "Clear";
			
			openConfirmAlert(confirmView, title, message, methodPerform);
			
			break;			
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.membersfavourites, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		
		//Navigate up to the parent activity.
		if (id == android.R.id.home) {
			
			// Standard up navigation: a new back stack is built only when this activity was
			// started outside the app's own task.
			Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (NavUtils.shouldUpRecreateTask(this, upIntent)) 
            {
                // This activity is NOT part of this app's task, so create a new task
                // when navigating up, with a synthesized back stack.
                TaskStackBuilder.create(this)
                        // Add all of this activity's parents to the back stack
                        .addNextIntentWithParentStack(upIntent)
                        // Navigate up to the closest parent
                        .startActivities();
                //Set transition animation.
    			overridePendingTransition (R.anim.abc_fade_in, R.anim.abc_fade_out);
            } else 
            {
                // This activity is part of this app's task, so simply
                // navigate up to the logical parent activity.
            	upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      			startActivity(upIntent);
      			overridePendingTransition (R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
            return true;
		} else if (id == R.id.action_home) {

			Intent goHomeIntent = new Intent(this, MembersHomeActivity.class);
			startActivity(goHomeIntent);
			//Set transition animation.
			overridePendingTransition (R.anim.abc_fade_in, R.anim.abc_fade_out);
			return true;			
		} else if (id == R.id.action_reportabuse) {

			Intent goReportAbuseIntent = new Intent(this, ReportAbuseActivity.class);
			startActivity(goReportAbuseIntent);
			//Set transition animation.
			overridePendingTransition (R.anim.abc_fade_in, R.anim.abc_fade_out);
			return true;			
		} else if (id == R.id.action_contactus) {

			Intent goContactUsIntent = new Intent(this, ContactUsActivity.class);
			startActivity(goContactUsIntent);
			//Set transition animation.
			overridePendingTransition (R.anim.abc_fade_in, R.anim.abc_fade_out);
			return true;			
		}

		return super.onOptionsItemSelected(item);
	}
	

	
	/**
	 * Fetches one page of favourites for the logged-in user, then rebuilds the list, the paging
	 * footer and the empty-state controls from the result.
	 */
	private class LoadFavourites extends AsyncTask<Void, Void, Void>
	{
		
	private String loadFavouritesExceptionMessage = "";

	private HttpResponse loadFavouritesResponse;
	String jsonStr = null;
	//Filled by this load alone; it becomes favouriteUsers only once the page has loaded.
	private ArrayList<User> loadedUsers;
	
	
		/**
		 * Starts each load with a new, empty list so entries from the previous page never carry
		 * over into the next one.
		 */
		@Override
		protected void onPreExecute()
		{

			//Ensure that users collection contains no previous members. It becomes favouriteUsers
			//only once the page has loaded.
			loadedUsers = new ArrayList<User>();
			
			super.onPreExecute();			
			//Show loading progress dialog.
			loadFavouritesProgressDialog = new ProgressDialog(MembersFavouritesActivity.this);
			loadFavouritesProgressDialog.setMessage(getResources().getString(R.string.spinner_GeneralLoading));
			// The user cannot dismiss the dialog while a load runs; it closes in onPostExecute or
			// onPause.
			loadFavouritesProgressDialog.setCancelable(false);
			loadFavouritesProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... nothing)
		{	
			// Creating service handler class instance
			final ServiceHandler loadFavouritesServiceHandler = new ServiceHandler();
			// URL
			final String loadFavouritesURL = "https://www.app-host.example/api/favourite/getfavourites";

			//Retrieve the current logged in user data.
			final SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("SmooshuData", Context.MODE_PRIVATE);
			final String CurrentLoggedInUsername = sharedPref.getString("Username", null);
			final String Token = sharedPref.getString("Token", null);
			
            // Credentials come from shared preferences; if either is absent, getString returns
            // null and the string holds the literal text "null".
            final String AuthorisationString = CurrentLoggedInUsername + ":" + Token;
            final String AuthorisationValue = "Basic " + AuthorisationString;

			// Building Parameters
			List<NameValuePair> loadFavouritesNameValuePairs = new ArrayList<NameValuePair>();			
			//Add the name value pairs
			loadFavouritesNameValuePairs.add(new BasicNameValuePair("FavouriteSenderUsername", CurrentLoggedInUsername));		
			//Add the Page Number
			loadFavouritesNameValuePairs.add(new BasicNameValuePair("PageNumber", PageNumber));
			//Add the Page Size
			loadFavouritesNameValuePairs.add(new BasicNameValuePair("PageSize", getResources().getString(R.string.page_size)));

			// Making a request to url and getting response
			loadFavouritesResponse = loadFavouritesServiceHandler.makeServiceCall(loadFavouritesURL, 2, loadFavouritesNameValuePairs, AuthorisationValue);		

			// A null response makes getStatusLine throw inside this try, so a failed request shows
			// the same error as a bad status code.
			try {

				// The status is read before the body is consumed; only 2xx responses are parsed as
				// JSON.
				final int loadFavouritesStatusCode = loadFavouritesResponse.getStatusLine().getStatusCode();

				//Get the full Http String from the result.
				jsonStr = EntityUtils.toString(loadFavouritesResponse.getEntity());

				//Check that the Response String contains something.
				if (jsonStr != null)
				{						
								
							//Create our JSONObject from the data. We receive a status code from the
							//Web Service.	
							//20x is success.
							if (loadFavouritesStatusCode >= 200 && loadFavouritesStatusCode < 300)
							{

								JSONObject JSONReturned = new JSONObject(jsonStr);
								
								// A missing "Users" or "Paging" key throws and lands in the catch
								// below. Users added before that point are not displayed, because
								// the error branch runs instead.
								JSONArray Users = JSONReturned.getJSONArray("Users");
								
								//Load the returned Users data into our User objects and User List by looping through returned data.															
								final JSONToObjectLoader jSONToObjectLoader = new JSONToObjectLoader();								
								// Users are appended in server order, so list position matches row
								// position.
								for(int loop=0; loop<Users.length(); loop++){
									
									//Load the objects using JSONToObjectLoader.
									User user = jSONToObjectLoader.LoadUserFromJSON(Users.getJSONObject(loop));
									
									loadedUsers.add(user);
								}
								
								//Get the paging object.
								final JSONObject pagingJSONObject = JSONReturned.getJSONObject("Paging");
								
								//Assign the Paging props with our JSONToObjectLoader which returns a Paging object.
								paging = jSONToObjectLoader.LoadPagingFromJSON(pagingJSONObject);	
							}
							else
							{
								// A non-2xx status gets the same message as a parse failure.
								loadFavouritesExceptionMessage = getResources().getString(R.string.getFavourites_Error);
							}

				}
				else
				{
					loadFavouritesExceptionMessage = getResources().getString(R.string.getFavourites_Error);
				}

			}		
			catch (Exception e)
			{				
				loadFavouritesExceptionMessage = getResources().getString(R.string.getFavourites_Error);				
			}	
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			
			super.onPostExecute(result);					
			
			//Hide initial loading progress dialog.
			if (loadFavouritesProgressDialog.isShowing()) {
				loadFavouritesProgressDialog.dismiss();
			}
			
			String title;
			
			// An empty message means the load succeeded; every failure path sets the same error
			// text, and only success rebuilds the list and footer.
			if (loadFavouritesExceptionMessage != "")
			{
				//Parent view for the Alert Dialog.
				final View errorView = new View(MembersFavouritesActivity.this);				
				title = getResources().getString(R.string.error_keyword);
				LayoutInflater li =(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
									
				FunctionsAndExtensions.openErrorAlert(errorView, title, loadFavouritesExceptionMessage, MembersFavouritesActivity.this, li);				
				PageNumber = loadedPageNumber;
	
			}
			else
			{				

				favouriteUsers = loadedUsers;
				loadedPageNumber = PageNumber;
				//The removal that onResume stepped back for is now shown, so the flag is spent.
				favouriteAction = null;
				//The favourites header label.
				final TextView membersFavouritesHeading = (TextView) findViewById(R.id.membersFavouritesHeading);		
				//Wire-up the No Favourites Button.
				noFavouritesButton = (Button) findViewById(R.id.noFavouritesButton);
				//Get the list view.
				favouritesListView = (ListView) findViewById(R.id.favouritesListView);
				//The Clear All Favourites button.
				clearAllFavouritesButton = (Button) findViewById(R.id.clearAllFavouritesButton);				

				//Are there any favourites?
				if (favouriteUsers.isEmpty() ) {									
					
					//Show the No Favourites button. The Get Favourites function hides this when favourites 
					//are indeed present.
					noFavouritesButton.setVisibility(View.VISIBLE);
						
					//Hide Favourites Controls.
					membersFavouritesHeading.setVisibility(View.GONE);
					favouritesListView.setVisibility(View.GONE);
					clearAllFavouritesButton.setVisibility(View.GONE);
					
				} else {
					
					//Hide the No Favourites button.
					noFavouritesButton.setVisibility(View.GONE);
						
					//Show Favourites Controls.
					membersFavouritesHeading.setVisibility(View.VISIBLE);
					favouritesListView.setVisibility(View.VISIBLE);
					clearAllFavouritesButton.setVisibility(View.VISIBLE);
										
					//Remove the previous footer view if present.
					if (footerView != null)
					{
						// Without this, every reload would stack another paging footer under the
						// list.
						favouritesListView.removeFooterView(footerView);
					}
					
					//Get the LayoutInflater.
					final LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflate the layout for the footer view.
                    footerView = inflater.inflate(R.layout.footer_paging, null, false);
                    
                    //Configure the footer elements.                        
                    final Button previousButton = (Button) footerView.findViewById(R.id.previousButton);
                    final Button nextButton = (Button) footerView.findViewById(R.id.nextButton);
                    final TextView nextPreviousButtonSpacing = (TextView) footerView.findViewById(R.id.nextPreviousButtonSpacing);
                    final TextView resultsLabel = (TextView) footerView.findViewById(R.id.resultsLabel);
                    
                    //Setup the buttons.
                    FunctionsAndExtensions.SetupFooterButtons(paging, previousButton, nextButton, nextPreviousButtonSpacing);
                    
                    //Setup the results label.      
                    FunctionsAndExtensions.SetupFooterResultsLabel(resultsLabel, paging, getResources().getString(R.string.pagingTo_Label), getResources().getString(R.string.pagingOf_Label), 
                    										  getResources().getString(R.string.pagingFavourites_Label));

                    //Add the button panel to the listview footer (pass null as we handle our own clicks in our custom adapter)
                    favouritesListView.setFooterDividersEnabled(false);
                    // On older Android versions a footer must be added before setAdapter, so this
                    // has to stay ahead of the adapter set below. The old footer was removed
                    // above, so each reload leaves exactly one paging footer.
                    favouritesListView.addFooterView(footerView, null, false);
                    
            		//Configure the 'previous' button.
                    previousButton.setOnClickListener(new View.OnClickListener()
                  	{
                        @Override 
                        public void onClick(View v)
                        {
                        	//Reset the favourite adapter clicked position.
                        	favouritePositionClickedGlobal = "0";
                        	
                        	// The page number is kept as a string: it is parsed, shifted by one
                        	// and stored back before the reload reads it, e.g. "3" becomes "2".
                        	// The clicked position is reset to "0" so the new page opens at its
                        	// first row.
                        	final Integer PageNumberInt = Integer.parseInt(PageNumber) - 1;
                        	PageNumber = PageNumberInt.toString();
                                                           
                            //Refresh the list view with updated data.
                            new LoadFavourites().execute();
                        }
                  	});
                    //Configure the 'next' button.
                    nextButton.setOnClickListener(new View.OnClickListener()
                  	{
                        @Override 
                        public void onClick(View v)
                        {
                        	//Reset the favourite adapter clicked position.
                        	favouritePositionClickedGlobal = "0";
                        	
                        	// Same as the previous button, one page forward, e.g. "2" becomes "3".
                        	final Integer PageNumberInt = Integer.parseInt(PageNumber) + 1;
                        	PageNumber = PageNumberInt.toString();
                            
                            //Refresh the list view with updated data.
                            new LoadFavourites().execute();
                        }
                  	});

					//Create a new CustomList object to manage the data.
					CustomFavouriteList favouritesListAdapter = new CustomFavouriteList(MembersFavouritesActivity.this, favouriteUsers, paging, PageNumber, footerView);							

					//Create our listview adapter.
					favouritesListView.setAdapter(favouritesListAdapter);	
					// Row positions index straight into favouriteUsers because the list has no
					// header views and the footer was added as non-selectable, so it never reaches
					// this listener.
					favouritesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id)
						{
							
							//Store the item that was clicked. We will use this to show the previously clicked item when we navigate back to this activity.
							favouritePositionClickedGlobal = Integer.toString(position);
							
							//Item we have clicked on.
							User userClicked = favouriteUsers.get(position);
							
							Intent profileDetailIntent = new Intent(MembersFavouritesActivity.this, ProfileDetailActivity.class);
							//Pass through this activity options, where we came from and the object for the person we clicked on.
							profileDetailIntent.putExtra("previousDestination", "MembersFavouriteActivity");
							profileDetailIntent.putExtra("user", userClicked);
							//Start our activity is the profile detail view.
							MembersFavouritesActivity.this.startActivity(profileDetailIntent);	

							//Set transition animation.
							overridePendingTransition (R.anim.abc_fade_in, R.anim.abc_fade_out);	
						}
					
					});	
					
					//If the user has clicked on an item previously, then return the listview to that position.
					if (favouritePositionClickedGlobal != null)
					{
						//Get the first visible listview item.
						View v = favouritesListView.getChildAt(0);  
						//Get the listview top.  
						int top = (v == null) ? 0 : v.getTop();
						//Select the item.
						favouritesListView.setSelectionFromTop(Integer.parseInt(favouritePositionClickedGlobal), top);
					}
				}
			}			
		}
	}		

	/**
	 * Clears every favourite on the server. On success it switches straight to the empty state
	 * without reloading the list.
	 */
	private class ClearFavourites extends AsyncTask<Void, Void, Void>
	{
		
	private String clearFavouritesExceptionMessage = "";

	private HttpResponse clearFavouritesResponse;
	String jsonStr = null;
	
	
		@Override
		protected void onPreExecute()
		{
			
			super.onPreExecute();			
			//Show loading progress dialog.
			clearFavouritesProgressDialog = new ProgressDialog(MembersFavouritesActivity.this);
			clearFavouritesProgressDialog.setMessage(getResources().getString(R.string.spinner_ClearAllFavourites));
			clearFavouritesProgressDialog.setCancelable(false);
			clearFavouritesProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... nothing)
		{	
			// Creating service handler class instance
			final ServiceHandler clearFavouritesServiceHandler = new ServiceHandler();
			// URL
			final String clearFavouritesURL = "https://www.app-host.example/api/favourite/clearallfavourites";

			//Retrieve the current logged in user data.
			final SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("SmooshuData", Context.MODE_PRIVATE);
			final String CurrentLoggedInUsername = sharedPref.getString("Username", null);
			final String Token = sharedPref.getString("Token", null);
			
            final String AuthorisationString = CurrentLoggedInUsername + ":" + Token;
            final String AuthorisationValue = "Basic " + AuthorisationString;

			// Building Parameters
			List<NameValuePair> clearFavouritesNameValuePairs = new ArrayList<NameValuePair>();			
			//Add the name value pairs.
			clearFavouritesNameValuePairs.add(new BasicNameValuePair("FavouriteSenderUsername", CurrentLoggedInUsername));

			// Making a request to url and getting response
			clearFavouritesResponse = clearFavouritesServiceHandler.makeServiceCall(clearFavouritesURL, 2, clearFavouritesNameValuePairs, AuthorisationValue);		

			try {

				// A 2xx status is all that counts as success; the response body is read but not
				// parsed.
				final int clearFavouritesStatusCode = clearFavouritesResponse.getStatusLine().getStatusCode();

				//Get the full Http String from the result.
				jsonStr = EntityUtils.toString(clearFavouritesResponse.getEntity());

				//Check that the Response String contains something.
				if (jsonStr != null)
				{						
								
					//We receive a status code from the Web Service.	
					//20x is success.
					if (clearFavouritesStatusCode >= 200 && clearFavouritesStatusCode < 300)
					{															
						
					}
					else
					{
						clearFavouritesExceptionMessage = getResources().getString(R.string.clearFavourties_Error);
					}

				}
				else
				{
					clearFavouritesExceptionMessage = getResources().getString(R.string.clearFavourties_Error);
				}

			}		
			catch (Exception e)
			{				
				clearFavouritesExceptionMessage = getResources().getString(R.string.clearFavourties_Error);				
			}	
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			
			super.onPostExecute(result);					
			
			//Hide initial loading progress dialog.
			if (clearFavouritesProgressDialog.isShowing()) {
				clearFavouritesProgressDialog.dismiss();
			}
			
			String title;
			
			if (clearFavouritesExceptionMessage != "")
			{
				//Parent view for the Alert Dialog.
				final View errorView = new View(MembersFavouritesActivity.this);				
				title = getResources().getString(R.string.error_keyword);
				LayoutInflater li =(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
									
				FunctionsAndExtensions.openErrorAlert(errorView, title, clearFavouritesExceptionMessage, MembersFavouritesActivity.this, li);				
	
			}
			else
			{				

				//The favourites header label.
				final TextView membersFavouritesHeading = (TextView) findViewById(R.id.membersFavouritesHeading);		
				//Wire-up the No Favourites Button.
				noFavouritesButton = (Button) findViewById(R.id.noFavouritesButton);
				//Get the list view.
				favouritesListView = (ListView) findViewById(R.id.favouritesListView);
				//The Clear All Favourites button.
				clearAllFavouritesButton = (Button) findViewById(R.id.clearAllFavouritesButton);				

				//Show the No Favourites button. The Get Favourites function hides this when favourites 
				//are indeed present.
				noFavouritesButton.setVisibility(View.VISIBLE);
					
				//Hide Favourites Controls.
				membersFavouritesHeading.setVisibility(View.GONE);
				favouritesListView.setVisibility(View.GONE);
				clearAllFavouritesButton.setVisibility(View.GONE);

			}			
		}
	}	
}
