/*
 * Detects a shake from accelerometer readings. Each reading is flagged when its magnitude exceeds
 * the threshold. The flags go into a half-second sliding window kept as a linked list of pooled
 * samples. When the window spans at least 250 ms and enough samples are flagged, the window is
 * cleared and the listener is called. start registers once and repeats are ignored, while stop
 * unregisters and empties the window.
 */
package com.rm20.lt.controls;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector
	implements SensorEventListener {
	final private SampleWindow window;
	final private ShakeListener listener;
	private int threshold;
	private Sensor accelerometer;
	private SensorManager sensorManager;
	
	public ShakeDetector(ShakeListener listener) {
		// The accelerometer reading includes gravity, about 9.8 m/s², so a device at rest stays
		// under 13.
		threshold = 13;
		window = new SampleWindow();
		this.listener = listener;
	}
	
	private boolean isShake(SensorEvent event) {
		float[] values = event.values;
		float x = values[0];
		float y = values[1];
		float z = values[2];
		// Comparing squares avoids a square root. For example, (10, 8, 3) gives 100+64+9 = 173 >
		// 169, so it counts as exceeded.
		return x * x + y * y + z * z > threshold * threshold;
	}
	
	public void stop() {
		if (accelerometer != null) {
			window.clear();
			sensorManager.unregisterListener(this, accelerometer);
			sensorManager = null;
			accelerometer = null;
		}
	}
	
	public void start(SensorManager manager) {
		// When the device has no accelerometer the field stays null, so stop does nothing and a
		// later start tries again.
		if (accelerometer != null) {
			return;
		}
		Sensor defaultSensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		accelerometer = defaultSensor;
		if (defaultSensor != null) {
			sensorManager = manager;
			manager.registerListener(this, defaultSensor, SensorManager.SENSOR_DELAY_FASTEST);
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		window.add(event.timestamp, isShake(event));
		if (window.isShaking()) {
			// Clearing before notifying makes one gesture fire once, and the next shake must fill
			// a fresh window.
			window.clear();
			listener.onShake();
		}
	}
	
	public interface ShakeListener {
		void onShake();
	}
	
	/**
	 * Free list of samples reused across events, so readings at the fastest sensor rate do not
	 * allocate each time.
	 */
	static class EventPool {
		private TimedSample head;
		
		TimedSample obtain() {
			TimedSample s = head;
			if (s == null) {
				s = new TimedSample();
			} else {
				head = s.next;
			}
			return s;
		}
		
		void recycle(TimedSample s) {
			s.next = head;
			head = s;
		}
	}
	
	static class TimedSample {
		long timestamp;
		boolean exceeded;
		TimedSample next;
	}
	
	static class SampleWindow {
		/**
		 * Half a second in nanoseconds, the unit of SensorEvent.timestamp.
		 */
		static final long WINDOW_NS = 500_000_000L;
		private static final int MIN_SAMPLES = 4;
		private final EventPool pool = new EventPool();
		private TimedSample head;
		private TimedSample tail;
		private int size;
		private int exceededCount;
		
		void clear() {
			while (head != null) {
				TimedSample next = head.next;
				pool.recycle(head);
				head = next;
			}
			tail = null;
			size = 0;
			exceededCount = 0;
		}
		
		void evictOld(long cutoffTimestamp) {
			// Eviction stops once size falls below 4, so at least 3 samples always remain. The
			// subtraction form compares timestamps safely across overflow. For example, a new
			// sample at 1000 ms sets the cutoff to 500 ms and drops a head at 400 ms.
			while (size >= MIN_SAMPLES && head != null && cutoffTimestamp - head.timestamp > 0) {
				if (head.exceeded) {
					exceededCount--;
				}
				size--;
				TimedSample next = head.next;
				if (next == null) {
					tail = null;
				}
				pool.recycle(head);
				head = next;
			}
		}
		
		void add(long timestamp, boolean exceeded) {
			evictOld(timestamp - WINDOW_NS);
			TimedSample s = pool.obtain();
			s.timestamp = timestamp;
			s.exceeded = exceeded;
			s.next = null;
			if (tail != null) {
				tail.next = s;
			}
			tail = s;
			if (head == null) {
				head = s;
			}
			size++;
			if (exceeded) {
				exceededCount++;
			}
		}
		
		// Shaking once the window spans at least 250 ms and three quarters of its samples exceed the threshold
		boolean isShaking() {
			if (tail == null || head == null) return false;
			if (tail.timestamp - head.timestamp < 250_000_000L) return false;
			// The 3/4 share is rounded down in two parts. For size 10 that is 5+2 = 7 flagged
			// samples.
			return exceededCount >= (size >> 1) + (size >> 2);
		}
	}
}
