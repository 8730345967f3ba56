/*
 * Renders the launcher screen to an image: builds ListActivity, lets pending main-looper work run,
 * draws the window's decor view onto a bitmap of the same size and writes it as a PNG.
 */
package com.quarobex.timemanagementtips;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

// The start: runs the launcher activity under Robolectric, the app's host here, and saves a
// picture of its screen. Run it with: mvn -q test -Dtest=ShowApp
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowApp {

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(ListActivity.class).setup().get();
		// Running posted work first gives the decor view its laid-out width and height before the
		// bitmap is sized from them.
		ShadowLooper.idleMainLooper();
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// A relative path, resolved against the directory the test runs in, so a target folder
		// must exist there.
		File png = new File("target/ListActivity.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen of ListActivity saved to " + png.getAbsolutePath());
	}
}
