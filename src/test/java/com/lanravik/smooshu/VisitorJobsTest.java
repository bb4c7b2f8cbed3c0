/*
 * Drives the app's visitor screens under Robolectric against the HTTP service at stub.baseUrl(),
 * asserting on the text and visibility of views rather than on internal state. Each test opens an
 * activity, acts on its views or menu, calls idle(), then reads rows, the paging footer, alerts or
 * the intent the screen started. The helpers flatten views into strings, such as a row as
 * username|age and country|online or a footer with < and > for the buttons that show, so one
 * assertEquals checks several fields at once. The sending tests read stub.outbox by index, so they
 * need it empty when the test starts. Two tests point the system property smooshu.api.base at a
 * path that answers every call with an error.
 */
package com.lanravik.smooshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What a visitor (not logged in) does: browse, search, view a profile, contact us, report abuse. */
public class VisitorJobsTest extends AppTestSupport {

	@Test
	public void browseShowsRowsPagesRefreshesAndOpensTheMenuScreens() throws Exception {
		HomeActivity home = open(HomeActivity.class);
		ListView list = (ListView) home.findViewById(R.id.userProfilesListView);
		assertEquals("alice_smith|25, United Kingdom|online", row(list, 0));
		assertEquals("bob_jones|31, United States|", row(list, 1));
		// Twelve profiles at ten a page: the first page holds rows 1 to 10 and shows only the Next
		// button, so the footer has > but no <.
		assertEquals("1 to 10 of 12 profiles >", footer(list));

		footer(list, R.id.nextButton).performClick();
		idle();
		// Page two holds the last two of the twelve, so Previous shows and Next does not.
		assertEquals("kate_wood|47, Canada|", row(list, 0));
		assertEquals("liam_clark|18, Australia|", row(list, 1));
		assertEquals("< 11 to 12 of 12 profiles", footer(list));

		footer(list, R.id.previousButton).performClick();
		idle();
		assertEquals("1 to 10 of 12 profiles >", footer(list));

		// bob_jones logs in elsewhere; pulling to refresh shows him online.
		token("bob_jones", "bobpass1");
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) home.findViewById(R.id.swipe);
		// The test fires the refresh listener without a touch gesture by reading
		// SwipeRefreshLayout's private mListener field through reflection and calling onRefresh on
		// it directly.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		// Runs the main-looper tasks that fall due within the next second of Robolectric's clock,
		// then idle() finishes the rest before the row is checked.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		idle();
		assertEquals("bob_jones|31, United States|online", row(list, 1));

		// items and screens are parallel arrays: the menu item at index i must start the activity
		// at screens[i], and clickMenuItem must report that the menu handled it.
		int[] items = {R.id.action_login, R.id.action_register, R.id.action_search, R.id.action_reportabuse, R.id.action_contactus};
		Class<?>[] screens = {LoginActivity.class, RegisterActivity.class, SearchActivity.class, ReportAbuseActivity.class, ContactUsActivity.class};
		for (int i = 0; i < items.length; i++) {
			assertTrue(shadowOf(home).clickMenuItem(items[i]));
			assertEquals(screens[i].getName(), nextStarted(home).getComponent().getClassName());
		}
	}

	@Test
	public void searchListsOnlyMatchingMembersAndPagingKeepsTheFilters() throws Exception {
		HomeActivity home = open(HomeActivity.class);
		shadowOf(home).clickMenuItem(R.id.action_search);
		SearchActivity search = open(SearchActivity.class, nextStarted(home));
		Spinner countries = (Spinner) search.findViewById(R.id.countrySpinner);
		// The spinner has seven entries with Ireland at position 4, and the later selections by
		// position rely on that.
		assertEquals(7, countries.getCount());
		assertEquals("Ireland", countries.getItemAtPosition(4));

		((RadioGroup) search.findViewById(R.id.genderRadioSex)).check(R.id.genderRadioFemale);
		// The minimum-age spinner counts up from 18, so position k means age 18 + k (2 gives 20).
		// The maximum-age spinner counts down from 99, so position k means 99 − k (40 gives 59, 33
		// gives 66, 69 gives 30).
		select(search, R.id.minimumageSpinner, 2); // 20
		select(search, R.id.maximumageSpinner, 40); // 59
		ListView list = listOf(runSearch(search));
		assertEquals("alice_smith carol_white grace_lee kate_wood", usernames(list));
		assertEquals("1 to 4 of 4 profiles", footer(list));

		((RadioGroup) search.findViewById(R.id.genderRadioSex)).clearCheck();
		// Position 0 on both age spinners means 18 and 99, the widest range, so only country and
		// sexuality narrow the next search.
		select(search, R.id.minimumageSpinner, 0);
		select(search, R.id.maximumageSpinner, 0);
		select(search, R.id.countrySpinner, 4); // Ireland
		select(search, R.id.sexualitySpinner, 4); // Bisexual
		assertEquals("henry_ford", usernames(listOf(runSearch(search))));

		select(search, R.id.countrySpinner, 0);
		select(search, R.id.sexualitySpinner, 0);
		select(search, R.id.maximumageSpinner, 33); // 66: all but isla_moore
		list = listOf(runSearch(search));
		// Eleven matches at ten a page. Page two must hold only the eleventh, which shows that
		// Next keeps the age filter instead of listing all twelve.
		assertEquals("1 to 10 of 11 profiles >", footer(list));
		footer(list, R.id.nextButton).performClick();
		idle();
		assertEquals("liam_clark", usernames(list));
		assertEquals("< 11 to 11 of 11 profiles", footer(list));

		select(search, R.id.maximumageSpinner, 0);
		select(search, R.id.countrySpinner, 3); // France
		select(search, R.id.sexualitySpinner, 3); // Lesbian: only the hidden mia_hall
		HomeActivity none = runSearch(search);
		View noProfiles = none.findViewById(R.id.noUserProfilesButton);
		// With no match, the list is hidden and the no-profiles button shows. That button leads
		// back to the search screen.
		assertEquals(View.VISIBLE, noProfiles.getVisibility());
		assertEquals(View.GONE, listOf(none).getVisibility());
		noProfiles.performClick();
		assertEquals(SearchActivity.class.getName(), nextStarted(none).getComponent().getClassName());
	}

	@Test
	public void aTappedRowShowsThatMembersProfile() throws Exception {
		HomeActivity home = open(HomeActivity.class);
		ListView list = listOf(home);
		// Row positions follow the first page's order, so position 0 is alice_smith and position 1
		// is bob_jones.
		shadowOf(list).performItemClick(0);
		ProfileDetailActivity alice = open(ProfileDetailActivity.class, nextStarted(home));
		// details() joins the heading, age, gender, sexuality, country, about-me and online texts
		// with single spaces.
		assertEquals("alice_smith 25 Female Straight United Kingdom I love hiking and old films. User is online", details(alice));
		assertEquals(View.VISIBLE, alice.findViewById(R.id.onlineImage).getVisibility());

		shadowOf(list).performItemClick(1);
		ProfileDetailActivity bob = open(ProfileDetailActivity.class, nextStarted(home));
		assertEquals("bob_jones 31 Male Straight United States Coffee, code and cycling. User is offline", details(bob));
		// bob_jones has no photo, so the medium male placeholder shows here, and the enlarge
		// dialog shows the large one.
		assertEquals(R.drawable.placeholdermalemedium, resId((ImageView) bob.findViewById(R.id.profileImage)));
		bob.findViewById(R.id.clickToEnlargeButton).performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		assertEquals(R.drawable.placeholdermalelarge, resId((ImageView) popup.findViewById(R.id.largeProfileImage)));
		popup.findViewById(R.id.closeButton).performClick();

		// Both visitor buttons on a profile lead away from it, one to log in and one to register.
		bob.findViewById(R.id.clickToLoginButton).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(bob).getComponent().getClassName());
		bob.findViewById(R.id.registerToMessageButton).performClick();
		assertEquals(RegisterActivity.class.getName(), nextStarted(bob).getComponent().getClassName());
	}

	@Test
	public void contactUsSendsEachEnquiryAndClearsTheForm() throws Exception {
		ContactUsActivity contact = fromHomeMenu(R.id.action_contactus, ContactUsActivity.class);
		// Two enquiries in a row check that the form is cleared and still usable after each send.
		sendsEachAndClears(contact, R.id.contactusEnquiryTextbox, R.id.contactusButton, "Thank you, your enquiry has been sent.",
				new String[][] {{"pat@example.org", "Where is the FAQ?"}, {"sam@example.net", "Please add a dark theme."}});
	}

	@Test
	public void reportAbuseSendsEachReportAndClearsTheForm() throws Exception {
		ReportAbuseActivity report = fromHomeMenu(R.id.action_reportabuse, ReportAbuseActivity.class);
		// The report body starts with a template. The first report appends to it and the second
		// replaces it, and each must reach the outbox intact.
		String template = ((EditText) report.findViewById(R.id.abusebodyTextbox)).getText().toString();
		assertEquals("Username being reported:\n\nReason:\n", template);
		sendsEachAndClears(report, R.id.abusebodyTextbox, R.id.reportabuseButton, "Thank you, your report has been sent.",
				new String[][] {{"pat@example.org", template + "jack_king, rude messages"}, {"sam@example.net", "frank_hill is a fake profile"}});
	}

	@Test
	public void searchAgeRangeAlerts() throws Exception {
		SearchActivity search = open(SearchActivity.class);
		// Choosing a maximum of 30 and then a minimum of 40 breaks min ≤ max, so the minimum
		// spinner is put back to 18. The reverse order puts the maximum spinner back to 99, and
		// each alert names the spinner that was just changed.
		select(search, R.id.maximumageSpinner, 69); // 30
		select(search, R.id.minimumageSpinner, 22); // 40
		assertEquals("The minimum age cannot be more than the maximum age.", alertMessage());
		assertEquals("18", ((Spinner) search.findViewById(R.id.minimumageSpinner)).getSelectedItem());
		select(search, R.id.maximumageSpinner, 0);
		select(search, R.id.minimumageSpinner, 22); // 40
		select(search, R.id.maximumageSpinner, 69); // 30
		assertEquals("The maximum age cannot be less than the minimum age.", alertMessage());
		assertEquals("99", ((Spinner) search.findViewById(R.id.maximumageSpinner)).getSelectedItem());
	}

	@Test
	public void contactUsFormAlerts() throws Exception {
		assertEquals("Please enter your email address.|Please enter a valid email address.|Please enter your enquiry.",
				formAlerts(open(ContactUsActivity.class), R.id.contactusEnquiryTextbox, R.id.contactusButton));
	}

	@Test
	public void reportAbuseFormAlerts() throws Exception {
		assertEquals("Please enter your email address.|Please enter a valid email address.|Please describe the abuse you are reporting.",
				formAlerts(open(ReportAbuseActivity.class), R.id.abusebodyTextbox, R.id.reportabuseButton));
	}

	@Test
	public void theServersErrorAnswerShowsEachScreensErrorAlert() throws Exception {
		System.setProperty("smooshu.api.base", stub.baseUrl() + "/unknown"); // every call gets the stub's 404 answer
		open(HomeActivity.class);
		assertEquals("Sorry, the profiles could not be loaded.", alertMessage());
		open(SearchActivity.class);
		assertEquals("Sorry, the list of countries could not be loaded.", alertMessage());
		ContactUsActivity contact = open(ContactUsActivity.class);
		((EditText) contact.findViewById(R.id.emailTextbox)).setText("pat@example.org");
		((EditText) contact.findViewById(R.id.contactusEnquiryTextbox)).setText("Hello");
		contact.findViewById(R.id.contactusButton).performClick();
		idle();
		assertEquals("Sorry, your enquiry could not be sent.", alertMessage());
		ReportAbuseActivity report = open(ReportAbuseActivity.class);
		((EditText) report.findViewById(R.id.emailTextbox)).setText("pat@example.org");
		// Only the email is set here. The report body still holds its non-blank template, so the
		// form checks pass and the request reaches the server.
		report.findViewById(R.id.reportabuseButton).performClick();
		idle();
		assertEquals("Sorry, your report could not be sent.", alertMessage());
		// A failed send must add nothing to stub.outbox.
		assertEquals(0, stub.outbox.size());
	}

	@Test
	public void screensStayUsableAfterAFailedLoad() throws Exception {
		HomeActivity home = open(HomeActivity.class);
		System.setProperty("smooshu.api.base", stub.baseUrl() + "/unknown");
		// The base is switched after the first page has loaded, so only the Next request fails and
		// the first page stays on screen.
		footer(listOf(home), R.id.nextButton).performClick();
		idle();
		assertEquals("Sorry, the profiles could not be loaded.", alertMessage());
		SearchActivity search = open(SearchActivity.class);
		assertEquals("Sorry, the list of countries could not be loaded.", alertMessage());
		System.setProperty("smooshu.api.base", stub.baseUrl());
		shadowOf(listOf(home)).performItemClick(1); // a row of the page still shown
		assertEquals("bob_jones", ((User) nextStarted(home).getSerializableExtra("user")).username);
		// The country list failed to load, but the search screen still starts a search, sending an
		// empty countryName.
		search.findViewById(R.id.searchButton).performClick(); // no countries to choose from: any country
		assertEquals("", ((Search) nextStarted(search).getSerializableExtra("search")).countryName);
	}

	// ---- helpers

	private <T extends Activity> T fromHomeMenu(int item, Class<T> screen) {
		// Opens home, clicks the menu item and opens whatever activity its intent started, typed
		// as the requested class.
		HomeActivity home = open(HomeActivity.class);
		shadowOf(home).clickMenuItem(item);
		return open(screen, nextStarted(home));
	}

	/** Sends each email and text from the form: each shows the success alert, clears the form and reaches the outbox. */
	private void sendsEachAndClears(Activity screen, int bodyId, int buttonId, String success, String[][] sent) {
		EditText email = (EditText) screen.findViewById(R.id.emailTextbox);
		EditText body = (EditText) screen.findViewById(bodyId);
		// Outbox entry i is compared with send i, so the outbox must be empty before the first
		// send.
		for (int i = 0; i < sent.length; i++) {
			email.setText(sent[i][0]);
			body.setText(sent[i][1]);
			screen.findViewById(buttonId).performClick();
			idle();
			assertEquals(success, alertMessage());
			// Joining both fields gives "" only when both are empty.
			assertEquals("", email.getText().toString() + body.getText());
			assertEquals(i + 1, stub.outbox.size());
			assertTrue(stub.outbox.get(i).contains(sent[i][0]) && stub.outbox.get(i).contains(sent[i][1]));
		}
	}

	/** Sends with no email, a bad email, then a good email and a blank body; returns the alerts joined by "|". */
	private static String formAlerts(Activity screen, int bodyId, int buttonId) {
		// Each try breaks one rule while the earlier ones pass: an empty email, an email with no
		// top-level domain, then a whitespace-only body. That gives one alert each, in this order.
		String[][] tries = {{"", "Some text"}, {"pat@example", "Some text"}, {"pat@example.org", "  "}};
		StringBuilder alerts = new StringBuilder();
		for (String[] t : tries) {
			((EditText) screen.findViewById(R.id.emailTextbox)).setText(t[0]);
			((EditText) screen.findViewById(bodyId)).setText(t[1]);
			screen.findViewById(buttonId).performClick();
			idle();
			alerts.append(alerts.length() > 0 ? "|" : "").append(alertMessage());
		}
		return alerts.toString();
	}

	private static void select(Activity screen, int spinnerId, int position) {
		((Spinner) screen.findViewById(spinnerId)).setSelection(position);
		// idle() runs after setSelection so that any work the selection triggers, such as an age
		// alert, has finished before the caller checks.
		idle();
	}

	private static HomeActivity runSearch(SearchActivity search) {
		search.findViewById(R.id.searchButton).performClick();
		// The search screen starts HomeActivity with the search in its intent, and the returned
		// activity is built from that intent.
		return open(HomeActivity.class, nextStarted(search));
	}

	private static ListView listOf(Activity home) {
		return (ListView) home.findViewById(R.id.userProfilesListView);
	}

	private static String row(ListView list, int position) {
		// getView with a null convertView inflates a fresh row, so the text comes from the
		// adapter's data for that position.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.usernameLabel)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.agePlusLocationLabel)).getText() + "|"
				+ (row.findViewById(R.id.onlineImage).getVisibility() == View.VISIBLE ? "online" : "");
	}

	private static String usernames(ListView list) {
		StringBuilder names = new StringBuilder();
		// The footer is an adapter item after the rows, so it is left out of the count.
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
			names.append(i > 0 ? " " : "").append(row(list, i).split("\\|")[0]);
		}
		return names.toString();
	}

	private static View footer(ListView list, int id) {
		// The footer is the adapter's last item; a fresh view of it is built to find the button or
		// label.
		return list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(id);
	}

	/** The results label, with "<" and ">" for the Previous and Next buttons that show. */
	private static String footer(ListView list) {
		return (footer(list, R.id.previousButton).getVisibility() == View.VISIBLE ? "< " : "")
				+ ((TextView) footer(list, R.id.resultsLabel)).getText()
				+ (footer(list, R.id.nextButton).getVisibility() == View.VISIBLE ? " >" : "");
	}

	private static String details(Activity profile) {
		StringBuilder text = new StringBuilder();
		for (int id : new int[] {R.id.profileDetailHeading, R.id.profileDetailAgeValue, R.id.profileDetailGenderValue,
				R.id.profileDetailSexualityValue, R.id.profileDetailCountryValue, R.id.profileDetailAboutMeValue, R.id.onlineLabelDescription}) {
			text.append(text.length() > 0 ? " " : "").append(((TextView) profile.findViewById(id)).getText());
		}
		return text.toString();
	}

	private static int resId(ImageView image) {
		// Robolectric records which resource a drawable was loaded from, so the image is checked
		// by its resource id.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}
}
