/*
 * Wraps SensorManager to find a sensor by type and to register or unregister listeners at UI
 * delay, either this object or one the caller supplies. As its own listener, it estimates shake
 * speed from accelerometer samples taken more than 100 ms apart and toggles isSnap from each
 * estimate.
 */
package com.syvalin.mxlock;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class MxLockSensorManager implements SensorEventListener {
	private SensorManager mSensorManager;
	private List<Sensor> mSensorList;

	private final static int DATA_X = 0;
	private final static int DATA_Y = 1;
	private final static int DATA_Z = 2;
	private final static int SHAKE_THRESHOLD = 700;

	private float x, y, z, lastX, lastY, lastZ, speed;

	private boolean isSnap;
	private long lastTime;

	public MxLockSensorManager(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mSensorList = mSensorManager.getSensorList(Sensor.TYPE_ALL);
 	}

	/**
	 * Returns the first sensor of that type in the list captured by the constructor, or null if
	 * none matches.
	 */
	public Sensor getSensor(int sType) {
		for (int i = 0; i < mSensorList.size(); i++) {
			Sensor sensor = mSensorList.get(i);
			if (sensor.getType() == sType)
				return sensor;
		}
		return null;
	}

	/**
	 * Returns false without registering when no sensor of that type exists.
	 */
	public boolean setListener(int sType) {
		Sensor sensor = getSensor(sType);
		if (sensor != null)
			return mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
		else
			return false;
	}

	public boolean setListener(Sensor sensor) {
		return mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
	}

	public boolean setListener(int sType, SensorEventListener sl) {
		Sensor sensor = getSensor(sType);
		if (sensor != null)
			return mSensorManager.registerListener(sl, sensor, SensorManager.SENSOR_DELAY_UI);
		else
			return false;
	}

	public boolean setListener(Sensor sensor, SensorEventListener sl) {
		return mSensorManager.registerListener(sl, sensor, SensorManager.SENSOR_DELAY_UI);
	}

	public void removeListener() {
		mSensorManager.unregisterListener(this);

	}

	public void removeListener(SensorEventListener sl) {
		mSensorManager.unregisterListener(sl);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				long currentTime = System.currentTimeMillis();
				long gabOfTime = (currentTime - lastTime);
				// Drops samples that arrive within 100 ms of the last accepted one. lastTime
				// starts at 0, so the first event always passes.
				if (gabOfTime > 100) {
					lastTime = currentTime;

					x = event.values[DATA_X];
					y = event.values[DATA_Y];
					z = event.values[DATA_Z];

					// Divides the change in the summed axes by the gap and scales by 10000. For
					// example, a change of 10 over 110 ms gives about 909, which is above 700,
					// while 1.5 over 150 ms gives 100.
					speed = Math.abs(x + y + z - lastX - lastY - lastZ)
							/ gabOfTime * 10000;

					// Consecutive samples above the threshold alternate isSnap between true and
					// false. Any sample at or below the threshold resets it to false.
					if (speed > SHAKE_THRESHOLD) {
						if (!isSnap)
							isSnap = true;
						else {
							isSnap = false;
						}

					} else
						isSnap = false;

					// Baselines update only for accepted samples, so the next speed is measured
					// against the last accepted reading.
					lastX = event.values[DATA_X];
					lastY = event.values[DATA_Y];
					lastZ = event.values[DATA_Z];
				}
			}
	}

		
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
}
