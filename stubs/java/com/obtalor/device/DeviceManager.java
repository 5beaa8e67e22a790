// Stand-in for the maker's device library (com.obtalor.device): it gives the client's
// User-Agent string and the feedback mail subject from the app version and the device.
package com.obtalor.device;

import android.os.Build;

public class DeviceManager {
	static final String VERSION = "1.0"; // the manifest's versionName

	public static String getClientParameter() {
		return "Calvibex-Android/" + VERSION + " (" + Build.MODEL + "; Android " + Build.VERSION.RELEASE + ")";
	}

	public static String getfeedbackArgument() {
		return "Feedback: Calvibex-Android " + VERSION + " (" + Build.MODEL + "; Android " + Build.VERSION.RELEASE + ")";
	}
}
