/*
 * Shows the signed-in member's home screen. It greets the stored username, sends each tile tap to
 * another screen, and shows badges for new messages and a missing photo. Two AsyncTasks make
 * authorised requests off the UI thread and hand their results back in onPostExecute: one loads
 * the badges and one signs the member out. The badge task writes the activity fields
 * NumberOfNewMessages and HasAPrimaryImageBeenUploaded from the background thread. onPostExecute
 * and onResume then read them on the UI thread. Both progress dialogs are activity fields so that
 * onPause can dismiss them.
 */
package com.lanravik.smooshu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Acts as the one click listener for all nine tile images. onClick tells them apart by view id.
 */
public class MembersHomeActivity extends ActionBarActivity implements View.OnClickListener
{
    // Variables
    private AlphaAnimation alphaDown, alphaUp;
    private TextView welcomeLabel;

    /**
     * Assigned in SetupButtons, which onCreate calls before any click can arrive. onClick calls
     * clearAnimation on every one of these, so all must be non-null by then.
     */
    private ImageView viewAllButton, searchButton, reportAbuseButton,
                      myProfileButton, myPhotoButton,
                      messagesButton, favouritesButton,blocksButton, signOutButton;

    /**
     * Stays null until a badge fetch parses a response with a 2xx status. onResume uses that null
     * as its cue to skip refreshing.
     */
    String NumberOfNewMessages = null;
    /**
     * Compared against the exact text "False" in onPostExecute. Any other value, including
     * "false", hides the photo badge.
     */
    String HasAPrimaryImageBeenUploaded = null;

    // Spinners
    private ProgressDialog signOutProgressDialog;
    /**
     * Each badge task replaces this field with a new dialog, so it always refers to the most
     * recently shown one.
     */
    private ProgressDialog notificationBadgesProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Default Code
        super.onCreate(savedInstanceState);
        // The layout must be set before the Setup methods call findViewById, or those lookups find
        // nothing.
        setContentView(R.layout.activity_membershome);

        // Builds the fade animations first, so they exist before SetupButtons lets any click
        // through.
        SetupOpacityClick();
        SetupWelcomeLabel();
        SetupButtons();

        // The first badge fetch starts here rather than in onResume. The field is null at that
        // point, so onResume on first launch does not start a second fetch.
        new SetupNotificationBadges().execute();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Dismisses any visible dialog when the screen leaves the foreground, so it does not stay
        // attached to an activity that is no longer showing. Both onPostExecute methods check
        // isShowing before dismissing, so an early dismissal here is harmless.
        if (signOutProgressDialog != null)
            { signOutProgressDialog.dismiss(); }

        if (notificationBadgesProgressDialog != null)
            { notificationBadgesProgressDialog.dismiss(); }
    }

    /**
     * Returning from another screen refreshes the badges, for example after reading messages. This
     * happens only after one earlier fetch has succeeded. If every fetch so far failed, the field
     * is still null and no refresh happens.
     */
    @Override
    public void onResume()
    {
      super.onResume();

        // Just check the badges when coming back if the NumberOfNewMessages has already been set.
        if (NumberOfNewMessages != null)
        {
            new SetupNotificationBadges().execute();
        }
    }

    /**
     * Both animations run for 200 ms between full and half opacity. setFillAfter keeps the end
     * opacity after they finish, so a faded tile stays faded until onClick clears its animation.
     */
    private void SetupOpacityClick()
    {
        // Opacity down/up.
        alphaDown = new AlphaAnimation(1.0f,0.5f);
        alphaUp = new AlphaAnimation(0.5f,1.0f);

        alphaDown.setDuration(200);
        alphaUp.setDuration(200);

        alphaDown.setFillAfter(true);
        alphaUp.setFillAfter(true);
    }

    /**
     * Reads Username from the private SmooshuData preferences, which the sign-out task clears on
     * success.
     */
    private void SetupWelcomeLabel()
    {
        welcomeLabel = (TextView) findViewById(R.id.membersHomeWelcomeLabel);

        // Set Greeting label.
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("SmooshuData", MODE_PRIVATE);
        String CurrentLoggedInUsername = sharedPref.getString("Username", null);

        // A missing username becomes empty text instead of the word "null". The label then reads
        // as the greeting, a space and a comma, for example "<greeting> ,".
        if (CurrentLoggedInUsername == null) { CurrentLoggedInUsername = ""; }

        // With the stored name "sam" this builds the greeting resource text, then " sam,".
        welcomeLabel.setText(getResources().getString(R.string.membersHomeWelcome_Label) + " " + CurrentLoggedInUsername + ",");
    }

    /**
     * Each findViewById must return a view in activity_membershome. A missing id would make the
     * following setOnClickListener throw.
     */
    private void SetupButtons()
    {
        // Buttons.
        viewAllButton = (ImageView) findViewById(R.id.viewAllButton);
        viewAllButton.setOnClickListener(this);

        searchButton = (ImageView) findViewById(R.id.searchButton);
        searchButton.setOnClickListener(this);

        reportAbuseButton = (ImageView) findViewById(R.id.reportAbuseButton);
        reportAbuseButton.setOnClickListener(this);

        myProfileButton = (ImageView) findViewById(R.id.myProfileButton);
        myProfileButton.setOnClickListener(this);

        myPhotoButton = (ImageView) findViewById(R.id.myPhotoButton);
        myPhotoButton.setOnClickListener(this);

        messagesButton = (ImageView) findViewById(R.id.messagesButton);
        messagesButton.setOnClickListener(this);

        favouritesButton = (ImageView) findViewById(R.id.favouritesButton);
        favouritesButton.setOnClickListener(this);

        blocksButton = (ImageView) findViewById(R.id.blocksButton);
        blocksButton.setOnClickListener(this);

        signOutButton = (ImageView) findViewById(R.id.signOutButton);
        signOutButton.setOnClickListener(this);
    }

    /**
     * Every tap first resets all tiles to their normal look. Only then does it animate the tapped
     * one, so no tile keeps a faded state from an earlier tap.
     */
    @Override
    public void onClick(View view)
    {
        // Clear animations.
        viewAllButton.clearAnimation();
        searchButton.clearAnimation();
        reportAbuseButton.clearAnimation();

        myProfileButton.clearAnimation();
        myPhotoButton.clearAnimation();

        messagesButton.clearAnimation();
        favouritesButton.clearAnimation();
        blocksButton.clearAnimation();

        signOutButton.clearAnimation();

        switch (view.getId())
        {
            case R.id.viewAllButton:
                // isEnabled() is true for a tile that can be clicked, so the tap normally plays
                // alphaUp, from 0.5 to 1.0 opacity. alphaDown, from 1.0 to 0.5, runs only for a
                // disabled view.
                viewAllButton.startAnimation(viewAllButton.isEnabled() ? alphaUp : alphaDown);
                Intent viewAllActivityIntent = new Intent(this, HomeActivity.class);
                startActivity(viewAllActivityIntent);
                // Swaps the default activity transition for a fade in and fade out. It must come
                // straight after startActivity to take effect for that start.
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;
            case R.id.searchButton:
                searchButton.startAnimation(searchButton.isEnabled() ? alphaUp : alphaDown);
                Intent searchActivityIntent = new Intent(this, SearchActivity.class);
                startActivity(searchActivityIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;
            case R.id.reportAbuseButton:
                reportAbuseButton.startAnimation(reportAbuseButton.isEnabled() ? alphaUp : alphaDown);
                Intent reportAbuseActivityIntent = new Intent(this,ReportAbuseActivity.class);
                startActivity(reportAbuseActivityIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;
            case R.id.myProfileButton:
                myProfileButton.startAnimation(myProfileButton.isEnabled() ? alphaUp : alphaDown);
                Intent myProfileActivityIntent = new Intent(this, MembersMyProfileActivity.class);
                startActivity(myProfileActivityIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;
            case R.id.myPhotoButton:
                myPhotoButton.startAnimation(myPhotoButton.isEnabled() ? alphaUp : alphaDown);
                Intent myPhotoActivityIntent = new Intent(this, MembersMyPhotoActivity.class);
                startActivity(myPhotoActivityIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;
            case R.id.messagesButton:
                messagesButton.startAnimation(messagesButton.isEnabled() ? alphaUp : alphaDown);
                Intent messagesActivityIntent = new Intent(this, MembersMessagesActivity.class);
                startActivity(messagesActivityIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;
            case R.id.favouritesButton:
                favouritesButton.startAnimation(favouritesButton.isEnabled() ? alphaUp : alphaDown);
                Intent favouritesActivityIntent = new Intent(this, MembersFavouritesActivity.class);
                startActivity(favouritesActivityIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;
            case R.id.blocksButton:
                blocksButton.startAnimation(blocksButton.isEnabled() ? alphaUp : alphaDown);
                Intent blocksActivityIntent = new Intent(this, MembersBlocksActivity.class);
                startActivity(blocksActivityIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                break;
            case R.id.signOutButton:
                signOutButton.startAnimation(signOutButton.isEnabled() ? alphaUp : alphaDown);
                // Sign-out goes through the network task instead of starting a screen directly.
                // The next screen opens only after the server call succeeds, in
                // SignOutUser.onPostExecute.
                new SignOutUser().execute();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.membershome, menu);
        return true;
    }

    /**
     * Returns true for the two items handled here, Report Abuse and Contact Us. Any other id goes
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here; anything not handled goes to the superclass.
        int id = item.getItemId();

        if (id == R.id.action_reportabuse)
        {
            Intent reportAbuseActivityIntent = new Intent(this, ReportAbuseActivity.class);
            startActivity(reportAbuseActivityIntent);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        }
        else if(id == R.id.action_contactus)
        {
            Intent contactUsActivityIntent = new Intent(this, ContactUsActivity.class);
            startActivity(contactUsActivityIntent);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        }
        else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    // Get notification badges.
    private class SetupNotificationBadges extends AsyncTask<Void, Void, Void>
    {
        /**
         * The empty literal means no error so far. Any failure branch in doInBackground replaces
         * it with a resource string, and onPostExecute takes a changed value as failure.
         */
        private String notificationBadgesExceptionMessage = "";
        private HttpResponse notificationBadgesResponse;
        /**
         * Holds the raw response body. It is read only in doInBackground and kept between steps
         * only within one task run.
         */
        String jsonStr = null;

        /**
         * Runs on the UI thread before doInBackground. Setting the shared field here lets onPause
         * dismiss this dialog.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            notificationBadgesProgressDialog = new ProgressDialog(MembersHomeActivity.this);
            notificationBadgesProgressDialog.setMessage(getResources().getString(R.string.spinner_GeneralLoading));
            // A non-cancelable dialog blocks taps until onPostExecute or onPause dismisses it.
            notificationBadgesProgressDialog.setCancelable(false);
            notificationBadgesProgressDialog.show();
        }

        // Generate the authorisation header and data required for the service call then make the service call.
        @Override
        protected Void doInBackground(Void... params)
        {
            // Generate the authorisation string.
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("SmooshuData", MODE_PRIVATE);
            String CurrentLoggedInUsername = sharedPref.getString("Username", null);
            String Token = sharedPref.getString("Token", null);

            // Joins the stored values into "username:token", for example "user1:abc". The header
            // becomes "Basic user1:abc". If neither value is stored, Java string joining gives
            // "null:null".
            String AuthorisationString = CurrentLoggedInUsername + ":" + Token;
            String AuthorisationValue = "Basic " + AuthorisationString;

            String notificationBadgesURL = "https://www.members-site.example/api/notification/getmembershomenotification";

            // Create the service handler.
            ServiceHandler notificationBadgesServiceHandler = new ServiceHandler();

            // Generate the data we want to POST.
            List<NameValuePair> notificationBadgesNameValuePairs = new ArrayList<NameValuePair>();
            // Also sends the username as a form field, next to the header, to the URL above.
            notificationBadgesNameValuePairs.add(new BasicNameValuePair("Username", CurrentLoggedInUsername));

            // Make service call.
            notificationBadgesResponse = notificationBadgesServiceHandler.makeServiceCall(notificationBadgesURL, 2, notificationBadgesNameValuePairs, AuthorisationValue);

            // Handle the response.
            try
            {
                // Get the http response to check.
                int statusCode = notificationBadgesResponse.getStatusLine().getStatusCode();

                // Convert the HttpResponse into a string.
                jsonStr = EntityUtils.toString(notificationBadgesResponse.getEntity());

                // Check if the server has returned anything.
                if (jsonStr != null)
                {
                    // Check that a 2xx response has been returned.
                    if(statusCode >= 200 && statusCode < 300)
                    {
                        // Convert the string response into jsonobject then store it in class wide variable.
                        JSONObject json = new JSONObject(jsonStr);
                        // Expects a body shaped like
                        // {"Notifications":{"NumberOfNewMessages":...,"HasAPrimaryImageBeenUploaded":...}}.
                        // A missing key makes getJSONObject or getString throw JSONException,
                        // which ends in the catch branch and its error message.
                        JSONObject Notification = json.getJSONObject("Notifications");

                        // Both fields are written only on this success path. onPostExecute reads
                        // them only when no error message was set, so it does not dereference them
                        // while they are null.
                        NumberOfNewMessages = Notification.getString("NumberOfNewMessages");
                        HasAPrimaryImageBeenUploaded = Notification.getString("HasAPrimaryImageBeenUploaded");
                    }
                    else
                    {
                        // Set exception message to general error message.
                        notificationBadgesExceptionMessage = getResources().getString(R.string.notificationBadges_Error);
                    }
                }
                else
                {
                    // Set exception message to general error message.
                    notificationBadgesExceptionMessage = getResources().getString(R.string.notificationBadges_Error);
                }
            }
            catch(Exception e)
            {
                // Set exception message to general error message.
                notificationBadgesExceptionMessage = getResources().getString(R.string.notificationBadges_Error);
            }

            // AsyncTask<Void, Void, Void> returns nothing. The outcome travels to onPostExecute
            // through the error-message field and the two activity fields.
            return null;
        }

        // Check that the request was successful then either set the notification badges or open the error popup.
        @Override
        protected void onPostExecute(Void result)
        {
            // Runs on the UI thread, so it may touch views. It decides success by whether the
            // error field still holds its initial empty literal.
            super.onPostExecute(result);

            // Check notificationBadgesExceptionMessage to determine if the request was successful or not.
            if (notificationBadgesExceptionMessage != "")
            {
                // Error notification badges.
                View notificationBadgesErrorView = new View(MembersHomeActivity.this);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                String errorKeyword = getResources().getString(R.string.error_keyword);

                FunctionsAndExtensions.openErrorAlert(notificationBadgesErrorView, errorKeyword, notificationBadgesExceptionMessage, MembersHomeActivity.this, inflater);
            }
            else
            {
                // Set upload photo notification.
                TextView uploadPhotoNotification = (TextView) findViewById(R.id.uploadPhotoNotification);
                // The server sends a text flag. Only "False" shows a "!" badge on the photo tile,
                // and any other value hides it with GONE, so it takes up no space.
                if (HasAPrimaryImageBeenUploaded.equals("False"))
                {
                    uploadPhotoNotification.setVisibility(View.VISIBLE);
                    uploadPhotoNotification.setText("!");
                }
                else
                {
                    uploadPhotoNotification.setVisibility(View.GONE);
                }

                // Set number of new messages notification.
                TextView newMessagesNotification = (TextView) findViewById(R.id.newMessagesNotification);

                // A count of "0" hides the messages badge. Any other text is shown as it stands,
                // for example "3".
                if (NumberOfNewMessages.equals("0"))
                {
                    newMessagesNotification.setVisibility(View.GONE);
                }
                else
                {
                    newMessagesNotification.setVisibility(View.VISIBLE);
                    newMessagesNotification.setText(NumberOfNewMessages);
                }
            }

            // Hide progress spinner.
            if (notificationBadgesProgressDialog.isShowing())
            {
                // The dialog is dismissed after the badges update or the error alert opens. The
                // isShowing check covers the case where onPause already dismissed it.
                notificationBadgesProgressDialog.dismiss();
            }
        }
    }

    // Sign out the user.
    private class SignOutUser extends AsyncTask<Void, Void, Void>
    {
        /**
         * Follows the same empty-literal rule as the badge task: any replacement marks the
         * sign-out as failed.
         */
        private String signOutExceptionMessage = "";
        private HttpResponse signOutResponse;
        String jsonStr = null;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Stored in the activity field, so onPause can dismiss it if the screen is left during
            // the request.
            signOutProgressDialog = new ProgressDialog(MembersHomeActivity.this);
            signOutProgressDialog.setMessage(getResources().getString(R.string.spinner_SignOut));
            signOutProgressDialog.setCancelable(false);
            signOutProgressDialog.show();
        }

        // Generate the authorisation header and data required for the service call then make the service call.
        @Override
        protected Void doInBackground(Void... params)
        {
            // Generate the authorisation string.
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("SmooshuData", MODE_PRIVATE);
            String CurrentLoggedInUsername = sharedPref.getString("Username", null);
            String Token = sharedPref.getString("Token", null);

            // Builds the same username:token header as the badge task. It has to be read before
            // the preferences are cleared below.
            String AuthorisationString = CurrentLoggedInUsername + ":" + Token;
            String AuthorisationValue = "Basic " + AuthorisationString;

            String signOutURL = "https://www.members-site.example/api/account/signout";

            // Create the service handler.
            ServiceHandler signOutServiceHandler = new ServiceHandler();

            // Generate the data we want to POST.
            List<NameValuePair> signOutNameValuePairs = new ArrayList<NameValuePair>();
            // A null response from makeServiceCall makes the getStatusLine call below throw inside
            // the try. That ends in the catch and sets the sign-out error.
            signOutNameValuePairs.add(new BasicNameValuePair("Username", CurrentLoggedInUsername));

            // Make service call.
            signOutResponse = signOutServiceHandler.makeServiceCall(signOutURL, 2, signOutNameValuePairs, AuthorisationValue);

            // Handle the response.
            try
            {
                // Get the http response to check.
                int statusCode = signOutResponse.getStatusLine().getStatusCode();

                // Convert the HttpResponse into a string.
                jsonStr = EntityUtils.toString(signOutResponse.getEntity());

                // Check if the server has returned anything.
                if (jsonStr != null)
                {
                    // Check that a 2xx response has been returned.
                    if(statusCode >= 200 && statusCode < 300)
                    {
                        // Clear Shared Preferences.
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // Removes every entry in SmooshuData, not just the token. That includes
                        // Username, so a later welcome label or badge fetch would find nothing
                        // stored.
                        editor.clear();
                        // commit writes synchronously and returns a result that is not checked
                        // here. This runs on the background thread, so the write does not block
                        // the UI.
                        editor.commit();
                    }
                    else
                    {
                        // Set exception message to general error message.
                        signOutExceptionMessage = getResources().getString(R.string.signOut_Error);
                    }
                }
                else
                {
                    // Set exception message to general error message.
                    signOutExceptionMessage = getResources().getString(R.string.signOut_Error);
                }
            }
            catch(Exception e)
            {
                // Set exception message to general error message.
                signOutExceptionMessage = getResources().getString(R.string.signOut_Error);
            }

            // Success or failure reaches onPostExecute only through signOutExceptionMessage.
            return null;
        }

        // Check that the request was successful then either send the user to the home page or open the error popup.
        @Override
        protected void onPostExecute(Void result)
        {
            // Unlike the badge task, this dismisses its dialog before deciding the outcome. The
            // dialog is already gone when the error alert or the next screen appears.
            super.onPostExecute(result);

            // Hide progress spinner.
            if (signOutProgressDialog.isShowing())
            {
                signOutProgressDialog.dismiss();
            }

            // Check signOutExceptionMessage to determine if the request was successful or not.
            if (signOutExceptionMessage != "")
            {
                // Error signing out.
                View signOutErrorView = new View(MembersHomeActivity.this);
                String errorKeyword = getResources().getString(R.string.error_keyword);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                // On failure the preferences were not cleared, and the member stays on this screen
                // with the error alert.
                FunctionsAndExtensions.openErrorAlert(signOutErrorView, errorKeyword, signOutExceptionMessage, MembersHomeActivity.this, inflater);
            }
            else
            {
                // Take user to the home screen.
                Intent signOutIntent = new Intent(MembersHomeActivity.this, HomeActivity.class);
                // Opens HomeActivity with the same fade used for the tile screens.
                startActivity(signOutIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                // The members screen closes, so Back cannot return a signed-out user to it.
                finish();
            }
        }
    }
}
