// The map compass: a rose that follows the device heading and, when on, turns (2D) or turns and tilts (3D) the map with it.
package sollerix.lib.maps.layers;

import sollerix.lib.R;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;

import org.oscim.layers.Layer;
import org.oscim.map.Map;

/**
 * Angles are the heading and the tilt read from the orientation sensor plus an offset. The map
 * follows them only while the mode is not OFF.
 */
public class Compass extends Layer implements SensorEventListener {

	public enum Mode {
		OFF(0), C2D(1), C3D(2);

		private final int code;

		Mode(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Unknown codes give OFF.
		 */
		public static Mode fromCode(int code) {
			for (Mode mode : values()) {
				if (mode.code == code)
					return mode;
			}
			return OFF;
		}
	}

	private final Activity activity;
	private final SensorManager sensorManager;
	private final ImageView view;
	private Mode mode = Mode.OFF;
	private float rotation, tilt;
	private float rotationOffset, tiltOffset;
	private int displayOffset;

	public Compass(Activity activity, Map map) {
		super(map);
		this.activity = activity;
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		view = new ImageView(activity);
		view.setImageResource(R.drawable.ic_menu_compass_normal);
		refresh();
	}

	public View getView() {
		return view;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
		setEnabled(mode != Mode.OFF);
		apply();
	}

	@SuppressWarnings("deprecation")
	public void start() {
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		// Devices without an orientation sensor keep the last angles.
		if (sensor != null)
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
	}

	public void stop() {
		sensorManager.unregisterListener(this);
	}

	/**
	 * Reads the screen rotation again (0, 90, 180 or 270 degrees), e.g. after a configuration
	 * change.
	 */
	public void refresh() {
		displayOffset = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
	}

	public void setOffset(float rotation, float tilt) {
		rotationOffset = rotation;
		tiltOffset = tilt;
		apply();
	}

	public void setAngles(float rotation, float tilt) {
		this.rotation = rotation;
		this.tilt = tilt;
		apply();
	}

	private void apply() {
		float heading = rotation + rotationOffset;
		view.setRotation(-heading);
		if (mode == Mode.OFF)
			return;
		mMap.viewport().setRotation(-heading);
		if (mode == Mode.C3D)
			mMap.viewport().setTilt(tilt + tiltOffset);
		mMap.updateMap(true);
	}

	/**
	 * The azimuth gives the heading. Raising the top of the device makes the pitch negative,
	 * which tilts the map.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		setAngles(event.values[0] + displayOffset, -event.values[1]);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
