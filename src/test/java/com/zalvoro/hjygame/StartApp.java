/*
 * Runs as one JUnit test under Robolectric with native graphics so the drawn screen has real
 * pixels; it builds on AppRun's setup and helpers and only reads the result, failing only if the
 * wait times out.
 */
package com.zalvoro.hjygame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The README's start command, not one of the tests: the host's part only. It starts the stub server,
 * points the app at it, starts MainActivity through the launcher intent and then the first tab's
 * activity as the tab host would, in a 480x800 window, waits until the featured list has loaded, prints the texts shown
 * and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class StartApp extends AppRun {

	@Test
	public void run() throws Exception {
		startMain();
		final JHActivity jh = start(JHActivity.class);
		final View root = jh.getWindow().getDecorView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = ((PullToRefreshListView) root.findViewById(R.id.game_xy_listview)).getRefreshableView();
				// More than three rows counts as loaded; the raw adapter is read here rather than
				// rows(), so any header and footer views count too.
				return list.getAdapter() != null && list.getAdapter().getCount() > 3;
			}
		});
		// A further 1.5 s lets images and other late replies arrive before the screen is drawn.
		settle(1500);
		// Measured and laid out by hand at exactly 480x800 so the drawing fills the bitmap of that
		// size whatever the window reported.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("Shown: " + texts(root));
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		// The quality argument of 100 has no effect on lossless PNG output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
