/*
 * Runs the wallpaper's drawing loop. The service hands out a SceneEngine, which takes the shared
 * WallpaperScene when the surface changes. It then draws one frame and reposts drawRunner on the
 * main-thread handler every FRAME_MILLIS while visible. Each frame first applies preference keys
 * queued in scene.changedKeys and advances the gallery. It then paints black, the background, the
 * scene's particles, fog, overlay and last the one-shot touch particles. Touches go to a
 * GestureDetector for the double-tap sound, and a finger going down adds a spark, firework or
 * stamp particle. drawFrame uses holder and scene, so onSurfaceChanged has to run before the first
 * frame.
 */
package com.renvalia.bunniescutelivewallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The live wallpaper that the wallpaper picker binds. Its engine draws WallpaperScene at a steady
 * pace while visible.
 */
public class LiveWallpaperService extends WallpaperService {
	/**
	 * 40 ms between frames is about 25 frames a second; the tests idle the looper by the same 40
	 * ms to run one frame.
	 */
	private static final int FRAME_MILLIS = 40;

	@Override
	public Engine onCreateEngine() {
		return new SceneEngine();
	}

	class SceneEngine extends Engine {
		/**
		 * Frames are posted to the main looper, so each frame runs on the main thread.
		 */
		private Handler handler = new Handler(Looper.getMainLooper());
		private Random random = new Random();
		private GestureDetector gestureDetector;
		private SurfaceHolder holder;
		private WallpaperScene scene;
		private boolean visible;
		private int width;
		private int height;

		/**
		 * Posted and removed by this one object's identity, so removeCallbacks can cancel a frame
		 * that is already queued.
		 */
		private Runnable drawRunner = new Runnable() {
			@Override
			public void run() {
				drawFrame();
			}
		};

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Without this the engine gets no onTouchEvent calls, so neither double taps nor touch
			// effects would reach it.
			setTouchEventsEnabled(true);
			gestureDetector = new GestureDetector(LiveWallpaperService.this, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					// double_tap defaults to true, so a double tap plays the sound until the user
					// turns it off; before the first surface change scene is null and nothing
					// plays.
					if (scene != null && PreferenceManager.getDefaultSharedPreferences(LiveWallpaperService.this).getBoolean("double_tap", true)) {
						scene.playSound(LiveWallpaperService.this);
					}
					return true;
				}
			});
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			this.holder = holder;
			this.width = width;
			this.height = height;
			// The scene is fetched and then given the new size, so a rotation rescales it; the
			// tests see the backdrop go from 3413 to 1920 wide when 1080x1920 becomes 1920x1080.
			scene = WallpaperScene.getInstance(getApplicationContext(), width, height);
			scene.setSize(width, height);
			// The gallery's period starts with the image that setSize shows
			scene.lastUpdate = System.currentTimeMillis();
			// Draws at once, so the new size shows without waiting for a posted frame; drawFrame
			// also restarts the loop if visible.
			drawFrame();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			// Removing before posting keeps one drawRunner in the queue, so showing the wallpaper
			// repeatedly never doubles the frame rate.
			handler.removeCallbacks(drawRunner);
			if (visible) {
				handler.post(drawRunner);
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing visible stops drawFrame from reposting, and removing the callback keeps a
			// queued frame from locking the destroyed surface.
			visible = false;
			handler.removeCallbacks(drawRunner);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			visible = false;
			handler.removeCallbacks(drawRunner);
			// scene is still null if the surface never changed; otherwise the sound is stopped
			// along with the engine.
			if (scene != null) {
				scene.stopSound();
			}
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// Every event reaches the detector first, including the ACTION_DOWN handled below, so
			// a double tap with a touch effect on also adds two particles.
			gestureDetector.onTouchEvent(event);
			if (scene == null || event.getAction() != MotionEvent.ACTION_DOWN) {
				return;
			}
			// At most one effect adds a particle: sparks win over fireworks and fireworks over
			// stamps.
			if (scene.sparksEnabled) {
				addTouchParticle(scene.sparkBitmaps, scene.sparkInfos, event);
			} else if (scene.fireworksEnabled) {
				addTouchParticle(scene.fireworkBitmaps, scene.fireworkInfos, event);
			} else if (scene.stampsEnabled) {
				addTouchParticle(scene.stampBitmaps, scene.stampInfos, event);
			}
		}

		private void addTouchParticle(List<Bitmap> bitmaps, List<SpriteInfo> infos, MotionEvent event) {
			// nextInt throws on an empty list, so an enabled effect needs at least one bitmap; i
			// picks both the bitmap and its SpriteInfo, so the two lists must line up by index.
			int i = random.nextInt(bitmaps.size());
			// An area of 0 x 0 means the whole screen; centreAt then replaces the position the
			// constructor computed.
			SpriteParticle particle = new SpriteParticle(LiveWallpaperService.this, i, bitmaps.get(i), infos.get(i), width, height, 0, 0);
			particle.centreAt(event.getX(), event.getY());
			scene.extraParticles.add(particle);
		}

		private void drawFrame() {
			// A null canvas skips drawing for this frame, but the loop still reposts below.
			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				try {
					draw(canvas, System.currentTimeMillis());
				} finally {
					// In finally, so the canvas is posted and released even when draw throws.
					holder.unlockCanvasAndPost(canvas);
				}
			}
			// Drops a frame already queued, such as one posted by onVisibilityChanged, so the
			// surface change and the loop never keep two schedules.
			handler.removeCallbacks(drawRunner);
			if (visible) {
				handler.postDelayed(drawRunner, FRAME_MILLIS);
			}
		}

		private void draw(Canvas canvas, long now) {
			// Copying and clearing before handling means keys queued while onPreferencesChanged
			// runs stay for the next frame.
			if (!scene.changedKeys.isEmpty()) {
				ArrayList<String> keys = new ArrayList<String>(scene.changedKeys);
				scene.changedKeys.clear();
				scene.onPreferencesChanged(keys);
				// A picked background, or a gallery that starts over, shows for a whole period
				if (keys.contains("listBackground")) {
					scene.lastUpdate = now;
				}
			}
			// Example with a period of 5000 ms and lastUpdate 10000: a frame at 15000 calls
			// nextBackground and sets lastUpdate to 15000, one at 14990 does not.
			if (scene.galleryMode && now - scene.lastUpdate >= scene.periodMillis) {
				scene.nextBackground();
				scene.lastUpdate = now;
			}

			canvas.drawColor(Color.BLACK);
			// Background layers win; the single backdrop is drawn only when that list is empty.
			// Both are shifted left by offsetX, so a 3413-wide backdrop on a 1080-wide screen with
			// offsetX 1166 shows its middle columns.
			if (scene.backgroundBitmaps.size() == 0) {
				if (scene.backdrop != null) {
					canvas.drawBitmap(scene.backdrop, -scene.offsetX, 0, null);
				}
			} else {
				for (Bitmap bitmap : scene.backgroundBitmaps) {
					canvas.drawBitmap(bitmap, -scene.offsetX, 0, null);
				}
			}
			for (SpriteParticle particle : scene.particles) {
				particle.step(now);
				particle.draw(canvas);
			}
			if (scene.fogEnabled && scene.fogBitmap != null) {
				// Fog sits on the bottom edge: y is the screen height minus the fog bitmap's
				// height.
				canvas.drawBitmap(scene.fogBitmap, -scene.offsetX, height - scene.fogBitmap.getHeight(), null);
			}
			if ((scene.overlayEnabled || scene.glassEnabled) && scene.overlayBitmap != null) {
				// Drawn at 0,0 without the offset; the tests expect the overlay already cut to the
				// screen's size.
				canvas.drawBitmap(scene.overlayBitmap, 0, 0, null);
			}
			// Touch effects play once and leave
			for (int i = scene.extraParticles.size() - 1; i >= 0; i--) {
				// The loop runs backwards so that remove(i) does not skip the particle after a
				// removed one.
				SpriteParticle particle = scene.extraParticles.get(i);
				particle.step(now);
				particle.draw(canvas);
				// A particle is still drawn on the step that sets playedOnce and is removed after
				// it.
				if (particle.playedOnce) {
					scene.extraParticles.remove(i);
				}
			}
		}
	}
}
