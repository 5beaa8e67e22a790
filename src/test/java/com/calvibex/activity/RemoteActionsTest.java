/*
 * Exercises tab 1's context-menu actions and edit-mode batch buttons, and UploadToActivity's
 * new-folder dialog, against a server started by Host. The server's files are checked under
 * Host.docs and the per-user star list in stars.txt. setUp seeds two files and a nested folder,
 * signs in, waits for the root list and opens "我的文件", so each test starts inside that folder.
 * Helpers find rows by name, wait for reloads by polling the activity's loading flags, and tap
 * buttons or pick context-menu items. Several tests hold the Host.server monitor so the server
 * side stays busy while the app's side is checked.
 */
package com.calvibex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvibex.host.Host;
import com.calvibex.model.AppInfo;
import com.calvibex.model.FileFolder;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J13–J16: tab 1's context menu and edit mode; J18: new folder in UploadToActivity. */
@RunWith(RobolectricTestRunner.class)
public class RemoteActionsTest {
	/**
	 * Reassigned to an UploadToActivity in newFolderChecksNameThenOpens, so every helper works on
	 * whichever screen the test is driving.
	 */
	CalvibexBaseActivity act;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		Host.startServer();
		// "hello" is 5 bytes and "world!" 6; the 6 is checked after the batch download of b.txt.
		Files.write(new File(Host.docs, "a.txt").toPath(), "hello".getBytes());
		Files.write(new File(Host.docs, "b.txt").toPath(), "world!".getBytes());
		new File(Host.docs, "d1/sub").mkdirs();
		HallTabActivity hall = Host.signIn();
		hall.tabHost.setCurrentTab(0);
		act = (CalvibexBaseActivity) hall.getLocalActivityManager().getCurrentActivity();
		// More than three rows means the root list has arrived rather than only its fixed leading
		// rows.
		assertTrue(Host.idleUntil(() -> !act.loading && act.listView.getCount() > 3, 20000));
		open("我的文件");
	}

	@After
	public void tearDown() {
		Host.stopServer();
	}

	FileFolder item(String name) {
		// Maps the row view back to its adapter position, so the item comes from the adapter now
		// shown, not from a stale reference.
		return (FileFolder) act.listView.getItemAtPosition(act.listView.getPositionForView(Host.row(act.listView, name)));
	}

	void open(String name) {
		Host.tap(act.listView, name);
		// Both checks must pass: the reload finished and the title became the folder's name.
		assertTrue(reloaded() && name.equals(title()));
	}

	String title() {
		return ((TextView) act.findViewById(R.id.nvai_title)).getText().toString();
	}

	/** Picks that item of the row's context menu. */
	void menu(String name, int id) {
		Host.menu(act.listView, name, id);
		Host.idleUntil(() -> true, 0);
	}

	void click(int id) {
		View v = act.findViewById(id);
		assertTrue(v.isShown() && v.isClickable());
		v.performClick();
		Host.idleUntil(() -> true, 0);
	}

	List<String> names() {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < act.listView.getCount(); i++) {
			Object o = act.listView.getItemAtPosition(i);
			// Keeps only type 0 items, dropping the special rows of other types such as the search
			// row and the filter header.
			if (o instanceof FileFolder && ((FileFolder) o).getType() == 0)
				r.add(((FileFolder) o).getName());
		}
		return r;
	}

	boolean reloaded() {
		// A reload counts as done only when the loading flag is off and the loading overlay is
		// gone.
		return Host.idleUntil(() -> !act.loading && act.viewLoading.getVisibility() == View.GONE, 20000);
	}

	List<String> stars() throws Exception {
		File f = new File(Host.data, Host.USER + "/stars.txt");
		// No stars file means nothing starred; sorting makes the comparison independent of the
		// order the server wrote the lines.
		List<String> r = f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<String>();
		r.sort(null);
		return r;
	}

	@Test
	public void shareGivesLinkAndCopiesIt() throws Exception {
		menu("a.txt", R.id.sharefile);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView apps = (ListView) d.findViewById(R.id.sharedialog_listview);
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		// The share list holds one copy-to-clipboard entry plus one per activity that handles
		// ACTION_SEND for text/plain.
		assertEquals(1 + act.getPackageManager().queryIntentActivities(send, 0).size(), apps.getCount());
		assertEquals(act.getString(R.string.copy_to_clipboard), ((TextView) apps.getChildAt(0).findViewById(R.id.intent_title)).getText());
		// The link is read from the second entry's intent, because the first entry is the
		// clipboard one.
		String link = ((AppInfo) apps.getItemAtPosition(1)).getIntent().getStringExtra(Intent.EXTRA_TEXT);
		apps.performItemClick(apps.getChildAt(0), 0, 0);
		Host.next(act);
		String copied = ((ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
		// The clipboard text must be part of the shared link and name the file, and fetching it
		// must return a.txt's content.
		assertTrue(link, link.contains(copied) && link.contains("a.txt"));
		assertEquals("hello", new String(new URL(copied).openStream().readAllBytes()));
	}

	@Test
	public void starAndUnstar() throws Exception {
		menu("a.txt", R.id.star_filefolder);
		menu("d1", R.id.star_filefolder);
		// Stars are stored as paths from the user's root, with a trailing slash for a folder.
		assertEquals(List.of("/a.txt", "/d1/"), stars());
		assertTrue(Host.row(act.listView, "a.txt").showContextMenu());
		// The open context menu is read from the window by reflection, to check that the star item
		// now offers cancelling.
		Menu m = ReflectionHelpers.getField(act.getWindow(), "mContextMenu");
		assertEquals(act.getString(R.string.star_cancel_filefolder), m.findItem(R.id.star_filefolder).getTitle());
		click(R.id.back_btn);
		open("星标文件");
		// In the star folder d1 is listed before a.txt.
		assertEquals(List.of("d1", "a.txt"), names());
		menu("d1", R.id.star_filefolder);
		// Unstarring inside the star folder takes the row off once the list reloads.
		assertTrue(Host.idleUntil(() -> names().equals(List.of("a.txt")), 20000));
		assertEquals(List.of("/a.txt"), stars());
	}

	@Test
	public void deleteFileAndFolderWithShare() throws Exception {
		// A tab-separated line of key, user and path marks d1/sub as shared, so deleting d1 warns
		// of one shared folder inside.
		Files.write(new File(Host.data, "links.txt").toPath(), ("k1\t" + Host.USER + "\t/d1/sub/\n").getBytes());
		menu("a.txt", R.id.deletefile);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.delete_prompt), shadowOf(d).getTitle());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.idleUntil(() -> !names().contains("a.txt"), 20000));
		assertFalse(new File(Host.docs, "a.txt").exists());
		menu("b.txt", R.id.downloadfile);
		assertTrue(Host.idleUntil(() -> item("b.txt").isLocalFile(), 20000));
		// b.txt's local copy is made first so the test can show that deleting d1 does not touch
		// it.
		File kept = new File(act.getLocalDirectory(), item("b.txt").getLocalname());
		menu("d1", R.id.deletefolder);
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getTitle().toString().contains("1个共享文件夹"));
		synchronized (Host.server) { // b.txt is opened while the server still deletes d1
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.tap(act.listView, "b.txt");
		}
		assertTrue(Host.idleUntil(() -> !names().contains("d1"), 20000));
		assertFalse(new File(Host.docs, "d1").exists());
		assertTrue(kept.exists());
		assertEquals(List.of("b.txt"), names());
	}

	/** The rows' check boxes as shown, by name. */
	List<String> checkedRows() {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < act.listView.getChildCount(); i++) {
			CheckBox cb = (CheckBox) act.listView.getChildAt(i).findViewById(R.id.filefolder_checkBox);
			if (cb != null && cb.isShown() && cb.isChecked())
				r.add(((TextView) act.listView.getChildAt(i).findViewById(R.id.file_name)).getText().toString());
		}
		return r;
	}

	@Test
	public void editModeBatchActions() throws Exception {
		click(R.id.file_edit);
		click(R.id.selectall_btn);
		assertEquals(List.of("d1", "a.txt", "b.txt"), checkedRows());
		// Select all toggles: a second press clears every check.
		click(R.id.selectall_btn);
		assertEquals(List.of(), checkedRows());
		Host.tap(act.listView, "a.txt");
		Host.tap(act.listView, "b.txt");
		assertEquals(List.of("a.txt", "b.txt"), checkedRows());
		click(R.id.download_btn);
		assertTrue(Host.idleUntil(() -> item("a.txt").isLocalFile() && item("b.txt").isLocalFile(), 20000));
		// The downloaded b.txt has the 6 bytes of "world!".
		assertEquals(6, new File(act.getLocalDirectory(), item("b.txt").getLocalname()).length());

		click(R.id.file_edit);
		Host.tap(act.listView, "a.txt");
		Host.tap(act.listView, "d1");
		synchronized (Host.server) { // a slow server: the tap returns at once, no failure shown
			click(R.id.star_btn);
			assertNotEquals(act.getString(R.string.operation_failure), ShadowToast.getTextOfLatestToast());
		}
		assertTrue(Host.idleUntil(() -> item("a.txt").isStar() && item("d1").isStar(), 20000));
		assertEquals(List.of("/a.txt", "/d1/"), stars());
		click(R.id.back_btn);
		// Everything starred is then unstarred in one batch from the star folder, leaving it and
		// stars.txt empty.
		open("星标文件");
		click(R.id.file_edit);
		click(R.id.selectall_btn);
		click(R.id.star_btn);
		assertTrue(Host.idleUntil(() -> names().isEmpty(), 20000));
		assertEquals(List.of(), stars());

		click(R.id.back_btn);
		open("我的文件");
		click(R.id.file_edit);
		Host.tap(act.listView, "d1");
		Host.tap(act.listView, "b.txt");
		// A default uncaught-exception handler records any crash from the cancelled delete; the
		// previous handler is put back before asserting.
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		synchronized (Host.server) { // the wait is cancelled while the server still deletes
			click(R.id.delete_btn);
			ShadowDialog.getLatestDialog().cancel();
			// isFirstLoading must drop even though the wait dialog was cancelled before the server
			// answered.
			assertTrue(Host.idleUntil(() -> !act.isFirstLoading, 20000));
		}
		assertTrue(Host.idleUntil(() -> names().equals(List.of("a.txt")), 20000));
		boolean crashed = Host.idleUntil(() -> crash[0] != null, 1000);
		Thread.setDefaultUncaughtExceptionHandler(was);
		assertFalse(String.valueOf(crash[0]), crashed);
		// Only a.txt is left on the server after deleting d1 and b.txt.
		assertEquals(List.of("a.txt"), List.of(Host.docs.list()));
	}

	/** Types the name into the new-folder dialog and confirms; returns the toast. */
	String name(Dialog d, String name) {
		((EditText) d.findViewById(R.id.editText)).setText(name);
		// Tapping enter validates the name in the dialog; the latest toast is the app's verdict on
		// it.
		d.findViewById(R.id.enter).performClick();
		Host.idleUntil(() -> true, 0);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void newFolderChecksNameThenOpens() throws Exception {
		// A folder name of 201 characters; creating a folder inside it is refused as too long at
		// the end of the test.
		String longName = "x".repeat(201);
		new File(Host.docs, longName).mkdir();
		File shared = File.createTempFile("shared", ".txt");
		// UploadToActivity is started with a send intent carrying a file URI, as when another app
		// shares a file.
		act = Robolectric.buildActivity(UploadToActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared))).setup().get();
		assertTrue(Host.idleUntil(() -> !act.loading && act.listView.getCount() > 3, 20000));
		open("我的文件");
		open("d1"); // and back: the new folder goes into the folder shown
		click(R.id.back_btn);
		assertTrue(reloaded());
		click(R.id.new_folder);
		Dialog d = ShadowDialog.getLatestDialog();
		// A blank name, a name with a forbidden ':' (the message lists the forbidden characters),
		// and an existing name are each rejected in turn.
		assertEquals(act.getString(R.string.create_folder_isnull), name(d, " "));
		assertEquals(act.getString(R.string.folder_filter_error) + "  /\\:*?\"<>|", name(d, "a:b"));
		assertEquals(act.getString(R.string.create_folder_exist), name(d, "d1"));
		// A valid name with a space is created, and the screen then opens it, so the title becomes
		// "新 建".
		name(d, "新 建");
		assertTrue(Host.idleUntil(() -> act.viewLoading.getVisibility() == View.GONE && "新 建".equals(title()), 20000));
		assertEquals(act.getString(R.string.create_folder_success), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(Host.docs, "新 建").isDirectory());
		// The back key leaves the new folder and reloads its parent.
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(reloaded() && "我的文件".equals(title()));
		// made, but its list fails to load (it is gone again at once): the screen is usable again
		click(R.id.new_folder);
		d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editText)).setText("n");
		d.findViewById(R.id.enter).performClick();
		File made = new File(Host.docs, "n");
		// Waits up to ten seconds of real time for the server to make "n", then deletes it so the
		// new folder's list cannot load.
		for (long end = System.currentTimeMillis() + 10000; !made.isDirectory() && System.currentTimeMillis() < end;)
			Thread.sleep(10);
		assertTrue(made.delete());
		// The loading overlay must still go away after that failed load, leaving the screen
		// usable.
		assertTrue(Host.idleUntil(() -> act.viewLoading.getVisibility() == View.GONE, 20000));
		click(R.id.back_btn);
		assertTrue(reloaded() && "我的文件".equals(title()));
		open(longName);
		click(R.id.new_folder);
		assertEquals(act.getString(R.string.create_folder_toolong), name(ShadowDialog.getLatestDialog(), "n"));
	}
}
