package com.renvalia.bunniescutelivewallpaper;

import android.graphics.Point;

/**
 * The settings that WallpaperScene.parseSpriteInfo reads from a sprite's asset name. The defaults
 * stand for a name that gives none: one frame, 10 percent, at the centre, 100 ms a frame, no
 * gravity or wind, a STAR kind and no motion.
 */
public class SpriteInfo {
	private int frameCount = 1;
	private int sizePercent = 10;
	private Point position = new Point(0, 0);
	private boolean trFlag;
	private boolean sinFlag;
	private int millis = 100;
	private int gravity;
	private int wind;
	private SpriteKind kind = SpriteKind.STAR;
	private MotionType motion;
	private String name = "";

	public int getFrameCount() {
		return frameCount;
	}

	public void setFrameCount(int frameCount) {
		this.frameCount = frameCount;
	}

	public int getSizePercent() {
		return sizePercent;
	}

	public void setSizePercent(int sizePercent) {
		this.sizePercent = sizePercent;
	}

	/** Percent of the sprite's area from the area's centre; ±50 is an edge. */
	public Point getPosition() {
		return position;
	}

	public void setPosition(Point position) {
		this.position = position;
	}

	/** The "tr" flag: many particles of this sprite wander over the screen. */
	public boolean isMultiple() {
		return trFlag;
	}

	public void setTrFlag(boolean trFlag) {
		this.trFlag = trFlag;
	}

	/** The "sin" flag: the particle sways from side to side. */
	public boolean isSin() {
		return sinFlag;
	}

	public void setSinFlag(boolean sinFlag) {
		this.sinFlag = sinFlag;
	}

	public int getMillis() {
		return millis;
	}

	public void setMillis(int millis) {
		this.millis = millis;
	}

	/** Pixels a step downwards (negative: upwards). */
	public int getGravity() {
		return gravity;
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	/** Pixels a step to the right (negative: to the left). */
	public int getWind() {
		return wind;
	}

	public void setWind(int wind) {
		this.wind = wind;
	}

	public SpriteKind getKind() {
		return kind;
	}

	public void setKind(SpriteKind kind) {
		this.kind = kind;
	}

	public MotionType getMotion() {
		return motion;
	}

	public void setMotion(MotionType motion) {
		this.motion = motion;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
