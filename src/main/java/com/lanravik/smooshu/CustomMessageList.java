/*
 * Shows each Messaging item as a conversation row with the other member's name, an online marker,
 * the message text, and a profile image or gender placeholder. The row turns red when the
 * signed-in user is the recipient of an unread message. Row views are recycled through a
 * ViewHolder kept in the view's tag.
 */
package com.lanravik.smooshu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CustomMessageList extends ArrayAdapter<Messaging> {

    /**
     * The list passed in backs the rows; the row layout id is the one getView inflates.
     */
    public CustomMessageList(Context context, ArrayList<Messaging> Messages) {
        super(context, R.layout.listsingle_message, Messages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Messaging messaging = getItem(position);
        final ViewHolder viewHolder;

        // A new row inflates and caches its child views once. A recycled row reuses them, so every
        // field below is set again.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.listsingle_message, parent, false);
            viewHolder.username = (TextView) convertView.findViewById(R.id.usernameLabel);
            viewHolder.onlineImage = (ImageView) convertView.findViewById(R.id.onlineImage);
            viewHolder.messageBodyLabel = (TextView) convertView.findViewById(R.id.messageBodyLabel);
            viewHolder.profileImage = (ImageView) convertView.findViewById(R.id.profileImage);
            viewHolder.messageRow = (TableRow) convertView.findViewById(R.id.messageRow);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.username.setText(messaging.otherUsername);
        // Only the exact string "True" shows the marker; the else branch clears the state a
        // recycled row carries over.
        if (messaging.userOnline.equals("True")) {
            viewHolder.onlineImage.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.onlineImage.setVisibility(View.GONE);
        }
        viewHolder.messageBodyLabel.setText(messaging.messageBody);
        //Get the stored currently logged in username:
        SharedPreferences sharedPref = getContext().getSharedPreferences("SmooshuData", Context.MODE_PRIVATE);
        String CurrentLoggedInUsername = sharedPref.getString("Username", null);

        // Red only for unread messages addressed to the signed-in user, with both names lowercased
        // so "Ann" matches "ann". Sent or read messages get the normal selectable background, and
        // every branch sets one because recycled rows keep the last background.
        String messageRead = messaging.messageRead;
        // View.setBackground exists only from API 16 (JELLY_BEAN), so older devices use
        // setBackgroundDrawable; both branches choose the same drawables.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            if (messageRead.equals("False")) {
                //If the current user is the recipient of the unread message, highlight the row in red:
                if(CurrentLoggedInUsername.toLowerCase().equals(messaging.messageToUsername.toLowerCase())) {
                    viewHolder.messageRow.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.list_selectable_red));
                }
                else {
                    viewHolder.messageRow.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.list_selectable));
                }
            }
            else {
                viewHolder.messageRow.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.list_selectable));
            }
        }
        else {
            if (messageRead.equals("False")) {
                //If the current user is the recipient of the unread message, highlight the row in red:
                if(CurrentLoggedInUsername.toLowerCase().equals(messaging.messageToUsername.toLowerCase())) {
                    viewHolder.messageRow.setBackground(getContext().getResources().getDrawable(R.drawable.list_selectable_red));
                }
                else {
                    viewHolder.messageRow.setBackground(getContext().getResources().getDrawable(R.drawable.list_selectable));
                }
            }
            else {
                viewHolder.messageRow.setBackground(getContext().getResources().getDrawable(R.drawable.list_selectable));
            }
        }

        String genderName = messaging.otherUsernameGender;
        String imageURL = messaging.mediumImageName;
        // Any gender other than exactly "Male" gets the female placeholder. An empty image name
        // loads the placeholder itself; otherwise Picasso shows it while the URL loads.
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

        return convertView;
    }

    /**
     * Holds a row's child views, including the TableRow whose background marks unread messages.
     */
    private static class ViewHolder {
        TextView username;
        TextView messageBodyLabel;
        ImageView profileImage;
        ImageView onlineImage;
        TableRow messageRow;
    }

}
