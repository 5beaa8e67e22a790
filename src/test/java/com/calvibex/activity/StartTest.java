/*
 * Robolectric tests of app start, with no server running. A plain launch must show AuthActivity
 * with the name, password and login views. With a saved name, password, cookie and flag,
 * AuthActivity must finish and open HallTabActivity, whose four tabs host
 * DisplayFileManagerActivity, LocalFileActivity, UploadbarActivity and SettingActivity in that
 * order.
 */
package com.calvibex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.TabHost;

import com.calvibex.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1 start and J6 the four tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() {
		Host.prepare();
	}

	@Test
	public void launcherShowsLoginScreen() throws Exception {
		Activity activity = Host.launch().get();
		assertTrue(activity instanceof AuthActivity);
		assertTrue(activity.findViewById(R.id.auto_username).isShown());
		assertTrue(activity.findViewById(R.id.password).isShown());
		assertTrue(activity.findViewById(R.id.loginbutton).isShown());
	}

	@Test
	public void savedSessionOpensFourTabs() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// These preferences are stored before launch, so AuthActivity finishes at once and starts
		// HallTabActivity.
		app.getSharedPreferences(app.getString(R.string.sharedpreferences_filename), 0).edit()
				.putString("NAME", "a@example.com").putString("PASSWORD", "secret")
				.putString("set-cookie", "sid=1").putBoolean("flag", true).commit();
		Activity auth = Host.launch().get();
		assertTrue(auth.isFinishing());
		HallTabActivity hall = (HallTabActivity) Host.next(auth);
		assertNotNull(hall);
		TabHost tabs = hall.tabHost;
		Class<?>[] children = { DisplayFileManagerActivity.class, LocalFileActivity.class,
				UploadbarActivity.class, SettingActivity.class };
		// Each tab is selected in turn because the local activity manager reports only the current
		// tab's activity, and each window must be shown.
		for (int i = 0; i < 4; i++) {
			tabs.setCurrentTab(i);
			Activity child = hall.getLocalActivityManager().getCurrentActivity();
			assertEquals(children[i], child.getClass());
			assertTrue(child.getWindow().getDecorView().isShown());
		}
	}
}
