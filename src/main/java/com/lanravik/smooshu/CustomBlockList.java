/*
 * Shows one page of the signed-in user's blocked members as list rows, each with a remove icon.
 * Tapping that icon and confirming runs DeleteBlock, which posts the removal. If it succeeds,
 * LoadBlocks fetches the current page again, rebuilds the paging footer, puts a new
 * CustomBlockList on the list and scrolls back near the removed row. The footer's previous and
 * next buttons step the page number and run LoadBlocks too. The adapter's fields carry the page
 * number, scroll target, delete flag and parent view between getView, the tasks and the button
 * listeners, so no task can start before a row has been bound.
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

public class CustomBlockList extends ArrayAdapter<User> {
    /**
     * Rows that the item-click listener reads by position; a successful load replaces it with the
     * new page.
     */
    private ArrayList<User> blockedUsers = new ArrayList<User>();
    /**
     * Paging data from the server, used to set up the footer buttons and results label; only a
     * successful load replaces it.
     */
    private Paging pagingGlobal;
    /**
     * Page number as a decimal string, sent as PageNumber; the footer buttons add or subtract one
     * before loading.
     */
    private String pageNumberGlobal;
    // The page number as it stood after the last load that succeeded; a failed load goes back to it.
    private String loadedPageNumberGlobal;
    /**
     * Holds "True" or "False"; the scroll after a reload happens only when it is "True". It is set
     * by the remove icon and reset by every row bind and every paging tap.
     */
    private String deleteButtonClicked;
    /**
     * Created in DeleteBlock.onPreExecute and dismissed in its onPostExecute.
     */
    private ProgressDialog deleteBlockProgressDialog;
    /**
     * The parent passed to the latest getView; LoadBlocks takes its context and finds the screen's
     * heading, buttons and list through this view's own parent.
     */
    private ViewGroup parentGlobal;
    /**
     * Row index, as a string, that a reload after a delete scrolls to; getView writes it for every
     * row it binds.
     */
    private String deletedPositionGlobal;
    /**
     * The paging footer now on the list; it is removed before a new one is added, so the list
     * keeps one footer.
     */
    private View footerViewGlobal;

    /**
     * PageNumber must be an integer string, or parseInt throws NumberFormatException.
     */
    public CustomBlockList (Context context, ArrayList<User> blocks, Paging paging, String PageNumber, View footerView) {
        super(context, R.layout.listsingle_block, blocks);
        blockedUsers = blocks;
        pagingGlobal = paging;
        pageNumberGlobal = PageNumber;
        this.footerViewGlobal = footerView;
        Integer pageNumberInteger = Integer.parseInt(PageNumber);
        // A page with only one row loses that row when it is deleted, so the reload targets the
        // page before it. Page 3 with one row gives 2; page 1 with one row stays 1.
        if (blocks.size() == 1 && pageNumberInteger > 1) {
            pageNumberGlobal = Integer.valueOf(pageNumberInteger - 1).toString();
        }
        // Copied after the step back, so a failed load returns to the adjusted page and not the
        // raw argument.
        loadedPageNumberGlobal = pageNumberGlobal;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final User user = getItem(position);
        final ViewHolder viewHolder;

        // Every bind clears the flag, so a scroll is only done if the remove icon was tapped after
        // the last bind.
        deleteButtonClicked = "False";

        // deletedPositionGlobal is the row to scroll back to after a delete: the row above this
        // one, or for row 0 the top row, or the last row of a full page when row 0 is the page's
        // only row and the reload shows the previous page. If page_size were 10, such a row 0
        // gives 9 and row 4 gives 3. The field is shared by every row, so the remove icon passes
        // this row's own copy, deletedPosition.
        Integer deletedPositionInteger = position;
        if (deletedPositionInteger == 0) {
            // getCount counts this adapter's rows, so page_size - 1 is used only when row 0 is the
            // sole row; page_size must parse as an integer.
            deletedPositionInteger = getCount() == 1 ? Integer.parseInt(parent.getContext().getResources().getString(R.string.page_size)) - 1 : 0;
        }
        else {
            deletedPositionInteger = deletedPositionInteger - 1;
        }
        deletedPositionGlobal = deletedPositionInteger.toString();
        final String deletedPosition = deletedPositionGlobal;

        // Recycled row views keep their ViewHolder in the tag, which avoids repeating the
        // findViewById lookups.
        if (convertView == null) {

            viewHolder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.listsingle_block, parent, false);

            viewHolder.username = (TextView) convertView.findViewById(R.id.usernameLabel);
            viewHolder.onlineImage = (ImageView) convertView.findViewById(R.id.onlineImage);
            viewHolder.agePlusLocation = (TextView) convertView.findViewById(R.id.agePlusLocationLabel);
            viewHolder.profileImage = (ImageView) convertView.findViewById(R.id.profileImage);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A recycled view still shows the previous user, so every field is set on each bind.
        viewHolder.username.setText(user.username);

        // userOnline is compared as text: only "True" shows the online icon, and any other value
        // hides it.
        if (user.userOnline.equals("True")) {
            viewHolder.onlineImage.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.onlineImage.setVisibility(View.GONE);
        }

        viewHolder.agePlusLocation.setText(user.agePlusLocation);
        String genderName = user.genderName;
        String imageURL = user.imageName;
        // Any gender other than "Male" gets the female placeholder. An empty imageName loads the
        // placeholder drawable itself, and otherwise the placeholder shows while the URL loads.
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

        // Copied into a final local so the click listeners act on this row's user even after the
        // view is recycled.
        final String OtherUsername = user.username;
        // The remove icon is found on each bind, not kept in the holder, and its listener is
        // replaced each time, so a recycled row always acts for its current user.
        ImageView blockRemove = (ImageView) convertView.findViewById(R.id.blockRemove);
        this.parentGlobal = parent;
        blockRemove.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Set when the dialog opens, even if it is then closed without OK; only OK starts
                // the delete.
                deleteButtonClicked = "True";
                String confirmKeyword = getContext().getResources().getString(R.string.confirm_keyword);
                String confirmDeleteBlock = getContext().getString(R.string.deleteBlock_Message);
                final Dialog dialog = new Dialog(getContext());
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                FunctionsAndExtensions.setupConfirmAlert(dialog, v, confirmKeyword, confirmDeleteBlock, inflater);
                // btn_OK is looked up in the dialog after setupConfirmAlert, so that call must
                // already have given the dialog its content.
                Button btnOK = (Button) dialog.findViewById(R.id.btn_OK);
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the username to remove and this row's own scroll target.
                        new DeleteBlock().execute(OtherUsername, deletedPosition);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        return convertView;
    }

    private static class ViewHolder {
        TextView username;
        ImageView onlineImage;
        TextView agePlusLocation;
        ImageView profileImage;
    }

    /**
     * Removes one block in the background: param[0] is the other user's name and param[1] is the
     * scroll target. A non-empty deleteBlockExceptionMessage tells onPostExecute that the step
     * failed.
     */
    private class DeleteBlock extends AsyncTask<String, Void, Void> {
        private HttpResponse deleteBlockResponse;
        private String deleteBlockExceptionMessage = "";
        String jsonStr = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancelable, so the screen cannot be used until onPostExecute dismisses it.
            deleteBlockProgressDialog = new ProgressDialog(getContext());
            deleteBlockProgressDialog.setMessage(getContext().getResources().getString(R.string.spinner_DeleteBlock));
            deleteBlockProgressDialog.setCancelable(false);
            deleteBlockProgressDialog.show();
        }

        @Override
        protected Void doInBackground(String... param) {
            String deleteBlockURL = "https://www.app.example/api/block/deleteblock";
            // Get the Username and Token via Shared Preferences.
            SharedPreferences sharedPref = getContext().getApplicationContext().getSharedPreferences("SmooshuData", Context.MODE_PRIVATE);
            String CurrentLoggedInUsername = sharedPref.getString("Username", null);
            String Token = sharedPref.getString("Token", null);
            // The header value is "Basic " followed by username:token as plain text, and it goes
            // to makeServiceCall with the form fields.
            String AuthorisationString = CurrentLoggedInUsername + ":" + Token;
            String AuthorisationValue = "Basic " + AuthorisationString;
            List<NameValuePair> deleteBlockNameValuePairs = new ArrayList<NameValuePair>();
            deleteBlockNameValuePairs.add(new BasicNameValuePair("BlockSenderUsername", CurrentLoggedInUsername));
            String OtherUsername = param[0];
            // Written back here because getView may have overwritten the shared field with another
            // row's value since the tap; this restores the tapped row's target before the reload
            // reads it.
            deletedPositionGlobal = param[1];
            deleteBlockNameValuePairs.add(new BasicNameValuePair("BlockReceiverUsername", OtherUsername));
            ServiceHandler deleteBlockServiceHandler = new ServiceHandler();
            deleteBlockResponse = deleteBlockServiceHandler.makeServiceCall(deleteBlockURL, 2, deleteBlockNameValuePairs, AuthorisationValue);
            try {
                // If makeServiceCall returned null, this dereference throws inside the try and is
                // reported as a delete error.
                int statusCode = deleteBlockResponse.getStatusLine().getStatusCode();
                jsonStr = EntityUtils.toString(deleteBlockResponse.getEntity());
                if (jsonStr != null) {
                    // Any status outside 200–299 counts as a failure; the body is read but not
                    // parsed.
                    if (statusCode < 200 || statusCode >= 300) {
                        deleteBlockExceptionMessage = getContext().getResources().getString(R.string.deleteBlock_Error);
                    }
                }
                else {
                    deleteBlockExceptionMessage = getContext().getString(R.string.deleteBlock_Error);
                }
            }
            catch(Exception e) {
                deleteBlockExceptionMessage = getContext().getString(R.string.deleteBlock_Error);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // On failure the list stays as it was, an error alert shows and no reload runs.
            if (deleteBlockExceptionMessage != "") {
                View deleteBlockErrorView = new View(getContext());
                String errorKeyword = getContext().getResources().getString(R.string.error_keyword);
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                FunctionsAndExtensions.openErrorAlert(deleteBlockErrorView, errorKeyword, deleteBlockExceptionMessage, getContext(), inflater);
                if (deleteBlockProgressDialog.isShowing()) {
                    deleteBlockProgressDialog.dismiss();
                }
            }
            else {
                if (deleteBlockProgressDialog.isShowing()) {
                    deleteBlockProgressDialog.dismiss();
                }
                // Reloads pageNumberGlobal, which the constructor already stepped back if the
                // deleted row was the page's only row.
                new LoadBlocks().execute();
            }
        }
    }

    /**
     * Fetches one page of blocks and, if it succeeds, rebuilds the list, footer and adapter. It is
     * run after a delete and by the footer's previous and next buttons.
     */
    private class LoadBlocks extends AsyncTask<Void, Void, Void> {
        private HttpResponse loadBlocksResponse;
        private String loadBlocksExceptionMessage = "";
        String jsonStr = null;
        /**
         * Each run has its own spinner, so a paging tap during a load does not share a dialog with
         * it.
         */
        private ProgressDialog loadBlocksProgressDialog;
        private ArrayList<User> loadedUsers;

        @Override
        protected void onPreExecute() {
            // A fresh list is filled by doInBackground. The current adapter keeps the list it was
            // built with, and only a page that loaded becomes blockedUsers and goes into a new
            // adapter in onPostExecute.
            loadedUsers = new ArrayList<User>();

            super.onPreExecute();

            loadBlocksProgressDialog = new ProgressDialog(getContext());
            loadBlocksProgressDialog.setMessage(getContext().getResources().getString(R.string.spinner_GeneralLoading));
            loadBlocksProgressDialog.setCancelable(false);
            loadBlocksProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String loadBlocksURL = "https://www.app.example/api/block/getblocks";
            // Get the Username and Token via Shared Preferences.
            SharedPreferences sharedPref = parentGlobal.getContext().getApplicationContext().getSharedPreferences("SmooshuData", Context.MODE_PRIVATE);
            String CurrentLoggedInUsername = sharedPref.getString("Username", null);
            String Token = sharedPref.getString("Token", null);
            String AuthorisationString = CurrentLoggedInUsername + ":" + Token;
            String AuthorisationValue = "Basic " + AuthorisationString;
            List<NameValuePair> loadBlocksNameValuePairs = new ArrayList<NameValuePair>();
            loadBlocksNameValuePairs.add(new BasicNameValuePair("BlockSenderUsername", CurrentLoggedInUsername));
            // Both page number and page size are sent as strings; page_size is the same resource
            // getView uses for its scroll target.
            loadBlocksNameValuePairs.add(new BasicNameValuePair("PageNumber", pageNumberGlobal));
            loadBlocksNameValuePairs.add(new BasicNameValuePair("PageSize", parentGlobal.getContext().getResources().getString(R.string.page_size)));
            ServiceHandler loadBlocksServiceHandler = new ServiceHandler();
            loadBlocksResponse = loadBlocksServiceHandler.makeServiceCall(loadBlocksURL, 2, loadBlocksNameValuePairs, AuthorisationValue);
            // A missing "Users" or "Paging" key throws and is reported as a load error.
            // loadedUsers may then hold part of a page, but onPostExecute does not read it on the
            // error path.
            try {
                int statusCode = loadBlocksResponse.getStatusLine().getStatusCode();
                jsonStr = EntityUtils.toString(loadBlocksResponse.getEntity());
                if (jsonStr != null) {
                    if (statusCode >= 200 && statusCode < 300) {
                        JSONObject JSONReturned = new JSONObject(jsonStr);
                        JSONArray Users = JSONReturned.getJSONArray("Users");
                        JSONToObjectLoader jSONToObjectLoader = new JSONToObjectLoader();
                        // Users are added in the order the server returns them, so row positions
                        // match that order.
                        for (int n = 0; n < Users.length(); n++) {
                            User user = jSONToObjectLoader.LoadUserFromJSON(Users.getJSONObject(n));
                            loadedUsers.add(user);
                        }
                        JSONObject pagingJSONObject = JSONReturned.getJSONObject("Paging");
                        // Set only after all users are parsed; on any error before this line the
                        // old paging data stays.
                        pagingGlobal = jSONToObjectLoader.LoadPagingFromJSON(pagingJSONObject);
                    }
                    else {
                        loadBlocksExceptionMessage = parentGlobal.getContext().getResources().getString(R.string.getBlocks_Error);
                    }
                }
                else {
                    loadBlocksExceptionMessage = parentGlobal.getContext().getResources().getString(R.string.getBlocks_Error);
                }
            }
            catch(Exception e) {
                loadBlocksExceptionMessage = parentGlobal.getContext().getResources().getString(R.string.getBlocks_Error);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The view that holds the list, where the heading, no-blocks button, list and
            // clear-all button are looked up.
            View parentView = (View) parentGlobal.getParent();

            if (loadBlocksExceptionMessage != "") {
                View loadBlocksErrorView = new View(parentGlobal.getContext());
                String errorKeyword = parentGlobal.getContext().getResources().getString(R.string.error_keyword);
                LayoutInflater inflater = (LayoutInflater) parentGlobal.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                FunctionsAndExtensions.openErrorAlert(loadBlocksErrorView, errorKeyword, loadBlocksExceptionMessage, parentGlobal.getContext(), inflater);
                // Undoes the step made by a paging button, so the next tap works from the page
                // still shown: on page 2, Next sets 3, the load fails, and it goes back to 2.
                pageNumberGlobal = loadedPageNumberGlobal;
            }
            else {
                blockedUsers = loadedUsers;
                // Marks this page as the one shown, so a later failed load returns here.
                loadedPageNumberGlobal = pageNumberGlobal;
                TextView membersBlocksHeading = (TextView) parentView.findViewById(R.id.membersBlocksHeading);
                Button noBlocksButton = (Button) parentView.findViewById(R.id.noBlocksButton);
                final ListView blocksListView = (ListView) parentView.findViewById(R.id.blocksListView);
                Button clearAllBlocksButton = (Button) parentView.findViewById(R.id.clearAllBlocksButton);

                // An empty page hides the heading, list and clear-all button and shows only the
                // no-blocks button.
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

                    if (footerViewGlobal != null) {
                        blocksListView.removeFooterView(footerViewGlobal);
                    }

                    LayoutInflater layoutInflater = (LayoutInflater) parentGlobal.getContext().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // A fresh footer is built on each load, so the button listeners below always
                    // act on this adapter's page number.
                    footerViewGlobal = layoutInflater.inflate(R.layout.footer_paging, null, false);

                    Button previousButton = (Button) footerViewGlobal.findViewById(R.id.previousButton);
                    Button nextButton = (Button) footerViewGlobal.findViewById(R.id.nextButton);
                    TextView nextPreviousButtonSpacing = (TextView) footerViewGlobal.findViewById(R.id.nextPreviousButtonSpacing);
                    TextView resultsLabel = (TextView) footerViewGlobal.findViewById(R.id.resultsLabel);

                    FunctionsAndExtensions.SetupFooterButtons(pagingGlobal, previousButton, nextButton, nextPreviousButtonSpacing);
                    FunctionsAndExtensions.SetupFooterResultsLabel(resultsLabel, pagingGlobal, parentGlobal.getContext().getResources().getString(R.string.pagingTo_Label), parentGlobal.getContext().getResources().getString(R.string.pagingOf_Label), parentGlobal.getContext().getResources().getString(R.string.pagingBlocks_Label));

                    blocksListView.setFooterDividersEnabled(false);
                    // Added as not selectable, so tapping the footer fires no item click.
                    blocksListView.addFooterView(footerViewGlobal, null, false);

                    previousButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Paging clears the delete flag, so the next reload does not scroll to
                            // an old delete position.
                            deleteButtonClicked = "False";
                            // Example: on page 2, Previous sets "1" and loads page 1.
                            Integer PageNumberInt = Integer.parseInt(pageNumberGlobal) - 1;
                            pageNumberGlobal = PageNumberInt.toString();
                            new LoadBlocks().execute();
                        }
                    });
                    nextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteButtonClicked = "False";
                            Integer PageNumberInt = Integer.parseInt(pageNumberGlobal) + 1;
                            pageNumberGlobal = PageNumberInt.toString();
                            new LoadBlocks().execute();
                        }
                    });

                    // The new adapter runs the same constructor, so it also steps back a page if
                    // this loaded page holds only one row.
                    CustomBlockList blocksListAdapter = new CustomBlockList(parentGlobal.getContext(), blockedUsers, pagingGlobal, pageNumberGlobal, footerViewGlobal);
                    blocksListView.setAdapter(blocksListAdapter);

                    blocksListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
                        {
                            // The footer is removed before the profile screen opens; on success,
                            // the next load adds a new one.
                            blocksListView.removeFooterView(footerViewGlobal);
                            // Rows come before the footer, so position indexes blockedUsers
                            // directly.
                            User userClicked = blockedUsers.get(position);
                            Intent intent = new Intent(parentGlobal.getContext(), ProfileDetailActivity.class);
                            intent.putExtra("previousDestination", "MembersBlockActivity");
                            intent.putExtra("user", userClicked);
                            parentGlobal.getContext().startActivity(intent);
                        }
                    });

                    if (deleteButtonClicked.equals("True")) {
                        View v = blocksListView.getChildAt(0);
                        // Keeps the first visible row's pixel offset, so after a delete the list
                        // opens at the target row with the same offset, or at the top if there are
                        // no children.
                        int top = (v == null) ? 0 : v.getTop();
                        blocksListView.setSelectionFromTop(Integer.parseInt(deletedPositionGlobal), top);
                    }
                }
            }
            // Dismissed on both paths, after any error alert has been opened.
            if (loadBlocksProgressDialog.isShowing()){
                loadBlocksProgressDialog.dismiss();
            }
        }
    }
}
