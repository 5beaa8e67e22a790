/*
 * Robolectric tests of the sign-in screen, AuthActivity, with the server that Host starts before
 * each test and stops after it. They cover a successful sign-in that sets the user name and
 * cookie, and refusal for an empty name, a wrong password and an unreachable server. They also
 * cover e-mail suffix suggestions in the name field, the register web view and its back key, the
 * shortcut prompt asked only on first run, and an expired session that sends a pull on the file
 * list back to sign in.
 */
package com.calvibex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calvibex.host.Host;
import com.calvibex.model.UserInfo;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** J2 sign in, J3 e-mail suggestions, J4 register page, J5 shortcut prompt, J37 expired session. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		Host.startServer();
	}

	@After
	public void tearDown() {
		Host.stopServer();
	}

	@Test
	public void signInOpensTabs() throws Exception {
		HallTabActivity hall = Host.signIn();
		assertNotNull(hall);
		assertEquals(Host.USER, UserInfo.username);
		assertNotNull(UserInfo.cookie);
	}

	@Test
	public void emptyEmailOrWrongPasswordIsRefused() throws Exception {
		AuthActivity auth = (AuthActivity) Host.launch().get();
		auth.findViewById(R.id.loginbutton).performClick();
		// An empty name is refused before any request is made, with the username_isnull toast.
		assertEquals(app.getString(R.string.username_isnull), ShadowToast.getTextOfLatestToast());
		((EditText) auth.findViewById(R.id.auto_username)).setText(Host.USER);
		((EditText) auth.findViewById(R.id.password)).setText("wrong");
		auth.findViewById(R.id.loginbutton).performClick();
		String failure = app.getString(R.string.login_failure);
		assertTrue(Host.idleUntil(() -> failure.equals(ShadowToast.getTextOfLatestToast()), 10000));
		// After a wrong password no activity is started and the screen stays open.
		assertNull(shadowOf(auth).peekNextStartedActivity());
		assertFalse(auth.isFinishing());
		Host.stopServer(); // network up, nothing listening
		auth.findViewById(R.id.loginbutton).performClick();
		String offline = app.getString(R.string.network_disconnect);
		assertTrue(Host.idleUntil(() -> offline.equals(ShadowToast.getTextOfLatestToast()), 10000));
		// After the network failure the login button must be clickable again, so a retry is
		// possible.
		assertTrue(auth.findViewById(R.id.loginbutton).isClickable());
		assertFalse(auth.isFinishing());
	}

	@Test
	public void nameWithoutAtOffersSuffixes() throws Exception {
		Activity auth = Host.launch().windowFocusChanged(true).get();
		// the window manager shows the window (Robolectric leaves it app-invisible)
		ReflectionHelpers.callInstanceMethod(auth.getWindow().getDecorView().getViewRootImpl(),
				"dispatchAppVisibility", ClassParameter.from(boolean.class, true));
		AutoCompleteTextView name = (AutoCompleteTextView) auth.findViewById(R.id.auto_username);
		name.requestFocus();
		name.setText("alice");
		// The popup needs the focused field and the visible window. For "alice" the adapter holds
		// one entry per emailaddresssuffix item, each "alice@" plus the suffix.
		assertTrue(Host.idleUntil(name::isPopupShowing, 10000));
		ListAdapter list = name.getAdapter();
		String[] suffix = app.getResources().getStringArray(R.array.emailaddresssuffix);
		assertEquals(suffix.length, list.getCount());
		for (int i = 0; i < suffix.length; i++) {
			assertEquals("alice@" + suffix[i], list.getItem(i));
		}
		name.setText("alice@q");
		// Once the text contains an @ the suggestions empty and the popup closes.
		assertTrue(Host.idleUntil(() -> !name.isPopupShowing() && list.getCount() == 0, 10000));
	}

	@Test
	public void registerShowsWebViewAndBackHidesIt() throws Exception {
		Activity auth = Host.launch().get();
		View layout = auth.findViewById(R.id.webViewLayout);
		assertFalse(layout.isShown());
		auth.findViewById(R.id.register_account).performClick();
		assertTrue(layout.isShown());
		assertTrue(shadowOf((WebView) auth.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("/request.do"));
		// The back key is consumed by hiding the web view, so the activity does not finish.
		assertTrue(auth.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(layout.isShown());
		assertFalse(auth.isFinishing());
	}

	@Test
	public void firstRunAsksForShortcutOnce() throws Exception {
		Host.launch();
		assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.createShortCut), shadowOf(prompt).getMessage());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work queued by the click, so the shortcut broadcast is
		// sent.
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast is taken as the shortcut request; its inner intent must resolve to
		// AuthActivity.
		Intent shortcut = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals(app.getString(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent open = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(AuthActivity.class.getName(),
				app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
		// asked once: the next start posts no prompt (99) to its handler
		AuthActivity again = (AuthActivity) Host.launch().get();
		// Sleeping 2500 ms gives the second start time in which a prompt message could be posted
		// before the handler is checked.
		Thread.sleep(2500);
		assertFalse(again.handler.hasMessages(99));
	}

	@Test
	public void expiredSessionReturnsToLogin() throws Exception {
		HallTabActivity hall = Host.signIn();
		CalvibexBaseActivity files = (CalvibexBaseActivity) hall.getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) files.findViewById(R.id.remotefolder_listview);
		assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() > 2 && !files.loading, 10000));
		// From here the session cookie stored at sign-in is expired on the server.
		Host.server.expireSessions();
		long t = SystemClock.uptimeMillis();
		// A down, a move 600 px lower and an up at that point make a pull down on the list, which
		// sends a request that meets the expired session.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 600 },
				{ MotionEvent.ACTION_UP, 600 } }) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 10, 10 + e[1], 0));
		}
		assertTrue(Host.idleUntil(() -> shadowOf((Activity) hall).peekNextStartedActivity() != null, 10000));
		Activity login = Host.next(hall);
		assertTrue(login instanceof AuthActivity);
		assertTrue(login.findViewById(R.id.loginbutton).isShown());
		// Returning to sign in clears the user name.
		assertEquals("", UserInfo.username);
	}
}
