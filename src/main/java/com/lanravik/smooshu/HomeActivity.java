/*
 * Shows one page of user profiles in a list, fetched from a web service by the inner LoadProfiles
 * task, and sends menu, button and row taps to other screens. A load starts in onCreate, on
 * pull-to-refresh and from the footer's previous and next buttons; each sets pageNumber first and
 * then runs a new task. The task posts the stored username, any Search from the starting intent
 * and the page. On success it swaps in the new list, records the page in loadedPageNumber and
 * rebuilds the footer; on failure it shows an alert and rolls pageNumber back. Whether the
 * "Username" entry in the "SmooshuData" preferences is set decides the menu, the up arrow and the
 * name sent.
 */
package com.lanravik.smooshu;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

public class HomeActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * Rows currently shown. The row click handler reads it by position when the row is tapped, so
     * it must stay the same list that was given to the adapter.
     */
    private ArrayList<User> userProfiles = new ArrayList<User>();
    private ListView userProfilesListView;
    /**
     * Footer from the last successful load, kept so the next load can remove it before adding a
     * new one; otherwise each load would stack another footer under the list.
     */
    private View footerView;
    /**
     * Shared by every task run and by onPause, so whichever dialog is current can be dismissed. It
     * is null until a task's onPreExecute creates one.
     */
    private ProgressDialog loadProfilesProgressDialog;
    private Button noUserProfilesButton;
    /**
     * Replaced by each response whose "Paging" object parses, and read only when the footer is
     * built.
     */
    private Paging paging = new Paging();
    /**
     * Page the next load asks for. It is held as text because it is sent as a form value, and the
     * footer buttons parse it to do arithmetic: "2" becomes 3 on next and is stored again as "3".
     */
    private String pageNumber = "1";
    /** The page number of the last load that succeeded; a failed load goes back to it. */
    private String loadedPageNumber = "1";
    /**
     * Overwritten on every load from the starting intent's "search" extra; null means only paging
     * values are sent.
     */
    private Search search = new Search();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        setupUpActivityButtonForMembersViewAll();
        setupNoUserProfilesButton();
        setupSwipeRefresh();       
        
        // The first load asks for page "1" with whatever search the intent carries.
        LoadProfiles LoadProfilesObject = new LoadProfiles();
        LoadProfilesObject.execute();
    }
   
    @Override
    public void onPause() {
    	super.onPause();
        // Closes the dialog so it is not left showing over a screen that is being paused.
        if (loadProfilesProgressDialog != null) {
        	loadProfilesProgressDialog.dismiss();
        }    	
    }
    
    /**
     * Shows the up arrow only when a username is stored, because onOptionsItemSelected goes to the
     * members' home only in that case.
     */
    private void setupUpActivityButtonForMembersViewAll() {    	
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("SmooshuData", MODE_PRIVATE);
        String CurrentLoggedInUsername = prefs.getString("Username", null);
        
        //If this value is not equal to null, we must be logged in
        if(CurrentLoggedInUsername != null){
        	getSupportActionBar().setDisplayHomeAsUpEnabled(true);        	
        }
    }
    
    private void setupNoUserProfilesButton() {    	
		noUserProfilesButton = (Button) findViewById(R.id.noUserProfilesButton);
        noUserProfilesButton.setOnClickListener(this);
    }
    
    private void setupSwipeRefresh() {    	
        userProfilesListView = (ListView) findViewById(R.id.userProfilesListView);
        final SwipeRefreshLayout swipeView = (SwipeRefreshLayout) findViewById(R.id.swipe);
        
        FunctionsAndExtensions.setupSwipeRefreshColorScheme(swipeView);
        
		// If user pulls swipe to refresh, show swipe icon
		swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The spinner shows for one second, then is hidden just before the reload, whose
				// own progress dialog takes over.
				swipeView.setRefreshing(true);
				(new Handler()).postDelayed(new Runnable() {
					@Override
					public void run() {
						swipeView.setRefreshing(false);
						// Reloads whatever page pageNumber holds, so a refresh stays on the
						// current page and keeps the current search.
						LoadProfiles LoadProfilesObject = new LoadProfiles();
						LoadProfilesObject.execute();						
					}
				}, 1000);
			}
		});
		
		FunctionsAndExtensions.setupScrollSwipeListener(swipeView, userProfilesListView);		
    }
    
    @Override
    public void onClick(View view) {
        // The no-results button, registered in setupNoUserProfilesButton, opens the search screen
        // so the user can try other criteria.
        switch (view.getId()) {
        case R.id.noUserProfilesButton:
        	Intent newIntentSearch = new Intent(HomeActivity.this, SearchActivity.class);
        	startActivity(newIntentSearch);
        	overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            break;
        }
    }    
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // The preference is read each time this runs: guests get the home menu, and a stored
	    // username gets the members' menu.
	    MenuInflater inflater = getMenuInflater();	    
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("SmooshuData", MODE_PRIVATE);
        String CurrentLoggedInUsername = prefs.getString("Username", null);
        
		//Check whether shared preferences have any data saved
        if(CurrentLoggedInUsername == null){
        	//If this value is null, we must not be currently logged in
        	inflater.inflate(R.menu.home, menu); 
        } else {
        	inflater.inflate(R.menu.membersmessages, menu);
        }        
		
	    return super.onCreateOptionsMenu(menu);				  	    
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts true, so every branch handled here reports the item as consumed; ids that no
		// branch matches go to the superclass.
		boolean ActionBarItemSelected = true;

		int id = item.getItemId();
		
		//If menu was clicked
		if (id == android.R.id.home || id == R.id.action_home) {
	        SharedPreferences prefs = getApplicationContext().getSharedPreferences("SmooshuData", MODE_PRIVATE);
	        String CurrentLoggedInUsername = prefs.getString("Username", null);

			//If this value is not equal to null, we must be logged in
	        if(CurrentLoggedInUsername != null) {                    	
            	Intent newIntent = new Intent(HomeActivity.this, MembersHomeActivity.class);
        		startActivity(newIntent);
        		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
			
		} else if (id == R.id.action_login) {
			Intent newIntent = new Intent(HomeActivity.this, LoginActivity.class);
			startActivity(newIntent);
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		} else if (id == R.id.action_register) {
			Intent newIntent = new Intent(HomeActivity.this, RegisterActivity.class);
			startActivity(newIntent);
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			
		} else if (id == R.id.action_search) {
			Intent newIntent = new Intent(HomeActivity.this, SearchActivity.class);
			startActivity(newIntent);
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			
		} else if (id == R.id.action_reportabuse) {
			Intent newIntent = new Intent(HomeActivity.this, ReportAbuseActivity.class);
			startActivity(newIntent);
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			
		} else if (id == R.id.action_contactus) {
			Intent newIntent = new Intent(HomeActivity.this, ContactUsActivity.class);
			startActivity(newIntent);
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		}
		else {
			ActionBarItemSelected = super.onOptionsItemSelected(item);
		}
		
		return ActionBarItemSelected;        
	}    
    
    /**
     * Each run fetches one page in the background, then, on success, replaces the profile list and
     * rebuilds the list and footer on the UI thread. Every reload creates a new instance, because
     * an AsyncTask can only run once.
     */
    private class LoadProfiles extends AsyncTask<Void, Void, Void> {
    	/**
    	 * Raw service response, read only inside doInBackground.
    	 */
    	private HttpResponse loadProfilesResponse;
    	/**
    	 * Empty means success. Every failure path stores the localized error text, and
    	 * onPostExecute uses this value to choose between the alert and the list update.
    	 */
    	private String loadProfilesExceptionMessage = "";
    	private ArrayList<User> loadedProfiles;
    	String jsonStr = null;
    	
    	@Override
        protected void onPreExecute() {
    		// A fresh list on every run keeps one page's results from mixing with the previous page's.
    		// It replaces userProfiles only once the page has loaded, so the rows still shown after a
    		// failure keep their list.
    		loadedProfiles = new ArrayList<User>();
    		
            super.onPreExecute();            
            // A dialog left from an earlier run is closed before this run's is made, so at most
            // one is on screen.
            if(loadProfilesProgressDialog != null) {
            	loadProfilesProgressDialog.dismiss();
            }
            loadProfilesProgressDialog = new ProgressDialog(HomeActivity.this);
            loadProfilesProgressDialog.setMessage(getResources().getString(R.string.spinner_LoadingUsers));
            // Not cancelable, so the user waits for the load; onPostExecute or onPause closes it.
            loadProfilesProgressDialog.setCancelable(false);
            loadProfilesProgressDialog.show();
    	}    	
    	
        @Override
        protected Void doInBackground(Void... arg0) {
			String loadProfilesURL = "https://www.datingapp.example/api/profile/getuserprofiles";
			ServiceHandler loadProfilesServiceHandler = new ServiceHandler();
			List<NameValuePair> loadProfilesNameValuePairs = new ArrayList<NameValuePair>();
			 
			//Add the search parameters
			SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("SmooshuData", MODE_PRIVATE); 
			String CurrentLoggedInUsername = sharedPref.getString("Username", null);
			
			// Guests are sent the fixed "defaultmember" name, so the service always gets a
			// Username value.
			if(CurrentLoggedInUsername == null){
				loadProfilesNameValuePairs.add(new BasicNameValuePair("Username", "defaultmember"));
			} else {
				loadProfilesNameValuePairs.add(new BasicNameValuePair("Username", CurrentLoggedInUsername));
			}			
			
			//Build up the search object if there is one to use
			Intent callingIntent = getIntent();
			// Read on every run, so a search passed when the screen opened applies to every page
			// the footer loads.
			search = (Search)callingIntent.getSerializableExtra("search");
			
			// Without a search only the page and the page size from resources are sent. With one,
			// the five filters come first, then the page and the search's own page size.
			if (search == null) {
				loadProfilesNameValuePairs.add(new BasicNameValuePair("PageNumber", pageNumber));
				loadProfilesNameValuePairs.add(new BasicNameValuePair("PageSize", getResources().getString(R.string.page_size)));			
			} else {
				loadProfilesNameValuePairs.add(new BasicNameValuePair("GenderName", search.genderName));
				loadProfilesNameValuePairs.add(new BasicNameValuePair("MinimumAge", search.minimumAge));
				loadProfilesNameValuePairs.add(new BasicNameValuePair("MaximumAge", search.maximumAge));
				loadProfilesNameValuePairs.add(new BasicNameValuePair("SexualityName", search.sexualityName));
				loadProfilesNameValuePairs.add(new BasicNameValuePair("CountryName", search.countryName));
				loadProfilesNameValuePairs.add(new BasicNameValuePair("PageNumber", pageNumber));
				loadProfilesNameValuePairs.add(new BasicNameValuePair("PageSize", search.pageSize));
			}			
	 
			loadProfilesResponse = loadProfilesServiceHandler.makeServiceCall(loadProfilesURL, 2, loadProfilesNameValuePairs);
            
			try {
				// A null response, a body that is not JSON, or a missing "Users" or "Paging" key
				// all end up in the catch below. They set the same message as a non-2xx status.
				// Profiles added before the failure are not shown.
				int statusCode = loadProfilesResponse.getStatusLine().getStatusCode();
				jsonStr = EntityUtils.toString(loadProfilesResponse.getEntity());
				
				if (jsonStr != null) {
	    			//If status code is a success code
	    			if (statusCode >= 200 && statusCode < 300){
	    				
	    				JSONObject JSONReturned = new JSONObject(jsonStr);
	    				JSONArray Users  = JSONReturned.getJSONArray("Users");

	    				//Loop through JSON & load object
	    				JSONToObjectLoader jSONToObjectLoader = new JSONToObjectLoader();
	    				
						// Each array element becomes one User, in response order, which is also
						// the order of the rows.
						for (int n = 0; n < Users .length(); n++)
						{
							JSONObject UserJSONObject = Users.getJSONObject(n);
			   				User user = jSONToObjectLoader.LoadUserFromJSON(UserJSONObject);
							loadedProfiles.add(user);
						}
						
						//Load the Paging object to help with paging
						JSONObject pagingJSONObject = JSONReturned.getJSONObject("Paging");
						// Paging is replaced only after every user has parsed. A failure earlier
						// jumps to the catch and leaves the previous page's paging in place.
						paging = jSONToObjectLoader.LoadPagingFromJSON(pagingJSONObject);
					}
					else {
						loadProfilesExceptionMessage = getResources().getString(R.string.getUserProfiles_Error);
					}					
				}
				else {
					loadProfilesExceptionMessage = getResources().getString(R.string.getUserProfiles_Error);
				}				
			} catch (Exception ex) {
				loadProfilesExceptionMessage = getResources().getString(R.string.getUserProfiles_Error);
			}			
			
			// The result reaches onPostExecute through loadProfilesExceptionMessage,
			// loadedProfiles and paging, not through the return value.
			return null;
        }
 
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            //Close the progress spinner
        	if(loadProfilesProgressDialog.isShowing()) {
        		loadProfilesProgressDialog.dismiss();
        	}           	
            
            // On failure the rows, footer and userProfiles stay as they were and only the page is
            // rolled back: a next tap from page 2 that fails leaves pageNumber at "2" again.
            if(loadProfilesExceptionMessage != "") {
				View loadProfilesErrorView = new View(HomeActivity.this);
				String errorKeyword = getResources().getString(R.string.error_keyword);
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);				
				FunctionsAndExtensions.openErrorAlert(loadProfilesErrorView, errorKeyword, loadProfilesExceptionMessage, HomeActivity.this, inflater);
				pageNumber = loadedPageNumber;
            }
            else {
            	// The list and the page are committed together, so the row handler and the footer
            	// buttons act on the page actually shown.
            	userProfiles = loadedProfiles;
            	loadedPageNumber = pageNumber;
            	noUserProfilesButton = (Button) findViewById(R.id.noUserProfilesButton);
                userProfilesListView = (ListView) findViewById(R.id.userProfilesListView);
                
            	// An empty page hides the list and shows the no-results button. The old footer and
            	// adapter stay attached to the hidden list.
            	if(userProfiles.isEmpty()) {
            		noUserProfilesButton.setVisibility(View.VISIBLE);
            		userProfilesListView.setVisibility(View.GONE);
            	}
            	else {
            		noUserProfilesButton.setVisibility(View.GONE);
            		userProfilesListView.setVisibility(View.VISIBLE);     
                    
                    //Remove any existing footer before adding the paging footer
                    if (footerView  != null) {
                    	userProfilesListView.removeFooterView(footerView);
                    }
                    
                    LayoutInflater footerInflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                    // Inflated with no parent because addFooterView attaches it. A new footer is
                    // built on each load so its buttons and label come from this load's paging.
                    footerView = footerInflater.inflate(R.layout.footer_paging, null, false);
                    
                    Button previousButton = (Button) footerView.findViewById(R.id.previousButton);
                    Button nextButton = (Button) footerView.findViewById(R.id.nextButton);
                    TextView nextPreviousButtonSpacing = (TextView) footerView.findViewById(R.id.nextPreviousButtonSpacing);
                    TextView resultsLabel = (TextView) footerView.findViewById(R.id.resultsLabel);
                    
                    // The footer buttons and results label are set up from the paging values this
                    // load parsed, with the localized words for the label passed in.
                    FunctionsAndExtensions.SetupFooterButtons(paging, previousButton, nextButton, nextPreviousButtonSpacing);                    
					FunctionsAndExtensions.SetupFooterResultsLabel(resultsLabel, paging, 
						getResources().getString(R.string.pagingTo_Label), 
						getResources().getString(R.string.pagingOf_Label), 
						getResources().getString(R.string.pagingProfiles_Label));

					userProfilesListView.setFooterDividersEnabled(false);
					// Added as not selectable, so the footer is not treated as a row and a tapped
					// position always falls inside userProfiles.
					userProfilesListView.addFooterView(footerView, null, false);

	            	//Button click for moving back
	            	previousButton.setOnClickListener(new View.OnClickListener() {
					    public void onClick(View v) {
			    			//Previous Page
			    			Integer PageNumberInt = Integer.parseInt(pageNumber); 
			    			PageNumberInt = PageNumberInt - 1;
			    			pageNumber = PageNumberInt.toString();
			    			LoadProfiles LoadProfilesObject = new LoadProfiles();
			    			LoadProfilesObject.execute();
					    }
	            	});

	            	//Button click for moving forward
	            	nextButton.setOnClickListener(new View.OnClickListener() {
					    public void onClick(View v) {
			    			//Next Page
			    			Integer PageNumberInt = Integer.parseInt(pageNumber); 
			    			// Goes forward one the same way: "2" becomes "3".
			    			PageNumberInt = PageNumberInt + 1;
			    			pageNumber = PageNumberInt.toString();
			    			LoadProfiles LoadProfilesObject = new LoadProfiles();
			    			LoadProfilesObject.execute();
					    }
	            	});					
                    
            		// A new adapter is set on each load rather than the old one being updated.
            		CustomUserProfileList userProfilesListAdapter = new CustomUserProfileList(HomeActivity.this, userProfiles);
            		userProfilesListView.setAdapter(userProfilesListAdapter);
            		
            		userProfilesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {                	
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {                    	
                        	// Position indexes userProfiles directly because no header views are
                        	// added to this list.
                        	User userClicked = userProfiles.get(position);
                			Intent newIntent = new Intent(HomeActivity.this, ProfileDetailActivity.class);
                			// putExtra accepts the User only because it is Serializable or
                			// Parcelable, so the detail screen gets it through the intent.
                			newIntent.putExtra("user",  userClicked);
                			startActivity(newIntent);
                			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                        }
                    });           		
            	}
            }            
        }
    }
}
