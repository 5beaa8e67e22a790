/*
 * Robolectric tests of the settings screen on the fourth tab. setUp stores one 3000-byte file on
 * the server, sets a 5 MiB quota, signs in and switches to tab 3, keeping the activity and its
 * shared preferences. localData plants the local state that clear cache and logout act on: a
 * filelist row, one file in each of the temp, cache and local directories, and a saved Dao record.
 * The tests cover the account and space text, the image quality choice, clearing cache, the upload
 * status after visiting about, the feedback mail chooser and logout.
 */
package com.calvibex.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.calvibex.host.Host;
import com.calvibex.model.TaskInfo;
import com.calvibex.model.UserInfo;
import com.calvibex.persistent.DBHelper;
import com.calvibex.util.download.Dao;
import com.obtalor.device.DeviceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J29 space, J30 image quality, J31 clear cache, J32 feedback, J36 logout: tab 4 signed in. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	private SettingActivity setting;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		Host.startServer();
		Files.write(new File(Host.docs, "a.bin").toPath(), new byte[3000]);
		// 5L << 20 is 5,242,880 bytes, shown on screen as 5MB.
		Host.server.quota = 5L << 20;
		HallTabActivity hall = Host.signIn();
		hall.tabHost.setCurrentTab(3);
		setting = (SettingActivity) hall.getLocalActivityManager().getCurrentActivity();
		prefs = setting.getSharedPreferences(setting.getString(R.string.sharedpreferences_filename), 0);
	}

	@After
	public void tearDown() {
		Host.stopServer();
	}

	private TextView text(int id) {
		return (TextView) setting.findViewById(id);
	}

	/** Local data as downloads and opened files leave it: a temp row and file, a cached file, a record. */
	private File[] localData() throws Exception {
		ContentValues row = new ContentValues();
		row.put("name", "a.txt");
		// Location 2 marks a row that clear cache must move to location 0 and that logout must
		// delete.
		row.put("location", 2);
		row.put("userkey", UserInfo.username);
		DBHelper.getInstance(setting, setting.getString(R.string.database_filename)).insert("filelist", row);
		// Index 0 (temp) and index 1 (cache) must be gone after clear cache while index 2 (local)
		// stays; logout removes all three.
		File[] files = { new File(setting.getLocalTempDirectory(), "a.txt"),
				new File(setting.getLocalCacheDirectory(), "b.jpg"), new File(setting.getLocalDirectory(), "c.txt") };
		for (File f : files) {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), new byte[] { 1 });
		}
		// This saved record must be reset by clear cache, so that getDone then answers -1.
		new Dao(setting).save("http://x/a.txt", "m", 1);
		return files;
	}

	@Test
	public void showsAccountAndSpaceFromServer() {
		assertEquals(Host.USER, text(R.id.setting_account).getText().toString());
		// 3000 / 1024 = 2.9296…, shown with two decimals as 2.93KB against the 5MB quota.
		String expected = "2.93KB/5MB";
		assertTrue(Host.idleUntil(() -> expected.equals(text(R.id.setting_space).getText().toString()), 10000));
	}

	@Test
	public void imageQualityIsKept() {
		setting.findViewById(R.id.setting_quality_layout).performClick();
		// Dialog item 2 is stored as the int 2 under "quality", and the label shown is taken from
		// upload_quality at the same index.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
		assertEquals(2, prefs.getInt("quality", -1));
		String[] items = setting.getResources().getStringArray(R.array.upload_quality);
		assertEquals(items[2], text(R.id.setting_imgquality).getText().toString());
	}

	@Test
	public void clearCacheEmptiesTempAndCache() throws Exception {
		File[] files = localData();
		setting.findViewById(R.id.setting_cleartmp_layout).performClick();
		assertTrue(Host.idleUntil(() -> ShadowToast.showedToast(setting.getString(R.string.clearcache_success)), 5000));
		assertFalse(files[0].exists());
		assertFalse(files[1].exists());
		assertTrue(files[2].exists());
		DBHelper db = DBHelper.getInstance(setting, setting.getString(R.string.database_filename));
		assertEquals(0, db.query("filelist", "location = ?", new String[] { "2" }).size());
		assertEquals(1, db.query("filelist", "name = ? and location = ?", new String[] { "a.txt", "0" }).size());
		assertEquals(-1, new Dao(setting).getDone("http://x/a.txt", "m"));
	}

	@Test
	public void uploadStatusFollowsAnUploadAfterAboutIsLeft() throws Exception {
		UploadTest.file("Download/b.txt", 1000);
		HallTabActivity hall = (HallTabActivity) setting.getParent();
		hall.tabHost.setCurrentTab(2);
		Activity bar = hall.getLocalActivityManager().getCurrentActivity();
		UploadTest.click(bar, R.id.uploadbar_btn);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Activity pick = Host.next(bar);
		UploadTest.tap(pick, R.id.localFileListView, "Download");
		UploadTest.tap(pick, R.id.localFileListView, "b.txt");
		TextView status = text(R.id.setting_uploadstatus);
		synchronized (Host.server) { // the upload cannot end while this is held
			// The upload starts inside the lock, so the status can be read as uploading, and about
			// can be opened and left, before the upload can finish.
			UploadTest.click(pick, R.id.upload_btn);
			assertTrue(Host.idleUntil(pick::isFinishing, 5000));
			hall.tabHost.setCurrentTab(3);
			assertTrue(Host.idleUntil(() -> setting.getString(R.string.uploading).equals(status.getText().toString()), 5000));
			// Opening about and coming back pauses and resumes the settings screen; afterwards the
			// status must still follow the upload.
			setting.findViewById(R.id.setting_about_layout).performClick();
			SearchTest.back(Host.next(setting));
		}
		// With the lock released the upload can end, and the status must switch to upload_done.
		assertTrue(Host.idleUntil(() -> setting.getString(R.string.upload_done).equals(status.getText().toString()), 20000));
	}

	@Test
	public void feedbackOpensMailChooser() {
		setting.findViewById(R.id.setting_feedback_layout).performClick();
		Intent chooser = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { setting.getString(R.string.support_email) },
				mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The subject line is the device argument from DeviceManager.getfeedbackArgument.
		assertEquals(DeviceManager.getfeedbackArgument(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void logoutClearsSessionDataAndQueues() throws Exception {
		File[] files = localData();
		// A queued download makes the check that logout empties downloadTaskList run against a
		// non-empty list.
		Host.service.addTask(new TaskInfo(40, "http://x/d.txt", "/tmp/d.txt", "d.txt", 1, null, null, null));
		setting.findViewById(R.id.setting_logout_layout).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.idleUntil(() -> setting.isFinishing(), 5000));
		assertEquals(AuthActivity.class.getName(),
				shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		// The saved name is set to an empty string rather than removed, so getString returns ""
		// and not the null default.
		assertEquals("", prefs.getString("NAME", null));
		assertEquals("", UserInfo.username);
		for (File f : files)
			assertFalse(f.exists());
		assertTrue(Host.service.downloadTaskList.isEmpty());
		// Logout deletes every filelist row, not only the temp row at location 2.
		assertEquals(0, DBHelper.getInstance(setting, setting.getString(R.string.database_filename))
				.query("filelist", null, null).size());
	}
}
