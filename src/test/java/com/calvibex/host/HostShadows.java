package com.calvibex.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part of running the tab screen as a device does: the real TabHost and
 * LocalActivityManager create each tab's child activity, and a child knows its parent.
 */
public class HostShadows {
	/** Replaces Robolectric's recording TabHost shadow, so the real code runs. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** getParent() returns the real parent of a tab's child activity. */
	@Implements(Activity.class)
	public static class ChildActivity extends ShadowActivity {
		@RealObject
		private Activity real;

		@Implementation
		@Override
		protected Activity getParent() {
			return ReflectionHelpers.getField(real, "mParent");
		}

		/** As on a device, onPrepareDialog runs each time a managed dialog is shown, not only the first. */
		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			Dialog d = getDialogById(id);
			if (d != null)
				ReflectionHelpers.callInstanceMethod(Activity.class, real, "onPrepareDialog",
						ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, d),
						ClassParameter.from(Bundle.class, args));
			return super.showDialog(id, args);
		}
	}

	@Implements(ActivityGroup.class)
	public static class ChildActivityGroup extends ChildActivity {
	}

	/** The sandbox check needs a system context that the host does not have. */
	@Implements(SdkSandboxActivityAuthority.class)
	public static class NoSandboxActivity {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
