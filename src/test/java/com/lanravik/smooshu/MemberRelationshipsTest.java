/*
 * Drives a member's profile screen and the favourites and blocks lists against the stub, with
 * alice signed in and her relationships created by posting to the stub directly. Lists are read
 * through their adapters: shown() joins the usernames on the rows with the footer's paging label,
 * so one string captures a whole page. Moving between screens follows the started intents, and
 * viaProfile replays leaving a list for a profile and coming back with Up. Confirm popups are
 * answered by clicking OK or Cancel in the newest dialog.
 */
package com.lanravik.smooshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** A member's profile screen, favourites and blocks, against the stub. */
public class MemberRelationshipsTest extends AppTestSupport {

	/**
	 * Eleven members, one more than a page holds, so alice's list spans two pages; PAGE_ONE is the
	 * first ten as shown() writes them.
	 */
	static final String[] OTHERS = {"bob_jones", "carol_white", "david_brown", "emma_green", "frank_hill", "grace_lee",
			"henry_ford", "isla_moore", "jack_king", "kate_wood", "liam_clark"};
	static final String PAGE_ONE = "bob_jones,carol_white,david_brown,emma_green,frank_hill,grace_lee,henry_ford,isla_moore,jack_king,kate_wood,";
	/**
	 * The order here fixes the order of names that buttons() returns.
	 */
	static final int[] BUTTONS = {R.id.userHasBlockedYouButton, R.id.sendMessageButton, R.id.addToFavouritesButton,
			R.id.removeFavouriteButton, R.id.blockUserButton, R.id.unblockUserButton};

	/** Logs alice in and gives her a favourite or block (kind) of each of the 11 others: two pages. */
	String aliceWithAll(String kind) throws Exception {
		logIn("alice_smith", "alicepass1");
		String token = RuntimeEnvironment.getApplication().getSharedPreferences("SmooshuData", Context.MODE_PRIVATE).getString("Token", null);
		// The capitalised kind builds the stub's field names: favourite gives
		// FavouriteSenderUsername, posted to /api/favourite/createfavourite.
		String k = kind.substring(0, 1).toUpperCase() + kind.substring(1);
		for (String other : OTHERS) post("alice_smith", token, "/api/" + kind + "/create" + kind, k + "SenderUsername", "alice_smith", k + "ReceiverUsername", other);
		return token;
	}

	/** The profile buttons showing, by id name. */
	static String buttons(Activity a) {
		StringBuilder b = new StringBuilder();
		for (int id : BUTTONS) if (a.findViewById(id).getVisibility() == View.VISIBLE) b.append(a.getResources().getResourceEntryName(id)).append(' ');
		return b.toString().trim();
	}

	/** Usernames of the rows shown, then the paging label. */
	static String shown(ListView list) {
		StringBuilder b = new StringBuilder();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Footer views sit at the end of the wrapped adapter, so the last getFooterViewsCount
			// positions are footers: with 11 favourites, page one gives ten usernames each
			// followed by a comma, then the label 1 to 10 of 11 favourites.
			boolean row = i < a.getCount() - list.getFooterViewsCount();
			b.append(((TextView) a.getView(i, null, list).findViewById(row ? R.id.usernameLabel : R.id.resultsLabel)).getText()).append(row ? "," : "");
		}
		return b.toString();
	}

	static View footer(ListView list) {
		// The last adapter position is the paging footer; the header and footer wrapper hands back
		// the footer view itself, so clicks on it reach the screen's real buttons.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	static void answer(int buttonId) {
		// Clicks a button of the newest dialog, OK or Cancel of a confirm popup, and idles so any
		// request it starts has answered.
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
		idle();
	}

	static Intent up(Activity a) {
		// Up is delivered as the home menu item, and the intent it starts is returned.
		a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		return nextStarted(a);
	}

	static String target(Intent intent) {
		// Short names begin with a dot, for example .MembersHomeActivity.
		return intent.getComponent().getShortClassName();
	}

	ProfileDetailActivity profileFromHome(int position) {
		HomeActivity home = open(HomeActivity.class);
		shadowOf((ListView) home.findViewById(R.id.userProfilesListView)).performItemClick(position);
		return open(ProfileDetailActivity.class, nextStarted(home));
	}

	/** Taps a list row, opens its profile as the list is left, runs the profile action and goes Up to the list. */
	static <T extends Activity> T viaProfile(ActivityController<T> list, ListView view, int row, int action) {
		// The list is paused and stopped as the profile opens, then gets the Up intent through
		// newIntent and restarts, so the test sees what the list does when it is returned to
		// rather than rebuilt.
		shadowOf(view).performItemClick(row);
		Intent intent = nextStarted(list.get());
		list.pause().stop();
		ProfileDetailActivity profile = open(ProfileDetailActivity.class, intent);
		profile.findViewById(action).performClick();
		idle();
		Intent upIntent = up(profile);
		list.newIntent(upIntent).restart().start().resume();
		idle();
		return list.get();
	}

	@Test
	public void memberProfileShowsTheRelationshipAndChangesIt() throws Exception {
		// bob blocks alice first; the profile at position 1 then shows only the button telling her
		// she is blocked.
		post("bob_jones", token("bob_jones", "bobpass1"), "/api/block/createblock", "BlockSenderUsername", "bob_jones", "BlockReceiverUsername", "alice_smith");
		logIn("alice_smith", "alicepass1");
		assertEquals("userHasBlockedYouButton", buttons(profileFromHome(1)));
		ProfileDetailActivity carol = profileFromHome(2);
		assertEquals("carol_white", ((TextView) carol.findViewById(R.id.profileDetailHeading)).getText().toString());
		assertEquals("sendMessageButton addToFavouritesButton blockUserButton", buttons(carol));
		// Adding and removing a favourite swaps the two favourite buttons in place.
		carol.findViewById(R.id.addToFavouritesButton).performClick();
		idle();
		assertEquals("sendMessageButton removeFavouriteButton blockUserButton", buttons(carol));
		carol.findViewById(R.id.removeFavouriteButton).performClick();
		idle();
		assertEquals("sendMessageButton addToFavouritesButton blockUserButton", buttons(carol));
		ProfileDetailActivity david = profileFromHome(3);
		david.findViewById(R.id.addToFavouritesButton).performClick();
		idle();
		// Reopening the profile reads the relationship from the server, so the favourite persists.
		assertEquals("sendMessageButton removeFavouriteButton blockUserButton", buttons(profileFromHome(3)));
		// A blocked member's profile offers only unblocking.
		david.findViewById(R.id.blockUserButton).performClick();
		idle();
		assertEquals("unblockUserButton", buttons(david));
		david = profileFromHome(3);
		assertEquals("unblockUserButton", buttons(david));
		david.findViewById(R.id.unblockUserButton).performClick();
		idle();
		// Unblocking brings back the add button, so the block had removed the favourite.
		assertEquals("the block removed the favourite", "sendMessageButton addToFavouritesButton blockUserButton", buttons(profileFromHome(3)));
		// Send message passes the username as the otherUsername extra, and Up from that screen
		// leads back to the profile.
		david.findViewById(R.id.sendMessageButton).performClick();
		Intent send = nextStarted(david);
		assertEquals(".MembersSendMessageActivity", target(send));
		assertEquals("david_brown", send.getStringExtra("otherUsername"));
		assertEquals(".ProfileDetailActivity", target(up(open(MembersSendMessageActivity.class, send))));
		shadowOf(david).clickMenuItem(R.id.action_home);
		assertEquals(".MembersHomeActivity", target(nextStarted(david)));
		assertNull(alertMessage());
	}

	@Test
	public void favouritesPageRemoveClearAndStepBackFromProfile() throws Exception {
		aliceWithAll("favourite");
		MembersHomeActivity home = open(MembersHomeActivity.class);
		home.findViewById(R.id.favouritesButton).performClick();
		ActivityController<MembersFavouritesActivity> controller = Robolectric.buildActivity(MembersFavouritesActivity.class, nextStarted(home)).setup();
		idle();
		MembersFavouritesActivity screen = controller.get();
		ListView list = (ListView) screen.findViewById(R.id.favouritesListView);
		// Eleven favourites: ten rows on page one.
		assertEquals(PAGE_ONE + "1 to 10 of 11 favourites", shown(list));
		// Next shows page two, holding only the eleventh.
		footer(list).findViewById(R.id.nextButton).performClick();
		idle();
		assertEquals("liam_clark,11 to 11 of 11 favourites", shown(list));
		// Removing liam_clark from his profile and coming back leaves 10, which fit on page one
		// again.
		viaProfile(controller, list, 0, R.id.removeFavouriteButton);
		assertEquals(PAGE_ONE + "1 to 10 of 10 favourites", shown(list));
		// Cancel leaves the list as it was; OK later removes david_brown, the third row.
		list.getAdapter().getView(2, null, list).findViewById(R.id.favouriteRemove).performClick();
		answer(R.id.btn_Cancel);
		assertEquals(PAGE_ONE + "1 to 10 of 10 favourites", shown(list));
		list.getAdapter().getView(2, null, list).findViewById(R.id.favouriteRemove).performClick();
		assertEquals("Remove this member from your favourites?", alertMessage());
		answer(R.id.btn_OK);
		assertEquals(PAGE_ONE.replace("david_brown,", "") + "1 to 9 of 9 favourites", shown(list));
		// Clearing all shows the empty-state button instead of the list, and a freshly opened
		// screen agrees, so the server was cleared too.
		screen.findViewById(R.id.clearAllFavouritesButton).performClick();
		assertEquals("Are you sure you want to clear all your favourites?", alertMessage());
		answer(R.id.btn_OK);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.noFavouritesButton).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, open(MembersFavouritesActivity.class).findViewById(R.id.noFavouritesButton).getVisibility());
		assertEquals(".MembersHomeActivity", target(up(screen)));
	}

	@Test
	public void blocksPageUnblockClearAndUnblockFromProfile() throws Exception {
		aliceWithAll("block");
		MembersHomeActivity home = open(MembersHomeActivity.class);
		home.findViewById(R.id.blocksButton).performClick();
		ActivityController<MembersBlocksActivity> controller = Robolectric.buildActivity(MembersBlocksActivity.class, nextStarted(home)).setup();
		idle();
		MembersBlocksActivity screen = controller.get();
		ListView list = (ListView) screen.findViewById(R.id.blocksListView);
		assertEquals(PAGE_ONE + "1 to 10 of 11 blocks", shown(list));
		footer(list).findViewById(R.id.nextButton).performClick();
		idle();
		assertEquals("liam_clark,11 to 11 of 11 blocks", shown(list));
		// Unblocking the only row of page two brings back page one with ten.
		list.getAdapter().getView(0, null, list).findViewById(R.id.blockRemove).performClick();
		assertEquals("Unblock this member?", alertMessage());
		answer(R.id.btn_OK);
		assertEquals(PAGE_ONE + "1 to 10 of 10 blocks", shown(list));
		// With the list scrolled so david_brown is the first child, removing him returns the list
		// at the row above, position 1.
		list.setSelection(2);
		idle();
		list.getChildAt(0).findViewById(R.id.blockRemove).performClick();
		answer(R.id.btn_OK);
		assertEquals("the list comes back at the row above the removed one", 1, list.getFirstVisiblePosition());
		assertEquals(PAGE_ONE.replace("david_brown,", "") + "1 to 9 of 9 blocks", shown(list));
		// After david_brown went, row 3 is frank_hill, unblocked here from his profile.
		viaProfile(controller, list, 3, R.id.unblockUserButton);
		assertEquals(PAGE_ONE.replace("david_brown,", "").replace("frank_hill,", "") + "1 to 8 of 8 blocks", shown(list));
		screen.findViewById(R.id.clearAllBlocksButton).performClick();
		answer(R.id.btn_Cancel);
		assertEquals(View.VISIBLE, list.getVisibility());
		screen.findViewById(R.id.clearAllBlocksButton).performClick();
		assertEquals("Are you sure you want to clear all your blocks?", alertMessage());
		answer(R.id.btn_OK);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.noBlocksButton).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, open(MembersBlocksActivity.class).findViewById(R.id.noBlocksButton).getVisibility());
		// The empty-state button leads to the visitors' home.
		screen.findViewById(R.id.noBlocksButton).performClick();
		assertEquals(".HomeActivity", target(nextStarted(screen)));
		assertEquals(".MembersHomeActivity", target(up(screen)));
	}

	/**
	 * Gives alice 12 favourites or blocks (kind). A Next that fails, from the screen's own footer and then from the
	 * footer of the adapter a removal brought, leaves the rows shown tappable and Next still going to page 2.
	 */
	void failedNextKeepsTheRowsAndPage(String kind, Class<? extends Activity> screenClass, int listId, int removeId) throws Exception {
		// Eleven from aliceWithAll plus mia_hall make 12, so page two holds two in round 0; round
		// 1 first removes david_brown from page one, leaving 11 and only mia_hall on page two.
		String token = aliceWithAll(kind);
		String k = kind.substring(0, 1).toUpperCase() + kind.substring(1);
		post("alice_smith", token, "/api/" + kind + "/create" + kind, k + "SenderUsername", "alice_smith", k + "ReceiverUsername", "mia_hall");
		Activity screen = open(screenClass);
		ListView list = (ListView) screen.findViewById(listId);
		String[] pageTwo = {"liam_clark,mia_hall,11 to 12 of 12 ", "mia_hall,11 to 11 of 11 "};
		for (int round = 0; round < 2; round++) {
			if (round == 1) {
				footer(list).findViewById(R.id.previousButton).performClick();
				idle();
				list.getAdapter().getView(2, null, list).findViewById(removeId).performClick();
				answer(R.id.btn_OK);
			}
			View footer = footer(list);
			// This prefix makes the Next call fail; the footer view is kept so the same Next
			// button is tried again once the base is restored.
			System.setProperty("smooshu.api.base", stub.baseUrl() + "/unknown");
			footer.findViewById(R.id.nextButton).performClick();
			idle();
			System.setProperty("smooshu.api.base", stub.baseUrl());
			// The rows of page one still open profiles after the failure: row 0 carries bob_jones
			// as its user extra.
			shadowOf(list).performItemClick(0);
			assertEquals("bob_jones", ((User) nextStarted(screen).getSerializableExtra("user")).username);
			footer.findViewById(R.id.nextButton).performClick();
			idle();
			// The second Next loads page two as if nothing had failed.
			assertEquals(pageTwo[round] + kind + "s", shown(list));
		}
	}

	@Test
	public void aFailedNextKeepsTheShownRowsAndPage() throws Exception {
		failedNextKeepsTheRowsAndPage("favourite", MembersFavouritesActivity.class, R.id.favouritesListView, R.id.favouriteRemove);
		failedNextKeepsTheRowsAndPage("block", MembersBlocksActivity.class, R.id.blocksListView, R.id.blockRemove);
	}

	@Test
	public void profileActionRefusedByServerShowsItsErrorAlert() throws Exception {
		logIn("alice_smith", "alicepass1");
		ProfileDetailActivity carol = profileFromHome(2);
		// Signing out through the stub makes the server refuse the token the screen still holds,
		// so adding the favourite fails, its alert shows and the buttons stay as they were.
		call("/api/account/signout");
		carol.findViewById(R.id.addToFavouritesButton).performClick();
		idle();
		assertEquals("Sorry, this member could not be added to your favourites.", alertMessage());
		assertEquals("sendMessageButton addToFavouritesButton blockUserButton", buttons(carol));
	}

	@Test
	public void favouritesClearRefusedByServerShowsItsErrorAlert() throws Exception {
		String token = aliceWithAll("favourite");
		MembersFavouritesActivity screen = open(MembersFavouritesActivity.class);
		// After the sign out the clear is refused and the list stays shown.
		post("alice_smith", token, "/api/account/signout");
		screen.findViewById(R.id.clearAllFavouritesButton).performClick();
		answer(R.id.btn_OK);
		assertEquals("Sorry, your favourites could not be cleared.", alertMessage());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.favouritesListView).getVisibility());
	}

	@Test
	public void blocksLoadRefusedByServerShowsItsErrorAlert() throws Exception {
		String token = aliceWithAll("block");
		// Signed out before the screen opens, its first load is refused, and the empty-state
		// button stays hidden, so the refusal is not shown as having no blocks.
		post("alice_smith", token, "/api/account/signout");
		MembersBlocksActivity screen = open(MembersBlocksActivity.class);
		assertEquals("Sorry, your blocks could not be loaded.", alertMessage());
		assertEquals(View.GONE, screen.findViewById(R.id.noBlocksButton).getVisibility());
	}
}
