/*
 * Browses tab 1 of a signed-in hall against a server whose files the test places under the user's
 * docs folder with fixed modification times. The tests cover the root list, opening folders and
 * going back, pull to refresh, the sort bar, opening a file and downloading it. Rows are read
 * through the adapter and turned into names or the markers "?" and "-", and positions are found
 * from those names so taps and long presses reach the right row view. setUp waits for the first
 * list before any test starts, and each test waits again with loaded() after every navigation.
 */
package com.calvibex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvibex.host.Host;
import com.calvibex.model.FileFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J7–J12 on tab 1: root list, folders, pull to refresh, sort, open, download. */
@RunWith(RobolectricTestRunner.class)
public class RemoteBrowseTest {
	private File docs;
	private HallTabActivity hall;
	private DisplayFileManagerActivity tab;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		Host.startServer();
		docs = new File(Host.data, Host.USER + "/docs");
		// A is dated after x.txt is written, because writing into A would change A's own time.
		// Sorted by time, newest first: a.zip 4000, A 3000, c.jpg 2000, b.txt 1000.
		put("A/x.txt", "hello", 1000);
		put("A", null, 3000);
		put("b.txt", "hello world", 1000);
		put("c.jpg", "jpeg", 2000);
		put("a.zip", "zip", 4000);
		hall = Host.signIn();
		// The tab activity is looked up by the tab1 tag string, not by which tab is current.
		tab = (DisplayFileManagerActivity) hall.getLocalActivityManager().getActivity(hall.getString(R.string.tab1));
		list = tab.listView;
		loaded();
	}

	@After
	public void tearDown() {
		Host.stopServer();
	}

	/** A file (or, with null text, a folder) on the server, modified at the given second. */
	private void put(String name, String text, long second) throws Exception {
		File f = new File(docs, name);
		f.getParentFile().mkdirs();
		if (text != null)
			Files.write(f.toPath(), text.getBytes());
		// setLastModified takes milliseconds, hence the factor of 1000.
		f.setLastModified(second * 1000);
	}

	private void loaded() {
		assertTrue(Host.idleUntil(() -> tab.viewLoading.getVisibility() == View.GONE, 10000));
	}

	/** The rows as shown: "?" the search row, "-" the filter header, else the name. */
	private List<String> rows() {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			Object o = list.getItemAtPosition(i);
			if (o != null)
				r.add(new String[] { ((FileFolder) o).getName(), "?", "-" }[((FileFolder) o).getType()]);
		}
		return r;
	}

	private int pos(String name) {
		// rows() drops the headers' null items, so adding the header count turns a rows() index
		// back into a list position.
		return rows().indexOf(name) + list.getHeaderViewsCount();
	}

	private FileFolder item(String name) {
		return (FileFolder) list.getItemAtPosition(pos(name));
	}

	private View row(String name) {
		final int p = pos(name);
		// Waits until that position has been laid out among the visible children before the row
		// view is taken.
		assertTrue(Host.idleUntil(() -> list.getChildCount() > p - list.getFirstVisiblePosition(), 5000));
		return list.getChildAt(p - list.getFirstVisiblePosition());
	}

	private void tap(String name) {
		list.performItemClick(row(name), pos(name), 0);
	}

	/** Long-presses the row and picks the context menu item; returns it. */
	private MenuItem menu(String name, int id) {
		assertTrue(row(name).performLongClick());
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			MenuItem m = (MenuItem) items.getItemAtPosition(i);
			if (m.getItemId() == id) {
				// The item is clicked through a fresh view from the dialog's adapter; the MenuItem
				// is returned so its title can be checked.
				items.performItemClick(items.getAdapter().getView(i, null, items), i, id);
				return m;
			}
		}
		throw new AssertionError("no menu item " + id);
	}

	private void pull(int dy) {
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 3; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 20, i == 0 ? 1 : 1 + dy, 0));
	}

	private String s(int id) {
		return tab.getString(id);
	}

	@Test
	public void rootListsFixedFolders() {
		// The root list: the search row, three fixed folders, the filter header, then the star and
		// my-share folders.
		assertEquals(Arrays.asList("?", s(R.string.i_folder_mydocument), s(R.string.receive_sharefolder),
				s(R.string.i_folder_comdocument), "-", s(R.string.i_star_folder), s(R.string.i_myshare_folder)), rows());
		assertEquals(s(R.string.app_name), tab.titleView.getText().toString());
		assertFalse(tab.back_btn.isShown());
	}

	@Test
	public void opensFolderAndGoesBackToCachedParent() throws Exception {
		tap(s(R.string.i_folder_mydocument));
		loaded();
		tap("A");
		loaded();
		assertEquals(Arrays.asList("?", "x.txt"), rows());
		assertEquals("A", tab.titleView.getText().toString());
		assertEquals(s(R.string.i_folder_mydocument), tab.back_btn.getText().toString());
		// The file is added only on the server, so the parent reached by back must come from the
		// cache and lack new.txt.
		put("new.txt", "new", 5000);
		tab.back_btn.performClick();
		assertEquals(Arrays.asList("?", "A", "c.jpg", "b.txt", "a.zip"), rows());
		assertEquals(s(R.string.i_folder_mydocument), tab.titleView.getText().toString());
		hall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back from the top-level folder returns to the seven root rows.
		assertEquals(7, rows().size());
		assertEquals(s(R.string.app_name), tab.titleView.getText().toString());
		// back while a big folder loads: the overlay goes, and the abandoned load's rows never show
		for (int i = 0; i < 3000; i++)
			put("A/big/" + i, "", 1000);
		tap(s(R.string.i_folder_mydocument));
		loaded();
		tap("A");
		loaded();
		tap("big");
		assertTrue(Host.idleUntil(() -> tab.loading, 10000));
		tab.back_btn.performClick();
		assertFalse(tab.viewLoading.isShown());
		// Waits for every AsyncTask pool thread to go idle, so the abandoned load has had its
		// chance to deliver rows.
		assertTrue(Host.idleUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 20000));
		tab.findViewById(R.id.orderby).performClick();
		// Re-sorting rebuilds the rows from the data the tab holds, so any rows from the abandoned
		// load would show up here.
		tab.findViewById(R.id.orderby_az).performClick();
		assertTrue(rows().equals(Arrays.asList("?", "big", "x.txt"))); // not the 3000 rows of big
		assertEquals("A", tab.titleView.getText().toString());
	}

	@Test
	public void pullRefreshesTheList() throws Exception {
		tap(s(R.string.i_folder_mydocument));
		loaded();
		put("new.txt", "new", 5000);
		pull(400);
		assertTrue(Host.idleUntil(() -> !tab.isRefresh, 10000));
		assertTrue(rows().contains("new.txt"));
		assertEquals(s(R.string.refresh_success), ShadowToast.getTextOfLatestToast());
		// The refresh header is the adapter's first view; it must show the time of the last
		// refresh.
		TextView time = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.refresh_updated_time);
		assertTrue(time.isShown() && time.getText().toString().startsWith(s(R.string.refresh_time)));
	}

	@Test
	public void sortBarSortsAndKeepsTheChoice() throws Exception {
		tap(s(R.string.i_folder_mydocument));
		loaded();
		assertEquals(Arrays.asList("?", "A", "c.jpg", "b.txt", "a.zip"), rows());
		int[] bar = { R.id.orderby_az, R.id.orderby_type, R.id.orderby_time };
		// Worked orders: by name, folders first; by type (also the default) A, c.jpg, b.txt,
		// a.zip; by time, newest first with the folder placed by its 3000 date.
		List<?>[] order = { Arrays.asList("?", "A", "a.zip", "b.txt", "c.jpg"),
				Arrays.asList("?", "A", "c.jpg", "b.txt", "a.zip"), Arrays.asList("?", "a.zip", "A", "c.jpg", "b.txt") };
		for (int i = 0; i < bar.length; i++) {
			tab.findViewById(R.id.orderby).performClick();
			assertTrue(tab.findViewById(R.id.orderby_layout).isShown());
			tab.findViewById(bar[i]).performClick();
			assertFalse(tab.findViewById(R.id.orderby_layout).isShown());
			assertEquals(order[i], rows());
		}
		// started again, the folder comes up sorted by time
		HallTabActivity again = (HallTabActivity) Host.next(Host.launch().get());
		tab = (DisplayFileManagerActivity) again.getLocalActivityManager().getActivity(hall.getString(R.string.tab1));
		list = tab.listView;
		loaded();
		assertEquals(order[2], rows());
	}

	@Test
	public void openingAFileDownloadsToTempAndStartsAViewer() throws Exception {
		tap(s(R.string.i_folder_mydocument));
		loaded();
		final FileFolder b = item("b.txt");
		tap("b.txt");
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// The progress maximum is the file size: "hello world" is 11 bytes.
		assertEquals(11, progress.getMax());
		assertTrue(Host.idleUntil(() -> !progress.isShowing(), 10000));
		// Location 2 marks a copy in the temp directory, as the next lines check.
		assertEquals(2, b.getLocation());
		File temp = new File(tab.getLocalTempDirectory(), b.getLocalname());
		assertEquals("hello world", new String(Files.readAllBytes(temp.toPath())));
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals(Uri.fromFile(temp), view.getData());
	}

	@Test
	public void contextDownloadKeepsALocalCopyThatRemoveFavDeletes() throws Exception {
		tap(s(R.string.i_folder_mydocument));
		loaded();
		final FileFolder c = item("c.jpg");
		assertEquals(s(R.string.download_local), menu("c.jpg", R.id.downloadfile).getTitle());
		// The download is queued as one task in the service before it completes.
		assertEquals(1, Host.service.downloadTaskList.size());
		assertTrue(Host.idleUntil(() -> c.getLocation() == 1, 10000));
		File local = new File(tab.getLocalDirectory(), c.getLocalname());
		assertEquals("jpeg", new String(Files.readAllBytes(local.toPath())));
		assertTrue(row("c.jpg").findViewById(R.id.local_file_icon).isShown());
		// Picked again, the same item reads remove_fav; it deletes the local copy and sets the
		// location back to 0.
		assertEquals(s(R.string.remove_fav), menu("c.jpg", R.id.downloadfile).getTitle());
		assertFalse(local.exists());
		assertEquals(0, c.getLocation());
	}

	@Test
	public void aTempCopyOpensAndIsKeptWithoutTheServer() throws Exception {
		tap(s(R.string.i_folder_mydocument));
		loaded();
		final FileFolder b = item("b.txt");
		tap("b.txt");
		assertTrue(Host.idleUntil(() -> b.getLocation() == 2, 10000));
		// Clearing earlier starts makes the next started activity the one opened after the server
		// stops.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		Host.stopServer();
		tap("b.txt");
		assertEquals("text/plain", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getType());
		// Downloading a file that has a temp copy moves it into the local directory with no server
		// call: the toast says it is downloaded and the temp file is gone.
		menu("b.txt", R.id.downloadfile);
		assertEquals(1, b.getLocation());
		assertEquals(s(R.string.file_downloaded), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(tab.getLocalDirectory(), b.getLocalname()).exists());
		assertFalse(new File(tab.getLocalTempDirectory(), b.getLocalname()).exists());
	}

	@Test
	public void pullWithSortBarOpenDoesNotRefresh() {
		tap(s(R.string.i_folder_mydocument));
		loaded();
		tab.findViewById(R.id.orderby).performClick();
		pull(400);
		// With the sort bar open, the drag does not start a refresh.
		assertFalse(tab.isRefresh);
	}

	@Test
	public void failedRefreshKeepsTheCachedList() throws Exception {
		tap(s(R.string.i_folder_mydocument));
		loaded();
		Host.stopServer();
		pull(400);
		assertTrue(Host.idleUntil(() -> !tab.isRefresh, 10000));
		assertEquals(s(R.string.refresh_failure), ShadowToast.getTextOfLatestToast());
		// A refresh failure shows the failure toast and keeps the rows cached from the last load.
		assertEquals(Arrays.asList("?", "A", "c.jpg", "b.txt", "a.zip"), rows());
	}
}
