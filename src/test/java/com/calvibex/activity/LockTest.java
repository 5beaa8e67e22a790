/*
 * Drives the lock-password settings screen and the lock overlay under Robolectric, against a
 * server that Host starts before each test and stops after it. Each test signs in with the fourth
 * tab current and reaches its SettingActivity through the hall's local activity manager. Each test
 * reads the same shared-preferences file the app writes, so the stored "lockpwd" and "NAME" values
 * can be checked right after keypad taps. Two keypads are driven through one helper: the settings
 * screen's digit buttons and the overlay's, each given as an id table indexed by digit.
 */
package com.calvibex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calvibex.host.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** J33 lock password (SettingLockActivity) and J34 the lock screen, from tab 4 signed in. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
	/**
	 * Indexed by digit value, so type() maps the character '7' to KEYS[7]; the order must stay 0
	 * to 9.
	 */
	private static final int[] KEYS = { R.id.nkb_0, R.id.nkb_1, R.id.nkb_2, R.id.nkb_3, R.id.nkb_4, R.id.nkb_5,
			R.id.nkb_6, R.id.nkb_7, R.id.nkb_8, R.id.nkb_9 };
	/**
	 * The same digit-indexed table for the keypad inside the lock overlay (lockView), whose ids
	 * differ from the settings keypad.
	 */
	private static final int[] LOCK_KEYS = { R.id.nkb_l_0, R.id.nkb_l_1, R.id.nkb_l_2, R.id.nkb_l_3, R.id.nkb_l_4,
			R.id.nkb_l_5, R.id.nkb_l_6, R.id.nkb_l_7, R.id.nkb_l_8, R.id.nkb_l_9 };
	private HallTabActivity hall;
	private SettingActivity setting;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		Host.startServer();
		hall = Host.signIn();
		// Index 3 is the fourth tab; the cast to SettingActivity on the next line holds only while
		// that tab is current.
		hall.tabHost.setCurrentTab(3);
		setting = (SettingActivity) hall.getLocalActivityManager().getCurrentActivity();
		// Mode 0 is MODE_PRIVATE; using the app's own file-name resource means the test sees
		// exactly what the app committed.
		prefs = setting.getSharedPreferences(setting.getString(R.string.sharedpreferences_filename), 0);
	}

	@After
	public void tearDown() {
		Host.stopServer();
	}

	/** Taps the digits on a keypad. */
	private static void type(View keypad, int[] keys, String digits) {
		// c - '0' turns a digit character into an index into keys; any non-digit character would
		// index outside the table and throw.
		for (char c : digits.toCharArray())
			keypad.findViewById(keys[c - '0']).performClick();
	}

	@Test
	public void setModifyLockAndClearPassword() {
		setting.findViewById(R.id.setting_lockscreen_layout).performClick();
		Activity lock = Host.next(setting);
		View keypad = lock.getWindow().getDecorView();
		// Eight digits are one entry plus its confirmation: "1234" then "1235" do not match, so
		// the error text shows and nothing is stored.
		type(keypad, KEYS, "12341235");
		TextView msg = (TextView) lock.findViewById(R.id.setting_lockpwd);
		assertTrue(msg.isShown());
		assertEquals(lock.getString(R.string.s_lock_err_msg), msg.getText().toString());
		assertEquals("", prefs.getString("lockpwd", ""));
		// Matching halves store "1234", after which the screen switches to the view holding
		// lockview_t.
		type(keypad, KEYS, "12341234");
		assertEquals("1234", prefs.getString("lockpwd", ""));
		assertTrue(lock.findViewById(R.id.lockview_t).isShown());

		// Modifying first asks for the old password on the overlay; only after "1234" hides it
		// does the main keypad take the new password twice.
		lock.findViewById(R.id.mod_lockpwd).performClick();
		View overlay = ((BaseJiekActivity) lock).lockView;
		assertTrue(overlay.isShown());
		type(overlay, LOCK_KEYS, "1234");
		assertFalse(overlay.isShown());
		type(keypad, KEYS, "56785678");
		assertEquals("5678", prefs.getString("lockpwd", ""));

		// Locking shows the overlay without its back button, so the password is the only way out,
		// and entering it leaves the activity running.
		lock.findViewById(R.id.locking_lockpwd).performClick();
		assertTrue(overlay.isShown());
		assertFalse(overlay.findViewById(R.id.lockpwd_back).isShown());
		type(overlay, LOCK_KEYS, "5678");
		assertFalse(overlay.isShown());
		assertFalse(lock.isFinishing());

		// Clearing needs the current password; it then empties "lockpwd" and finishes the lock
		// activity.
		lock.findViewById(R.id.clear_lockpwd).performClick();
		type(overlay, LOCK_KEYS, "5678");
		assertEquals("", prefs.getString("lockpwd", null));
		assertTrue(lock.isFinishing());
	}

	@Test
	public void backOnTheClearPromptKeepsThePasswordAndTheWrongCount() {
		// commit() writes synchronously, so the password exists before the lock screen reads it.
		prefs.edit().putString("lockpwd", "2468").commit();
		setting.findViewById(R.id.setting_lockscreen_layout).performClick();
		Activity lock = Host.next(setting);
		lock.findViewById(R.id.clear_lockpwd).performClick();
		View overlay = ((BaseJiekActivity) lock).lockView;
		// Nine wrong entries stay below the count that signs out, so back can still dismiss the
		// prompt with the password intact.
		for (int i = 0; i < 9; i++)
			type(overlay, LOCK_KEYS, "1111");
		overlay.findViewById(R.id.lockpwd_back).performClick();
		assertFalse(overlay.isShown());
		assertEquals("2468", prefs.getString("lockpwd", null));
		// One more wrong entry after reopening signs out (NAME emptied, AuthActivity started), so
		// the nine earlier failures were kept across back: 9 + 1 reaches ten.
		lock.findViewById(R.id.clear_lockpwd).performClick();
		type(overlay, LOCK_KEYS, "1111");
		assertEquals("", prefs.getString("NAME", null));
		assertEquals(AuthActivity.class.getName(),
				shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void lockAfterScreenOffOrLeavingTenWrongWipes() throws Exception {
		prefs.edit().putString("lockpwd", "2468").commit();
		// A file in the local directory shows whether the tenth wrong entry wipes local data.
		File local = new File(setting.getLocalDirectory(), "a.txt");
		local.getParentFile().mkdirs();
		Files.write(local.toPath(), new byte[] { 1 });
		// The framework's Instrumentation is read by reflection so pause, stop and resume can be
		// driven by hand on the hall.
		Instrumentation device = ReflectionHelpers.getField(hall, "mInstrumentation");
		setting.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Idling the main looper delivers the broadcast to its receiver before the pause and
		// resume that should bring up the lock.
		shadowOf(Looper.getMainLooper()).idle();
		device.callActivityOnPause(hall);
		device.callActivityOnResume(hall);
		// The overlay checked is SettingActivity's own, as that tab is current inside the hall.
		View overlay = setting.lockView;
		assertTrue(overlay.isShown());
		type(overlay, LOCK_KEYS, "2468");
		assertFalse(overlay.isShown());

		// A full stop, restart and resume (leaving the app) also re-locks, with no screen-off
		// broadcast this time.
		device.callActivityOnPause(hall);
		device.callActivityOnStop(hall);
		device.callActivityOnRestart(hall);
		device.callActivityOnStart(hall);
		device.callActivityOnResume(hall);
		assertTrue(overlay.isShown());
		for (int i = 0; i < 9; i++)
			type(overlay, LOCK_KEYS, "1111");
		// After nine wrong entries the file is still there; the tenth deletes it, empties NAME and
		// lockpwd, and starts AuthActivity from the settings tab.
		assertTrue(local.exists());
		type(overlay, LOCK_KEYS, "1111");
		assertFalse(local.exists());
		assertEquals("", prefs.getString("NAME", null));
		assertEquals("", prefs.getString("lockpwd", null));
		assertEquals(AuthActivity.class.getName(),
				shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
	}
}
