/*
 * Robolectric tests of the about screen: each test starts a local server through Host, signs in,
 * opens the screen from the settings tab, then clicks the version-check button and waits for
 * toasts and alert dialogs. The server's version fields decide each outcome, so the tests set them
 * before clicking.
 */
package com.calvibex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.calvibex.host.Host;
import com.calvibex.widget.UpdateProgressDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J35 about: version, update check against the stand-in, download refused unsigned, forced upgrade. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	/**
	 * Texts of the newer-version prompt and the forced-upgrade alert, matched exactly against the
	 * dialogs shown.
	 */
	private static final String NEWER = "检查到新版本！", FORCED = "您的版本过低，升级后才能正常使用";

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		// Each test starts its own server and stops it in tearDown.
		Host.startServer();
	}

	@After
	public void tearDown() {
		Host.stopServer();
	}

	/** Signs in, opens tab 4 and its about screen. */
	private static AboutActivity about() throws Exception {
		HallTabActivity hall = Host.signIn();
		hall.tabHost.setCurrentTab(3);
		SettingActivity setting = (SettingActivity) hall.getLocalActivityManager().getCurrentActivity();
		setting.findViewById(R.id.setting_about_layout).performClick();
		return (AboutActivity) Host.next(setting);
	}

	/** Waits until the n-th alert dialog with this message has been shown; returns it. */
	private static AlertDialog alert(String message, int n) {
		// Dialogs are filtered by message rather than taking the latest one, so n can tell a
		// repeated alert from the first.
		Supplier<List<Dialog>> shown = () -> ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).collect(Collectors.toList());
		// The message is the assertion's label, so a timeout names the missing text.
		assertTrue(message, Host.idleUntil(() -> shown.get().size() >= n, 10000));
		return (AlertDialog) shown.get().get(n - 1);
	}

	@Test
	public void checkLatestThenNewerPackageRefusedUnsigned() throws Exception {
		AboutActivity about = about();
		// The version label is the prefix string followed by the app version resource.
		assertEquals(about.getString(R.string.version_tongbupan) + about.getString(R.string.app_version),
				((TextView) about.findViewById(R.id.version_tbp)).getText().toString());
		// no version on offer: the reply has no validity header, and the check says latest
		about.findViewById(R.id.verion_update).performClick();
		assertTrue(Host.idleUntil(() -> ShadowToast.showedToast("当前版本已是最新版本"), 10000));
		ShadowToast.reset();
		// Offering the app's own version must also count as latest.
		Host.server.currentVersion = about.getString(R.string.app_version);
		about.findViewById(R.id.verion_update).performClick();
		assertTrue(Host.idleUntil(() -> ShadowToast.showedToast("当前版本已是最新版本"), 10000));

		// A 20000-byte zero-filled package offered as 9.0; its download is expected to end in the
		// failure alert.
		File pkg = File.createTempFile("pkg", ".apk");
		Files.write(pkg.toPath(), new byte[20000]);
		Host.server.currentVersion = "9.0";
		Host.server.updatePackage = pkg;
		about.findViewById(R.id.verion_update).performClick();
		// The negative button of the newer-version prompt starts the download here.
		alert(NEWER, 1).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		alert("下载安装包失败...", 1);
		Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof UpdateProgressDialog)
				.findFirst().get();
		// After the failure the progress dialog must be closed and no apk kept in the update
		// directory.
		assertFalse(progress.isShowing());
		File apk = new File(about.getUpdatePackageDirectory(), "tongbupan_android_9.0.apk");
		assertFalse(apk.exists());
		// the package is gone from the server (404): the failed download leaves no file for the next try
		about.findViewById(R.id.verion_update).performClick();
		// The second prompt is awaited before the package is removed, so the check still offers
		// 9.0 and only the download fails.
		AlertDialog newer = alert(NEWER, 2);
		Host.server.updatePackage = null;
		newer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		alert("下载安装包失败...", 2);
		assertFalse(apk.exists());
	}

	@Test
	public void notSupportedShowsForcedUpgrade() throws Exception {
		// A minimum above the app's version brings up the forced alert when the screen opens, and
		// the button brings it up again.
		Host.server.minVersion = "9.0";
		AboutActivity about = about();
		alert(FORCED, 1);
		about.findViewById(R.id.verion_update).performClick();
		alert(FORCED, 2);
	}
}
