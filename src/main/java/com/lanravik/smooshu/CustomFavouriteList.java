/*
 * Shows one page of the signed-in user's favourite members as list rows, and lets each row be
 * deleted, after which the page is fetched again. A row's remove icon opens a confirm dialog, and
 * OK runs DeleteFavourite, which posts the removal and, if it succeeds, runs LoadFavourites.
 * LoadFavourites fetches the page named by pageNumberGlobal. If that succeeds, it rebuilds the
 * footer with Previous and Next, binds a new CustomFavouriteList to the list and, after a delete,
 * scrolls to the row above the removed one. The adapter and its tasks share their fields, and
 * getView must run first because the tasks read the parentGlobal it saves.
 */
package com.lanravik.smooshu;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import org.json.JSONObject;

public class CustomFavouriteList extends ArrayAdapter<User> {

    /**
     * Kept on the adapter rather than in DeleteFavourite, which creates it in onPreExecute and
     * dismisses it in onPostExecute on both outcomes.
     */
    private ProgressDialog deleteFavouriteProgressDialog;
    /**
     * Backs the item-click handler's lookup by position, and is replaced by the loaded list on
     * each load that succeeds.
     */
    private ArrayList<User> favouriteUsers = new ArrayList<User>();
    /**
     * The ListView handed to getView; the tasks use its context, and use its parent view to find
     * the heading, the list and the buttons.
     */
    private ViewGroup parentGlobal;
    /**
     * Paging data from the last response that parsed fully; it drives the footer buttons and the
     * results label.
     */
    private Paging pagingGlobal;
    /**
     * Decimal string of the page to request; the footer buttons move it by one before loading.
     */
    private String pageNumberGlobal;
    // The page number as it stood after the last load that succeeded; a failed load goes back to it.
    private String loadedPageNumberGlobal;
    /**
     * The footer attached now, kept so that the next load that succeeds removes it before adding a
     * fresh one, leaving one footer on the list.
     */
    private View footerViewGlobal;
    /**
     * "True" once a remove icon is pressed; it tells LoadFavourites.onPostExecute to restore the
     * scroll position after the reload.
     */
    private String deleteButtonClicked;
    /**
     * Index to scroll to after a delete reload. Every getView call overwrites it, so
     * DeleteFavourite puts back the clicked row's value from its parameter.
     */
    private String deletedPositionGlobal;

    public CustomFavouriteList(Context context, ArrayList<User> users, Paging paging, String PageNumber, View footerView) {
        super(context, R.layout.listsingle_favourite, users);
        favouriteUsers = users;
        pagingGlobal = paging;
        pageNumberGlobal = PageNumber;
        footerViewGlobal = footerView;
        //If there is 1 favourite on page (and this page number is higher than 1), decrement the page number:
        Integer pageNumberInteger = Integer.parseInt(PageNumber);
        // Example: PageNumber "3" with one user sets pageNumberGlobal to "2", so the reload after
        // deleting that last row asks for page 2 rather than an empty page 3. Page "1" is never
        // lowered, and a non-numeric PageNumber throws NumberFormatException.
        if ((users.size() == 1) && (pageNumberInteger > 1)) {
            pageNumberGlobal = Integer.valueOf(pageNumberInteger - 1).toString();
        }
        loadedPageNumberGlobal = pageNumberGlobal;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Fills one row from the User at position and wires its remove icon; as a side effect it
        // records the post-delete scroll index in the shared fields.
        final User user = getItem(position);
        final ViewHolder viewHolder;
        // Reset on each row bind, so only a remove-icon click made after the latest bind leaves it
        // "True".
        deleteButtonClicked = "False";
        Integer deletedPositionInteger = position;
        // The value kept is the index the list should scroll to once this row is gone, which is
        // the row above it. Row 0 stays at the top, or, when it is the page's only row, maps to
        // the last index of a page, as the reload then shows the previous page. Example: with
        // page_size "10", such a row 0 gives 9 and row 4 gives 3. A non-numeric page_size throws
        // here.
        if (deletedPositionInteger == 0) {
            //If it was the only favourite on the page that was deleted, select the last favourite of the previous page:
            deletedPositionInteger = getCount() == 1 ? Integer.parseInt(parent.getContext().getResources().getString(R.string.page_size)) - 1 : 0;
        }
        else {
            deletedPositionInteger = deletedPositionInteger - 1;
        }
        deletedPositionGlobal = deletedPositionInteger.toString();
        //Keep this row's position for the delete confirmation:
        final String deletedPosition = deletedPositionGlobal;

        // A new row inflates the layout once and caches its child views in a ViewHolder tag. A
        // recycled row reuses those references, so every field below must be set again.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.listsingle_favourite, parent, false);
            viewHolder.username = (TextView) convertView.findViewById(R.id.usernameLabel);
            viewHolder.onlineImage = (ImageView) convertView.findViewById(R.id.onlineImage);
            viewHolder.agePlusLocation = (TextView) convertView.findViewById(R.id.agePlusLocationLabel);
            viewHolder.profileImage = (ImageView) convertView.findViewById(R.id.profileImage);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.username.setText(user.username);
        // Only the exact string "True" shows the icon. Both branches are needed because a recycled
        // row keeps its last visibility.
        if (user.userOnline.equals("True")) {
            viewHolder.onlineImage.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.onlineImage.setVisibility(View.GONE);
        }
        viewHolder.agePlusLocation.setText(user.agePlusLocation);
        String genderName = user.genderName;
        String imageURL = user.imageName;
        // Any gender other than exactly "Male" gets the female placeholder. An empty image name
        // loads the placeholder drawable itself; otherwise Picasso shows the placeholder while the
        // URL loads.
        if (genderName.equals("Male")) {
            if (imageURL.equals("")) {
                Picasso.with(getContext()).load(R.drawable.placeholdermale).placeholder(R.drawable.placeholdermale).into(viewHolder.profileImage);
            }
            else {
                Picasso.with(getContext()).load(imageURL).placeholder(R.drawable.placeholdermale).into(viewHolder.profileImage);
            }
        }
        else {
            if (imageURL.equals("")) {
                Picasso.with(getContext()).load(R.drawable.placeholderfemale).placeholder(R.drawable.placeholderfemale).into(viewHolder.profileImage);
            }
            else {
                Picasso.with(getContext()).load(imageURL).placeholder(R.drawable.placeholderfemale).into(viewHolder.profileImage);
            }
        }

        final String OtherUsername = user.username;
        // Looked up on each bind rather than held in the ViewHolder, and its listener is replaced
        // each time, so a recycled row deletes the user it now shows.
        ImageView favouriteRemove = (ImageView) convertView.findViewById(R.id.favouriteRemove);
        // Saved on every bind, so it is set before any remove click can start a task that reads
        // it.
        parentGlobal = parent;
        favouriteRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Set before the dialog opens, so it stays "True" even if the dialog is closed
                // without OK, until the next bind resets it.
                deleteButtonClicked = "True";
                final String confirmKeyword = getContext().getResources().getString(R.string.confirm_keyword);
                final String confirmDeleteFavourite = getContext().getString(R.string.deleteFavourite_Message);
                final Dialog dialog = new Dialog(getContext());
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                FunctionsAndExtensions.setupConfirmAlert(dialog, v, confirmKeyword, confirmDeleteFavourite, inflater);
                Button btnOK = (Button) dialog.findViewById(R.id.btn_OK);
                //If click "OK", delete the current item from the list for this user:
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes this row's username and its captured scroll index. The dialog
                        // closes at once while the task shows its own progress dialog.
                        new DeleteFavourite().execute(OtherUsername, deletedPosition);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        return convertView;
    }

    /**
     * Fetches page pageNumberGlobal off the main thread, then rebuilds the list UI on the main
     * thread; each run needs a new instance, as AsyncTask runs once.
     */
    private class LoadFavourites extends AsyncTask<Void, Void, Void> {
        private ProgressDialog loadFavouritesProgressDialog;
        private HttpResponse loadFavouritesResponse;
        private String loadFavouritesExceptionMessage = "";
        String jsonStr = null;
        private ArrayList<User> loadedUsers;

        @Override
        protected void onPreExecute() {
            // A new list rather than clearing the old one, so the adapter still attached keeps its
            // rows until onPostExecute swaps in a new adapter, and only a page that loaded becomes
            // favouriteUsers.
            loadedUsers = new ArrayList<User>();
            super.onPreExecute();
            loadFavouritesProgressDialog = new ProgressDialog(getContext());
            loadFavouritesProgressDialog.setMessage(getContext().getResources().getString(R.string.spinner_GeneralLoading));
            loadFavouritesProgressDialog.setCancelable(false);
            loadFavouritesProgressDialog.show();
        }
        @Override
        protected Void doInBackground(Void... params) {
            // The request carries the sender username, the page number and the page size from
            // resources, plus an Authorization value of "Basic " followed by the stored username
            // and token joined by a colon.
            String loadFavouritesURL = "https://www.datingapp.example/api/favourite/getfavourites";
            //Get the stored currently logged in username and token:
            SharedPreferences sharedPref = parentGlobal.getContext().getApplicationContext().getSharedPreferences("SmooshuData", Context.MODE_PRIVATE);
            String CurrentLoggedInUsername = sharedPref.getString("Username", null);
            String Token = sharedPref.getString("Token", null);
            String AuthorisationString = CurrentLoggedInUsername + ":" + Token;
            String AuthorisationValue = "Basic " + AuthorisationString;
            List<NameValuePair> loadFavouritesNameValuePairs = new ArrayList<NameValuePair>();
            loadFavouritesNameValuePairs.add(new BasicNameValuePair("FavouriteSenderUsername", CurrentLoggedInUsername));
            loadFavouritesNameValuePairs.add(new BasicNameValuePair("PageNumber", pageNumberGlobal));
            loadFavouritesNameValuePairs.add(new BasicNameValuePair("PageSize", parentGlobal.getContext().getResources().getString(R.string.page_size)));
            ServiceHandler loadFavouritesServiceHandler = new ServiceHandler();
            loadFavouritesResponse = loadFavouritesServiceHandler.makeServiceCall(loadFavouritesURL, 2, loadFavouritesNameValuePairs, AuthorisationValue);
            // A non-2xx status, a null body, bad JSON, a missing "Users" or "Paging" key, or any
            // other exception leaves a non-empty error message. pagingGlobal is assigned last, so
            // it changes only when the whole response parsed.
            try {
                int statusCode = loadFavouritesResponse.getStatusLine().getStatusCode();
                jsonStr = EntityUtils.toString(loadFavouritesResponse.getEntity());
                if (jsonStr != null) {
                    if (statusCode >= 200 && statusCode < 300) {
                        JSONObject JSONReturned = new JSONObject(jsonStr);
                        //Get the "Users" JSON array:
                        JSONArray Users = JSONReturned.getJSONArray("Users");
                        JSONToObjectLoader jSONToObjectLoader = new JSONToObjectLoader();
                        //Load the JSON from each user into a User object:
                        for (int n = 0; n < Users.length(); n++) {
                            User user = jSONToObjectLoader.LoadUserFromJSON(Users.getJSONObject(n));
                            loadedUsers.add(user);
                        }
                        //Get the "Paging" JSON item:
                        JSONObject pagingJSONObject  = JSONReturned.getJSONObject("Paging");
                        // Written on the background thread and read in onPostExecute, which
                        // AsyncTask runs after doInBackground returns.
                        pagingGlobal = jSONToObjectLoader.LoadPagingFromJSON(pagingJSONObject);
                    }
                    else {
                        loadFavouritesExceptionMessage = parentGlobal.getContext().getResources().getString(R.string.getFavourites_Error);
                    }
                }
                else {
                    loadFavouritesExceptionMessage = parentGlobal.getContext().getResources().getString(R.string.getFavourites_Error);
                }
            }
            catch(Exception ex) {
                loadFavouritesExceptionMessage = parentGlobal.getContext().getResources().getString(R.string.getFavourites_Error);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The list's parent is searched for the heading, the empty-state button, the list and
            // the clear-all button.
            View parentView = (View) parentGlobal.getParent();
            if (loadFavouritesExceptionMessage != "") {
                //Display error
                View loadFavouritesErrorView = new View(parentGlobal.getContext());
                String errorKeyword = parentGlobal.getContext().getResources().getString(R.string.error_keyword);
                LayoutInflater inflater = (LayoutInflater)parentGlobal.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                FunctionsAndExtensions.openErrorAlert(loadFavouritesErrorView, errorKeyword, loadFavouritesExceptionMessage, parentGlobal.getContext(), inflater);
                // Example: on page 2, Next sets "3"; if that load fails, the counter goes back to
                // "2", so the next try starts from the page still shown.
                pageNumberGlobal = loadedPageNumberGlobal;
            }
            else {
                // The loaded rows and the page number are committed only here, on success.
                favouriteUsers = loadedUsers;
                loadedPageNumberGlobal = pageNumberGlobal;
                TextView membersFavouritesHeading = (TextView) parentView.findViewById(R.id.membersFavouritesHeading);
                final Button noFavouritesButton = (Button) parentView.findViewById(R.id.noFavouritesButton);
                final ListView favouritesListView = (ListView) parentView.findViewById(R.id.favouritesListView);
                Button clearAllFavouritesButton = (Button) parentView.findViewById(R.id.clearAllFavouritesButton);
                //Only display the "No favourites" button if there are no favourites in the list:
                if (favouriteUsers.isEmpty()) {
                    //Display "None" button and hide the favourites list, and hide the items that
                    //should only be displayed if users have favourites:
                    noFavouritesButton.setVisibility(View.VISIBLE);
                    membersFavouritesHeading.setVisibility(View.GONE);
                    favouritesListView.setVisibility(View.GONE);
                    clearAllFavouritesButton.setVisibility(View.GONE);
                }
                else {
                    noFavouritesButton.setVisibility(View.GONE);
                    membersFavouritesHeading.setVisibility(View.VISIBLE);
                    favouritesListView.setVisibility(View.VISIBLE);
                    clearAllFavouritesButton.setVisibility(View.VISIBLE);
                    //If there is already a footer view, remove it so that the new one replaces it:
                    if (footerViewGlobal != null) {
                        favouritesListView.removeFooterView(footerViewGlobal);
                    }
                    // A fresh footer is inflated on each load, with no root because addFooterView
                    // attaches it.
                    LayoutInflater inflaterFooter = (LayoutInflater)parentGlobal.getContext().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    footerViewGlobal = inflaterFooter.inflate(R.layout.footer_paging, null, false);
                    Button previousButton = (Button) footerViewGlobal.findViewById(R.id.previousButton);
                    Button nextButton = (Button) footerViewGlobal.findViewById(R.id.nextButton);
                    TextView nextPreviousButtonSpacing = (TextView) footerViewGlobal.findViewById(R.id.nextPreviousButtonSpacing);
                    TextView resultsLabel = (TextView) footerViewGlobal.findViewById(R.id.resultsLabel);
                    FunctionsAndExtensions.SetupFooterButtons(pagingGlobal, previousButton, nextButton, nextPreviousButtonSpacing);
                    FunctionsAndExtensions.SetupFooterResultsLabel(resultsLabel, pagingGlobal, parentGlobal.getContext().getResources().getString(R.string.pagingTo_Label), parentGlobal.getContext().getResources().getString(R.string.pagingOf_Label), parentGlobal.getContext().getResources().getString(R.string.pagingFavourites_Label));
                    favouritesListView.setFooterDividersEnabled(false);
                    // Passing false for isSelectable keeps the footer out of item selection and
                    // clicks.
                    favouritesListView.addFooterView(footerViewGlobal, null, false);
                    //When the previous button is clicked, load the page of favourites before it:
                    previousButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            deleteButtonClicked = "False";
                            Integer PageNumberInt = Integer.parseInt(pageNumberGlobal) - 1;
                            pageNumberGlobal = PageNumberInt.toString();
                            new LoadFavourites().execute();
                        }
                    });
                    //When the next button is clicked, load the next page of favourites:
                    nextButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            deleteButtonClicked = "False";
                            Integer PageNumberInt = Integer.parseInt(pageNumberGlobal) + 1;
                            pageNumberGlobal = PageNumberInt.toString();
                            new LoadFavourites().execute();
                        }
                    });
                    // The new adapter gets the loaded list, the new paging data, the page number
                    // and the current footer, so its own later loads can remove this footer. Its
                    // constructor may lower the page number when the page holds one row.
                    CustomFavouriteList favouritesListAdapter = new CustomFavouriteList(parentGlobal.getContext(), favouriteUsers, pagingGlobal, pageNumberGlobal, footerViewGlobal);
                    favouritesListView.setAdapter(favouritesListAdapter);
                    //When a result is clicked, go the profile detail activity screen:
                    favouritesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                            // The footer is removed before leaving. Rows come before the footer,
                            // so the click position indexes favouriteUsers directly.
                            favouritesListView.removeFooterView(footerViewGlobal);
                            User userClicked = favouriteUsers.get(position);
                            Intent intent = new Intent(parentGlobal.getContext(), ProfileDetailActivity.class);
                            intent.putExtra("previousDestination","MembersFavouriteActivity");
                            intent.putExtra("user", userClicked);
                            parentGlobal.getContext().startActivity(intent);
                        }
                    });
                    // After a delete, keeps the first visible child's pixel offset (0 if the list
                    // shows no child) and selects deletedPositionGlobal at that offset. Example:
                    // deleting row 4 selects row 3 at the old offset.
                    if (deleteButtonClicked.equals("True")) {
                        View v = favouritesListView.getChildAt(0);
                        int top = (v == null) ? 0 : v.getTop();
                        favouritesListView.setSelectionFromTop(Integer.parseInt(deletedPositionGlobal), top);
                    }
                }
            }
            // Dismissed after either outcome, since onPreExecute made it non-cancelable.
            if(loadFavouritesProgressDialog.isShowing()) {
                loadFavouritesProgressDialog.dismiss();
            }
        }
    }

    /**
     * Takes the other member's username and the scroll index as its two parameters, posts the
     * removal, and reloads the page only if the removal succeeds.
     */
    private class DeleteFavourite extends AsyncTask<String, Void, Void> {
        private HttpResponse deleteFavouriteResponse;
        private String deleteFavouriteExceptionMessage = "";
        String jsonStr = null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            deleteFavouriteProgressDialog = new ProgressDialog(getContext());
            deleteFavouriteProgressDialog.setMessage(getContext().getResources().getString(R.string.spinner_DeleteFavourite));
            deleteFavouriteProgressDialog.setCancelable(false);
            deleteFavouriteProgressDialog.show();
        }
        @Override
        protected Void doInBackground(String... param) {
            String deleteFavouriteURL = "https://www.datingapp.example/api/favourite/deletefavourite";
            //Get the stored currently logged in username and token:
            SharedPreferences sharedPref = getContext().getApplicationContext().getSharedPreferences("SmooshuData", Context.MODE_PRIVATE);
            String CurrentLoggedInUsername = sharedPref.getString("Username", null);
            String Token = sharedPref.getString("Token", null);
            String AuthorisationString = CurrentLoggedInUsername + ":" + Token;
            String AuthorisationValue = "Basic " + AuthorisationString;
            List<NameValuePair> deleteFavouriteNameValuePairs = new ArrayList<NameValuePair>();
            deleteFavouriteNameValuePairs.add(new BasicNameValuePair("FavouriteSenderUsername", CurrentLoggedInUsername));
            String OtherUsername = param[0];
            // Brings back the clicked row's index, because later getView calls overwrote the
            // field.
            deletedPositionGlobal = param[1];
            deleteFavouriteNameValuePairs.add(new BasicNameValuePair("FavouriteReceiverUsername", OtherUsername));
            ServiceHandler deleteFavouriteServiceHandler = new ServiceHandler();
            // Only the status code decides the outcome; the body is read but not parsed.
            deleteFavouriteResponse = deleteFavouriteServiceHandler.makeServiceCall(deleteFavouriteURL, 2, deleteFavouriteNameValuePairs, AuthorisationValue);
            try {
                int statusCode = deleteFavouriteResponse.getStatusLine().getStatusCode();
                jsonStr = EntityUtils.toString(deleteFavouriteResponse.getEntity());
                if (jsonStr != null) {
                    if (statusCode < 200 || statusCode >= 300) {
                        deleteFavouriteExceptionMessage = getContext().getResources().getString(R.string.deleteFavourite_Error);
                    }
                }
                else {
                    deleteFavouriteExceptionMessage = getContext().getString(R.string.deleteFavourite_Error);
                }
            }
            catch(Exception ex) {
                deleteFavouriteExceptionMessage = getContext().getString(R.string.deleteFavourite_Error);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // On failure the error alert opens and no reload runs, so the list keeps its current
            // rows.
            if (deleteFavouriteExceptionMessage != "") {
                View deleteFavouriteErrorView = new View(getContext());
                String errorKeyword = getContext().getResources().getString(R.string.error_keyword);
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                FunctionsAndExtensions.openErrorAlert(deleteFavouriteErrorView, errorKeyword, deleteFavouriteExceptionMessage, getContext(), inflater);
                if(deleteFavouriteProgressDialog.isShowing()) {
                    deleteFavouriteProgressDialog.dismiss();
                }
            }
            else {
                //The favourite was deleted, so dismiss the progress dialog, and reload the favourites list:
                if(deleteFavouriteProgressDialog.isShowing()) {
                    deleteFavouriteProgressDialog.dismiss();
                }
                // The reload requests pageNumberGlobal, which the constructor lowered when this
                // page held a single row.
                new LoadFavourites().execute();
            }
        }
    }

    /**
     * Caches a row's child views in its tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView username;
        TextView agePlusLocation;
        ImageView profileImage;
        ImageView onlineImage;
    }

}
