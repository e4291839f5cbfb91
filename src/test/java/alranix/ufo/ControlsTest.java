/*
 * Drives the flight screen's controls without a drone and reads the result straight from
 * flight.control.buildPacket, decoding bytes 1 to 8 into unsigned channel values. play opens the
 * screen and turns the controls on, with altitude hold first when asked. touch and lift feed raw
 * MotionEvents to a stick. The expected numbers take each stick's centre at (60, 60) and its
 * radius as 60 px, so (60, 0) is a stick's top and (120, 60) its right edge.
 */
package alranix.ufo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.brookstone.hdwifidrone.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;


import alranix.ufo.sdk.DroneSdk;
import ufo.module.control.DefaultPacketBuilder;
import ufo.module.control.PacketBuilder;

/** The flight controls (F3 to F9) and the control packet that they build. */
public class ControlsTest extends AppTest {
	ActivityController<VideoActivity> controller;
	VideoActivity flight;

	@After
	public void land() {
		// Pauses only a screen still resumed, since a test may have paused it already; release
		// clears the singleton's link for the next test.
		if (flight != null && flight.resumed)
			controller.pause();
		DroneSdk.getInstance().release();
	}

	private void play(boolean altitudeHold) {
		controller = start(home, R.id.iv_home_play, VideoActivity.class);
		flight = controller.get();
		if (altitudeHold)
			click(R.id.iv_fixed);
		click(R.id.iv_ctrl);
	}

	private void click(int id) {
		flight.findViewById(id).performClick();
		idleFor(20); // lays out what was shown
	}

	// Touches the stick at the first point and moves to the others
	private static void touch(View stick, float... xy) {
		// The first point goes down and the rest move; coordinates are in the stick's own pixels.
		for (int i = 0; i < xy.length; i += 2)
			stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
	}

	private static void lift(View stick) {
		// The position is ignored on release, so 0, 0 serves any stick.
		stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	// throttle, yaw, left trim, pitch, roll, vertical trim, right trim, buttons
	private int[] packet() {
		byte[] p = flight.control.buildPacket();
		int[] values = new int[8];
		// Byte 0 is a fixed header, and & 255 turns signed bytes into 0 to 255.
		for (int i = 0; i < 8; i++)
			values[i] = p[i + 1] & 255;
		return values;
	}

	private int imageOf(int id) {
		return shadowOf(((ImageView) flight.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void sticksSetThrottleYawPitchAndRoll() {
		play(false);
		// At rest the throttle is at the bottom, yaw, pitch and roll are centred at 128, the trims
		// are at 64 and no buttons are set.
		assertArrayEquals(new int[]{0, 128, 64, 128, 128, 64, 64, 0}, packet());
		// 30 px right of centre and level: throttle 128 and yaw 128 + 30.
		touch(flight.leftRudder, 90, 60);
		assertEquals(128, packet()[0]);
		assertEquals(128 + 30, packet()[1]);
		touch(flight.leftRudder, 60, -30); // beyond the top: held at the radius
		lift(flight.leftRudder);
		assertEquals(255, packet()[0]); // the throttle stays where it was left
		assertEquals(128, packet()[1]);
		// 60 px below centre pushes pitch down by 60.
		touch(flight.rightRudder, 60, 120);
		assertEquals(128 - 60, packet()[3]);
		touch(flight.rightRudder, 0, 60);
		assertEquals(128, packet()[3]);
		assertEquals(128 - 60, packet()[4]);
		lift(flight.rightRudder);
		assertEquals(128, packet()[4]); // back to the centre on release
	}

	@Test
	public void trimBarsMoveOneStepAtATimeAndReachPacket() {
		play(false);
		flight.leftSeekBar.setProgress(15);
		// A jump to 15 lands on 11, one step past the starting value 10.
		assertEquals(11, flight.leftSeekBar.getProgress());
		flight.portraitSeekBar.setProgress(12);
		flight.rightSeekBar.setProgress(9);
		int[] p = packet();
		// The packet carries 44 + 2 x progress, so progress 10 gives the centre value 64.
		assertEquals(44 + 2 * 11, p[2]);
		assertEquals(44 + 2 * 12, p[5]);
		assertEquals(44 + 2 * 9, p[6]);
		flight.rightSeekBar.setProgress(10); // the centre sound plays
		assertEquals(64, packet()[6]);
	}

	@Test
	public void speedCyclesOneTwoThreeAndScalesSticks() {
		play(false);
		int[] images = {R.drawable.speed_middle, R.drawable.speed_max, R.drawable.speed_min};
		// Roll at full right for middle, max and min speed; the first click shows middle, so the
		// screen starts at min.
		int[] roll = {128 + 80, 255, 128 + 60};
		for (int i = 0; i < 3; i++) {
			click(R.id.iv_speed);
			assertEquals(images[i], imageOf(R.id.iv_speed));
			touch(flight.rightRudder, 120, 60); // full right
			assertEquals(roll[i], packet()[4]);
			lift(flight.rightRudder);
		}
	}

	@Test
	public void tiltDrivesRightStickWithDeadZoneAndCap() {
		play(false);
		ShadowSensorManager sensors = shadowOf((SensorManager) flight.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		click(R.id.iv_gyroscope);
		assertEquals(R.drawable.btn_gyroscope_sel, imageOf(R.id.iv_gyroscope));
		// x 3.0 gives 30, less the dead zone of 10; y -0.9 is inside it
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{3.0f, -0.9f, 0}).build());
		// 20 of 64, scaled to the 60 px radius, is 18 in integer maths, so pitch is expected at
		// 110.
		assertEquals(128 - 60 * 20 / 64, packet()[3]);
		assertEquals(128, packet()[4]);
		// y 9.8 is capped at 64
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{3.0f, 9.8f, 0}).build());
		assertEquals(128 + 60, packet()[4]);
		touch(flight.rightRudder, 0, 60);
		assertEquals(128 + 60, packet()[4]); // the stick takes no touch
	}

	@Test
	public void altitudeHoldSetsFlagIsSavedOnStopAndRestored() {
		play(true);
		// 15 in the buttons byte marks altitude hold.
		assertEquals(15, packet()[7]);
		touch(flight.leftRudder, 60, 0);
		lift(flight.leftRudder);
		assertEquals(128, packet()[0]); // the throttle springs back to the centre
		controller.pause().stop();
		// play(false) does not click altitude hold, so the 15 and the selected image must come
		// from the state saved at stop.
		play(false);
		assertEquals(15, packet()[7]);
		assertEquals(R.drawable.btn_fixed_sel, imageOf(R.id.iv_fixed));
		assertEquals(View.VISIBLE, flight.downButton.getVisibility());
		assertEquals(View.GONE, flight.lockButton.getVisibility());
	}

	@Test
	public void lockedLeftStickIgnoresTouches() {
		play(false);
		click(R.id.iv_lock);
		assertEquals(R.drawable.btn_lock, imageOf(R.id.iv_lock));
		touch(flight.leftRudder, 60, 0);
		// While locked, the top of the stick leaves the throttle at 0.
		assertEquals(0, packet()[0]);
		click(R.id.iv_lock);
		touch(flight.leftRudder, 60, 0);
		assertEquals(255, packet()[0]);
	}

	@Test
	public void landingSetsButtonBitFourForOneSecond() {
		play(true);
		click(R.id.iv_down);
		assertEquals(15 | 16, packet()[7]);
		assertEquals(R.drawable.btn_landing_sel, imageOf(R.id.iv_down));
		// click already idled 20 ms, so 970 more reaches 990 ms with the bit still set, and 10
		// more reaches the full second.
		idleFor(970);
		assertEquals(15 | 16, packet()[7]);
		idleFor(10);
		assertEquals(15, packet()[7]);
		assertEquals(R.drawable.btn_landing, imageOf(R.id.iv_down));
	}

	@Test
	public void packetFloorsThrottleClampsChannelsAndSumsChecksum() {
		PacketBuilder builder = new DefaultPacketBuilder();
		builder.channels[3] = 9;
		// Channel 3 is carried in byte 1, and a value of 9 there is floored to 0.
		assertEquals(0, builder.buildPacket()[1]);
		builder.channels[1] = 300;
		builder.updateChannel(1);
		assertEquals(255, builder.channels[1]);
		builder.channels[1] = 0;
		builder.channels[2] = builder.channels[3] = builder.channels[4] = 100;
		byte[] p = builder.buildPacket();
		assertEquals(100, p[1]);
		assertEquals((byte) 0xCC, p[0]);
		assertEquals((byte) 0xD3, p[9]); // 255 - 300, its low byte
		assertEquals((byte) 0x33, p[10]);
	}
}
