package com.calvibex.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.calvibex.activity.ActivityManager;
import com.calvibex.activity.AuthActivity;
import com.calvibex.activity.BaseJiekActivity;
import com.calvibex.activity.HallTabActivity;
import com.calvibex.activity.R;
import com.calvibex.model.FileFolder;
import com.calvibex.model.UserInfo;
import com.calvibex.persistent.SharePersistent;
import com.calvibex.service.MyService;
import com.calvibex.stub.DiskServer;
import com.calvibex.stub.MediaFolder;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** What the device does for the app: storage, the bound service, the launcher. */
public class Host {
	public static final String USER = "user@example.com", PASSWORD = "secret";
	public static MyService service;
	public static DiskServer server;
	/** The stand-in's data folder; USER's "/" is data/USER/docs, also given as docs. */
	public static File data, docs;
	private static final List<Activity> made = new ArrayList<Activity>();

	/**
	 * A fresh process: the app's static state as at start, external storage mounted with its media
	 * provider, and MyService bindable, as the system would. The last test's activities are silenced:
	 * their worker threads (e.g. the shortcut prompt, a second after start) would post into this test.
	 */
	public static void prepare() {
		for (Activity a : made) {
			if (a instanceof BaseJiekActivity) {
				((Handler) ReflectionHelpers.getField(a, "handler")).removeCallbacksAndMessages(null);
				ReflectionHelpers.setField(a, "handler", new Handler(Looper.getMainLooper(), m -> true));
			}
		}
		made.clear();
		SharePersistent.clearSP();
		UserInfo.username = UserInfo.cookie = null;
		UserInfo.putPwd(null);
		ReflectionHelpers.setStaticField(ActivityManager.class, "activities", new ArrayList<Object>());
		for (String field : new String[] { "current", "localFileActivity", "uploadListActivity",
				"hallTabActivity" }) {
			ReflectionHelpers.setStaticField(ActivityManager.class, field, null);
		}
		ReflectionHelpers.setStaticField(MyService.class, "uploadCurrTask", null);
		ReflectionHelpers.setStaticField(MyService.class, "downloadCurrTask", null);
		ReflectionHelpers.setStaticField(MyService.class, "isUploadling", false);
		ReflectionHelpers.setStaticField(MyService.class, "isDownloadling", false);
		try {
			Class<?> base = Class.forName("com.calvibex.activity.CalvibexBaseActivity");
			((List<?>) ReflectionHelpers.getStaticField(base, "trackList")).clear();
			((List<?>) ReflectionHelpers.getStaticField(base, "trackListBeforeJump")).clear();
			ReflectionHelpers.setStaticField(Class.forName("com.calvibex.activity.BaseJiekActivity"),
					"screenOffFlag", false);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaFolder.class, "media");
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(MyService.class).create().get();
		Intent intent = new Intent(app, MyService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, MyService.class), service.onBind(intent));
	}

	/** The stand-in server at api_domain's port, with a new store and the account USER / PASSWORD. */
	public static DiskServer startServer() throws IOException {
		int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_domain)).getPort();
		data = Files.createTempDirectory("disk").toFile();
		server = DiskServer.start(port, data, USER + ":" + PASSWORD);
		docs = new File(data, USER + "/docs");
		return server;
	}

	public static void stopServer() {
		// List loads still running finish here, not in the next test's fresh state.
		idleUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 20000);
		shadowOf(Looper.getMainLooper()).idle();
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Signs in on the login screen as a user does; returns the tab screen it opens. */
	public static HallTabActivity signIn() throws ClassNotFoundException {
		final AuthActivity auth = (AuthActivity) launch().get();
		((EditText) auth.findViewById(R.id.auto_username)).setText(USER);
		((EditText) auth.findViewById(R.id.password)).setText(PASSWORD);
		auth.findViewById(R.id.loginbutton).performClick();
		idleUntil(() -> shadowOf(auth).peekNextStartedActivity() != null, 10000);
		return (HallTabActivity) next(auth);
	}

	/** Starts the manifest's launcher activity the way the home screen does. */
	public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		main.setClassName(app, cls.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		boolean first = !app.getSharedPreferences(app.getString(R.string.sharedpreferences_filename), 0)
				.getBoolean("flag", false);
		ActivityController<? extends Activity> launched = Robolectric.buildActivity(cls, main).setup();
		made.add(launched.get());
		// a first start asks for a home-screen shortcut a second later: let it come in this test, not the next
		if (first)
			idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		return launched;
	}

	/** As on a device, network use on the main thread throws NetworkOnMainThreadException, until closed. */
	public static AutoCloseable mainThreadNetworkThrows() {
		ProxySelector all = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (Looper.getMainLooper().isCurrentThread())
					throw new NetworkOnMainThreadException();
				return all.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
				all.connectFailed(uri, sa, e);
			}
		});
		return () -> ProxySelector.setDefault(all);
	}

	/** Runs the main looper until the condition holds (results of worker threads arrive there). */
	public static boolean idleUntil(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** The activity that the app started last, made and shown as the system would. */
	public static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			Activity a = Robolectric.buildActivity(cls, intent).setup().get();
			made.add(a);
			return a;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The row of the list that shows the file or folder name (laid out so that every row exists). */
	public static View row(AdapterView<?> list, String name) {
		assertTrue(name, idleUntil(() -> position(list, name) >= 0, 10000));
		return list.getChildAt(position(list, name) - list.getFirstVisiblePosition());
	}

	static int position(AdapterView<?> list, String name) {
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		for (int p = 0; p < list.getCount(); p++) {
			Object o = list.getItemAtPosition(p);
			if (o instanceof FileFolder && name.equals(((FileFolder) o).getName()))
				return p;
		}
		return -1;
	}

	/** Taps the row showing name. */
	public static void tap(AdapterView<?> list, String name) {
		View v = row(list, name);
		int p = list.getPositionForView(v);
		list.performItemClick(v, p, list.getItemIdAtPosition(p));
	}

	/** Long-presses the row showing name and picks the context menu item with that id. */
	public static void menu(AdapterView<?> list, String name, int itemId) {
		assertTrue(row(list, name).showContextMenu());
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = d.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
				shadowOf(d).clickOnItem(i);
				return;
			}
		throw new AssertionError("no menu item " + itemId);
	}
}
