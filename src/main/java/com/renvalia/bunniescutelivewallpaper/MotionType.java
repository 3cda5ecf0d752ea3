package com.renvalia.bunniescutelivewallpaper;

/**
 * How a particle moves in place. FIREWORK and STAMP play their frames once where they were put.
 */
public enum MotionType {
	ROTATE, PENDULUM, SCALE, PRESS, FIREWORK, STAMP
}
