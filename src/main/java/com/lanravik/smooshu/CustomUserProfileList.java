package com.lanravik.smooshu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * <h1>CustomUserProfileList</h1>
 *
 * This list adapter shows each user's username, online status, age and
 * location, and profile picture, falling back to a gender-specific
 * placeholder image when the user has no picture.
 *
 */
public class CustomUserProfileList extends ArrayAdapter<User> {

    /**
     * Each row is inflated from listsingle_userprofile, and the adapter serves the given list of
     * users by position.
     */
    public CustomUserProfileList(Context context,
                                 ArrayList<User> users) {
        super(context, R.layout.listsingle_userprofile, users);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        User user = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag
        // Only a fresh row is inflated and has its child views looked up. A recycled row reuses
        // the ViewHolder kept in its tag, so findViewById runs once per row view rather than once
        // per bind.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // With attachToRoot false, the parent only supplies layout params, and the list adds
            // the row itself.
            convertView = inflater.inflate(R.layout.listsingle_userprofile, parent, false);
            viewHolder.username = (TextView) convertView.findViewById(R.id.usernameLabel);
            viewHolder.onlineImage = (ImageView) convertView.findViewById(R.id.onlineImage);
            viewHolder.agePlusLocation = (TextView) convertView.findViewById(R.id.agePlusLocationLabel);
            viewHolder.profileImage = (ImageView) convertView.findViewById(R.id.profileImage);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Populate the data into the template view using the data object
        viewHolder.username.setText(user.username);
        // Only the exact string "True" shows the online icon; any other value hides it. Both
        // branches set visibility because a recycled row may still carry the previous user's
        // state.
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
        // loads the placeholder drawable itself; otherwise the placeholder shows while the URL
        // loads. Picasso is called on every bind, so a recycled image view is retargeted to this
        // user.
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

        // Return the completed view to render on screen
        return convertView;
    }

    // View lookup cache
    private static class ViewHolder {
        /**
         * These are filled once when the row is inflated and reused on every later bind of that
         * row.
         */
        TextView username;
        ImageView onlineImage;
        TextView agePlusLocation;
        ImageView profileImage;
    }
}
