/*
 * Shows the about screen with the app version and lets the user go back or check for an update.
 * Pressing the update button covers the layout with a popup and starts a background thread that
 * sends a GET to the update endpoint and reads three response headers. The thread never touches
 * views: it reports each outcome by posting a message to updateHandler, which runs on the main
 * thread, dismisses the popup and shows a toast or an update dialog. Accepting the dialog either
 * opens an already downloaded apk in the installer or empties the update directory and starts a
 * download with a non-cancelable progress dialog. The activity registers itself with
 * ActivityManager on creation and leaves through ActivityManager.removeSelf, so its stack stays in
 * step.
 */
package com.calvibex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.calvibex.model.UserInfo;
import com.calvibex.widget.UpdateProgressDialog;
import com.obtalor.device.DeviceManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class AboutActivity extends BaseJiekActivity {

    private Button backBtn;
    private Button updateBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Base-class field read later by the worker thread for string resources and by
        // updateHandler for dialogs and toasts.
        context = this;

        // Registering makes this activity ActivityManager's current one, which removeSelf and
        // removeAll below depend on.
        ActivityManager.add(AboutActivity.this);
        setContentView(R.layout.about);

        View view = LayoutInflater.from(context).inflate(
                R.layout.detect_updating, null);
        // Built once and reused for every check; being full-screen and focusable, it blocks the
        // layout until an updateHandler case dismisses it.
        viewDetecting = new PopupWindow(view, LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT, true);
        viewDetecting.setBackgroundDrawable(null);

        TextView version = (TextView) findViewById(R.id.version_tbp);
        // The label and the version number come from two string resources joined without a
        // separator.
        version.setText(new StringBuilder().append(
                getString(R.string.version_tongbupan)).append(
                getString(R.string.app_version)).toString());

        backBtn = (Button) findViewById(R.id.back_btn);
        updateBtn = (Button) findViewById(R.id.verion_update);
        backBtn.setOnClickListener(listener);
        updateBtn.setOnClickListener(listener);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first down event of a back press finishes the activity; a held key repeats with
        // a count above 0 and is ignored here, and the event is still passed to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {
            ActivityManager.removeSelf();
            AboutActivity.this.finish();
        }
        return super.dispatchKeyEvent(event);
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.back_btn:
                ActivityManager.removeSelf();
                AboutActivity.this.finish();
                break;
            case R.id.verion_update:
                // The popup is shown before the thread starts, so every message the thread sends
                // has a visible popup to dismiss.
                viewDetecting.showAtLocation(
                        (View) AboutActivity.this.findViewById(R.id.aboutLayout),
                        Gravity.CENTER, 0, 0);
                new DetectUpdatingThread().start();
                break;
            }
        }
    };

    private class DetectUpdatingThread extends Thread {
        @Override
        public void run() {

            // The endpoint is the domain resource followed by the path resource; its scheme
            // decides which connection class the result is cast to.
            String httpurl = context.getString(R.string.api_domain)
                    + context.getString(R.string.api_getupdate);
            HttpURLConnection httpcon = null;
            try {
                if (httpurl.startsWith("https://")) {
                    httpcon = (HttpsURLConnection) new URL(httpurl)
                            .openConnection();
                } else {
                    httpcon = (HttpURLConnection) new URL(httpurl)
                            .openConnection();
                }

                httpcon.setDoInput(true);
                httpcon.setRequestProperty("Charset", "UTF-8");
                httpcon.setRequestMethod("GET");
                httpcon.setInstanceFollowRedirects(true);
                httpcon.setRequestProperty("User-Agent",
                        DeviceManager.getClientParameter());
                // Connect and read each time out after 6000 ms, so an unreachable server ends in
                // DETECTING_FAILED after at most about 12 seconds.
                httpcon.setConnectTimeout(6000);
                httpcon.setReadTimeout(6000);
                // The session cookie held in UserInfo goes with the request.
                httpcon.setRequestProperty("Cookie", UserInfo.cookie);

                // Any status other than 200 is reported as a failed check.
                if (httpcon.getResponseCode() == 200) {
                    String clientValidity = httpcon
                            .getHeaderField("Client-Validity");
                    String url = httpcon.getHeaderField("Client-Update-Info");
                    String version = httpcon
                            .getHeaderField("Client-Current-Version");
                    // All three headers are read before disconnecting, since they are unavailable
                    // once the connection is released.
                    httpcon.disconnect();

                    // The constant is on the left, so a missing header (null) matches neither
                    // branch and is treated as being up to date.
                    if ("NotSupported".equals(clientValidity)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("URL", url);
                        bundle.putString("VERSION", version);
                        Message msg = Message.obtain();
                        // This message goes to the inherited handler, not updateHandler; the popup
                        // is hidden first through HIDE_LOADING because that handler does not
                        // dismiss it.
                        msg.what = 70;
                        msg.setData(bundle);
                        updateHandler.sendEmptyMessage(HIDE_LOADING);
                        handler.sendMessage(msg);
                    } else if ("Supported".equals(clientValidity)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("URL", url);
                        bundle.putString("VERSION", version);
                        Message msg = Message.obtain();
                        msg.what = UPDATE_SUPPORTED;
                        msg.setData(bundle);
                        // URL and VERSION travel in the message bundle to the UPDATE_SUPPORTED
                        // case, which builds the file name from VERSION.
                        updateHandler.sendMessage(msg);
                    } else { // 不用更新
                        updateHandler.sendEmptyMessage(DONT_UPDATE);
                    }
                } else { // 连接失败
                    httpcon.disconnect();
                    updateHandler.sendEmptyMessage(DETECTING_FAILED);
                }
            } catch (MalformedURLException e) {
                // Errors while connecting or reading end in the same failure toast as a non-200
                // response.
                httpcon.disconnect();
                updateHandler.sendEmptyMessage(DETECTING_FAILED);
                e.printStackTrace();
            } catch (IOException e) {
                httpcon.disconnect();
                updateHandler.sendEmptyMessage(DETECTING_FAILED);
                e.printStackTrace();
            }
        }
    }

    private PopupWindow viewDetecting = null;
    /**
     * Message codes for updateHandler; the value 70 sent above is handled elsewhere.
     */
    private static final int UPDATE_SUPPORTED = 1;
    private static final int DETECTING_FAILED = 2;
    private static final int DONT_UPDATE = 3;
    private static final int HIDE_LOADING = 4;

    /**
     * Canonical paths resolve ".." and links, so this is true only when the file sits directly in
     * the update directory. Version "1.2" gives dir/tongbupan_android_1.2.apk, whose parent is
     * dir, so it is true; version "../x" gives the parent dir/tongbupan_android_.., so it is
     * false. Any IOException also gives false.
     */
    private boolean isInUpdateDirectory(File file) {
        try {
            File base = new File(getUpdatePackageDirectory(), "")
                    .getCanonicalFile();
            File parent = file.getCanonicalFile().getParentFile();
            return base.equals(parent);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Created during activity construction on the main thread, so handleMessage runs there and may
     * touch views.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UPDATE_SUPPORTED:
                Bundle bundle = msg.getData();
                final String url = bundle.getString("URL");
                final String version = bundle.getString("VERSION");
                // The popup must be gone before the dialog appears on top.
                viewDetecting.dismiss();
                // The positive button only closes the dialog; the negative button starts the
                // install or the download.
                Dialog dialog = new AlertDialog.Builder(context)
                        .setMessage("检查到新版本！")
                        .setPositiveButton("稍后再说",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton("立即更新",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        dialog.dismiss();

                                        // The file name includes the VERSION header taken from the
                                        // server response.
                                        apkSetup = new File(
                                                getUpdatePackageDirectory(),
                                                "tongbupan_android_" + version
                                                        + ".apk");
                                        // A name that escapes the update directory is rejected
                                        // with the same failure toast as a failed check.
                                        if (!isInUpdateDirectory(apkSetup)) {
                                            updateHandler
                                                    .sendEmptyMessage(DETECTING_FAILED);
                                            return;
                                        }
                                        // An existing file is treated as a finished download and
                                        // handed to the package installer by its apk MIME type;
                                        // NEW_TASK lets the installer start as its own task.
                                        if (apkSetup.exists()) {
                                            Intent intent = new Intent();

                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.setAction(Intent.ACTION_VIEW);
                                            intent.setDataAndType(
                                                    Uri.fromFile(apkSetup),
                                                    "application/vnd.android.package-archive");

                                            startActivity(intent);
                                            // After the installer starts, every tracked activity
                                            // is finished except the one whose class matches the
                                            // current one.
                                            ActivityManager.removeAll();
                                        } else {
                                            // When there is no apk yet, every file already in the
                                            // update directory is deleted, or the directory is
                                            // created, before an empty target file is made.
                                            if (apkSetup.getParentFile()
                                                    .exists()) {
                                                File[] subFiles = apkSetup
                                                        .getParentFile()
                                                        .listFiles();
                                                for (File file : subFiles) {
                                                    file.delete();
                                                }
                                            } else {
                                                apkSetup.getParentFile()
                                                        .mkdirs();
                                            }
                                            try {
                                                apkSetup.createNewFile();
                                            } catch (IOException e) {
                                                // A failed createNewFile is only logged; the
                                                // download below still starts.
                                                e.printStackTrace();
                                            }

                                            updateProgressDialog = new UpdateProgressDialog(
                                                    context);
                                            // Not cancelable, so the user cannot dismiss it while
                                            // the download thread runs.
                                            updateProgressDialog
                                                    .setCancelable(false);
                                            updateProgressDialog.show();
                                            new DownloadNewVersionThread(url)
                                                    .start();
                                        }
                                    }
                                }).create();
                dialog.show();
                break;
            case DETECTING_FAILED:// 更新检测失败
                viewDetecting.dismiss();
                Toast.makeText(context, "更新检测失败，请检查网络后重试...", Toast.LENGTH_LONG).show();
                break;
            case DONT_UPDATE:
                viewDetecting.dismiss();
                Toast.makeText(context, "当前版本已是最新版本", Toast.LENGTH_LONG).show();
                break;
            case HIDE_LOADING:
                viewDetecting.dismiss();
                break;
            }
        }
    };
}
