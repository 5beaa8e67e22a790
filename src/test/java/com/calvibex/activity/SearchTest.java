/*
 * Robolectric tests of the search screen reached from the first tab. setUp adds a folder 报告集
 * holding x.txt, plus 报告.txt and notes.txt, to Host.docs. It then signs in, opens "我的文件" on tab 0
 * and clicks the row under the header, which starts SearchFileActivity. find types a key, fires
 * the IME search action, waits for the loading view to hide and reads the result names, so one
 * test can run several searches on the same screen. The tests check matching, opening a found file
 * through a view intent, entering and leaving a found folder, and the empty, no-match and
 * failed-search cases.
 */
package com.calvibex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.calvibex.host.Host;
import com.calvibex.model.FileFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J17 search from tab 1. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	DisplayFileManagerActivity tab;
	SearchFileActivity search;
	ListView results;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		Host.startServer();
		File docs = Host.docs;
		new File(docs, "报告集").mkdirs();
		Files.write(new File(docs, "报告集/x.txt").toPath(), "x".getBytes());
		Files.write(new File(docs, "报告.txt").toPath(), "report".getBytes());
		Files.write(new File(docs, "notes.txt").toPath(), "notes".getBytes());
		HallTabActivity hall = Host.signIn();
		hall.tabHost.setCurrentTab(0);
		tab = (DisplayFileManagerActivity) hall.getLocalActivityManager().getCurrentActivity();
		// The listing must finish loading and hold more than three rows before a row can be tapped
		// by name; the assert fails if this does not happen within the 20000 ms wait.
		assertTrue(Host.idleUntil(() -> !tab.loading && tab.listView.getCount() > 3, 20000));
		Host.tap(tab.listView, "我的文件");
		assertTrue(Host.idleUntil(() -> !tab.loading && tab.viewLoading.getVisibility() == View.GONE, 20000));
		tab.listView.performItemClick(tab.listView.getChildAt(1), 1, 1); // the search row, under the header
		search = (SearchFileActivity) Host.next(tab);
		results = (ListView) search.findViewById(R.id.search_listview);
	}

	@After
	public void tearDown() {
		Host.stopServer();
	}

	/** The back key, pressed and released. */
	static void back(android.app.Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	List<String> find(String key) {
		((EditText) search.findViewById(R.id.search_et)).setText(key);
		((EditText) search.findViewById(R.id.search_et)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Only the loading view is awaited, so a search that leaves no adapter still returns here;
		// the null check in the loop then yields an empty list.
		assertTrue(Host.idleUntil(() -> search.viewLoading.getVisibility() == View.GONE, 20000));
		List<String> r = new ArrayList<String>();
		for (int i = 0; results.getAdapter() != null && i < results.getCount(); i++)
			r.add(((FileFolder) results.getItemAtPosition(i)).getName());
		return r;
	}

	@Test
	public void searchOpensFileAndFolder() throws Exception {
		assertEquals(List.of("notes.txt"), find("NOTES"));
		// Both the file and the folder whose names contain 报告 match, in this order. x.txt, which
		// is inside the folder, is not among the results.
		assertEquals(List.of("报告.txt", "报告集"), find("报告"));
		Host.tap(results, "报告.txt");
		assertTrue(Host.idleUntil(() -> shadowOf(search).peekNextStartedActivity() != null, 20000));
		Intent view = shadowOf(search).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		// The opened file is a copy under the screen's local temp directory, and its bytes must
		// equal the "report" content seeded on the server.
		assertTrue(view.getData().getPath().startsWith(search.getLocalTempDirectory()));
		assertEquals("report", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath())));
		Host.tap(results, "报告集");
		SearchFolderActivity folder = (SearchFolderActivity) Host.next(search);
		assertTrue(Host.idleUntil(() -> !folder.loading && folder.listView.getCount() > 2, 20000));
		// x.txt is expected at position 2, after the list's first two rows.
		assertEquals("x.txt", ((FileFolder) folder.listView.getItemAtPosition(2)).getName());
		// edit mode in the opened folder: select all, download
		folder.findViewById(R.id.file_edit).performClick();
		folder.findViewById(R.id.selectall_btn).performClick();
		folder.findViewById(R.id.download_btn).performClick();
		// The server must log a download whose path starts with /报告集/x.txt, so select all took the
		// found folder's content.
		assertTrue(Host.idleUntil(() -> Host.server.downloads.stream().anyMatch(d -> d.startsWith("/报告集/x.txt")), 10000));
		back(folder);
		// Backing out of the found folder must leave 我的文件 first in CalvibexBaseActivity.trackList,
		// the folder tab 1 was showing.
		assertEquals("我的文件", CalvibexBaseActivity.trackList.get(0).getName());
		// left by the title button at its top level: tab 1's folders come back too
		Host.tap(results, "报告集");
		SearchFolderActivity again = (SearchFolderActivity) Host.next(search);
		assertTrue(Host.idleUntil(() -> !again.loading && again.listView.getCount() > 2, 20000));
		// Leaving by the title's back button instead of the back key must end in the same
		// trackList state.
		again.findViewById(R.id.back_btn).performClick();
		assertTrue(again.isFinishing());
		assertEquals("我的文件", CalvibexBaseActivity.trackList.get(0).getName());
		back(search);
		assertEquals("我的文件", CalvibexBaseActivity.trackList.get(0).getName());
	}

	@Test
	public void emptyKeywordAsksNoMatchOrFailureShowsNoResult() {
		// A key of one space counts as empty: the result is no rows and a toast asking for a
		// keyword.
		assertEquals(List.of(), find(" "));
		assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(), find("zzz"));
		assertTrue(search.findViewById(R.id.noresult_ll).isShown());
		// a search that fails (no server) shows none of the last search's results
		assertEquals(List.of("notes.txt"), find("notes"));
		// Once the server is stopped the next search fails, and notes.txt from the previous search
		// must not stay in the list.
		Host.stopServer();
		assertEquals(List.of(), find("报告"));
		assertTrue(search.findViewById(R.id.noresult_ll).isShown());
	}
}
