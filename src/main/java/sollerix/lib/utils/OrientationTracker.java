// Follows the device heading from the orientation sensor and tells a listener when it turns by more than a set angle.
package sollerix.lib.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class OrientationTracker implements SensorEventListener {

	public interface HeadingListener {
		void onHeadingChanged(float heading);
	}

	private final SensorManager sensorManager;
	private final HeadingListener listener;
	private final float minChange;
	private float lastAngle;
	private boolean hasAngle;

	/**
	 * minChange is the turn in degrees, either way round, that a new heading needs to be passed
	 * on.
	 */
	public OrientationTracker(Context context, HeadingListener listener, float minChange) {
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		this.listener = listener;
		this.minChange = minChange;
	}

	@SuppressWarnings("deprecation")
	public void start() {
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		// Devices without an orientation sensor never report a heading.
		if (sensor != null)
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
	}

	public void stop() {
		sensorManager.unregisterListener(this);
	}

	/**
	 * The last heading passed on, in degrees; 0 before the first one.
	 */
	public float getLastAngle() {
		return lastAngle;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float heading = event.values[0];
		float turn = Math.abs(((heading - lastAngle) % 360 + 540) % 360 - 180);
		if (hasAngle && turn < minChange)
			return;
		hasAngle = true;
		lastAngle = heading;
		if (listener != null)
			listener.onHeadingChanged(heading);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
