/*
 * Drives the account screens as a user would, against the stub server that AppTestSupport starts
 * fresh for each test: registering, logging in, resetting a password, the members home badges and
 * signing out, then each form check and server refusal. The click helper idles the main looper, so
 * a background reply has reached the screen before the next assertion. Navigation is followed by
 * opening the next screen with the intent the last one started, and stored state is read back from
 * the SmooshuData preferences. State the test needs on the server is set up by posting to the stub
 * directly, outside the app.
 */
package com.lanravik.smooshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Register, log in, forgot password, members home and sign out, run as a user against the stub. */
public class AccountJobsTest extends AppTestSupport {

	// ---------------------------------------------------------------- the jobs

	@Test
	public void registerFromTheLogInScreenOpensTheMembersHome() throws Exception {
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.registerAccountLink);
		// The intent the link started opens the next screen, so the test follows the app's own
		// navigation.
		RegisterActivity register = open(RegisterActivity.class, nextStarted(login));
		Spinner countries = (Spinner) register.findViewById(R.id.countrySpinner);
		// Seven entries with the prompt label at position 0, which the form checks below treat as
		// no country chosen.
		assertEquals(7, countries.getCount());
		assertEquals(s(R.string.countrySpinner_Label), countries.getItemAtPosition(0));
		click(register, R.id.privacytermsTextViewTwo);
		// Each link opens a popup whose text must not be empty; dialogText fails if no popup is
		// showing.
		assertTrue(dialogText(R.id.privacyTextview).length() > 0);
		click(register, R.id.privacytermsTextViewFour);
		assertTrue(dialogText(R.id.termsTextview).length() > 0);
		fillRegister(register, "newguy", "newpass1", "newguy@example.com", 1990);
		click(register, R.id.registerButton);
		// fillRegister picks 5 March, shown with a two-digit day and the full month name.
		assertEquals("05 March 1990", text(register, R.id.birthdayTextbox));
		assertEquals("newguy", prefs().getString("Username", null));
		// Only the username is kept on the device, not the password.
		assertFalse(prefs().contains("Password"));
		MembersHomeActivity home = open(MembersHomeActivity.class, nextStarted(register));
		assertEquals("Welcome back newguy,", text(home, R.id.membersHomeWelcomeLabel));
		// Nothing has been uploaded for the new member, so the upload badge shows "!".
		assertEquals("!", text(home, R.id.uploadPhotoNotification));
		assertNull(alertMessage());
	}

	@Test
	public void logInFromTheVisitorsHomeOpensTheMembersHome() throws Exception {
		HomeActivity visitor = open(HomeActivity.class);
		shadowOf(visitor).clickMenuItem(R.id.action_login);
		LoginActivity login = open(LoginActivity.class, nextStarted(visitor));
		type(login, R.id.usernameTextbox, "alice_smith");
		type(login, R.id.passwordTextbox, "alicepass1");
		click(login, R.id.loginButton);
		assertEquals("alice_smith", prefs().getString("Username", null));
		assertFalse(prefs().contains("Password"));
		MembersHomeActivity home = open(MembersHomeActivity.class, nextStarted(login));
		assertEquals("Welcome back alice_smith,", text(home, R.id.membersHomeWelcomeLabel));
		// Unlike a freshly registered member, this one gets no upload photo badge.
		assertEquals(View.GONE, home.findViewById(R.id.uploadPhotoNotification).getVisibility());
		assertNull(alertMessage());
	}

	@Test
	public void forgotPasswordMailsANewPasswordThatLogsIn() throws Exception {
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.forgotPasswordLink);
		ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class, nextStarted(login));
		type(forgot, R.id.emailTextbox, "bob@example.com");
		click(forgot, R.id.forgotPasswordButton);
		assertEquals(s(R.string.resetPasswordSuccess), alertMessage());
		// The stub keeps each mail it sends in outbox; the last one is the reset mail.
		String email = stub.outbox.get(stub.outbox.size() - 1);
		assertTrue(email.startsWith("To: bob@example.com"));
		// The new password is the run of non-space characters after its label in the mail.
		Matcher password = Pattern.compile("New password: (\\S+)").matcher(email);
		assertTrue(password.find());
		shadowOf(forgot).clickMenuItem(android.R.id.home);
		LoginActivity again = open(LoginActivity.class, nextStarted(forgot));
		type(again, R.id.usernameTextbox, "bob_jones");
		type(again, R.id.passwordTextbox, password.group(1));
		click(again, R.id.loginButton);
		// Logging in with the mailed password reaches the members home, so the reset changed the
		// password.
		assertEquals(MembersHomeActivity.class.getName(), nextStarted(again).getComponent().getClassName());
	}

	@Test
	public void membersHomeShowsItsBadgesRefetchesThemAndOpensEachScreen() throws Exception {
		// send leaves the sender logged in, so bob logs in after it to put his own token in the
		// preferences.
		send("alice_smith", "alicepass1", "bob_jones");
		logIn("bob_jones", "bobpass1");
		// Kept as a controller so the screen can be paused and resumed and its badges watched as
		// they reload.
		ActivityController<MembersHomeActivity> controller = Robolectric.buildActivity(MembersHomeActivity.class).setup();
		idle();
		MembersHomeActivity home = controller.get();
		assertEquals("Welcome back bob_jones,", text(home, R.id.membersHomeWelcomeLabel));
		assertEquals("1", text(home, R.id.newMessagesNotification));
		assertEquals("!", text(home, R.id.uploadPhotoNotification));
		// Buttons and screens pair by index; getNextStartedActivity removes the intent it returns,
		// so each pass sees only what its own click started.
		int[] buttons = {R.id.viewAllButton, R.id.searchButton, R.id.reportAbuseButton, R.id.myProfileButton,
				R.id.myPhotoButton, R.id.messagesButton, R.id.favouritesButton, R.id.blocksButton};
		Class<?>[] screens = {HomeActivity.class, SearchActivity.class, ReportAbuseActivity.class,
				MembersMyProfileActivity.class, MembersMyPhotoActivity.class, MembersMessagesActivity.class,
				MembersFavouritesActivity.class, MembersBlocksActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			click(home, buttons[i]);
			assertEquals(screens[i].getName(), nextStarted(home).getComponent().getClassName());
		}
		// While the screen is paused, carol messages bob and bob uploads image data; bob logs in
		// again because send left carol stored.
		controller.pause();
		send("carol_white", "carolpass1", "bob_jones");
		logIn("bob_jones", "bobpass1");
		call("/api/profile/uploadimage", "ImageData", "/9j/2Q==");
		// Resuming refetches the badges: two unread messages now, and the photo badge hides.
		controller.resume();
		idle();
		assertEquals("2", text(home, R.id.newMessagesNotification));
		assertEquals(View.GONE, home.findViewById(R.id.uploadPhotoNotification).getVisibility());
		// Once bob has fetched both conversations, the next resume finds nothing unread and hides
		// the messages badge.
		call("/api/message/getconversation", "OtherUsername", "alice_smith");
		call("/api/message/getconversation", "OtherUsername", "carol_white");
		controller.pause().resume();
		idle();
		assertEquals(View.GONE, home.findViewById(R.id.newMessagesNotification).getVisibility());
	}

	@Test
	public void signOutDropsTheTokenAndOpensTheVisitorsHome() throws Exception {
		logIn("bob_jones", "bobpass1");
		String token = prefs().getString("Token", null);
		MembersHomeActivity home = open(MembersHomeActivity.class);
		click(home, R.id.signOutButton);
		assertTrue(prefs().getAll().isEmpty());
		assertTrue("Back cannot return to the members screen", home.isFinishing());
		HomeActivity visitor = open(HomeActivity.class, nextStarted(home));
		assertTrue(shadowOf(visitor).getOptionsMenu().findItem(R.id.action_login) != null);
		// Putting the old token back shows the server has dropped it: a members call with it gets
		// 401.
		prefs().edit().putString("Username", "bob_jones").putString("Token", token).commit();
		assertEquals(401, call("/api/notification/getmembershomenotification").getStatusLine().getStatusCode());
		// A GET without credentials reads bob's public profile, which now marks him offline.
		HttpResponse profile = new ServiceHandler().makeServiceCall(stub.baseUrl() + "/api/profile/getuserprofile/bob_jones", 1);
		assertEquals("False", new JSONObject(EntityUtils.toString(profile.getEntity())).getString("UserOnline"));
	}

	// ---------------------------------------------------------------- rules and error paths

	@Test
	public void registerFormChecksShowTheirAlerts() throws Exception {
		// Each Register click must show the first failing check's alert; fixing one field at a
		// time walks the checks in their order.
		RegisterActivity r = open(RegisterActivity.class);
		expect(r, R.string.usernameempty_Error);
		// Four characters fail the length check and five pass; the password below has the same
		// bound.
		type(r, R.id.usernameTextbox, "abcd");
		expect(r, R.string.usernamelength_Error);
		type(r, R.id.usernameTextbox, "abcde");
		expect(r, R.string.passwordempty_Error);
		type(r, R.id.passwordTextbox, "abcd");
		expect(r, R.string.passwordlength_Error);
		type(r, R.id.passwordTextbox, "abcdf");
		expect(r, R.string.emailempty_Error);
		type(r, R.id.emailTextbox, "abc@");
		expect(r, R.string.emailvalidexpression_Error);
		type(r, R.id.emailTextbox, "abc@example.com");
		expect(r, R.string.genderempty_Error);
		((RadioButton) r.findViewById(R.id.genderRadioFemale)).setChecked(true);
		expect(r, R.string.birthdayempty_Error);
		pickBirthday(r, 1990);
		// The next two checks clear once each spinner moves off its prompt at position 0.
		expect(r, R.string.countryempty_Error);
		((Spinner) r.findViewById(R.id.countrySpinner)).setSelection(1);
		expect(r, R.string.sexualityempty_Error);
		((Spinner) r.findViewById(R.id.sexualitySpinner)).setSelection(1);
		expect(r, R.string.aboutmeempty_Error);
		type(r, R.id.aboutmeTextbox, "Hello");
		// With every other field filled, only the unticked privacy and terms box stops
		// registering.
		expect(r, R.string.privacyterms_Error);
	}

	@Test
	public void registerRefusalsShowTheCodesMessages() throws Exception {
		RegisterActivity r = open(RegisterActivity.class);
		// The form passes its own checks here, so each alert below is the server's refusal:
		// username taken, username equal to password, email taken, then too young.
		fillRegister(r, "bob_jones", "newpass1", "newguy@example.com", 1990);
		expect(r, R.string.registerUserErrorUsernameTaken);
		type(r, R.id.usernameTextbox, "newpass1");
		expect(r, R.string.registerUserErrorUserAndPassSame);
		type(r, R.id.usernameTextbox, "newguy");
		type(r, R.id.emailTextbox, "bob@example.com");
		expect(r, R.string.registerUserErrorEmailTaken);
		type(r, R.id.emailTextbox, "newguy@example.com");
		pickBirthday(r, Calendar.getInstance().get(Calendar.YEAR) - 10);
		expect(r, R.string.registerUserErrorAge);
		// No refusal stores anything on the device.
		assertTrue(prefs().getAll().isEmpty());
	}

	@Test
	public void registerWithNoCountriesLoadedAsksForACountry() throws Exception {
		// ServiceHandler appends the URL's path to the base, so this prefix sends the countries
		// call to a path the stub does not answer and the load fails.
		System.setProperty("smooshu.api.base", stub.baseUrl() + "/unknown");
		RegisterActivity r = open(RegisterActivity.class);
		assertEquals(s(R.string.getCountriesError), alertMessage());
		System.setProperty("smooshu.api.base", stub.baseUrl());
		type(r, R.id.usernameTextbox, "newguy");
		type(r, R.id.passwordTextbox, "newpass1");
		type(r, R.id.emailTextbox, "newguy@example.com");
		((RadioButton) r.findViewById(R.id.genderRadioMale)).setChecked(true);
		pickBirthday(r, 1990);
		// With no country picked, register still stops at the country check after the failed load.
		expect(r, R.string.countryempty_Error);
	}

	@Test
	public void logInFormChecksAndRefusalsShowTheirAlerts() throws Exception {
		// emma logs in and deletes her profile, then the preferences are cleared, so the log in
		// screen starts signed out with emma's account deleted.
		logIn("emma_green", "emmapass1");
		call("/api/account/deleteprofile");
		prefs().edit().clear().commit();
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.loginButton);
		assertEquals(s(R.string.usernameempty_Error), alertMessage());
		type(login, R.id.usernameTextbox, "bob_jones");
		type(login, R.id.passwordTextbox, "  ");
		click(login, R.id.loginButton);
		assertEquals(s(R.string.passwordempty_Error), alertMessage());
		// Wrong password, deleted account and banned account, each paired with its alert by index.
		String[][] refusals = {{"bob_jones", "bobpass2"}, {"emma_green", "emmapass1"}, {"nick_banned", "nickpass1"}};
		int[] messages = {R.string.loginUserErrorIncorrectDetails, R.string.loginUserErrorDeletedAccount,
				R.string.loginUserErrorBannedAccount};
		for (int i = 0; i < refusals.length; i++) {
			type(login, R.id.usernameTextbox, refusals[i][0]);
			type(login, R.id.passwordTextbox, refusals[i][1]);
			click(login, R.id.loginButton);
			assertEquals(s(messages[i]), alertMessage());
		}
		// No refusal opened another screen or stored anything.
		assertNull(nextStarted(login));
		assertTrue(prefs().getAll().isEmpty());
	}

	@Test
	public void forgotPasswordChecksAndUnknownEmailShowTheirAlerts() throws Exception {
		ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class);
		// A blank address, one with no dot after the at sign, and one that passes the pattern but
		// belongs to no member; none of them sends a mail.
		String[] emails = {" ", "bob@example", "nobody@example.com"};
		int[] messages = {R.string.emailempty_Error, R.string.emailvalidexpression_Error, R.string.resetPasswordEmailInvalid};
		for (int i = 0; i < emails.length; i++) {
			type(forgot, R.id.emailTextbox, emails[i]);
			click(forgot, R.id.forgotPasswordButton);
			assertEquals(s(messages[i]), alertMessage());
		}
		assertTrue(stub.outbox.isEmpty());
	}

	@Test
	public void forgotPasswordKeepsItsScreenAndResultWhenTheDeviceTurns() throws Exception {
		ActivityController<ForgotPasswordActivity> controller = Robolectric.buildActivity(ForgotPasswordActivity.class).setup();
		ForgotPasswordActivity forgot = focused(controller.get());
		type(forgot, R.id.emailTextbox, "bob@example.com");
		forgot.findViewById(R.id.forgotPasswordButton).performClick(); // the reply waits on the main looper
		Configuration turned = new Configuration(forgot.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Robolectric recreates the activity on a configuration change unless it handles that
		// change itself; assertSame shows it was kept, so the pending reply still reaches the
		// screen being shown.
		controller.configurationChange(turned);
		idle();
		assertSame(forgot, controller.get());
		assertEquals(s(R.string.resetPasswordSuccess), alertMessage());
		assertTrue(stub.outbox.get(stub.outbox.size() - 1).startsWith("To: bob@example.com"));
	}

	@Test
	public void membersHomeShowsTheServersRefusalsAndStaysSignedIn() throws Exception {
		logIn("bob_jones", "bobpass1");
		// A token the server does not know makes the badge and sign out calls fail while the
		// username stays stored.
		prefs().edit().putString("Token", "stale").commit();
		MembersHomeActivity home = open(MembersHomeActivity.class);
		assertEquals(s(R.string.notificationBadges_Error), alertMessage());
		click(home, R.id.signOutButton);
		assertEquals(s(R.string.signOut_Error), alertMessage());
		// The failed sign out keeps the member stored and opens no other screen.
		assertEquals("bob_jones", prefs().getString("Username", null));
		assertNull(nextStarted(home));
	}

	// ---------------------------------------------------------------- helpers

	private static void click(Activity activity, int id) {
		// Idling the main looper delivers any background reply the click started before the caller
		// asserts.
		activity.findViewById(id).performClick();
		idle();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String s(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void expect(RegisterActivity register, int message) {
		click(register, R.id.registerButton);
		assertEquals(s(message), alertMessage());
	}

	/**
	 * Tapping the box opens a date picker, which is set to 5 March of the year and confirmed with
	 * its positive button; the idle lets the box update.
	 */
	private static void pickBirthday(RegisterActivity register, int year) {
		click(register, R.id.birthdayTextbox);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, Calendar.MARCH, 5);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Fills each field with values the checks accept: male, country at position 2, sexuality at
	 * position 1, privacy and terms ticked.
	 */
	private static void fillRegister(RegisterActivity r, String username, String password, String email, int year) {
		type(r, R.id.usernameTextbox, username);
		type(r, R.id.passwordTextbox, password);
		type(r, R.id.emailTextbox, email);
		((RadioButton) r.findViewById(R.id.genderRadioMale)).setChecked(true);
		pickBirthday(r, year);
		((Spinner) r.findViewById(R.id.countrySpinner)).setSelection(2);
		((Spinner) r.findViewById(R.id.sexualitySpinner)).setSelection(1);
		type(r, R.id.aboutmeTextbox, "I like long walks.");
		((CheckBox) r.findViewById(R.id.privacytermsCheckbox)).setChecked(true);
	}

	private void send(String from, String password, String to) throws Exception {
		logIn(from, password);
		call("/api/message/sendmessage", "CurrentUsernameLoggedIn", from, "OtherUsername", to, "MessageBody", "Hello");
	}
}
