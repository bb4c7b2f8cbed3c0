package com.lanravik.smooshu.stubs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanravik.smooshu.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the program here, where Robolectric stands in for the device: the stub server first,
 * then the app's launcher activity (the manifest's MAIN/LAUNCHER) pointed at it through the
 * "smooshu.api.base" setting. Prints what the first screen shows. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) throws Exception {
		ApiStub stub = ApiStub.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.setProperty("smooshu.api.base", stub.baseUrl());
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		stub.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
		ShadowLooper.idleMainLooper();
		System.out.println("Screen: " + activity.getTitle());
		ListView list = (ListView) activity.findViewById(R.id.userProfilesListView);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView username = (TextView) row.findViewById(R.id.usernameLabel);
			TextView agePlusLocation = (TextView) row.findViewById(R.id.agePlusLocationLabel);
			TextView results = (TextView) row.findViewById(R.id.resultsLabel);
			if (username != null) {
				System.out.println(username.getText() + "  " + agePlusLocation.getText());
			} else if (results != null) {
				System.out.println(results.getText());
			}
		}
	}
}
