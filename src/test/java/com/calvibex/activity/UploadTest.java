/*
 * Robolectric tests of the upload paths. Each test signs in, creates local files on external
 * storage, drives the tab 3 pick screens or a share intent, and checks that the bytes land under
 * Host.docs. The static helpers are also used by other tests: file and picture create content;
 * row, tap, click and names work on adapter views by item name; pick, uploadTo and into chain the
 * screens from the upload dialog to the target folder; notified reads the upload notification.
 * Some tests hold the Host.server monitor so uploads stay in progress while screens are checked,
 * then release it so they finish.
 */
package com.calvibex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore.Images.Media;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvibex.host.Host;
import com.calvibex.model.FileFolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J22–J28: the upload screens of tab 3, sharing into the app, MyService's upload queue, the upload list. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	private HallTabActivity hall;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		Host.startServer();
		hall = Host.signIn();
	}

	@After
	public void tearDown() {
		Host.stopServer();
	}

	/** A file of n random bytes on external storage. */
	static File file(String path, int n) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), path);
		f.getParentFile().mkdirs();
		byte[] b = new byte[n];
		// Seeding Random with n means the bytes depend only on the size, so two calls with the
		// same n write the same content.
		new Random(n).nextBytes(b);
		Files.write(f.toPath(), b);
		return f;
	}

	/** A JPEG picture of w × h on external storage. */
	static File picture(String path, int w, int h) throws Exception {
		// Calling file with n = 0 creates the parent folders and an empty file, which ImageIO then
		// overwrites.
		File f = file(path, 0);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++)
			img.setRGB(x, x * h / w, 0xff0000 + x);
		ImageIO.write(img, "jpg", f);
		return f;
	}

	/** The file is on the server in `remote` (under my documents), byte for byte. */
	static boolean arrived(File local, String remote) {
		try {
			File f = new File(Host.docs, remote);
			// Any exception while reading counts as not arrived, so a caller that is polling keeps
			// waiting.
			return f.isFile() && Arrays.equals(Files.readAllBytes(local.toPath()), Files.readAllBytes(f.toPath()));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Switching the tab first matters because the local activity manager returns only the current
	 * tab's activity.
	 */
	Activity tab(int i) {
		hall.tabHost.setCurrentTab(i);
		return hall.getLocalActivityManager().getCurrentActivity();
	}

	/** Taps a shown, clickable view as a finger does. */
	static void click(Activity a, int id) {
		View v = a.findViewById(id);
		// A hidden or non-clickable view fails here instead of being clicked through performClick.
		assertTrue(v.isShown() && v.isClickable());
		v.performClick();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Only FileFolder items are counted, so other rows in the adapter do not appear in the result.
	 */
	static List<String> names(Activity a, int id) {
		AdapterView<?> list = a.findViewById(id);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof FileFolder)
				names.add(((FileFolder) list.getItemAtPosition(i)).getName());
		return names;
	}

	/** The row shown for `name` in the list `id` (waits for it). */
	static View row(Activity a, int id, String name) {
		// A one-element array carries the found view out of the lambda.
		View[] row = new View[1];
		assertTrue(name, Host.idleUntil(() -> {
			AdapterView<?> list = a.findViewById(id);
			for (int i = 0; i < list.getChildCount(); i++) {
				// Children exist only for visible rows, so child i maps to adapter position
				// getFirstVisiblePosition() + i.
				Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
				if (item instanceof FileFolder && name.equals(((FileFolder) item).getName()))
					return (row[0] = list.getChildAt(i)) != null;
			}
			return false;
		}, 10000));
		return row[0];
	}

	static void tap(Activity a, int id, String name) {
		View v = row(a, id, name);
		AdapterView<?> list = a.findViewById(id);
		// The position comes from the view itself, so the click reports the same position and id a
		// real tap on that row would.
		int position = list.getPositionForView(v);
		list.performItemClick(v, position, list.getItemIdAtPosition(position));
	}

	/** Tab 3, "upload", the type picked in the dialog, then folder `dir` and the named items checked. */
	Activity pick(int type, String dir, String... names) {
		Activity bar = tab(2);
		click(bar, R.id.uploadbar_btn);
		// The tests use dialog item 0 for pictures, 1 for videos and 2 for files. Files are then
		// checked in localFileListView and the others in gridView.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
		Activity a = Host.next(bar);
		tap(a, R.id.localFileListView, dir);
		for (String n : names)
			tap(a, type == 2 ? R.id.localFileListView : R.id.gridView, n);
		return a;
	}

	/** "Upload to" on a pick screen: UploadToActivity opens. */
	static Activity uploadTo(Activity pick) {
		click(pick, R.id.upload_to);
		return Host.next(pick);
	}

	/** In UploadToActivity: my documents, the folders of `path`, then upload; returns the list it opens. */
	static Activity into(Activity to, String... path) {
		// The target list starts at the roots, so my documents is tapped before each folder of
		// path.
		tap(to, R.id.childfolder_listview, to.getString(R.string.i_folder_mydocument));
		for (String folder : path)
			tap(to, R.id.childfolder_listview, folder);
		// Upload is pressed only after the folder listing has stopped loading.
		assertTrue(Host.idleUntil(() -> !to.findViewById(R.id.loading_layout).isShown(), 10000));
		click(to, R.id.upload_btn);
		return Host.next(to);
	}

	@Test
	public void imagesUploadDirectlyOrTo() throws Exception {
		// 200 × 100 and 100 × 200 give one wide picture and one tall one.
		File a = picture("DCIM/Camera/a.jpg", 200, 100), b = picture("DCIM/Camera/b.jpg", 100, 200);
		new File(Host.docs, "photos").mkdir();
		// A direct upload puts the files at the top of my documents, as the arrived checks show.
		click(pick(0, "Camera", "a.jpg", "b.jpg"), R.id.upload_btn);
		assertTrue(Host.idleUntil(() -> arrived(a, "a.jpg") && arrived(b, "b.jpg"), 20000));
		into(uploadTo(pick(0, "Camera", "b.jpg")), "photos");
		assertTrue(Host.idleUntil(() -> arrived(b, "photos/b.jpg"), 20000));
	}

	@Test
	public void videoUploadsDirectlyOrTo() throws Exception {
		File v = file("Movies/clip.mp4", 300000), a = file("Movies/家庭/生日.mp4", 10), b = file("Movies/家庭/b.3gp", 20);
		file("DCIM/Cam/trip.mov", 30);
		new File(Host.docs, "videos").mkdir();
		Activity bar = tab(2);
		click(bar, R.id.uploadbar_btn);
		ContentProvider media = bar.getContentResolver().acquireContentProviderClient("media").getLocalContentProvider();
		Activity videos;
		Object map;
		synchronized (media) { // holds the walk started in onCreate while onResume's query lists the albums
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			tap(videos = Host.next(bar), R.id.localFileListView, "家庭");
			// folderMap is captured while the walk is held, so a change to the field later shows
			// that the walk's result has been applied.
			map = ReflectionHelpers.getField(videos, "folderMap");
		}
		// the walk's result leaves the open album as it is
		assertTrue(Host.idleUntil(() -> ReflectionHelpers.getField(videos, "folderMap") != map, 10000));
		// After the map changes, the open album still shows its two videos.
		assertEquals(2, names(videos, R.id.gridView).size());
		click(videos, R.id.back_btn);
		// The album row label counts the two videos in 家庭.
		assertEquals("家庭(共2张)", text(row(videos, R.id.localFileListView, "家庭"), R.id.file_name));
		tap(videos, R.id.localFileListView, "家庭");
		assertEquals(2, names(videos, R.id.gridView).size());
		tap(videos, R.id.gridView, "生日.mp4");
		tap(videos, R.id.gridView, "b.3gp");
		click(videos, R.id.upload_btn);
		assertTrue(Host.idleUntil(() -> arrived(a, "生日.mp4") && arrived(b, "b.3gp"), 20000));
		into(uploadTo(pick(1, "Movies", "clip.mp4")), "videos");
		assertTrue(Host.idleUntil(() -> arrived(v, "videos/clip.mp4"), 20000));
	}

	@Test
	public void filesFromOneByteTo512MiBUploadDirectlyOrTo() throws Exception {
		File one = file("Download/b.txt", 1);
		file("Download/empty.txt", 0);
		file("Download/old/empty.txt", 0);
		try (RandomAccessFile big = new RandomAccessFile(new File(one.getParent(), "a_big.bin"), "rw");
				RandomAccessFile huge = new RandomAccessFile(new File(one.getParent(), "c_huge.bin"), "rw")) {
			// setLength makes files of 536,870,913 and 4,294,967,297 bytes without writing
			// content. With b.txt they sort as a_big, b, c_huge.
			big.setLength((512L << 20) + 1);
			huge.setLength((4L << 30) + 1);
		}
		new File(Host.docs, "papers").mkdir();
		Activity files = pick(2, "Download");
		// Empty files are not listed, and the folder old, which holds only an empty file, lists
		// nothing.
		assertFalse(names(files, R.id.localFileListView).contains("empty.txt"));
		tap(files, R.id.localFileListView, "old"); // nothing in it to list
		assertTrue(names(files, R.id.localFileListView).isEmpty());
		click(files, R.id.back_btn);
		for (String n : new String[] { "a_big.bin", "b.txt", "c_huge.bin" })
			tap(files, R.id.localFileListView, n);
		click(files, R.id.upload_btn);
		// Three files were checked, yet the toast must begin with 添加了 1 条; only b.txt is then
		// awaited on the server.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("添加了 1 条"));
		// queued first, the big file would hold up the small one
		assertTrue(Host.idleUntil(() -> arrived(one, "b.txt"), 20000));
		into(uploadTo(pick(2, "Download", "b.txt")), "papers");
		assertTrue(Host.idleUntil(() -> arrived(one, "papers/b.txt"), 20000));
	}

	/** Another app shares `uris` (one: SEND, more: SEND_MULTIPLE); the system starts the activity taking it. */
	static Activity share(Uri... uris) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A single Uri goes as the EXTRA_STREAM of SEND; several go as an ArrayList extra of
		// SEND_MULTIPLE.
		Intent send = uris.length == 1 ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
				: new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
						new ArrayList<Uri>(Arrays.asList(uris)));
		send.setType("*/*");
		// The first activity that resolves the intent is built and set up directly, as if chosen
		// from the system chooser.
		String cls = app.getPackageManager().queryIntentActivities(send, 0).get(0).activityInfo.name;
		send.setClassName(app, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), send).setup().get();
	}

	/** A finger pulls the list down from its top and lets go. */
	static void pull(View list) {
		long t = SystemClock.uptimeMillis();
		// Five events 50 ms apart at x 50: down at y 10, moves to 200, 400 and 600, then up at
		// 600, a 590 px drag downward.
		int[] ys = { 10, 200, 400, 600, 600 };
		for (int i = 0; i < ys.length; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, i == 0 ? MotionEvent.ACTION_DOWN
					: i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 50, ys[i], 0));
	}

	@Test
	public void uploadToTakesSharedFilesIntoThePickedFolder() throws Exception {
		File a = picture("DCIM/Camera/照 片.jpg", 200, 100), b = picture("DCIM/Camera/b.jpg", 100, 200);
		File n = file("Download/合同 v2.txt", 10); // file:// Uris with %-escapes
		new File(Host.docs, "inbox").mkdir();
		Files.write(new File(Host.docs, "note.txt").toPath(), new byte[3]);
		Activity to = share(Uri.fromFile(a));
		tap(to, R.id.childfolder_listview, to.getString(R.string.i_folder_mydocument));
		row(to, R.id.childfolder_listview, "inbox");
		// The upload target lists only folders, so note.txt is absent.
		assertFalse(names(to, R.id.childfolder_listview).contains("note.txt"));
		tap(to, R.id.childfolder_listview, "inbox");
		// The folder new is made after inbox was listed, so it can appear only through the pull
		// refresh.
		new File(Host.docs, "inbox/new").mkdir();
		pull(to.findViewById(R.id.childfolder_listview));
		row(to, R.id.childfolder_listview, "new");
		assertEquals(to.getString(R.string.refresh_success), ShadowToast.getTextOfLatestToast());
		click(to, R.id.upload_btn);
		assertTrue(Host.idleUntil(() -> arrived(a, "inbox/照 片.jpg"), 20000));
		// The MediaStore id of b is looked up by its path, so b can be shared as a content Uri
		// alongside a file Uri.
		Cursor c = to.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[] { Media._ID },
				Media.DATA + "=?", new String[] { b.getPath() }, null);
		c.moveToFirst();
		into(share(Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, c.getString(0)), Uri.fromFile(n)), "inbox", "new");
		assertTrue(Host.idleUntil(() -> arrived(b, "inbox/new/b.jpg") && arrived(n, "inbox/new/合同 v2.txt"), 20000));
	}

	static Notification notification() {
		Context app = RuntimeEnvironment.getApplication();
		// The id is used as it stands; the result is null when no such notification is posted.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0x3ffffffe);
	}

	/** A text of the upload notification as shown ("" when none is). */
	static String notified(int id) {
		Notification n = notification();
		return n == null ? "" : text(n.contentView.apply(RuntimeEnvironment.getApplication(), null), id);
	}

	@Test
	public void largeFileStoppedPartWayResumesAtTheServersOffset() throws Exception {
		// (4 << 20) + 123 is 4,194,427 bytes. parts is resolved two levels above Host.docs, and
		// its single file's length is checked after the pause.
		File big = file("Download/big.bin", (4 << 20) + 123), parts = new File(Host.docs, "../../parts");
		Activity list;
		synchronized (Host.server) { // the server stores no slice while this is held
			click(pick(2, "Download", "big.bin"), R.id.upload_btn);
			assertTrue(Host.idleUntil(() -> notified(R.id.progress_text).contains("%"), 10000));
			// Sending the notification's content intent opens the upload list from the hall.
			notification().contentIntent.send();
			list = Host.next(hall);
			assertTrue(Host.idleUntil(() -> row(list, R.id.localFileListView, "big.bin").findViewById(R.id.progress_bar).isShown(), 10000));
			// Tapping an uploading row pauses it, and its description then begins with task_pause.
			tap(list, R.id.localFileListView, "big.bin");
			assertTrue(text(row(list, R.id.localFileListView, "big.bin"), R.id.file_description)
					.startsWith(list.getString(R.string.task_pause)));
		}
		// After the lock is released, parts must hold one file of exactly 1572864 bytes.
		assertTrue(Host.idleUntil(() -> parts.listFiles().length == 1 && parts.listFiles()[0].length() == 1572864, 10000));
		synchronized (Host.server) {
			// A second tap resumes the upload, and the progress bar must start at or above that
			// stored length, not at zero.
			tap(list, R.id.localFileListView, "big.bin");
			assertTrue(Host.idleUntil(() -> ((ProgressBar) row(list, R.id.localFileListView, "big.bin")
					.findViewById(R.id.progress_bar)).getProgress() >= 1572864, 10000));
		}
		assertTrue(Host.idleUntil(() -> arrived(big, "big.bin"), 20000));
		// The notification reports completion once the whole file has landed.
		assertTrue(Host.idleUntil(() -> notified(R.id.progress_text_msg).startsWith("上传完成"), 10000));
	}

	@Test
	public void qualityOneSendsThe640Copy() throws Exception {
		// A 1280 × 960 picture. With quality item 1 the upload is a copy named t_a.jpg at 640 ×
		// 480, which keeps the 4:3 ratio.
		File a = picture("DCIM/Camera/a.jpg", 1280, 960), copy = new File(a.getParent(), "t_a.jpg");
		click(tab(3), R.id.setting_quality_layout);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		click(pick(0, "Camera", "a.jpg"), R.id.upload_btn);
		File sent = new File(Host.docs, "t_a.jpg");
		// The local t_a.jpg copy must be gone and the service idle before the sent image is read.
		assertTrue(Host.idleUntil(() -> sent.isFile() && !copy.exists() && !Host.service.isUploading(), 20000));
		BufferedImage img = ImageIO.read(sent);
		assertEquals(640, img.getWidth());
		assertEquals(480, img.getHeight());
	}

	@Test
	public void refusedUploadFailsAndATapRestartsIt() throws Exception {
		File one = file("Download/b.txt", 1000);
		// A 10-byte quota is below the 1000-byte file, so the upload is refused and the
		// notification shows uploading_error.
		Host.server.quota = 10;
		click(pick(2, "Download", "b.txt"), R.id.upload_btn);
		assertTrue(Host.idleUntil(() -> notified(R.id.progress_text_msg).equals(hall.getString(R.string.uploading_error)), 10000));
		Activity bar = tab(2);
		click(bar, R.id.upload_history_btn_layout);
		Activity list = Host.next(bar);
		assertTrue(text(row(list, R.id.localFileListView, "b.txt"), R.id.file_description)
				.startsWith(list.getString(R.string.upload_failure)));
		// Raising the quota to 1L << 30 lets the tap on the failed row restart the upload.
		Host.server.quota = 1L << 30;
		tap(list, R.id.localFileListView, "b.txt");
		assertTrue(Host.idleUntil(() -> arrived(one, "b.txt"), 20000));
		// refused with a file queued after it: that one lands, the refused one stays failed
		File two = file("Download/c.txt", 1);
		file("Download/a.txt", 1000);
		// 1010 leaves room, beyond the 1000 bytes of b.txt already stored, for the 1 byte of c.txt
		// but not for the 1000 of a.txt.
		Host.server.quota = 1010;
		click(pick(2, "Download", "a.txt", "c.txt"), R.id.upload_btn);
		assertTrue(Host.idleUntil(() -> arrived(two, "c.txt") && !Host.service.isUploading(), 20000));
		click(bar = tab(2), R.id.upload_history_btn_layout);
		assertTrue(text(row(Host.next(bar), R.id.localFileListView, "a.txt"), R.id.file_description)
				.startsWith(list.getString(R.string.upload_failure)));
	}

	@Test
	public void uploadListCancelsAllAndOpensTheLastFolder() throws Exception {
		picture("DCIM/Camera/a.jpg", 200, 100);
		picture("DCIM/Camera/b.jpg", 100, 200);
		File c = picture("DCIM/Camera/c.jpg", 100, 100);
		new File(Host.docs, "photos").mkdir();
		Activity list = into(uploadTo(pick(0, "Camera", "a.jpg")), "photos");
		View last = list.findViewById(R.id.has_record);
		assertTrue(Host.idleUntil(() -> last.isShown(), 20000));
		// The record shows today's date, one file and the folder photos.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(last, R.id.upload_date));
		assertEquals("1 个", text(last, R.id.upload_amount));
		assertEquals("photos", text(last, R.id.upload_folder));
		// While the lock is held, b.jpg and c.jpg stay in the list, so cancel all has rows to
		// clear.
		synchronized (Host.server) {
			list = into(uploadTo(pick(0, "Camera", "b.jpg", "c.jpg")), "photos");
			row(list, R.id.localFileListView, "c.jpg");
			assertEquals(2, names(list, R.id.localFileListView).size());
			click(list, R.id.cancle_btn);
			// Cancel all empties both the list and the service's uploadTaskList, but keeps the
			// last-upload record shown.
			assertTrue(names(list, R.id.localFileListView).isEmpty() && Host.service.uploadTaskList.isEmpty());
			assertTrue(list.findViewById(R.id.has_record).isShown());
		}
		// the slice under way when cancelled still lands; nothing follows it
		assertTrue(Host.idleUntil(() -> notified(R.id.progress_text_msg).startsWith("上传完成"), 10000));
		assertFalse(Host.service.isUploading());
		// queued again after cancel all, they upload
		Activity again = into(uploadTo(pick(0, "Camera", "b.jpg", "c.jpg")), "photos");
		assertTrue(Host.idleUntil(() -> arrived(c, "photos/c.jpg") && !Host.service.isUploading()
				&& again.findViewById(R.id.has_record).isShown(), 20000));
		assertEquals("2 个", text(again.findViewById(R.id.has_record), R.id.upload_amount));
		// The notification counts both files of the new batch, starting 上传完成 2 / 2.
		assertTrue(notified(R.id.progress_text_msg).startsWith("上传完成 2 / 2"));
		// upload_to on the record switches the hall to the remote file tab at the last upload
		// folder, where a.jpg is listed.
		click(again, R.id.upload_to);
		Activity remote = hall.getLocalActivityManager().getCurrentActivity();
		assertTrue(remote instanceof DisplayFileManagerActivity);
		row(remote, R.id.remotefolder_listview, "a.jpg");
		// there, with no row tapped yet: select all and download
		click(remote, R.id.file_edit);
		click(remote, R.id.selectall_btn);
		click(remote, R.id.download_btn);
		for (String n : new String[] { "a.jpg", "b.jpg", "c.jpg" })
			assertTrue(n, Host.idleUntil(() -> row(remote, R.id.remotefolder_listview, n).findViewById(R.id.local_file_icon).isShown(), 20000));
	}

	@Test
	public void historyRowOpensTheUploadListOnceUploaded() throws Exception {
		File one = file("Download/b.txt", 1);
		Activity bar = tab(2);
		View history = bar.findViewById(R.id.upload_history_btn_layout);
		// Before any upload the history row shows never_uploaded, and performClick returns false.
		assertEquals(bar.getString(R.string.never_uploaded), text(history, R.id.r_msg));
		assertFalse(history.performClick());
		click(pick(2, "Download", "b.txt"), R.id.upload_btn);
		assertTrue(Host.idleUntil(() -> arrived(one, "b.txt"), 20000));
		assertEquals(bar.getString(R.string.uploadbar_his_btn), text(history, R.id.r_msg));
		click(bar, R.id.upload_history_btn_layout);
		assertTrue(Host.next(bar) instanceof UploadListActivity);
		// an "upload to", then a direct upload: the record shows and opens the direct upload's folder
		File two = file("Download/c.txt", 2);
		new File(Host.docs, "photos").mkdir();
		into(uploadTo(pick(2, "Download", "b.txt")), "photos");
		assertTrue(Host.idleUntil(() -> arrived(one, "photos/b.txt"), 20000));
		click(pick(2, "Download", "c.txt"), R.id.upload_btn);
		assertTrue(Host.idleUntil(() -> arrived(two, "c.txt"), 20000));
		click(bar, R.id.upload_history_btn_layout);
		Activity list = Host.next(bar);
		assertTrue(Host.idleUntil(() -> list.findViewById(R.id.has_record).isShown(), 20000));
		// The record names the tab1 title as its folder, because the last upload went directly to
		// the top of my documents.
		assertEquals(bar.getString(R.string.tab1), text(list.findViewById(R.id.has_record), R.id.upload_folder));
		click(list, R.id.upload_to);
		row(hall.getLocalActivityManager().getCurrentActivity(), R.id.remotefolder_listview, "c.txt");
	}
}
