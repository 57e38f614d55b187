/*
 * Opens one player screen, named by the screen system property, under Robolectric with native
 * graphics, and reports what it shows. The local file server stays up for the whole run so a
 * screen that fetches from it can load. After setup it calls TestHost's run, lays the window out
 * at 480 by 800, and prints the title, each row's two text lines and the now-playing title. It
 * then draws the window into a PNG under target.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host: starts one screen under Robolectric, prints what it shows and writes a PNG of it.
 * Run with: mvn -q test -Dtest=Host -Dscreen=Audio324934 (see README). Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {

	@Test
	public void start() throws Exception {
		// Defaults to Audio324826. The name is resolved as a class in this package, so an unknown
		// name throws ClassNotFoundException and a class that is not an Activity throws
		// ClassCastException in asSubclass.
		String screen = System.getProperty("screen", "Audio324826");
		// The host gives the media player its media info: every source plays for three minutes.
		ShadowMediaPlayer.setMediaInfoProvider(
				(DataSource source) -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		try (LocalServer server = LocalServer.start()) {
			TestHost host = new TestHost();
			Class<? extends Activity> type = Class
					.forName(Host.class.getPackage().getName() + "." + screen)
					.asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type).setup().get();
			host.run();
			View root = activity.getWindow().getDecorView();
			// Exact specs of the bitmap's size, so the drawing fills the PNG with no scaling or
			// cropping.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			System.out.println("Title: " + activity.getTitle());
			ViewGroup rows = activity.findViewById(R.id.recycler);
			for (int i = 0; i < rows.getChildCount(); i++) {
				// Every row is expected to hold text1 and text2 views; a row without them fails
				// with a NullPointerException at getText.
				TextView title = rows.getChildAt(i).findViewById(android.R.id.text1);
				TextView description = rows.getChildAt(i).findViewById(android.R.id.text2);
				System.out.println("Row " + (i + 1) + ": " + title.getText() + " - " + description.getText());
			}
			TextView nowPlaying = activity.findViewById(R.id.track_title);
			System.out.println("Now playing: " + nowPlaying.getText());
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// Named after the screen, e.g. target/Audio324826.png; mkdirs creates target when it
			// does not exist yet.
			File png = new File("target", screen + ".png");
			png.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(png)) {
				// The quality argument does not matter for PNG, which is lossless.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture: " + png.getAbsolutePath());
		}
	}
}
