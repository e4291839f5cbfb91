/*
 * Turns accelerometer readings into tilt values for a TiltListener. Each event's x and y readings
 * are scaled by 10, passed through a dead zone and clamped to ±64 before they are reported. start
 * registers the sensor listener at the given rate, and stop unregisters it and reports a centred
 * 0,0 tilt.
 */
package ufo.module.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class TiltController {

	private TiltListener callback;
	private SensorEventListener listener = null;
	private Sensor accelerometer;
	private SensorManager sensorManager;

	public interface TiltListener {
		public void onTilt(int x, int y, int width);
	}

	public TiltController(Context context, TiltListener callback) {
		this.callback = callback;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		listener = new SensorEventListener() {
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					// Scaling by 10 keeps one decimal place. For example, 2.37 becomes 23, since
					// the cast truncates toward zero.
					int y = (int) (event.values[1] * 10);
					int x = (int) (event.values[0] * 10);
					y = clampAxis(y);
					x = clampAxis(x);
					// The y reading goes into onTilt's x and the x reading into its y. width is
					// always 0x40.
					notifyTilt(y, x);
				}
			}
		};
	}

	private void notifyTilt(int x, int y) {
		if (callback != null) {
			callback.onTilt(x, y, 0x40);
		}
	}

	// Applies a dead zone of +-10, then clamps the result to +-64
	private int clampAxis(int m) {
		int step = 64;
		// Example: 23 becomes 13, -15 becomes -5 and 7 becomes 0. 90 becomes 80 and is then cut to
		// 64 on the next line.
		m = m > 10 ? m - 10 : m < -10 ? m + 10 : 0;
		m = m <= step ? m < -step ? -step : m : step;
		return m;
	}

	public void stop() {
		if (listener != null)
			sensorManager.unregisterListener(listener);
		// Reports zero tilt so the listener is not left holding the last reading.
		notifyTilt(0, 0);
	}

	public void start(int sample_period) {
		if (listener != null)
			sensorManager.registerListener(listener, accelerometer, sample_period);
	}
}
