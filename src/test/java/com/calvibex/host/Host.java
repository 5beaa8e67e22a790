package com.calvibex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.calvibex.activity.ActivityManager;
import com.calvibex.activity.AuthActivity;
import com.calvibex.activity.HallTabActivity;
import com.calvibex.activity.R;
import com.calvibex.model.UserInfo;
import com.calvibex.persistent.SharePersistent;
import com.calvibex.service.MyService;
import com.calvibex.stub.DiskServer;
import com.calvibex.stub.MediaFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** What the device does for the app: storage, the bound service, the launcher. */
public class Host {
	public static final String USER = "user@example.com", PASSWORD = "secret";
	public static MyService service;
	public static DiskServer server;
	/** The server's folder of USER's documents ("/"). */
	public static File docs;

	/**
	 * A fresh process: the app's static state as at start, external storage mounted with its media
	 * provider, and MyService bindable, as the system would.
	 */
	public static void prepare() {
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
		File data = Files.createTempDirectory("disk").toFile();
		server = DiskServer.start(port, data, USER + ":" + PASSWORD);
		docs = new File(data, USER + "/docs");
		return server;
	}

	public static void stopServer() {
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
		// a first start asks for a home-screen shortcut a second later: let it come in this test, not the next
		if (first)
			idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		return launched;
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
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
