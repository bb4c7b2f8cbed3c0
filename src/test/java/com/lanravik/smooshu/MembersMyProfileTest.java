/*
 * Drives the member profile screen under Robolectric against the stub: loading a member's saved
 * fields, editing and saving them, hiding the profile from the public listing, deleting the
 * account, each client-side form check, a failed country fetch and the server's refusal codes. The
 * small helpers wrap view lookups; update() taps the update button, lets the request finish with
 * idle() and returns the alert then shown, so most assertions compare that alert with a string
 * resource. Saved changes are checked by reopening the screen with profile(null).
 */
package com.lanravik.smooshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class MembersMyProfileTest extends AppTestSupport {

	/**
	 * A null intent opens the screen on its own; otherwise it starts with the intent another
	 * screen sent, as after a tap.
	 */
	private static Activity profile(Intent intent) {
		return intent == null ? open(MembersMyProfileActivity.class) : open(MembersMyProfileActivity.class, intent);
	}

	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	private static boolean checked(Activity a, int id) {
		return ((RadioButton) a.findViewById(id)).isChecked();
	}

	private static Object selected(Activity a, int id) {
		return ((Spinner) a.findViewById(id)).getSelectedItem();
	}

	/**
	 * idle() lets the request and its reply run before the alert is read, so the returned text is
	 * the outcome of this tap.
	 */
	private static String update(Activity a) {
		a.findViewById(R.id.updateProfileButton).performClick();
		idle();
		return alertMessage();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * The month is zero-based as DatePickerDialog.updateDate expects, so 5 is June and 2 is March;
	 * BUTTON_POSITIVE confirms the picked date as a user would.
	 */
	private static void pickBirthday(Activity a, int year, int month, int day) {
		a.findViewById(R.id.birthdayTextbox).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void memberEditsThenDeletesTheirProfile() throws Exception {
		Locale.setDefault(Locale.FRANCE); // the device's language: the birthday still reads in English
		logIn("carol_white", "carolpass1");
		Activity home = open(MembersHomeActivity.class);
		home.findViewById(R.id.myProfileButton).performClick();
		Activity a = profile(nextStarted(home));
		assertEquals("carol_white", text(a, R.id.usernameTextbox));
		assertEquals("carol@example.com", text(a, R.id.emailTextbox));
		// The expected text is derived from today: 42 years and 30 days back, as a two-digit day,
		// full month name and four-digit year.
		assertEquals(LocalDate.now().minusYears(42).minusDays(30).format(DateTimeFormatter.ofPattern("dd MMMM yyyy", Locale.US)),
				text(a, R.id.birthdayTextbox));
		assertTrue(checked(a, R.id.genderRadioFemale));
		assertEquals("Ireland", selected(a, R.id.countrySpinner));
		assertEquals("Lesbian", selected(a, R.id.sexualitySpinner));
		assertEquals("Gardener and book lover.", text(a, R.id.aboutmeTextbox));
		assertTrue(checked(a, R.id.visibleRadioYes));

		// Three edits at once: a new username, the country at spinner index 3 (France, as the
		// reopened screen confirms) and profile visibility off.
		type(a, R.id.usernameTextbox, "carol_w2");
		((Spinner) a.findViewById(R.id.countrySpinner)).setSelection(3);
		((RadioButton) a.findViewById(R.id.visibleRadioNo)).setChecked(true);
		assertEquals(string(R.string.updateProfileSuccess), update(a));

		// With visibility off, the public listing must hold no User row whose username starts with
		// carol; rows of other types pass the instanceof test.
		ListView listing = (ListView) open(HomeActivity.class).findViewById(R.id.userProfilesListView);
		for (int i = 0; i < listing.getAdapter().getCount(); i++) {
			Object row = listing.getAdapter().getItem(i);
			assertFalse(row instanceof User && ((User) row).username.startsWith("carol"));
		}
		// Reopening reads the saved values back, so the success alert matched a real change on the
		// server side.
		Activity again = profile(null);
		assertEquals("carol_w2", text(again, R.id.usernameTextbox));
		assertEquals("France", selected(again, R.id.countrySpinner));
		assertTrue(checked(again, R.id.visibleRadioNo));

		// Confirming delete sends the member to HomeActivity and empties the SmooshuData
		// preferences, clearing the local login.
		again.findViewById(R.id.deleteProfileButton).performClick();
		assertEquals(string(R.string.confirmdelete_Message), alertMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_OK).performClick();
		idle();
		assertEquals(HomeActivity.class.getName(), nextStarted(again).getComponent().getClassName());
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("SmooshuData", 0).getAll().isEmpty());

		// Logging in again under the new name is refused with the deleted-account message.
		Activity login = open(LoginActivity.class);
		type(login, R.id.usernameTextbox, "carol_w2");
		type(login, R.id.passwordTextbox, "carolpass1");
		login.findViewById(R.id.loginButton).performClick();
		idle();
		assertEquals(string(R.string.loginUserErrorDeletedAccount), alertMessage());
	}

	@Test
	public void eachFormCheckShowsItsAlert() throws Exception {
		logIn("bob_jones", "bobpass1");
		Activity a = profile(null);
		// Each step breaks a field checked before the ones already broken, so its own alert shows.
		((RadioGroup) a.findViewById(R.id.visibleRadio)).clearCheck();
		assertEquals(string(R.string.visibleempty_error), update(a));
		type(a, R.id.aboutmeTextbox, " ");
		assertEquals(string(R.string.aboutmeempty_Error), update(a));
		((Spinner) a.findViewById(R.id.sexualitySpinner)).setSelection(0);
		assertEquals(string(R.string.sexualityempty_Error), update(a));
		((Spinner) a.findViewById(R.id.countrySpinner)).setSelection(0);
		assertEquals(string(R.string.countryempty_Error), update(a));
		// The birthday box is emptied directly, without the date picker.
		type(a, R.id.birthdayTextbox, "");
		assertEquals(string(R.string.birthdayempty_Error), update(a));
		((RadioGroup) a.findViewById(R.id.genderRadioSex)).clearCheck();
		assertEquals(string(R.string.genderempty_Error), update(a));
		// An address with no dot in its domain gets the format alert; emptying it afterwards gets
		// the empty alert, which is checked earlier.
		type(a, R.id.emailTextbox, "bob@example");
		assertEquals(string(R.string.emailvalidexpression_Error), update(a));
		type(a, R.id.emailTextbox, "");
		assertEquals(string(R.string.emailempty_Error), update(a));
		// A three-character password and then a three-character username trip the length checks; a
		// username of spaces only counts as empty.
		type(a, R.id.passwordTextbox, "pw1");
		assertEquals(string(R.string.passwordlength_Error), update(a));
		type(a, R.id.usernameTextbox, "bob");
		assertEquals(string(R.string.usernamelength_Error), update(a));
		type(a, R.id.usernameTextbox, "  ");
		assertEquals(string(R.string.usernameempty_Error), update(a));
		assertTrue(checked(profile(null), R.id.visibleRadioYes)); // nothing was sent
	}

	@Test
	public void countriesThatGetNoAnswerLeaveTheProfileShownAndAskForACountry() throws Exception {
		logIn("bob_jones", "bobpass1");
		List<Runnable> fetches = new ArrayList<Runnable>();
		// Queues each AsyncTask body in fetches instead of running it, so the test decides when
		// each fetch runs and against which server.
		ShadowPausedAsyncTask.overrideExecutor(fetches::add);
		Activity a = profile(null);
		// The countries fetch, queued first, runs while the app points at a stub that cannot
		// answer; the base URL property is then restored so the profile fetch succeeds.
		pointAtAStoppedStub();
		fetches.get(0).run(); // the countries
		System.setProperty("smooshu.api.base", stub.baseUrl());
		fetches.get(1).run(); // the profile
		// idle delivers both results on the main looper: the country error alert shows, yet the
		// profile fields are filled.
		idle();
		assertEquals(string(R.string.getCountriesError), alertMessage());
		assertEquals("bob_jones", text(a, R.id.usernameTextbox));
		// Saving then stops at the country check, since no country could be chosen.
		assertEquals(string(R.string.countryempty_Error), update(a));
	}

	@Test
	public void serverRefusalsShowTheCodesMessages() throws Exception {
		logIn("bob_jones", "bobpass1");
		Activity a = profile(null);
		// Each refusal here comes back from the server, not from the form checks: first a username
		// another member holds, then carol's email.
		type(a, R.id.usernameTextbox, "alice_smith");
		assertEquals(string(R.string.registerUserErrorUsernameTaken), update(a));
		type(a, R.id.usernameTextbox, "bob_jones");
		type(a, R.id.emailTextbox, "carol@example.com");
		assertEquals(string(R.string.registerUserErrorEmailTaken), update(a));
		type(a, R.id.emailTextbox, "bob@example.com");
		// A password equal to the username is refused; an empty password then passes, as the next
		// steps reach the age and token checks.
		type(a, R.id.passwordTextbox, "bob_jones");
		assertEquals(string(R.string.registerUserErrorUserAndPassSame), update(a));
		type(a, R.id.passwordTextbox, "");
		// A birthday about ten years back is refused by the age rule.
		pickBirthday(a, LocalDate.now().getYear() - 10, 5, 1);
		assertEquals(string(R.string.registerUserErrorAgeMyProfileMod), update(a));
		// A stale token with an otherwise valid form gets the generic update error.
		RuntimeEnvironment.getApplication().getSharedPreferences("SmooshuData", 0).edit().putString("Token", "stale").commit();
		pickBirthday(a, 1990, 2, 5);
		assertEquals(string(R.string.updateProfileError), update(a));
	}
}
