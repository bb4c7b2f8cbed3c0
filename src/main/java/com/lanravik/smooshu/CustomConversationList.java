package com.lanravik.smooshu;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Chat rows for one conversation, where incoming and outgoing messages are told apart by the
 * recipient's name.
 */
public class CustomConversationList extends ArrayAdapter<Messaging> {

    public CustomConversationList (Context context, ArrayList<Messaging> messages) {
        super(context, R.layout.listsingle_conversationmessage, messages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Messaging message = getItem(position);
        ViewHolder viewHolder;

        if (convertView == null) {

            viewHolder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.listsingle_conversationmessage, parent, false);

            viewHolder.messageBodyLabel = (TextView) convertView.findViewById(R.id.messageBodyLabel);
            viewHolder.messageDateLabel = (TextView) convertView.findViewById(R.id.messageDateLabel);
            viewHolder.fakeLeftLabel = (TextView) convertView.findViewById(R.id.fakeLeftLabel);
            viewHolder.fakeRightLabel = (TextView) convertView.findViewById(R.id.fakeRightLabel);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // PROCESS MESSAGEDATE***************************************************************************************************************

        String startMessageDateJSONValue = message.messageDate;
        // Parse and format both use the device's default time zone, so the clock time is shown
        // unchanged: 13:05:00 becomes 1:05:00 PM. Text after the seconds is ignored by parse. On a
        // parse failure the label shows the date text as it came.
        SimpleDateFormat messageDateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            Date parsedMessageDate = messageDateParser.parse(startMessageDateJSONValue);
            SimpleDateFormat messageDateFormatter = new SimpleDateFormat("yyyy-MM-dd h:mm:ss a");
            String finalMessageDateFormattedValue = messageDateFormatter.format(parsedMessageDate);
            viewHolder.messageDateLabel.setText(finalMessageDateFormattedValue);
        }
        catch(ParseException pe){
            viewHolder.messageDateLabel.setText(startMessageDateJSONValue);
        }

        viewHolder.messageBodyLabel.setText(message.messageBody);

        // CHECK WHICH DIRECTION THE MESSAGE IS GOING IN AND SET VARIOUS VISIBILITY SETTINGS AND LABEL COLOURS*******************************************
        SharedPreferences sharedPref = parent.getContext().getSharedPreferences("SmooshuData", Context.MODE_PRIVATE);
        String CurrentLoggedInUsername = sharedPref.getString("Username", null);
        // Usernames are compared case-insensitively. A missing "Username" preference throws a
        // NullPointerException here.
        if (message.messageToUsername.toLowerCase().equals(CurrentLoggedInUsername.toLowerCase())) {
            // Colours for label when a message is coming in from another user
            viewHolder.messageDateLabel.setGravity(Gravity.LEFT);
            // Each branch sets gravity, background and both spacers because a recycled row keeps
            // the settings of the message it last showed.
            viewHolder.messageBodyLabel.setBackgroundResource(R.drawable.inbox_message);
            viewHolder.fakeLeftLabel.setVisibility(View.GONE);
            viewHolder.fakeRightLabel.setVisibility(View.VISIBLE);
        }
        else {
            // Colours for label when a message is being sent from yourself.
            viewHolder.messageDateLabel.setGravity(Gravity.RIGHT);
            viewHolder.messageBodyLabel.setBackgroundResource(R.drawable.outbox_message);
            viewHolder.fakeLeftLabel.setVisibility(View.VISIBLE);
            viewHolder.fakeRightLabel.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches child views so they are looked up only when a row is inflated.
     */
    private static class ViewHolder {
        TextView messageBodyLabel;
        TextView messageDateLabel;
        TextView fakeLeftLabel;
        TextView fakeRightLabel;
    }
}
