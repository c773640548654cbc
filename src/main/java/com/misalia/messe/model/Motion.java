/*
 * Captures a touch position with a timestamp. delta builds the next sample relative to a previous
 * one, filling distance, elapsed milliseconds and velocity in pixels per second. The first sample
 * from the public constructor has all deltas zero.
 */
package com.misalia.messe.model;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.Locale;

public class Motion {
	public final double x, y;
	public final double distanceX, distanceY, distance;
	public final long timestamp, duration;
	public final double velocityX, velocityY;
	
	public Motion(MotionEvent ev) {
		x = ev.getX();
		y = ev.getY();
		distanceX = 0.0;
		distanceY = 0.0;
		distance = 0.0;
		// The clock is read when the Motion is built, not at the event's own time.
		timestamp = SystemClock.elapsedRealtime();
		duration = 0;
		velocityX = 0.0;
		velocityY = 0.0;
	}
	
	private Motion(Motion oldPos, MotionEvent ev) {
		x = ev.getX();
		y = ev.getY();
		distanceX = ev.getX() - oldPos.x;
		distanceY = ev.getY() - oldPos.y;
		distance = Math.sqrt(distanceX * distanceX + distanceY * distanceY);
		timestamp = SystemClock.elapsedRealtime();
		duration = timestamp - oldPos.timestamp;
		// Milliseconds to seconds: 40 px over 200 ms gives 40 / 0.2 = 200 px/s. A zero duration
		// makes the double division yield infinity or NaN instead of throwing.
		final double seconds = (double)duration * 0.001;
		velocityX = distanceX / seconds;
		velocityY = distanceY / seconds;
	}
	
	public Motion delta(MotionEvent ev) { 
		return new Motion(this, ev); 
	}
	
	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "x:%.0f, y:%.0f, dX:%.0f, dY:%.0f, vX:%.2f, vY:%.2f, d:%d", 
				x, y, 
				distanceX, distanceY, 
				velocityX, velocityY, 
				duration);
	}
}
