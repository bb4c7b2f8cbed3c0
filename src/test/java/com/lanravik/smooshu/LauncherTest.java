/*
 * Checks that the app's launcher entry resolves to the visitors' home and that this screen opens
 * with an adapter on its profile list.
 */
package com.lanravik.smooshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LauncherTest extends AppTestSupport {

	@Test
	public void launcherOpensWithItsProfileList() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());
		// The screen is opened from the launch intent itself, the way the launcher would start it.
		Activity activity = open(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher);
		ListView list = (ListView) activity.findViewById(R.id.userProfilesListView);
		assertNotNull(list.getAdapter());
	}
}
