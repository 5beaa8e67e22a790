/*
 * Starts a disk server on port 8765 with one account, resets the app's state through Host.prepare
 * and opens the launcher activity. It then prints the text of each shown TextView and renders the
 * window into target/start.png, stopping the server even when a step fails.
 */
package com.calvibex.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvibex.stub.DiskServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the stand-in server with the account start@example.com / start123, then the launcher
 * activity as a user opens it; prints the screen's texts and writes target/start.png.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		DiskServer server = DiskServer.start(8765, new File("target/server-data"),
				"start@example.com:start123");
		try {
			Host.prepare();
			Activity activity = Host.launch().get();
			// The condition is never true, so this always runs the main looper for the full 500
			// ms, which lets work posted shortly after start arrive first.
			Host.idleUntil(() -> false, 500);
			View root = activity.getWindow().getDecorView();
			System.out.println("Screen: " + activity.getClass().getSimpleName());
			print(root);
			// Fixing the size at 480×800 lets draw fill the bitmap of the same size.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new android.graphics.Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture: target/start.png");
		} finally {
			server.stop();
		}
	}

	private static void print(View view) {
		// A hidden view is skipped together with its whole subtree.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field prints its hint in parentheses, or "(null)" without one.
			String s = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
			System.out.println("  " + view.getClass().getSimpleName() + ": " + s);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
