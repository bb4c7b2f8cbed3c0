package com.lanravik.smooshu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.lanravik.smooshu.stubs.ApiStub;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts a fresh stub server for each test and points the app at it. Background tasks run at
 * once on the calling thread; their results arrive when the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

	protected ApiStub stub;

	@Before
	public void startStub() throws Exception {
		stub = ApiStub.start(0);
		System.setProperty("smooshu.api.base", stub.baseUrl());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopStub() {
		stub.stop();
		System.clearProperty("smooshu.api.base");
	}

	/** Points the app at a stub that has stopped, so every call gets no answer. */
	protected static void pointAtAStoppedStub() throws Exception {
		ApiStub gone = ApiStub.start(0);
		gone.stop();
		System.setProperty("smooshu.api.base", gone.baseUrl());
	}

	protected static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Opens the screen. Robolectric's getCurrentFocus() answers only what a test sets, so it is
	 * given the view the window really focused, as a device would report it.
	 */
	protected static <T extends Activity> T open(Class<T> activityClass, Intent intent) {
		T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		idle();
		return focused(activity);
	}

	protected static <T extends Activity> T focused(T activity) {
		shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
		return activity;
	}

	protected static <T extends Activity> T open(Class<T> activityClass) {
		return open(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
	}

	/** Logs the member in at the stub, elsewhere than in the app; returns the token. */
	protected String token(String username, String password) throws Exception {
		HttpResponse response = post(null, null, "/api/account/login", "Username", username, "Password", password);
		return new JSONObject(EntityUtils.toString(response.getEntity())).getString("Token");
	}

	/** Logs the member in at the stub and stores the token as the log in screen does. */
	protected void logIn(String username, String password) throws Exception {
		prefs().edit().putString("Username", username).putString("Token", token(username, password)).commit();
	}

	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("SmooshuData", Context.MODE_PRIVATE);
	}

	/** Posts the pairs to the stub as the given member (none when username is null), for setting up state. */
	protected static HttpResponse post(String username, String token, String path, String... pairs) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < pairs.length; i += 2) {
			params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		return new ServiceHandler().makeServiceCall(System.getProperty("smooshu.api.base") + path, 2, params,
				username == null ? null : "Basic " + username + ":" + token);
	}

	/** Posts the pairs to the stub as the member stored in the prefs. */
	protected static HttpResponse call(String path, String... pairs) {
		return post(prefs().getString("Username", null), prefs().getString("Token", null), path, pairs);
	}

	/** The text of the alert or confirm popup shown last, or null when none shows. */
	protected static String alertMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		TextView message = (TextView) dialog.findViewById(R.id.alertMessage);
		return message == null ? null : message.getText().toString();
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
