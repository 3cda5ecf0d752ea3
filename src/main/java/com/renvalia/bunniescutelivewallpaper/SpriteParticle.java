package com.renvalia.bunniescutelivewallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Calendar;
import java.util.Random;

/**
 * One sprite on the screen. The bitmap is a strip of frameCount frames side by side, and one frame
 * at a time is shown, the next every millis. x and y are the frame's top left in screen pixels.
 * The sprite's area is centred on the screen; an area width or height of 0 stands for the
 * screen's.
 */
public class SpriteParticle {
	private static Random random = new Random();

	private Bitmap strip;
	private SpriteInfo info;
	private int frameCount;
	private int frameWidth;
	private int frameHeight;
	private int areaLeft;
	private int areaTop;
	private int areaWidth;
	private int areaHeight;
	private long frameTime;
	private float phase;
	private Rect source = new Rect();
	private RectF target = new RectF();

	public float x;
	public float y;
	public int frame;
	public float angle;
	public float scaleX = 1;
	public float scaleY = 1;
	/** Set once every frame of the strip has been shown. */
	public boolean playedOnce;

	public SpriteParticle(Context context, int index, Bitmap strip, SpriteInfo info, int screenWidth, int screenHeight, int areaWidth, int areaHeight) {
		this.strip = strip;
		this.info = info;
		frameCount = Math.max(1, info.getFrameCount());
		frameWidth = strip.getWidth() / frameCount;
		frameHeight = strip.getHeight();
		resize(screenWidth, screenHeight, areaWidth, areaHeight);
		// A multiple sprite starts anywhere in its area
		if (info.isMultiple()) {
			x = areaLeft + random.nextFloat() * this.areaWidth;
			y = areaTop + random.nextFloat() * this.areaHeight;
		}
	}

	public SpriteInfo getInfo() {
		return info;
	}

	/**
	 * A single sprite stands at its position: -50 puts its left (or top) on the area's edge, 0
	 * centres it and 50 puts its right (or bottom) on the other edge.
	 */
	public void resize(int screenWidth, int screenHeight, int areaWidth, int areaHeight) {
		this.areaWidth = areaWidth == 0 ? screenWidth : areaWidth;
		this.areaHeight = areaHeight == 0 ? screenHeight : areaHeight;
		areaLeft = (screenWidth - this.areaWidth) / 2;
		areaTop = (screenHeight - this.areaHeight) / 2;
		if (!info.isMultiple()) {
			x = areaLeft + (this.areaWidth - frameWidth) * (info.getPosition().x + 50) / 100f;
			y = areaTop + (this.areaHeight - frameHeight) * (info.getPosition().y + 50) / 100f;
		}
	}

	/** Puts the particle's centre on a point, as a touch does. */
	public void centreAt(float centreX, float centreY) {
		x = centreX - frameWidth / 2f;
		y = centreY - frameHeight / 2f;
	}

	/** Moves the particle on to the wall-clock time now, in milliseconds. */
	public void step(long now) {
		MotionType motion = info.getMotion();
		if (frameTime == 0) {
			frameTime = now;
		}
		long frames = (now - frameTime) / info.getMillis();
		if (frames > 0) {
			frameTime += frames * info.getMillis();
			playedOnce |= frame + frames >= frameCount;
			// Fireworks and stamps stop on their last frame
			if (motion == MotionType.FIREWORK || motion == MotionType.STAMP) {
				frame = (int) Math.min(frame + frames, frameCount - 1);
			} else {
				frame = (int) ((frame + frames) % frameCount);
			}
		}

		phase += 0.1f;
		float wave = (float) Math.sin(phase);
		if (motion == MotionType.ROTATE) {
			angle = (angle + 3) % 360;
		} else if (motion == MotionType.PENDULUM) {
			angle = 20 * wave;
		} else if (motion == MotionType.SCALE) {
			scaleX = scaleY = 1 + 0.2f * wave;
		} else if (motion == MotionType.PRESS) {
			scaleY = 1 - 0.2f * Math.abs(wave);
			scaleX = 2 - scaleY;
		}

		// Clock hands point at the current time
		String name = info.getName();
		if (name.contains("_hour") || name.contains("_minute") || name.contains("_second")) {
			Calendar time = Calendar.getInstance();
			time.setTimeInMillis(now);
			int minute = time.get(Calendar.MINUTE);
			int second = time.get(Calendar.SECOND);
			if (name.contains("_hour")) {
				angle = time.get(Calendar.HOUR) * 30 + minute * 0.5f;
			} else if (name.contains("_minute")) {
				angle = minute * 6 + second * 0.1f;
			} else {
				angle = second * 6;
			}
		}

		// A multiple sprite drifts with wind and gravity and comes back in at the opposite side
		if (info.isMultiple() && info.getKind() != SpriteKind.STATIC) {
			x += info.getWind();
			y += info.getGravity();
			if (x > areaLeft + areaWidth) {
				x = areaLeft - frameWidth;
			} else if (x + frameWidth < areaLeft) {
				x = areaLeft + areaWidth;
			}
			if (y > areaTop + areaHeight) {
				y = areaTop - frameHeight;
			} else if (y + frameHeight < areaTop) {
				y = areaTop + areaHeight;
			}
		}
	}

	/** Draws the current frame, turned and scaled about its centre, swaying when sin is set. */
	public void draw(Canvas canvas) {
		float sway = info.isSin() ? (float) Math.sin(phase) * frameWidth / 2 : 0;
		source.set(frame * frameWidth, 0, (frame + 1) * frameWidth, frameHeight);
		target.set(-frameWidth / 2f, -frameHeight / 2f, frameWidth / 2f, frameHeight / 2f);
		canvas.save();
		canvas.translate(x + frameWidth / 2f + sway, y + frameHeight / 2f);
		canvas.rotate(angle);
		canvas.scale(scaleX, scaleY);
		canvas.drawBitmap(strip, source, target, null);
		canvas.restore();
	}
}
