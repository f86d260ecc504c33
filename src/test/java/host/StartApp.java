/*
 * Runs the app under Robolectric for someone at the host. It starts AppRun's server and prints its
 * port, optionally saves an account, then launches the app and lets it run. Afterwards it prints
 * the front activity's class and texts and draws its decor view into a PNG. The server must be up
 * and the account saved before launch, so the app finds both when it starts.
 */
package host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lanvevio.AppRun;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of the start command (not a test: surefire's default run skips it).
 * Starts the stand-in service, then the app from its launcher under Robolectric, runs the main
 * looper so the app goes where it goes, prints the screen in front and writes it to target/screen.png.
 * With -Dphone=... -Dpwd=... it starts as that user signed in (the stand-in holds the account).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		System.out.println("stand-in service on 127.0.0.1:" + AppRun.startServer().port());
		String phone = System.getProperty("phone");
		if (phone != null) {
			// pwd falls back to 123456 when only phone is given.
			AppRun.savedAccount(phone, System.getProperty("pwd", "123456"));
		}
		// Passes the system property ms to launch; when ms is unset or does not parse as a long,
		// Long.getLong gives 5000.
		Activity front = AppRun.launch(Long.getLong("ms", 5000));
		View root = front.getWindow().getDecorView();
		System.out.println("screen: " + front.getClass().getName());
		System.out.print(AppRun.texts(root));
		// The bitmap takes the decor view's laid-out size. If the window fills the screen, the
		// qualifiers above give 360x640 dp at xhdpi, which is 720x1280 pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist,
		// or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/screen.png");
	}
}
