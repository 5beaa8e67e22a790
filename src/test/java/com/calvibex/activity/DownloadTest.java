/*
 * Robolectric tests of downloading: each test puts three files with known bytes in the signed-in
 * user's server folder, opens that folder, and downloads through context menus, taps or the
 * background service. It then checks the local tab's rows, the bytes of the local copies, the
 * requests the server and peer logged, and the notifications. Local copies are named by the md5 of
 * their bytes, which local() rebuilds to find them.
 */
package com.calvibex.activity;

import static com.calvibex.host.Host.menu;
import static com.calvibex.host.Host.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvibex.constant.IConfig;
import com.calvibex.host.Host;
import com.calvibex.model.FileFolder;
import com.calvibex.stub.LanPeer;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** J19 local tab, J20 update list, J21 downloads (service, resume, LAN peer). */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Three payloads of different sizes and seeds, so copies and partial transfers can be compared
	 * byte for byte.
	 */
	static final byte[] A = bytes(50000, 1), B = bytes(30000, 2), C = bytes(4000, 3);
	HallTabActivity hall;
	DisplayFileManagerActivity files;
	AdapterView<?> list;
	LanPeer peer;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		Host.startServer();
		put("a.txt", A);
		put("b.txt", B);
		put("c.txt", C);
		hall = Host.signIn();
		files = (DisplayFileManagerActivity) hall.getLocalActivityManager().getCurrentActivity();
		list = files.listView;
		// Every test starts inside the user's folder.
		tap(list, "我的文件");
	}

	@After
	public void tearDown() {
		Host.stopServer();
		if (peer != null)
			peer.close();
	}

	static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		// Deterministic bytes: e.g. seed 2 at i 7 gives 14 + 1 = 15, so different seeds give
		// different contents and md5s.
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * seed + i / 7);
		return b;
	}

	static void put(String name, byte[] b) throws Exception {
		Files.write(new File(Host.data, Host.USER + "/docs/" + name).toPath(), b);
	}

	static String md5(byte[] b) {
		try {
			// Lowercase hex, the form local() expects in file names.
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(b));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The local folder's copy of a file with these bytes (md5.txt). */
	File local(byte[] b) {
		return new File(files.getLocalDirectory(), md5(b) + ".txt");
	}

	/** Tab 2, with the rows the user sees. */
	LocalFileActivity tab2() {
		hall.tabHost.setCurrentTab(1);
		return (LocalFileActivity) hall.getLocalActivityManager().getCurrentActivity();
	}

	/** Files downloaded in the background from tab 1's context menu; returns tab 2. */
	LocalFileActivity download(String... names) {
		for (String n : names)
			menu(list, n, R.id.downloadfile);
		// Waits until the service's task list is empty before looking at tab 2.
		assertTrue(Host.idleUntil(() -> Host.service.downloadTaskList.isEmpty(), 20000));
		return tab2();
	}

	static String names(LocalFileActivity local) {
		StringBuilder sb = new StringBuilder();
		for (FileFolder f : local.fileFolderList)
			sb.append(f.getName()).append(':').append(f.getLocation()).append(' ');
		return sb.toString().trim();
	}

	static String text(Context c, Notification n, int id) {
		// The notification's RemoteViews are inflated into a throwaway FrameLayout to read one
		// text view.
		return ((TextView) n.contentView.apply(c, new FrameLayout(c)).findViewById(id)).getText().toString();
	}

	@Test
	public void localTabOpensSharesDeletesAndRemoves() throws Exception {
		LocalFileActivity local = download("a.txt", "b.txt");
		AdapterView<?> rows = (AdapterView<?>) local.findViewById(R.id.localFileListView);
		assertEquals("a.txt:1 b.txt:1", names(local));
		// The expected intent matches what OpenFileUtil builds for a .txt: view action, default
		// category, file Uri and text/plain.
		Intent view = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_DEFAULT);
		view.setDataAndType(Uri.fromFile(local(A)), "text/plain");
		tap(rows, "a.txt");
		// filterEquals compares action, data, type, class and categories, not extras.
		assertTrue(shadowOf(local).getNextStartedActivity().filterEquals(view));
		menu(rows, "a.txt", R.id.openfile);
		assertTrue(shadowOf(local).getNextStartedActivity().filterEquals(view));

		menu(rows, "a.txt", R.id.sharefile);
		ListView apps = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.sharedialog_listview);
		// Row 0 of the share list is the copy-link entry.
		apps.performItemClick(null, 0, 0); // copy the link
		Intent copy = shadowOf(local).getNextStartedActivity();
		assertEquals(CopyLinkToClipboardActivity.class.getName(), copy.getComponent().getClassName());
		// The copied text must hold a share link containing /s/.
		assertTrue(copy.getStringExtra(Intent.EXTRA_TEXT).contains("/s/"));

		menu(rows, "a.txt", R.id.deletefile);
		assertEquals("b.txt:1", names(local));
		assertFalse(local(A).exists());

		// In edit mode a tap selects the row, which remove_fav then removes along with its file.
		local.findViewById(R.id.file_edit).performClick();
		tap(rows, "b.txt");
		local.findViewById(R.id.remove_fav).performClick();
		assertEquals("", names(local));
		assertFalse(local(B).exists());
	}

	@Test
	public void updateListDropsDeletedAndFetchesChanged() throws Exception {
		LocalFileActivity local = download("a.txt", "b.txt", "c.txt");
		// On the server b.txt is deleted and c.txt gets new bytes, so the update must drop b and
		// fetch c again.
		new File(Host.data, Host.USER + "/docs/b.txt").delete();
		byte[] c2 = bytes(4500, 4);
		put("c.txt", c2);
		try (AutoCloseable device = Host.mainThreadNetworkThrows()) {
			local.findViewById(R.id.filelist_update).performClick();
			assertTrue(Host.idleUntil(() -> local(c2).exists() && Host.service.downloadTaskList.isEmpty(), 20000));
		}
		local.fillAdapter();
		assertEquals("a.txt:1 c.txt:1", names(local));
		// Index 1 is c.txt after a.txt, and its stored md5 must now be that of the new bytes.
		assertEquals(md5(c2), local.fileFolderList.get(1).getMd5());
		assertArrayEquals(c2, Files.readAllBytes(local(c2).toPath()));
		assertArrayEquals(A, Files.readAllBytes(local(A).toPath()));
		assertFalse(local(B).exists());
		assertFalse(local(C).exists());
	}

	@Test
	public void serviceDownloadsOneAtATimeAndResumes() throws Exception {
		Host.server.cut = 10000; // a.txt stalls after 10000 bytes
		// While the latch is held, the first transfer stays open and b.txt waits behind it.
		Host.server.hold = new CountDownLatch(1);
		menu(list, "a.txt", R.id.downloadfile);
		menu(list, "b.txt", R.id.downloadfile);
		NotificationManager nm = (NotificationManager) files.getSystemService(Context.NOTIFICATION_SERVICE);
		// 10000 of 50000 bytes is 20 %, which the progress text reaches once the cut point is hit.
		assertTrue(Host.idleUntil(() -> text(files, shadowOf(nm).getNotification(0x3fffffff),
				R.id.progress_text).startsWith("20 %"), 10000));
		// Only a.txt has been requested so far, with no Range header, so b.txt is still queued.
		assertEquals(Arrays.asList("/a.txt null"), Host.server.downloads);
		Files.write(local(A).toPath(), bytes(60000, 5)); // an older, longer copy: replaced whole

		LocalFileActivity local = tab2();
		AdapterView<?> rows = (AdapterView<?>) local.findViewById(R.id.localFileListView);
		assertEquals("a.txt:11 b.txt:11", names(local));
		tap(rows, "a.txt"); // pause: b.txt goes next
		assertTrue(Host.idleUntil(() -> names(local).equals("a.txt:13 b.txt:1"), 20000));
		Host.server.hold.countDown(); // the paused download's thread ends
		// Waits until every DownloadThread has ended, so the next tap starts a fresh one.
		assertTrue(Host.idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().endsWith("DownloadThread")), 10000));
		Host.server.cut = 10000; // then the connection drops after 10000 more bytes
		tap(rows, "a.txt");
		assertTrue(Host.idleUntil(() -> names(local).equals("a.txt:14 b.txt:1"), 20000));
		tap(rows, "a.txt");
		assertTrue(Host.idleUntil(() -> names(local).equals("a.txt:1 b.txt:1"), 20000));
		// The log shows the resumes: after each cut, a.txt is requested again from 10000 and then
		// from 20000.
		assertEquals(Arrays.asList("/a.txt null", "/b.txt null", "/a.txt bytes=10000-", "/a.txt bytes=20000-"),
				Host.server.downloads);
		assertArrayEquals(A, Files.readAllBytes(local(A).toPath()));
		assertArrayEquals(B, Files.readAllBytes(local(B).toPath()));
		// The ticker of the latest notification reports the finished download.
		assertTrue(shadowOf(nm).getNotification(0x3fffffff).tickerText.toString().contains("下载完成"));
	}

	@Test
	public void wifiDownloadAsksLanPeerFirst() throws Exception {
		File held = Files.createTempDirectory("peer").toFile();
		Files.write(new File(held, "copy").toPath(), A);
		peer = new LanPeer(held, IConfig.DPPORT);
		ConnectivityManager cm = (ConnectivityManager) files.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected wifi network is set as active before the tap, so the download asks the peer
		// first.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		tap(list, "a.txt"); // the open-file dialog downloads, then opens the file
		assertTrue(Host.idleUntil(() -> shadowOf(files).peekNextStartedActivity() != null, 20000));
		File temp = new File(files.getLocalTempDirectory(), md5(A) + ".txt");
		// The opened file is the temp copy named by md5, and its bytes must equal A.
		assertEquals(Uri.fromFile(temp), shadowOf(files).getNextStartedActivity().getData());
		assertArrayEquals(A, Files.readAllBytes(temp.toPath()));
		tap(list, "c.txt"); // the peer lacks it: from the server
		assertTrue(Host.idleUntil(() -> shadowOf(files).peekNextStartedActivity() != null, 20000));
		// The peer got one request, for a.txt's md5 with no Range; c.txt, which it lacks, went
		// only to the server.
		assertEquals(Arrays.asList(md5(A) + " null"), peer.requests);
		assertEquals(Arrays.asList("/c.txt null"), Host.server.downloads);
	}

	@Test
	public void refusedDownloadFailsAndLeavesLocalTab() throws Exception {
		// With the path refused, the failure must show the missing-permission message in both the
		// toast and the notification.
		Host.server.refused.add("/a.txt");
		menu(list, "a.txt", R.id.downloadfile);
		String refused = files.getString(R.string.no_download_weight);
		assertTrue(Host.idleUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 10000));
		NotificationManager nm = (NotificationManager) files.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(0x3fffffff);
		// The failure notification switches to the error icon, and nothing appears in the local
		// tab.
		assertEquals(android.R.drawable.stat_notify_error, n.icon);
		assertEquals(refused, text(files, n, R.id.progress_text_msg));
		assertEquals("", names(tab2()));
	}
}
