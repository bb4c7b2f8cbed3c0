/*
 * Exercises the messaging screens end to end under Robolectric against the stub server: the send
 * screen, the paged messages list and a single conversation, switching members with logIn to write
 * as each. Test data is set up either through the app's own send screen with sendThroughApp or
 * straight through the API with call, and results are checked both on screen and by reading stored
 * messages back with allMessages. Screens that must be left and returned to are built with
 * ActivityController, so the test can pause, stop and restart them with the intent an up
 * navigation produces. Refusals are provoked by signing a member out through the API, deleting a
 * profile, or pointing the API base at a bad path or a stopped stub.
 */
package com.lanravik.smooshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Two members writing to each other: send a message, the messages list, a conversation. */
public class MessagingTest extends AppTestSupport {

	/**
	 * The alert a successful send shows; sendThroughApp asserts it, so a failed setup send stops
	 * the test at once.
	 */
	static final String SENT = "Your message has been sent.";

	/** The first page of the stored member's messages as the stub answers it. */
	private static String allMessages() throws Exception {
		// Reads the response body into a String; callers look for message text, or for
		// "\"Messages\":[]" when nothing should be stored.
		return EntityUtils.toString(call("/api/message/getallmessages", "PageNumber", "1", "PageSize", "10").getEntity());
	}

	/** Types the text into the send screen and taps Send; returns the alert shown. */
	private static String send(MembersSendMessageActivity screen, String text) {
		EditText box = (EditText) screen.findViewById(R.id.messageTextbox);
		box.setText(text);
		screen.findViewById(R.id.sendMessageButton).performClick();
		// Returns the alert after idle, so the caller sees the outcome of this send's reply.
		idle();
		return alertMessage();
	}

	/** Sends through the app's send screen, opened with the extras the profile screen gives. */
	private void sendThroughApp(String to, String text) {
		// These extras are the ones a profile passes, so up on this screen leads back to
		// ProfileDetailActivity.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MembersSendMessageActivity.class)
				.putExtra("otherUsername", to).putExtra("previousDestination", "ProfileDetailActivity");
		assertEquals(SENT, send(open(MembersSendMessageActivity.class, intent), text));
	}

	private static void confirm() {
		// Taps btn_OK on the latest dialog and lets the request it starts complete.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_OK).performClick();
		idle();
	}

	private static Intent up(Activity activity) {
		// Calls onOptionsItemSelected directly with the home id, as the action bar's up arrow
		// would, and returns the intent that starts.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		return nextStarted(activity);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int resId(android.graphics.drawable.Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	private static View row(ListView list, int position) {
		// Passing no convertView asks the adapter for a fresh row view at that position, read
		// without scrolling the list.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void sendMessageFromAProfile() throws Exception {
		logIn("alice_smith", "alicepass1");
		HomeActivity home = open(HomeActivity.class);
		ListView profiles = (ListView) home.findViewById(R.id.userProfilesListView);
		// Taps the listing's second entry; the messages sent from there go to bob_jones, whose
		// block later stops them.
		profiles.performItemClick(null, 1, 0);
		ProfileDetailActivity profile = open(ProfileDetailActivity.class, nextStarted(home));
		profile.findViewById(R.id.sendMessageButton).performClick();
		MembersSendMessageActivity screen = open(MembersSendMessageActivity.class, nextStarted(profile));

		assertEquals(SENT, send(screen, "Hi Bob, coffee?"));
		// A successful send empties the box for the next message.
		assertEquals("", ((EditText) screen.findViewById(R.id.messageTextbox)).getText().toString());
		assertEquals(SENT, send(screen, "Saturday?"));
		// The second message is stored, read back as alice through the API.
		assertTrue(allMessages().contains("Saturday?"));

		logIn("bob_jones", "bobpass1");
		// bob blocks alice through the API while her send screen stays open; the next send is
		// refused and her typed text stays in the box.
		call("/api/block/createblock", "BlockSenderUsername", "bob_jones", "BlockReceiverUsername", "alice_smith");
		logIn("alice_smith", "alicepass1");
		assertEquals("You cannot send a message to this member.", send(screen, "Still there?"));
		assertEquals("Still there?", ((EditText) screen.findViewById(R.id.messageTextbox)).getText().toString());

		// Up follows the previousDestination the profile passed.
		assertEquals(ProfileDetailActivity.class.getName(), up(screen).getComponent().getClassName());
	}

	@Test
	public void messagesListPagesRefreshesAndClears() throws Exception {
		logIn("bob_jones", "bobpass1");
		// bob writes once to each of ten members in this order, so with alice's message he has 11
		// conversations at 10 per page: a full first page and one row on page 2.
		for (String other : new String[] {"david_brown", "emma_green", "frank_hill", "grace_lee", "henry_ford",
				"isla_moore", "jack_king", "kate_wood", "liam_clark", "mia_hall"}) {
			call("/api/message/sendmessage", "CurrentUsernameLoggedIn", "bob_jones", "OtherUsername", other, "MessageBody", "Hello");
		}
		logIn("alice_smith", "alicepass1");
		sendThroughApp("bob_jones", "Hi Bob");

		logIn("bob_jones", "bobpass1");
		MembersHomeActivity membersHome = open(MembersHomeActivity.class);
		membersHome.findViewById(R.id.messagesButton).performClick();
		MembersMessagesActivity screen = open(MembersMessagesActivity.class, nextStarted(membersHome));
		ListView list = (ListView) screen.findViewById(R.id.messagesListView);

		assertEquals(11, list.getCount()); // 10 rows and the paging footer
		View alice = row(list, 0);
		assertEquals("alice_smith", text(alice, R.id.usernameLabel));
		assertEquals("Hi Bob", text(alice, R.id.messageBodyLabel));
		// alice's row, whose last message came to bob, gets the red background; mia_hall's, where
		// bob wrote last, gets the plain one and her female placeholder.
		assertEquals(R.drawable.list_selectable_red, resId(alice.findViewById(R.id.messageRow).getBackground()));
		View mia = row(list, 1);
		assertEquals("mia_hall", text(mia, R.id.usernameLabel));
		assertEquals(R.drawable.list_selectable, resId(mia.findViewById(R.id.messageRow).getBackground()));
		assertEquals(R.drawable.placeholderfemale, resId(((ImageView) mia.findViewById(R.id.profileImage)).getDrawable()));
		// The footer sits after the ten rows at position 10; on page 1 Previous is hidden.
		View footer = row(list, 10);
		assertEquals("1 to 10 of 11 messages", text(footer, R.id.resultsLabel));
		assertEquals(View.GONE, footer.findViewById(R.id.previousButton).getVisibility());

		// carol writes meanwhile; pull to refresh shows her first, then Next shows page 2
		logIn("carol_white", "carolpass1");
		// carol's message arrives while the list is on screen, so only a refresh can show it.
		call("/api/message/sendmessage", "CurrentUsernameLoggedIn", "carol_white", "OtherUsername", "bob_jones", "MessageBody", "Hey");
		logIn("bob_jones", "bobpass1");
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(R.id.swipe);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
		// Runs the main looper's tasks due within the next second so the refresh's reply is shown.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("carol_white", text(row(list, 0), R.id.usernameLabel));
		// carol's conversation makes 12, so page 2 holds the last 2, emma_green then david_brown
		// as the oldest, with the footer at position 2.
		row(list, 10).findViewById(R.id.nextButton).performClick();
		idle();
		assertEquals("11 to 12 of 12 messages", text(row(list, 2), R.id.resultsLabel));
		assertEquals("emma_green", text(row(list, 0), R.id.usernameLabel));

		// Tapping a row starts the conversation with that row's Messaging object as the
		// "messaging" extra.
		list.performItemClick(null, 1, 0);
		Messaging tapped = (Messaging) nextStarted(screen).getSerializableExtra("messaging");
		assertEquals("david_brown", tapped.otherUsername);

		// Cancel leaves everything as it was; confirming clears on the server, hides the list and
		// shows noMessagesButton.
		screen.findViewById(R.id.clearAllMessagesButton).performClick();
		assertEquals("Are you sure you want to clear all your messages?", alertMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_Cancel).performClick(); // changed their mind
		assertEquals(View.VISIBLE, list.getVisibility());
		screen.findViewById(R.id.clearAllMessagesButton).performClick();
		confirm();
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.noMessagesButton).getVisibility());
		assertTrue(allMessages().contains("\"Messages\":[]"));
	}

	@Test
	public void conversationMarksReadClearsAndLeadsOn() throws Exception {
		logIn("alice_smith", "alicepass1");
		sendThroughApp("bob_jones", "Hi Bob");
		sendThroughApp("bob_jones", "Are you free?");
		logIn("carol_white", "carolpass1");
		sendThroughApp("bob_jones", "Hello from Carol");
		logIn("bob_jones", "bobpass1");
		sendThroughApp("alice_smith", "Yes I am");

		// Controllers are kept for home, messages and conversation so each can be stopped when the
		// next opens and restarted on the way back, as a back stack would.
		ActivityController<MembersHomeActivity> homeController = Robolectric.buildActivity(MembersHomeActivity.class).setup();
		idle();
		MembersHomeActivity membersHome = homeController.get();
		TextView badge = (TextView) membersHome.findViewById(R.id.newMessagesNotification);
		// Unread for bob: two from alice and one from carol; his reply to alice makes her
		// conversation the newest row.
		assertEquals("3", badge.getText().toString());
		membersHome.findViewById(R.id.messagesButton).performClick();
		ActivityController<MembersMessagesActivity> messagesController =
				Robolectric.buildActivity(MembersMessagesActivity.class, nextStarted(membersHome)).setup();
		idle();
		// Stopping the screen left behind follows the lifecycle of real navigation before the next
		// screen is used.
		homeController.pause().stop();
		MembersMessagesActivity messages = messagesController.get();
		ListView list = (ListView) messages.findViewById(R.id.messagesListView);
		assertEquals("alice_smith", text(row(list, 0), R.id.usernameLabel));
		list.performItemClick(null, 0, 0);
		ActivityController<MembersConversationActivity> conversationController =
				Robolectric.buildActivity(MembersConversationActivity.class, nextStarted(messages)).setup();
		idle();
		messagesController.pause().stop();
		MembersConversationActivity conversation = conversationController.get();

		assertEquals("alice_smith", ((TextView) conversation.findViewById(R.id.membersConversationHeading)).getText().toString());
		ListView rows = (ListView) conversation.findViewById(R.id.conversationListView);
		// Oldest first: alice's two messages drawn as inbox bubbles, bob's reply as an outbox
		// bubble.
		String[] bodies = {"Hi Bob", "Are you free?", "Yes I am"};
		int[] styles = {R.drawable.inbox_message, R.drawable.inbox_message, R.drawable.outbox_message};
		assertEquals(3, rows.getCount());
		for (int i = 0; i < 3; i++) {
			View row = row(rows, i);
			assertEquals(bodies[i], text(row, R.id.messageBodyLabel));
			assertEquals(styles[i], resId(row.findViewById(R.id.messageBodyLabel).getBackground()));
			// Only the date's shape is checked: year-month-day, an hour, minutes and seconds, and
			// a trailing word.
			assertTrue(text(row, R.id.messageDateLabel).matches("\\d{4}-\\d\\d-\\d\\d \\d+:\\d\\d:\\d\\d \\S+"));
		}

		// Both the profile image and View profile start a screen with alice's User; the one from
		// View profile must also carry her age, 25.
		conversation.findViewById(R.id.profileImage).performClick();
		idle();
		assertEquals("alice_smith", ((User) nextStarted(conversation).getSerializableExtra("user")).username);
		conversation.findViewById(R.id.viewProfileButton).performClick();
		idle();
		User fetched = (User) nextStarted(conversation).getSerializableExtra("user");
		assertEquals("alice_smith", fetched.username);
		assertEquals(25, fetched.age);
		// New message opens the send screen addressed to the other member of this conversation.
		conversation.findViewById(R.id.conversationNewMessageButton).performClick();
		Intent newMessage = nextStarted(conversation);
		assertEquals(MembersSendMessageActivity.class.getName(), newMessage.getComponent().getClassName());
		assertEquals("alice_smith", newMessage.getStringExtra("otherUsername"));

		// Clearing hides the rows as INVISIBLE rather than GONE; going up then restarts the
		// messages screen, which now holds only carol's row and the footer.
		conversation.findViewById(R.id.clearConversationButton).performClick();
		assertEquals("Are you sure you want to clear this conversation?", alertMessage());
		confirm();
		assertEquals(View.INVISIBLE, rows.getVisibility());
		Intent upToMessages = up(conversation);
		conversationController.pause().stop();
		messagesController.newIntent(upToMessages).restart().resume();
		idle();
		assertEquals(2, list.getCount());
		assertEquals("carol_white", text(row(list, 0), R.id.usernameLabel));

		Intent upToHome = up(messages);
		assertEquals(MembersHomeActivity.class.getName(), upToHome.getComponent().getClassName());
		messagesController.pause().stop();
		// Back on home the badge counts only carol's message, since alice's were opened and then
		// cleared.
		homeController.newIntent(upToHome).restart().resume();
		idle();
		assertEquals("1", badge.getText().toString());
	}

	@Test
	public void sendScreenRejectsAnEmptyMessage() throws Exception {
		logIn("alice_smith", "alicepass1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MembersSendMessageActivity.class)
				.putExtra("otherUsername", "bob_jones").putExtra("previousDestination", "MembersConversationActivity");
		MembersSendMessageActivity screen = open(MembersSendMessageActivity.class, intent);
		// Text of spaces only is rejected before anything reaches the server; up follows
		// previousDestination to the conversation.
		assertEquals("Please enter a message.", send(screen, "   "));
		assertTrue(allMessages().contains("\"Messages\":[]"));
		assertEquals(MembersConversationActivity.class.getName(), up(screen).getComponent().getClassName());
	}

	@Test
	public void sendScreenShowsTheServersRefusal() throws Exception {
		logIn("alice_smith", "alicepass1");
		call("/api/account/signout", "Username", "alice_smith"); // signed out elsewhere: the stored token is stale
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MembersSendMessageActivity.class)
				.putExtra("otherUsername", "bob_jones");
		assertEquals("Sorry, your message could not be sent.", send(open(MembersSendMessageActivity.class, intent), "Hi"));
	}

	@Test
	public void sendScreenClosedWhileSendingShowsNothingAndTheMessageGoes() throws Exception {
		logIn("alice_smith", "alicepass1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MembersSendMessageActivity.class)
				.putExtra("otherUsername", "bob_jones");
		ActivityController<MembersSendMessageActivity> controller = Robolectric.buildActivity(MembersSendMessageActivity.class, intent).setup();
		MembersSendMessageActivity screen = focused(controller.get());
		((EditText) screen.findViewById(R.id.messageTextbox)).setText("Bye");
		screen.findViewById(R.id.sendMessageButton).performClick(); // the reply waits on the main looper
		// finish and destroy come before idle, so the reply reaches a destroyed screen: no alert
		// may show, yet the server still stores the message.
		screen.finish();
		controller.pause().stop().destroy();
		idle();
		assertNull(alertMessage());
		assertTrue(allMessages().contains("Bye"));
	}

	@Test
	public void messagesReloadsThatFailOrOverlapKeepTheRowsShown() throws Exception {
		logIn("alice_smith", "alicepass1");
		sendThroughApp("bob_jones", "Hi Bob");
		logIn("bob_jones", "bobpass1");
		ActivityController<MembersMessagesActivity> controller = Robolectric.buildActivity(MembersMessagesActivity.class).setup();
		idle();
		ListView list = (ListView) controller.get().findViewById(R.id.messagesListView);
		// The bad base path makes the reload on resume fail; the error shows, but the rows already
		// loaded stay tappable, as the next tap proves.
		System.setProperty("smooshu.api.base", stub.baseUrl() + "/unknown");
		controller.pause().resume();
		idle();
		assertEquals("Sorry, your messages could not be loaded.", alertMessage());
		System.setProperty("smooshu.api.base", stub.baseUrl());
		list.performItemClick(null, 0, 0);
		assertEquals("alice_smith", ((Messaging) nextStarted(controller.get()).getSerializableExtra("messaging")).otherUsername);

		// left during a load and back again: two loads run at once
		List<Runnable> fetches = new ArrayList<Runnable>();
		// overrideExecutor holds each load's body in fetches, so both are queued before either
		// runs; running them in turn and idling must leave one set of rows, not two.
		ShadowPausedAsyncTask.overrideExecutor(fetches::add);
		controller.pause().resume().pause().resume();
		for (Runnable fetch : fetches) {
			fetch.run();
		}
		idle();
		assertEquals(2, list.getCount()); // alice's row and the paging footer
	}

	@Test
	public void messagesScreenShowsTheServersRefusals() throws Exception {
		logIn("alice_smith", "alicepass1");
		sendThroughApp("bob_jones", "Hi Bob");
		MembersMessagesActivity screen = open(MembersMessagesActivity.class);
		// After sign-out, clearing and then reopening each show their own failure alert.
		call("/api/account/signout", "Username", "alice_smith");
		screen.findViewById(R.id.clearAllMessagesButton).performClick();
		confirm();
		assertEquals("Sorry, your messages could not be cleared.", alertMessage());
		open(MembersMessagesActivity.class);
		assertEquals("Sorry, your messages could not be loaded.", alertMessage());
	}

	@Test
	public void conversationScreenShowsTheServersRefusals() throws Exception {
		logIn("alice_smith", "alicepass1");
		sendThroughApp("bob_jones", "Hi Bob");
		logIn("bob_jones", "bobpass1");
		MembersMessagesActivity messages = open(MembersMessagesActivity.class);
		((ListView) messages.findViewById(R.id.messagesListView)).performItemClick(null, 0, 0);
		Intent opening = nextStarted(messages);
		MembersConversationActivity conversation = open(MembersConversationActivity.class, opening);

		// alice's profile is deleted so View profile fails; bob is then signed out so clear and
		// reload fail; finally, with the stub stopped, the profile load fails again.
		logIn("alice_smith", "alicepass1");
		call("/api/account/deleteprofile", "Username", "alice_smith");
		logIn("bob_jones", "bobpass1");
		conversation.findViewById(R.id.viewProfileButton).performClick();
		idle();
		assertEquals("Sorry, the profile could not be loaded.", alertMessage());

		call("/api/account/signout", "Username", "bob_jones");
		conversation.findViewById(R.id.clearConversationButton).performClick();
		confirm();
		assertEquals("Sorry, this conversation could not be cleared.", alertMessage());
		open(MembersConversationActivity.class, opening);
		assertEquals("Sorry, this conversation could not be loaded.", alertMessage());
		pointAtAStoppedStub();
		conversation.findViewById(R.id.viewProfileButton).performClick();
		idle();
		assertEquals("Sorry, the profile could not be loaded.", alertMessage());
	}
}
