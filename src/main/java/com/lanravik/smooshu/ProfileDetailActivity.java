/*
 * Shows another member's profile, which arrives as a serialized User in the "user" extra. For a
 * logged-in viewer it asks the server how the two accounts relate, and uses the answer to choose
 * which action buttons to show. onCreate must call initialiseVariables first, because the steps
 * after it read the stored username, the preferences and userDetails. Five AsyncTask inner classes
 * do the server calls. Each one shows a non-cancelable progress dialog, posts the logged-in and
 * viewed usernames with an Authorization value built from the stored username and token, and then
 * either changes button visibility or opens an error alert. onClick records favouriteAction and
 * blockAction, and Up navigation passes them back to the list screen the user came from.
 */
package com.lanravik.smooshu;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * One onClick handles every button. It dispatches on the clicked view's id, so each new clickable
 * view needs both a setOnClickListener(this) call in setupButtons and a case in the switch.
 */
public class ProfileDetailActivity extends ActionBarActivity implements View.OnClickListener{
	
/**
 * Read once in initialiseVariables. Null means nobody is logged in. setupButtons uses it to pick
 * the logged-out or logged-in button set, and every AsyncTask uses it as the sender username and
 * in the Authorization value.
 */
private String CurrentLoggedInUsername;
/**
 * Handle to the "SmooshuData" preferences file. The tasks read the "Token" entry from it on their
 * background threads, at the moment each request is built.
 */
private SharedPreferences sharedPref;

/**
 * Each task's progress dialog is kept in a field rather than a local so that onPause can dismiss
 * whichever one is open. A field is replaced each time its task starts again, so it only ever
 * points at the most recent dialog of that kind.
 */
private ProgressDialog getRelationshipProgressDialog;
private ProgressDialog addToFavouritesProgressDialog;
private ProgressDialog removeFavouriteProgressDialog;
private ProgressDialog blockUserProgressDialog;
private ProgressDialog unblockUserProgressDialog;

//ui elements
private Button userHasBlockedYouButton;
/**
 * These action "buttons" are TextViews that have click listeners. onClick only compares ids, so
 * their view type does not matter there.
 */
private TextView sendMessageButton;
private TextView blockUserButton;
private TextView unblockUserButton;
private TextView removeFavouriteButton;
private TextView addToFavouritesButton;
//opacity button
private Button clickToEnlargeButton;
/**
 * clickToLoginButton and registerToMessageButton are only made visible when no username is stored,
 * in setupButtons.
 */
private Button clickToLoginButton;
private Button registerToMessageButton;
/**
 * Built once in SetupOpacityClick and reused by the profileImage case in onClick.
 */
private AlphaAnimation alphaUp;
private AlphaAnimation alphaDown;

//user details
private User userDetails;

/**
 * Set in onClick before a favourite task starts: "" for an add, "Removed" for a removal.
 * RemoveFavourite resets it to "" when it fails. On Up navigation only a non-empty value is sent
 * back to the favourites screen, so in practice only a removal is reported.
 */
private String favouriteAction;
/**
 * Works like favouriteAction: "" for a block, "Removed" for an unblock, and reset to "" when
 * UnblockUser fails. Only a non-empty value is forwarded to the blocks screen on Up.
 */
private String blockAction;


@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profiledetail);

    // Must run first. setupButtons reads CurrentLoggedInUsername, setupUserProfileDetails reads
    // userDetails, and the tasks started later read sharedPref. All three are set here.
    initialiseVariables();
    SetupOpacityClick();
    // For a logged-in viewer this starts GetRelationship. That task runs asynchronously, so the
    // profile details below are filled in while the request is still outstanding.
    setupButtons();
    setupUserProfileDetails();
    	
}

@Override
protected void onPause() {
	// Dismisses any progress dialog that is still open. The tasks themselves are not cancelled and
	// still reach onPostExecute. There, each isShowing check returns false for a dialog closed
	// here, so it is not dismissed a second time.
	super.onPause();
	
	//Dismiss any progress dialogs open
	if (getRelationshipProgressDialog!=null){
		getRelationshipProgressDialog.dismiss();
	}
	if (addToFavouritesProgressDialog!=null){
		addToFavouritesProgressDialog.dismiss();
	}
	if (removeFavouriteProgressDialog!=null){
		removeFavouriteProgressDialog.dismiss();
	}
	if (blockUserProgressDialog!=null){
		blockUserProgressDialog.dismiss();
	}
	if (unblockUserProgressDialog!=null){
		unblockUserProgressDialog.dismiss();
	}
	
}
    
/**
 * Loads the two inputs every later step depends on: the logged-in username from preferences, and
 * the profile being viewed from the launching intent's "user" extra.
 */
public void initialiseVariables(){
    // Get shared prefs
    sharedPref = getApplicationContext().getSharedPreferences("SmooshuData", Context.MODE_PRIVATE);
    // getString returns the null default when no "Username" entry exists. This is how the rest of
    // the activity tells that nobody is logged in.
    CurrentLoggedInUsername = sharedPref.getString("Username", null);
    //get the object serialized
	userDetails = (User) getIntent().getSerializableExtra("user");
	
}


	
/**
 * Two 200 ms fades, from full opacity to half and from half back to full. setFillAfter(true) keeps
 * the view at the end alpha after each animation finishes, instead of snapping back.
 */
private void SetupOpacityClick(){
    //declare the opacity effect
    alphaDown = new AlphaAnimation(1.0f, 0.5f);
    alphaUp = new AlphaAnimation(0.5f, 1.0f);
    alphaDown.setDuration(200);
    alphaUp.setDuration(200);
    alphaDown.setFillAfter(true);
    alphaUp.setFillAfter(true);
}
	
/**
 * Finds every action view and attaches this activity as its click listener.
 * userHasBlockedYouButton is the only one looked up without a listener. Then it chooses between
 * the logged-out button set and the server-driven logged-in set.
 */
public void setupButtons(){
	
    //find each button that exist and setup their onclick listeners
    clickToEnlargeButton = (Button)findViewById(R.id.clickToEnlargeButton);
    clickToEnlargeButton.setOnClickListener(this);
    clickToLoginButton = (Button)findViewById(R.id.clickToLoginButton);
    clickToLoginButton.setOnClickListener(this);
    registerToMessageButton = (Button)findViewById(R.id.registerToMessageButton);
    registerToMessageButton.setOnClickListener(this);
    userHasBlockedYouButton = (Button)findViewById(R.id.userHasBlockedYouButton);
    
    sendMessageButton = (TextView) findViewById(R.id.sendMessageButton);
    sendMessageButton.setOnClickListener(this);
    addToFavouritesButton = (TextView) findViewById(R.id.addToFavouritesButton);
    addToFavouritesButton.setOnClickListener(this);
    removeFavouriteButton = (TextView) findViewById(R.id.removeFavouriteButton);
    removeFavouriteButton.setOnClickListener(this);
    blockUserButton = (TextView) findViewById(R.id.blockUserButton);
    blockUserButton.setOnClickListener(this);
    unblockUserButton = (TextView) findViewById(R.id.unblockUserButton);
    unblockUserButton.setOnClickListener(this);
	
    // Logged-out viewers only see the login and register prompts. Every relationship-dependent
    // action is hidden, because those actions need a username and token for their requests.
    if (CurrentLoggedInUsername==null)
    {
        clickToLoginButton.setVisibility(View.VISIBLE);
        registerToMessageButton.setVisibility(View.VISIBLE);
        
        //set the others button to GONE    	
        userHasBlockedYouButton.setVisibility(View.GONE);
        sendMessageButton.setVisibility(View.GONE);
        addToFavouritesButton.setVisibility(View.GONE);
        removeFavouriteButton.setVisibility(View.GONE);
        blockUserButton.setVisibility(View.GONE);
        unblockUserButton.setVisibility(View.GONE);        
    }
    else
    {
        // Only the prompts are hidden here. The action buttons keep whatever visibility the layout
        // gives them until GetRelationship finishes, and its onPostExecute first hides all of them
        // and then shows the right ones.
        clickToLoginButton.setVisibility(View.GONE);
        registerToMessageButton.setVisibility(View.GONE);
        
        //we need to getthe relationship between logged in and viewed profile
        //we can then set the buttons and also make changes in views.
        new GetRelationship().execute();
    }   

}
	
	
/**
 * Fills the header, medium image, online indicator and the text fields from userDetails. It
 * assumes genderName, mediumImageName and userOnline are non-null, because it calls equals on each
 * of them.
 */
public void setupUserProfileDetails(){
    
	//load the profile images
    //username
    TextView profileDetailHeading = (TextView) findViewById(R.id.profileDetailHeading);
    profileDetailHeading.setText(userDetails.username);
    String genderName = userDetails.genderName;
    
    //medium image
    String imageURL = userDetails.mediumImageName;
    //progressbar to show download progress
    ProgressBar mediumImageLoadProgressBar = (ProgressBar)findViewById(R.id.mediumImageLoadProgressBar);
    ImageView profileImage = (ImageView) findViewById(R.id.profileImage);

    // Only the exact string "Male" selects the male placeholder. Any other value, for example
    // "Female" or "", falls through to the female placeholder images.
    if (genderName.equals("Male")){
        // An empty image name is passed to LoadImage as a null URL. In both branches the same
        // placeholder resource id and drawable are also passed in, alongside the progress bar that
        // tracks the download.
        if (imageURL.equals("")){
            //load placeholder image
            FunctionsAndExtensions.LoadImage(getApplicationContext(), null, R.drawable.placeholdermalemedium,
                    getResources().getDrawable(R.drawable.placeholdermalemedium), profileImage, mediumImageLoadProgressBar);

        }else{
            //load the image file name
            FunctionsAndExtensions.LoadImage(getApplicationContext(), imageURL, R.drawable.placeholdermalemedium,
            		getResources().getDrawable(R.drawable.placeholdermalemedium), profileImage, mediumImageLoadProgressBar);
        }
    }else{
                if (imageURL.equals("")){
                //load placeholder image
                FunctionsAndExtensions.LoadImage(getApplicationContext(), null, R.drawable.placeholderfemalemedium,
                        getResources().getDrawable(R.drawable.placeholderfemalemedium), profileImage, mediumImageLoadProgressBar);
       
            }else{
                //load the image file name
                FunctionsAndExtensions.LoadImage(getApplicationContext(), imageURL, R.drawable.placeholderfemalemedium,
                		getResources().getDrawable(R.drawable.placeholderfemalemedium), profileImage, mediumImageLoadProgressBar);
            }
        }
    
    
    //set the online label
    ImageView onlineLabel = (ImageView) findViewById(R.id.onlineImage);                
    TextView onlineLabelDescription = (TextView)findViewById(R.id.onlineLabelDescription);
    
    // Online status is a string, not a boolean. Only the exact, case-sensitive value "True" shows
    // the icon, so "true" or "1" count as offline.
    if (userDetails.userOnline.equals("True")){
        onlineLabel.setVisibility(View.VISIBLE);
        onlineLabelDescription.setText("User is online");
    }else{
    	//text description for screen readers
        onlineLabel.setVisibility(View.GONE);
        onlineLabelDescription.setText("User is offline");
    }

    TextView ageValue = (TextView) findViewById(R.id.profileDetailAgeValue);
    // age is an int field, so it is converted to text before being set on the TextView.
    ageValue.setText(Integer.toString(userDetails.age));
    
    TextView genderValue = (TextView) findViewById(R.id.profileDetailGenderValue); 
    genderValue.setText(userDetails.genderName);
    
    TextView sexualityValue = (TextView) findViewById(R.id.profileDetailSexualityValue); 
    sexualityValue.setText(userDetails.sexualityName);
    
    TextView countryValue = (TextView) findViewById(R.id.profileDetailCountryValue); 
    countryValue.setText(userDetails.countryName);
    
    TextView aboutMeValue = (TextView) findViewById(R.id.profileDetailAboutMeValue); 
    aboutMeValue.setText(userDetails.aboutMe);
}

/**
 * Single dispatcher for every view registered in setupButtons. The favourite and block cases set
 * the matching action field before starting their task, so Up navigation can later report what
 * changed.
 */
@Override
public void onClick(View v)
{
    // Using the switch statement to compare the clicked view's id to each possible case (which in this case are XML objects)
    // Then to find out which particular object triggered the click event
    switch(v.getId()) {

        case R.id.profileImage :
        {
            // we move the image on click to simulate a button click
            // Toggle the selection
            ImageView profileImage = (ImageView) findViewById(R.id.profileImage);
            // The animation is picked from isEnabled(). An enabled image fades from half to full
            // opacity, otherwise it fades from full to half. The large popup opens in both cases.
            profileImage.startAnimation(profileImage.isEnabled() ? alphaUp : alphaDown);
            //open large image popup
            openImageLargePopup(v);
        }
        break;

        case R.id.sendMessageButton :
            //open the send message screen for the viewed user
            Intent sendMessageIntent = new Intent(this, MembersSendMessageActivity.class);
            // The message screen receives the viewed user's username under "otherUsername".
            // "previousDestination" tells it to return here.
            sendMessageIntent.putExtra("otherUsername", userDetails.username);
            //specify the previous destination, so we can correctly onBackPress
            sendMessageIntent.putExtra("previousDestination", "ProfileDetailActivity");
            startActivity(sendMessageIntent);
            overridePendingTransition(R.anim.abc_fade_in,R.anim.abc_fade_out);  
                                               	
			break;
			
        case R.id.clickToEnlargeButton :
            //open large image popup
            openImageLargePopup(v);

			break;
			
        case R.id.clickToLoginButton :
	            //we open a login screen
	            Intent clickToLoginIntent = new Intent(this, LoginActivity.class);
	            // Login and register are told they were opened from this activity through the same
	            // "previousDestination" key that this activity reads in onOptionsItemSelected.
	            clickToLoginIntent.putExtra("previousDestination", "ProfileDetailActivity");
	            startActivity(clickToLoginIntent);
	            overridePendingTransition(R.anim.abc_fade_in,R.anim.abc_fade_out);
			
			break;
			
        case R.id.registerToMessageButton :
	            //we open a register screen
	            Intent registerToMessageIntent = new Intent(this, RegisterActivity.class);
	            registerToMessageIntent.putExtra("previousDestination", "ProfileDetailActivity");
	            startActivity(registerToMessageIntent);
	            overridePendingTransition(R.anim.abc_fade_in,R.anim.abc_fade_out);
			
			break;			
			
        case R.id.addToFavouritesButton :

            //run service to add the favourites
    		//set the variable value for the onBack operation
    		favouriteAction ="";
            // favouriteAction was just set to "", so a successful add is not reported to the
            // favourites screen on Up.
            new AddToFavourites().execute();
			
			break;			
			
        case R.id.removeFavouriteButton :
        	
            //run service to delete the favourite
    		//set the variable value for the onBack operation
    		favouriteAction = "Removed";
    		// "Removed" is recorded before the request finishes. If the removal fails,
    		// RemoveFavourite's onPostExecute puts the value back to "".
    		new RemoveFavourite().execute();
			
			break;
			
        case R.id.blockUserButton :
        	
                //run the service to create the block user relationship
        		//set the variable value for the onBack operation
        		blockAction = "";
                // blockAction is "" for a block, so the blocks screen gets no "blockAction" extra
                // after a block.
                new BlockUser().execute();
			
			break;		
			
        case R.id.unblockUserButton :
        	
	            //run the service to delete block user relationship
	    		//set the variable value for the onBack operation
	    		blockAction = "Removed";
	    		// As with favourites, "Removed" is set optimistically and UnblockUser clears it
	    		// again when the server call fails.
	    		new UnblockUser().execute();
			
			break;	
			
    }
    
}

/**
 * Builds a new untitled Dialog on every call and loads the large image into it, using the same
 * gender and empty-name rules as the medium image. The popup closes from its close button or from
 * a touch outside it. The viewLarge argument is not read.
 */
private void openImageLargePopup(View viewLarge) {
    final Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LayoutInflater layoutInflater
            = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    // The layout is inflated with a null parent because setContentView attaches it to the dialog's
    // window right afterwards.
    View popupView = layoutInflater.inflate(R.layout.dialogimageviewpopup_layout, null, false);
    dialog.setCanceledOnTouchOutside(true);

    dialog.setContentView(popupView);
    // A transparent window background means only the inflated popup layout is drawn, without the
    // default dialog frame behind it.
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

    //progressbar to show download progress
    ProgressBar imageLoadProgressBar = (ProgressBar)dialog.findViewById(R.id.imageLoadProgressBar);
    ImageView largeProfileImage = (ImageView) dialog.findViewById(R.id.largeProfileImage);

    //load the large image
    String genderName = userDetails.genderName;
    //large image
    String imageURL = userDetails.largeImageName;

    // Same rule as the medium image: only an exact "Male" picks the male large placeholder, and an
    // empty largeImageName is passed on as a null URL.
    if (genderName.equals("Male")){
        if (imageURL.equals("")){
            //load placeholder image
            FunctionsAndExtensions.LoadImage(getApplicationContext(), null, R.drawable.placeholdermalelarge,
            		getResources().getDrawable(R.drawable.placeholdermalelarge), largeProfileImage, imageLoadProgressBar);

        }else{
            //load the image file name
            FunctionsAndExtensions.LoadImage(getApplicationContext(), imageURL, R.drawable.placeholdermalelarge,
            		getResources().getDrawable(R.drawable.placeholdermalelarge), largeProfileImage, imageLoadProgressBar);
        }
    }else{
        if (imageURL.equals("")){
            //load placeholder image
        	FunctionsAndExtensions.LoadImage(getApplicationContext(), null, R.drawable.placeholderfemalelarge,
            		getResources().getDrawable(R.drawable.placeholderfemalelarge), largeProfileImage, imageLoadProgressBar);

        }else{
            //load the image file name
        	FunctionsAndExtensions.LoadImage(getApplicationContext(), imageURL, R.drawable.placeholderfemalelarge,
            		getResources().getDrawable(R.drawable.placeholderfemalelarge), largeProfileImage, imageLoadProgressBar);
        }
    }

    //close the popup
    Button closeButton = (Button)dialog.findViewById(R.id.closeButton);
    // The anonymous listener captures the final dialog local, so each popup's close button
    // dismisses only its own dialog.
    closeButton.setOnClickListener(new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            dialog.dismiss();
        }
    });

    //display the popup
    dialog.show();

}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.profiledetail, menu);
    // Returning true makes the inflated profiledetail menu show in the action bar.
    return true;
}

/**
 * Handles Up navigation and the menu items. Up normally goes to the manifest parent, but it is
 * redirected to the screen named in the launching intent's "previousDestination" extra. When the
 * target is a list screen, the Up intent also carries blockAction or favouriteAction.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here. The action bar will
    // automatically handle clicks on the Home/Up button, so long
    // as you specify a parent activity in AndroidManifest.xml.
	
	boolean toReturn=true;
	
    int id = item.getItemId();
    
    //Setup a variable to feed onto the Intent
    //Here we set the parent stack activity, in case a user send message etc.
    
    if (id == android.R.id.home) {
        // Start from the parent activity declared for this activity. This is used when no
        // recognised "previousDestination" is present.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        
        //here we get the intent that spawned this activity
        //From there we can see what value we sent to it, and the deem to return with the appropriate value.
        Intent prevIntent = getIntent();
        // getExtras can return null when the intent carried no extras. In that case the manifest
        // parent is kept.
        Bundle extras= prevIntent.getExtras();
        if (extras!=null){
        	String previousDestinationValue = extras.getString("previousDestination");
        	if (previousDestinationValue!=null){
        		
        		//Block activity
            	if (previousDestinationValue.equals("MembersBlockActivity")){
                    upIntent = new Intent(this, MembersBlocksActivity.class);
                    
                    //if we block or unblock users, set the value to show message
                    if (blockAction!=null && blockAction.length()>0){
                        upIntent.putExtra("blockAction", blockAction);
                    }   
     			
            	}else{
            		//Favourite screen
            		if (previousDestinationValue.equals("MembersFavouriteActivity")){
                         upIntent = new Intent(this, MembersFavouritesActivity.class);
                        
                        //if we add or remove from favourites, set the value to show message
                        if (favouriteAction!=null && favouriteAction.length()>0){
                             upIntent.putExtra("favouriteAction", favouriteAction);
                        }   
            		}else
            		{
                		//Message screen
                		if (previousDestinationValue.equals("MembersConversationActivity")){
                             // The conversation screen gets no action extra. Favourite and block
                             // changes are only reported to their own list screens.
                             upIntent = new Intent(this, MembersConversationActivity.class);
                    
                		}
            		}
            	}
        	}
        	
        }

        // If the target does not belong to this task, a fresh back stack is built from the
        // target's declared parents. Otherwise CLEAR_TOP with SINGLE_TOP returns to the existing
        // instance of the target.
        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
            TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(upIntent)
                    .startActivities();
        } else {
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(upIntent);
        }
        
    }else{

    	if (id == R.id.action_home) {
    		// The username is read again from preferences instead of using the field. A login
    		// completed after onCreate therefore sends the user to the members home screen rather
    		// than the logged-out home.
    		String CurrentLoggedInUsername; 
		    // Get shared prefs
            CurrentLoggedInUsername = getApplicationContext()
            		.getSharedPreferences("SmooshuData", Context.MODE_PRIVATE)
            		.getString("Username", null);
            	
            
            //if there is no logged in username, it will be null
            if (CurrentLoggedInUsername==null)
            {
            	//log in screen
                Intent intent = new Intent(this, HomeActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in,R.anim.abc_fade_out);              
            }
            else
            {
            	//home screen
                Intent intentHome = new Intent(this, MembersHomeActivity.class);
                startActivity(intentHome);
                overridePendingTransition(R.anim.abc_fade_in,R.anim.abc_fade_out);
            }
           
    		
        } else if (id == R.id.action_reportabuse) {
        	
    		//report abuse screen
    		Intent intentReportAbuse = new Intent(this, ReportAbuseActivity.class);
    		startActivity(intentReportAbuse);
    		overridePendingTransition(R.anim.abc_fade_in,R.anim.abc_fade_out);    
    		
        } else if (id == R.id.action_contactus) {
        	
    		//contact us screen
    		Intent intentContactUs = new Intent(this, ContactUsActivity.class);
    		startActivity(intentContactUs);
    		overridePendingTransition(R.anim.abc_fade_in,R.anim.abc_fade_out);    
    		
        }else{
        	// Any other item falls back to the default handling, and its result becomes this
        	// method's return value. The branches above all return true.
        	toReturn = super.onOptionsItemSelected(item);
        }
    }
    
    return toReturn;
    
}

/****************************************************************************
Additional AsyncTask's
***********************************************************************************/
private class UnblockUser extends AsyncTask<Void, Void, Void> {

    //get info
    private HttpResponse unblockUserResponse;
    /**
     * An empty message means success. doInBackground replaces it with the unblock error string on
     * any failure, and onPostExecute branches on that.
     */
    private String unblockUserExceptionMessage ="";

    String jsonStr = null;

    /**
     * Runs on the UI thread before the request. The dialog is stored in the activity field so that
     * onPause can reach it.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Showing progress dialog
        unblockUserProgressDialog = new ProgressDialog(ProfileDetailActivity.this);
        unblockUserProgressDialog.setMessage(getResources().getString(R.string.spinner_UnblockUser));
        unblockUserProgressDialog.setCancelable(false);
        unblockUserProgressDialog.show();
    }

    /**
     * Runs off the UI thread. It builds the Authorization value and the two form fields, sends the
     * request through ServiceHandler, and records only success or failure. The response body is
     * read but its content is not used.
     */
    @Override
    protected Void doInBackground(Void... arg0) {
        // Creating service handler class instance

        //get the current token from preferences
        String Token; 
        Token = sharedPref.getString("Token", null);
        // Authenticate each API request with Basic Access Authentication
        String AuthorisationString = CurrentLoggedInUsername +":"+Token;
        String AuthorisationValue = "Basic "+ AuthorisationString;
        
        String unblockUserURL = "https://www.api-host.example/api/block/deleteblock";
        ServiceHandler unblockUserServiceHandler = new ServiceHandler();

        // Sender is always the logged-in user and receiver is always the viewed user, so the
        // unblock applies only to a block the viewer made.
        List<NameValuePair> unblockUserValuePairs = new ArrayList<NameValuePair>(2);
        unblockUserValuePairs.add(new BasicNameValuePair("BlockSenderUsername", CurrentLoggedInUsername));
        unblockUserValuePairs.add(new BasicNameValuePair("BlockReceiverUsername", userDetails.username));

        unblockUserResponse = unblockUserServiceHandler
                .makeServiceCall(unblockUserURL, 2, unblockUserValuePairs, AuthorisationValue);

        // If the response or its entity is missing, or reading the body throws, the exception is
        // caught below and reported with the same error message as a bad status.
        try {

            //get the JSONObject response
            int StatusCode = unblockUserResponse.getStatusLine().getStatusCode();
            jsonStr = EntityUtils.toString(unblockUserResponse.getEntity());

            if (jsonStr != null) {

                // Only 2xx statuses count as success. For example 204 succeeds, while 401 or 500
                // set the error message.
                if (StatusCode<200 || StatusCode >=300){
                    unblockUserExceptionMessage = getResources().getString(R.string.unblockUser_Error);
                }
            }else{
            	unblockUserExceptionMessage = getResources().getString(R.string.unblockUser_Error);
            }

        } catch (Exception e) {
        	unblockUserExceptionMessage = getResources().getString(R.string.unblockUser_Error);
        }
        return null;

    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        
        // onPause may already have dismissed this dialog, so it is only dismissed if it is still
        // showing.
        if (unblockUserProgressDialog.isShowing()){
            // Dismiss the progress dialog
            unblockUserProgressDialog.dismiss();
        }

        // Any message set in doInBackground takes the error path. Otherwise the field still holds
        // its initial value and the buttons are switched to the unblocked state.
        if (unblockUserExceptionMessage !=""){

            // A throwaway View is created only because openErrorAlert takes a View argument. It is
            // not attached to any layout.
            View unblockUserErrorView = new View(ProfileDetailActivity.this);
            String errorKeyword = getResources().getString(R.string.error_keyword);
            LayoutInflater inflaterUnblockUserErrorPopup= (LayoutInflater) ProfileDetailActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
            FunctionsAndExtensions.openErrorAlert(unblockUserErrorView, errorKeyword, unblockUserExceptionMessage, ProfileDetailActivity.this,inflaterUnblockUserErrorPopup);
            // The user is still blocked, so the blocks screen is not told of a removal.
            blockAction = "";

        }else{

            // After an unblock the viewer is shown the normal actions: message, add favourite and
            // block. Add favourite is shown whatever the favourite state was before the block.
            userHasBlockedYouButton.setVisibility(View.GONE);        
            sendMessageButton.setVisibility(View.VISIBLE);
            addToFavouritesButton.setVisibility(View.VISIBLE);
            removeFavouriteButton.setVisibility(View.GONE);
            blockUserButton.setVisibility(View.VISIBLE);
            unblockUserButton.setVisibility(View.GONE);
            
        }

    }
}



private class BlockUser extends AsyncTask<Void, Void, Void> {

    //get info
    private HttpResponse blockUserResponse;
    /**
     * Same contract as in UnblockUser: empty on success, and set to the block error string on any
     * failure.
     */
    private String blockUserExceptionMessage ="";

    String jsonStr = null;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Showing progress dialog
        blockUserProgressDialog = new ProgressDialog(ProfileDetailActivity.this);
        blockUserProgressDialog.setMessage(getResources().getString(R.string.spinner_BlockUser));
        blockUserProgressDialog.setCancelable(false);
        blockUserProgressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // Creating service handler class instance

        //get the current token from preferences
        String Token; 
        Token = sharedPref.getString("Token", null);
        // Authenticate each API request with Basic Access Authentication
        String AuthorisationString = CurrentLoggedInUsername +":"+Token;
        String AuthorisationValue = "Basic "+ AuthorisationString;
        
        String blockUserURL = "https://www.api-host.example/api/block/createblock";
        ServiceHandler blockUserServiceHandler = new ServiceHandler();

        List<NameValuePair> blockUserValuePairs = new ArrayList<NameValuePair>(2);
        // Same two form fields as UnblockUser, with the logged-in user as sender and the viewed
        // user as receiver, but sent to the block-creation endpoint.
        blockUserValuePairs.add(new BasicNameValuePair("BlockSenderUsername", CurrentLoggedInUsername));
        blockUserValuePairs.add(new BasicNameValuePair("BlockReceiverUsername", userDetails.username));

        blockUserResponse = blockUserServiceHandler
                .makeServiceCall(blockUserURL, 2, blockUserValuePairs, AuthorisationValue);

        try {

            //get the JSONObject response
            int StatusCode = blockUserResponse.getStatusLine().getStatusCode();
            jsonStr = EntityUtils.toString(blockUserResponse.getEntity());

            if (jsonStr != null) {

                // Only a 2xx status counts as a completed block. Any other status, or an
                // exception, shows the error alert and leaves the buttons unchanged.
                if (StatusCode<200 || StatusCode >=300){
                    blockUserExceptionMessage = getResources().getString(R.string.blockUser_Error);
                }
            }else{
                blockUserExceptionMessage = getResources().getString(R.string.blockUser_Error);
            }

        } catch (Exception e) {
            blockUserExceptionMessage = getResources().getString(R.string.blockUser_Error);
        }
        return null;

    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        if (blockUserProgressDialog.isShowing()){
            // Dismiss the progress dialog
            blockUserProgressDialog.dismiss();
        }

        // blockAction was already "" for a block, so this failure branch has nothing to reset.
        if (blockUserExceptionMessage !=""){

            View blockUserErrorView = new View(ProfileDetailActivity.this);
            String errorKeyword = getResources().getString(R.string.error_keyword);
            LayoutInflater inflaterBlockErrorPopup= (LayoutInflater) ProfileDetailActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
            FunctionsAndExtensions.openErrorAlert(blockUserErrorView, errorKeyword, blockUserExceptionMessage, ProfileDetailActivity.this,inflaterBlockErrorPopup);
            
        }else{

            // A blocked profile offers no action except unblocking, so every other button,
            // including messaging, is hidden.
            userHasBlockedYouButton.setVisibility(View.GONE);        
            sendMessageButton.setVisibility(View.GONE);
            addToFavouritesButton.setVisibility(View.GONE);
            removeFavouriteButton.setVisibility(View.GONE);
            blockUserButton.setVisibility(View.GONE);
            unblockUserButton.setVisibility(View.VISIBLE);
            
        }

    }
}

private class RemoveFavourite extends AsyncTask<Void, Void, Void> {

    //get info
    private HttpResponse removeFavouriteResponse;
    /**
     * Empty on success. It is set to the remove-favourite error string on a non-2xx status, a
     * missing body or any exception.
     */
    private String removeFavouriteExceptionMessage ="";

    String jsonStr = null;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Showing progress dialog
        removeFavouriteProgressDialog = new ProgressDialog(ProfileDetailActivity.this);
        removeFavouriteProgressDialog.setMessage(getResources().getString(R.string.spinner_RemoveFavourite));
        removeFavouriteProgressDialog.setCancelable(false);
        removeFavouriteProgressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // Creating service handler class instance

        //get the current token from preferences
        String Token; 
        Token = sharedPref.getString("Token", null);
        // Authenticate each API request with Basic Access Authentication
        String AuthorisationString = CurrentLoggedInUsername +":"+Token;
        String AuthorisationValue = "Basic "+ AuthorisationString;
        
        String removeFavouriteURL = "https://www.api-host.example/api/favourite/deletefavourite";
        ServiceHandler removeFavouriteServiceHandler = new ServiceHandler();

        List<NameValuePair> removeFavouriteValuePairs = new ArrayList<NameValuePair>(2);
        // The favourite endpoints take "FavouriteSender..." and "FavouriteReceiver..." field
        // names, in place of the "Block..." names the block tasks use.
        removeFavouriteValuePairs.add(new BasicNameValuePair("FavouriteSenderUsername", CurrentLoggedInUsername));
        removeFavouriteValuePairs.add(new BasicNameValuePair("FavouriteReceiverUsername", userDetails.username));

        removeFavouriteResponse = removeFavouriteServiceHandler
                .makeServiceCall(removeFavouriteURL, 2, removeFavouriteValuePairs, AuthorisationValue);

        try {

            //get the JSONObject response
            int StatusCode = removeFavouriteResponse.getStatusLine().getStatusCode();
            jsonStr = EntityUtils.toString(removeFavouriteResponse.getEntity());

            if (jsonStr != null) {

                if (StatusCode<200 || StatusCode >=300){
                    removeFavouriteExceptionMessage = getResources().getString(R.string.removeFavourite_Error);
                }
            }else{
            	removeFavouriteExceptionMessage = getResources().getString(R.string.removeFavourite_Error);
            }

        } catch (Exception e) {
        	removeFavouriteExceptionMessage = getResources().getString(R.string.removeFavourite_Error);
        }
        return null;

    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        if (removeFavouriteProgressDialog.isShowing()){
            removeFavouriteProgressDialog.dismiss();
        }
        
        // On failure the buttons stay as they were, so the remove button is still offered for
        // another try.
        if (removeFavouriteExceptionMessage !=""){

            View removeFavouriteErrorView = new View(ProfileDetailActivity.this);
            String errorKeyword = getResources().getString(R.string.error_keyword);
            LayoutInflater inflaterRemoveFavouriteErrorPopup= (LayoutInflater) ProfileDetailActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
            FunctionsAndExtensions.openErrorAlert(removeFavouriteErrorView, errorKeyword, removeFavouriteExceptionMessage, ProfileDetailActivity.this, inflaterRemoveFavouriteErrorPopup);
            // The user is still a favourite, so the favourites screen is not told of a removal.
            favouriteAction = "";

        }else{

            // Only the two favourite buttons are swapped. Message and block buttons are left as
            // GetRelationship set them.
            removeFavouriteButton.setVisibility(View.GONE);        
            addToFavouritesButton.setVisibility(View.VISIBLE);
            
        }

    }
}
private class AddToFavourites extends AsyncTask<Void, Void, Void> {

    //get info
    private HttpResponse addToFavouritesResponse;
    /**
     * Empty on success. Any failure sets it to the add-to-favourites error string.
     */
    private String addToFavouritesExceptionMessage ="";

    String jsonStr = null;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Showing progress dialog
        addToFavouritesProgressDialog = new ProgressDialog(ProfileDetailActivity.this);
        addToFavouritesProgressDialog.setMessage(getResources().getString(R.string.spinner_AddFavourites));
        addToFavouritesProgressDialog.setCancelable(false);
        addToFavouritesProgressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // Creating service handler class instance

        //get the current token from preferences
        String Token; 
        Token = sharedPref.getString("Token", null);
        // Authenticate each API request with Basic Access Authentication
        String AuthorisationString = CurrentLoggedInUsername +":"+Token;
        String AuthorisationValue = "Basic "+ AuthorisationString;
        
        String addToFavouritesURL = "https://www.api-host.example/api/favourite/createfavourite";
        ServiceHandler addToFavouritesServiceHandler = new ServiceHandler();

        List<NameValuePair> addToFavouritesValuePairs = new ArrayList<NameValuePair>(2);
        addToFavouritesValuePairs.add(new BasicNameValuePair("FavouriteSenderUsername", CurrentLoggedInUsername));
        addToFavouritesValuePairs.add(new BasicNameValuePair("FavouriteReceiverUsername", userDetails.username));

        addToFavouritesResponse = addToFavouritesServiceHandler
                .makeServiceCall(addToFavouritesURL, 2, addToFavouritesValuePairs, AuthorisationValue);

        try {

            //get the JSONObject response
            int StatusCode = addToFavouritesResponse.getStatusLine().getStatusCode();
            // The body is read only to check that it exists. Success is decided from the status
            // code alone.
            jsonStr = EntityUtils.toString(addToFavouritesResponse.getEntity());

            if (jsonStr != null) {

                if (StatusCode<200 || StatusCode >=300){
                    addToFavouritesExceptionMessage = getResources().getString(R.string.addToFavourites_Error);
                }
            }else{
            	addToFavouritesExceptionMessage = getResources().getString(R.string.addToFavourites_Error);
            }

        } catch (Exception e) {
        	addToFavouritesExceptionMessage = getResources().getString(R.string.addToFavourites_Error);
        }
        return null;

    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        if (addToFavouritesProgressDialog.isShowing()){
            addToFavouritesProgressDialog.dismiss();
        }

        // favouriteAction is already "" for an add, so unlike RemoveFavourite nothing needs
        // resetting on failure.
        if (addToFavouritesExceptionMessage !=""){

        	View addToFavouritesErrorView = new View(ProfileDetailActivity.this);
            String errorKeyword = getResources().getString(R.string.error_keyword);
            LayoutInflater inflaterAddToFavouritesErrorPopup= (LayoutInflater) ProfileDetailActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
            FunctionsAndExtensions.openErrorAlert(addToFavouritesErrorView, errorKeyword, addToFavouritesExceptionMessage, ProfileDetailActivity.this,inflaterAddToFavouritesErrorPopup);
            
        }else{

            // Mirror image of RemoveFavourite's success step: the remove button replaces the add
            // button.
            removeFavouriteButton.setVisibility(View.VISIBLE);        
            addToFavouritesButton.setVisibility(View.GONE);
            
        }

    }
}

private class GetRelationship extends AsyncTask<Void, Void, Void> {

    //get info
    private HttpResponse getRelationshipResponse;
    /**
     * Empty on success. It is set on a non-2xx status, a missing body, or any exception while
     * parsing the response.
     */
    private String getRelationshipExceptionMessage ="";

    /**
     * Stays null unless a 2xx response is parsed successfully. onPostExecute reads it only on the
     * success path, where it has been set.
     */
    Relationship relationship;
    String jsonStr = null;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        //Show progress dialog
        getRelationshipProgressDialog = new ProgressDialog(ProfileDetailActivity.this);
        getRelationshipProgressDialog.setMessage(getResources().getString(R.string.spinner_GeneralLoading));
        getRelationshipProgressDialog.setCancelable(false);
        getRelationshipProgressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        //Creating service handler class instance

        //get the current token from preferences
        String Token; 
        Token = sharedPref.getString("Token", null);
        // Authenticate each API request with Basic Access Authentication
        String AuthorisationString = CurrentLoggedInUsername +":"+Token;
        String AuthorisationValue = "Basic "+ AuthorisationString;
        
        String getRelationshipURL = "https://www.api-host.example/api/profile/getrelationships";
        ServiceHandler getRelationshipServiceHandler = new ServiceHandler();

        List<NameValuePair> getRelationshipNameValuePairs = new ArrayList<NameValuePair>(2);
        // This endpoint names the fields "CurrentLoggedInUsername" and "UsernameViewing" instead
        // of sender and receiver.
        getRelationshipNameValuePairs.add(new BasicNameValuePair("CurrentLoggedInUsername", CurrentLoggedInUsername));
        getRelationshipNameValuePairs.add(new BasicNameValuePair("UsernameViewing", userDetails.username));

        getRelationshipResponse = getRelationshipServiceHandler
                .makeServiceCall(getRelationshipURL, 2, getRelationshipNameValuePairs, AuthorisationValue);

        try {

            //get the JSONObject response
            int StatusCode = getRelationshipResponse.getStatusLine().getStatusCode();
            jsonStr = EntityUtils.toString(getRelationshipResponse.getEntity());

            if (jsonStr != null) {

                if (StatusCode>=200 && StatusCode <300){
                    //create the JSON object
                    JSONObject jObj = new JSONObject(jsonStr);
                    // The response must be a JSON object containing a "Relationship" object. If
                    // either is missing or malformed, JSONObject throws, the catch below sets the
                    // error message, and the buttons are never changed.
                    JSONObject jObjRelationship = jObj.getJSONObject("Relationship");

                    //populate the object from json
                    JSONToObjectLoader jsonToObjectLoader = new JSONToObjectLoader();
                    // JSONToObjectLoader turns the nested JSON into a Relationship. The checks
                    // below call equals on three of its string fields.
                    relationship = jsonToObjectLoader.LoadRelationshipFromJSON(jObjRelationship);
                    
                }else{
                    getRelationshipExceptionMessage = getResources().getString(R.string.getRelationships_Error);
                }
            }else{
            	getRelationshipExceptionMessage = getResources().getString(R.string.getRelationships_Error);
            }

        } catch (Exception e) {
        	getRelationshipExceptionMessage = getResources().getString(R.string.getRelationships_Error);
        }
        return null;

    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        if (getRelationshipProgressDialog.isShowing()){
            // Dismiss the progress dialog
        	getRelationshipProgressDialog.dismiss();
        }
        
        // On failure only the error alert appears. The action buttons keep their layout
        // visibility, since the hide-all step runs only on success.
        if (getRelationshipExceptionMessage !=""){

            View getRelationshipErrorView = new View(ProfileDetailActivity.this);
            String errorKeyword = getResources().getString(R.string.error_keyword);
            LayoutInflater inflaterGetRelationshipErrorPopup= (LayoutInflater) ProfileDetailActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
            FunctionsAndExtensions.openErrorAlert(getRelationshipErrorView, errorKeyword, getRelationshipExceptionMessage, ProfileDetailActivity.this,inflaterGetRelationshipErrorPopup);

        }else{

            //set the others button to GONE    	
            userHasBlockedYouButton.setVisibility(View.GONE);
            // Every action is hidden first so that exactly the set chosen below is visible,
            // whatever the layout defaults were.
            sendMessageButton.setVisibility(View.GONE);
            addToFavouritesButton.setVisibility(View.GONE);
            removeFavouriteButton.setVisibility(View.GONE);
            blockUserButton.setVisibility(View.GONE);
            unblockUserButton.setVisibility(View.GONE);
        	
            //show the elements based on returned api information
            if (relationship.HaveBeenBlockedByTheProfileTheyAreViewing.equals("True")){
            	
            	// Being blocked by the viewed profile takes precedence: only the indicator is
            	// shown, and no action is offered, not even unblock.
            	userHasBlockedYouButton.setVisibility(View.VISIBLE);
            	
            
            }else{
            
                if (relationship.IsUserBlocked.equals("True")){
                	// The viewer has blocked this profile, so unblock is the only action offered,
                	// matching the state BlockUser leaves behind.
                	unblockUserButton.setVisibility(View.VISIBLE);
                    
                }
                else
                {
                    //we now can show the send message button, and subsequent remove/add favourite buttons
                    if (relationship.IsUserFriends.equals("True")){
                        // Example: when IsUserFriends is "True", remove is shown and add stays
                        // hidden. Any other value shows add instead. The comparison is exact and
                        // case-sensitive.
                        removeFavouriteButton.setVisibility(View.VISIBLE);                    	
                    }else{
                        addToFavouritesButton.setVisibility(View.VISIBLE);
                    }

                    // Block and message are offered whenever neither side has blocked the other,
                    // whatever the favourite state.
                    blockUserButton.setVisibility(View.VISIBLE);
                    sendMessageButton.setVisibility(View.VISIBLE);
                    
                }
            }
            
        }

    }
}

    
}
