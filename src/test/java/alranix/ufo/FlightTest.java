/*
 * Runs the flight screen against a StandInDrone listening on loopback, so real sockets, threads
 * and files are exercised. Results are checked through the drone's log and counters, the SDK's
 * file lists and pixels drawn from glView. fly starts the drone before the screen so the first
 * connect succeeds, then waits for a frame to be drawn. land pauses the screen, releases the link,
 * closes the drone and resets the static snapshotMode.
 */
package alranix.ufo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.brookstone.hdwifidrone.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import alranix.ufo.sdk.DroneSdk;
import drone.StandInDrone;

/** The flight screen's link to the stand-in drone on loopback (F1, F2, F10 to F13). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlightTest extends AppTest {
	final DroneSdk sdk = DroneSdk.getInstance();
	StandInDrone drone;
	ActivityController<VideoActivity> controller;
	VideoActivity flight;

	@After
	public void land() throws Exception {
		if (flight.resumed)
			controller.pause();
		sdk.release();
		if (drone != null)
			drone.close();
		// snapshotMode is static, so a switch to mode 1 would otherwise carry into the next test.
		VideoActivity.snapshotMode = 0;
	}

	private void play() {
		controller = start(home, R.id.iv_home_play, VideoActivity.class);
		flight = controller.get();
	}

	private void fly() throws Exception {
		drone = new StandInDrone();
		play();
		waitFor(this::showsVideo);
	}

	private void click(int id) {
		flight.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The stand-in's sky blue below the moving bar, not the placeholder
	private boolean showsVideo() {
		View view = flight.glView;
		Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// Draws the view into a bitmap and samples one pixel; an empty view stays transparent and
		// fails the colour test.
		view.draw(new Canvas(shown));
		int p = shown.getPixel(shown.getWidth() / 2, shown.getHeight() * 3 / 4);
		return Color.blue(p) > 200 && Color.red(p) < 100;
	}

	private Object listedBy(int button) {
		home.findViewById(button).performClick();
		// The gallery's file list travels as the serializable extra "files" of the started screen.
		return shadowOf(home).getNextStartedActivity().getSerializableExtra("files");
	}

	@Test
	public void liveVideoReachesTheView() throws Exception {
		fly();
		assertTrue(drone.log.contains("mode 0 (1280x720)"));
	}

	@Test
	public void controlsOnSendPacketsTwentyTimesASecondUntilOff() throws Exception {
		fly();
		click(R.id.iv_ctrl);
		assertEquals(View.VISIBLE, flight.leftRudder.getVisibility());
		assertEquals(View.VISIBLE, flight.portraitSeekBar.getVisibility());
		int before = drone.packets;
		run(1000);
		int sent = drone.packets - before;
		// About 20 packets a second are expected; real sleeps and scheduling allow anything from
		// 12 to 28.
		assertTrue("packets in a second: " + sent, sent >= 12 && sent <= 28);
		assertEquals(0x33, drone.lastPacket[10]);
		click(R.id.iv_ctrl);
		assertEquals(View.GONE, flight.leftRudder.getVisibility());
		// 100 ms lets packets already under way arrive before the count is taken.
		run(100);
		int stopped = drone.packets;
		run(300);
		assertEquals(stopped, drone.packets);
		assertTrue(drone.log.stream().noneMatch(line -> line.startsWith("refused")));
	}

	@Test
	public void flipReachesTheDrone() throws Exception {
		fly();
		click(R.id.iv_rev);
		waitFor(() -> drone.log.contains("flip"));
	}

	@Test
	public void snapshotSavesPngThatPhotoGalleryLists() throws Exception {
		fly();
		click(R.id.iv_snapshot);
		File photo = sdk.getPhotoFiles().get(0);
		Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
		assertEquals(1280, saved.getWidth());
		assertEquals(Arrays.asList(photo), listedBy(R.id.iv_home_photo));
	}

	@Test
	public void recordingSavesMotionJpegAviWithPreview() throws Exception {
		fly();
		click(R.id.iv_record);
		int first = drone.frames;
		// The timer shows 00:01 right after the click and moves on with the virtual clock.
		assertEquals("00:01", flight.recordTimeText.getText().toString());
		idleFor(1000);
		assertEquals("00:02", flight.recordTimeText.getText().toString());
		waitFor(() -> drone.frames > first + 30);
		click(R.id.iv_record);
		int sent = drone.frames - first;
		assertEquals("", flight.recordTimeText.getText().toString());

		File video = sdk.getVideoFiles().get(0);
		ByteBuffer avi = ByteBuffer.wrap(Files.readAllBytes(video.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(avi.array(), 0, 4));
		assertEquals("AVI ", new String(avi.array(), 8, 4));
		assertEquals(avi.capacity() - 8, avi.getInt(4));
		int frames = 0;
		// Walks the movi chunks from byte 224 up to 220 plus the movi size; each step is 8 plus
		// the size rounded up to even, matching AviWriter's padding.
		for (int at = 224; at < 220 + avi.getInt(216); at += 8 + (avi.getInt(at + 4) + 1) / 2 * 2) {
			assertEquals("00dc", new String(avi.array(), at, 4));
			// Every chunk must start with the JPEG start marker FF D8.
			assertEquals((byte) 0xFF, avi.get(at + 8));
			assertEquals((byte) 0xD8, avi.get(at + 9));
			frames++;
		}
		assertEquals(frames, avi.getInt(48));
		// Frames under way at the start or stop may be missed, so a difference of up to 3 is
		// allowed.
		assertTrue(frames + " of " + sent, Math.abs(sent - frames) <= 3);
		String path = video.getPath();
		// The preview is the frame at the start of recording, so it has mode 0's width of 1280.
		assertEquals(1280, BitmapFactory.decodeFile(path.substring(0, path.length() - 4) + ".png").getWidth());
		assertEquals(Arrays.asList(video), listedBy(R.id.iv_home_video));
	}

	@Test
	public void backStopsControlAndRecordingAndReleasesLink() throws Exception {
		fly();
		click(R.id.iv_ctrl);
		click(R.id.iv_record);
		click(R.id.iv_back);
		assertFalse(sdk.isRecording() || sdk.isReady());
		assertTrue(flight.isFinishing());
		// Control is expected to stop only once the screen is destroyed.
		controller.pause().stop().destroy();
		assertFalse(sdk.isControlling());
		assertEquals(1, sdk.getVideoFiles().size());
		waitFor(() -> drone.log.contains("link closed"));
	}

	@Test
	public void failedOrLostLinkRetriesAfterTwoSecondsWhileResumedOnly() throws Exception {
		play();
		// There is no drone yet, so the first connect fails; 300 ms lets that failure reach the
		// main looper.
		run(300);
		drone = new StandInDrone();
		// Advancing 2000 ms fires the retry now that the drone listens.
		idleFor(2000);
		waitFor(this::showsVideo);
		controller.pause();
		drone.close();
		waitFor(() -> !sdk.isReady());
		drone = new StandInDrone();
		// While paused the screen must not retry: 2 s and 300 ms later there is still no link.
		idleFor(2000);
		run(300);
		assertFalse(sdk.isReady());
	}

	@Test
	public void fewerThanFifteenFramesASecondAt720LinesSwitchesToMode1() throws Exception {
		drone = new StandInDrone();
		drone.framesPerSecond = 5;
		play();
		// 5 frames a second at 1280x720 makes the screen drop to mode 1 and release the link, then
		// reconnect after 2 s.
		waitFor(() -> VideoActivity.snapshotMode == 1);
		assertFalse(sdk.isReady());
		idleFor(2000);
		waitFor(() -> drone.log.contains("mode 1 (640x480)"));
	}

	@Test
	public void pauseStopsRecordingAndFramesAndResumeBringsThemBack() throws Exception {
		fly();
		click(R.id.iv_record);
		controller.pause();
		assertFalse(sdk.isRecording());
		assertEquals(1, sdk.getVideoFiles().size());
		waitFor(() -> drone.log.contains("stop"));
		// Waits 100 ms for frames already sent, then 300 ms in which the count must stay still.
		run(100);
		int frames = drone.frames;
		run(300);
		assertEquals(frames, drone.frames);
		controller.resume();
		waitFor(() -> drone.frames > frames);
	}

	@Test
	public void snapshotAndRecordWithoutFramesDoNothing() {
		play();
		// With no drone there is no frame and lastFrame stays null, so both buttons must save
		// nothing.
		assertFalse(showsVideo());
		click(R.id.iv_snapshot);
		click(R.id.iv_record);
		assertFalse(sdk.isRecording());
		assertTrue(sdk.getPhotoFiles().isEmpty() && sdk.getVideoFiles().isEmpty());
	}
}
