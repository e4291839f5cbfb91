/*
 * Every test starts from mounted external storage, a MediaPlayer shadow that accepts any source, a
 * Wi-Fi gateway on loopback and a home screen already set up. start, open, waitFor, idleFor and
 * run are the helpers subclasses use to click through screens and to let background threads and
 * the main looper make progress.
 */
package alranix.ufo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

/** What the app's tests share: the phone as a user has it, and how a test goes from screen to screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	MainActivity home;

	@Before
	public void setUpPhone() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Gives every sound source a 500 ms duration and no preparation delay, so MediaPlayer
		// calls have media info to work with.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007f; // the drone at 127.0.0.1
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		home = Robolectric.setupActivity(MainActivity.class);
	}

	/** Clicks the view and starts the screen that the click asked for. */
	static <T extends Activity> ActivityController<T> start(Activity from, int viewId, Class<T> screen) {
		from.findViewById(viewId).performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails the test if the click started any other screen; a click that starts nothing gives
		// a null intent and fails here too.
		assertTrue(intent.getComponent().getClassName().equals(screen.getName()));
		// The screen is built from the captured intent and run through setup, so it is created,
		// started and resumed.
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** Clicks the view and opens the screen that the click started. */
	static <T extends Activity> T open(Activity from, int viewId, Class<T> screen) {
		return start(from, viewId, screen).get();
	}

	/** Runs the main looper, with the clock standing, until the condition holds (10 s at most). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// 400 passes of 25 ms make the 10 s; the real sleep lets socket threads progress while
		// idle runs what they posted.
		for (int i = 0; i < 400 && !condition.call(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	/** Runs the main looper with its clock moved on by the given time. */
	static void idleFor(int millis) {
		// Moving the virtual clock fires delayed posts, such as a retry after 2000 ms, at once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper, with the clock standing, for the given real time. */
	static void run(int millis) throws Exception {
		// millis is cut to 25 ms steps, so run(1000) makes 40 passes and run(30) only one.
		for (int i = 0; i < millis / 25; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A small PNG, under the given name, in the SDK's folder under external storage. */
	static File mediaFile(String path) throws IOException {
		File f = new File(Environment.getExternalStorageDirectory(), "HDWIFI/" + path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}
}
