/*
 * Starts the app as a device would: a StubServer over stubs/data itself rather than a copy, the
 * JVM proxy properties aimed at it, an ANDROID_ID, and then MenuActivity. It then writes a PNG of
 * the menu screen to target/launcher.png. NATIVE graphics mode makes drawing into the bitmap
 * produce real pixels.
 */
package pelralia.com.trendline.charts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;

import chartservice.StubServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the host's part, as a device would do it. It starts the stand-in server over
 * stubs/data with the JVM's proxy settings pointed at it, gives the device an ANDROID_ID, starts
 * the launcher activity MenuActivity and saves a screenshot of its screen. Run by the README's
 * start command; the tests do not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		StubServer server = new StubServer(new File("stubs/data"), 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1e7b2d4086");

		MenuActivity activity = Robolectric.setupActivity(MenuActivity.class);
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size, which is known once setupActivity has carried
		// the activity through layout.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/launcher.png").getAbsoluteFile();
		// try-with-resources closes the stream even if compress throws.
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("MenuActivity started; screenshot: " + png);
		server.close();
	}
}
