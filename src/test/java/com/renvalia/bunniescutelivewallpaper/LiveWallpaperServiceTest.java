/*
 * Drives LiveWallpaperService as a wallpaper host would, under Robolectric with native graphics.
 * start binds the service, creates an engine over a BitmapSurfaceHolder, sizes and shows it, and
 * idles one 40 ms frame. The tests then read pixels of the drawn bitmap and fields of the shared
 * WallpaperScene. Preference edits go through change, which commits and idles one frame so the
 * engine's next draw applies the queued keys. setUp clears the scene's static instance by
 * reflection so each test starts from a new scene.
 */
package com.renvalia.bunniescutelivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperServiceTest {
    /**
     * The tests tell which ground is shown by counting pixels of these colours; more than a
     * quarter of the screen counts as shown.
     */
    static final int GROUND_1 = 0x4A90D9, GROUND_2 = 0x43A047, GROUND_3 = 0xEF6C00;
    /**
     * The name carries the sprite's settings: tr (many, wandering), 4fr (four frames), 10pr (10
     * percent), 3wd (wind) and sin (sway).
     */
    static final String BUTTERFLY = "sprite_butterfly_tr_4fr_10pr_3wd_sin.png";

    private SharedPreferences prefs;
    private WallpaperService.Engine engine;
    private BitmapSurfaceHolder surface;

    @Before
    public void setUp() throws Exception {
        // Clearing the static instance keeps one test's scene, sizes and lists out of the next.
        Field instance = WallpaperScene.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the service as the wallpaper picker binds it and shows its engine on a surface. */
    private WallpaperScene start(int width, int height) {
        // Built with the wallpaper intent and bound, as the picker does; onCreateEngine is then
        // called directly.
        LiveWallpaperService service = Robolectric.buildService(LiveWallpaperService.class,
                new Intent(WallpaperService.SERVICE_INTERFACE)).create().bind().get();
        engine = service.onCreateEngine();
        surface = new BitmapSurfaceHolder(width, height);
        // The engine's lifecycle in host order: created, surface created, surface sized, then
        // visible, which posts the first frame.
        engine.onCreate(surface);
        engine.onSurfaceCreated(surface);
        engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, width, height);
        engine.onVisibilityChanged(true);
        // One idle runs the frame that onVisibilityChanged posted.
        frame();
        // Fetches the shared scene the engine already set up; null and zero sizes are only passed
        // to reach it.
        return WallpaperScene.getInstance(null, 0, 0);
    }

    private void frame() {
        // Advances the paused main looper by one FRAME_MILLIS, so the queued drawRunner runs and
        // posts the next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
    }

    private void change(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else editor.putString(key, (String) value);
        // commit writes synchronously, so the change is stored before the frame below is drawn.
        editor.commit();
        frame();
    }

    private int particlesNamed(List<SpriteParticle> particles, String part) {
        int n = 0;
        // Matches by substring, so "_object" counts both _object1 and _object2.
        for (SpriteParticle p : particles) if (p.getInfo().getName().contains(part)) n++;
        return n;
    }

    private void save(String name) throws Exception {
        // Frames are saved under target/frames for a person to look at; no test reads them back.
        File dir = new File("target/frames");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            surface.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void startDrawsTheSceneInBothSizes() throws Exception {
        // Checks the manifest: the first service answering the wallpaper intent is this one, and
        // it requires BIND_WALLPAPER.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        assertEquals(LiveWallpaperService.class.getName(), found.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);

        WallpaperScene scene = start(1080, 1920);
        // A landscape ground on a portrait screen: scaled to the screen's height, centred by offsetX
        assertEquals(3413, scene.backdrop.getWidth());
        // Example: the 320x180 ground scaled to 1920 tall is 1920 * 320 / 180 = 3413 wide, and
        // (3413 - 1080) / 2 = 1166 columns go off the left.
        assertEquals((3413 - 1080) / 2, scene.offsetX);
        assertEquals(21, scene.particles.size());
        SpriteParticle butterfly = scene.particles.get(scene.particles.size() - 1);
        // The last particle is only a fallback; the loop picks the butterfly by name, and its wind
        // must move it between two frames.
        for (SpriteParticle p : scene.particles) if (p.getInfo().getName().equals(BUTTERFLY)) butterfly = p;
        float x = butterfly.x;
        frame();
        assertTrue(butterfly.x != x);
        save("wallpaper-1080x1920.png");
        // More than a quarter of the screen in GROUND_1 shows the ground is drawn and not hidden.
        assertTrue(surface.count(GROUND_1) > 1080 * 1920 / 4);
        assertTrue(surface.count(0x5D4037) > 0);   // the layer
        assertTrue(surface.count(0xFFF8E1) > 0);   // the clock face

        surface = new BitmapSurfaceHolder(1920, 1080);
        engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, 1920, 1080);
        frame();
        assertEquals(1920, scene.backdrop.getWidth());
        assertEquals(0, scene.offsetX);
        save("wallpaper-1920x1080.png");
        assertTrue(surface.count(GROUND_1) > 1920 * 1080 / 4);
        assertTrue(surface.count(0x5D4037) > 0);

        int posted = surface.posted;
        // Once hidden, drawFrame no longer reposts, so idling another frame must post nothing.
        engine.onVisibilityChanged(false);
        frame();
        assertEquals(posted, surface.posted);
    }

    @Test
    public void sceneReadsSpriteValuesFromAssetNames() throws Exception {
        WallpaperScene scene = start(1080, 1920);
        SpriteInfo butterfly = scene.spriteInfos.get(scene.spriteNames.indexOf(BUTTERFLY));
        assertEquals(4, butterfly.getFrameCount());
        assertEquals(10, butterfly.getSizePercent());
        assertTrue(butterfly.isMultiple() && butterfly.isSin());
        assertEquals(1920 * 3 / 1000, butterfly.getWind());
        assertEquals(SpriteKind.BUTTERFLY, butterfly.getKind());
        SpriteInfo flower = scene.spriteInfos.get(scene.spriteNames.indexOf("sprite_flower_static_1fr_15pr_5posn30.png"));
        assertEquals(SpriteKind.STATIC, flower.getKind());
        assertFalse(flower.isMultiple());
        assertEquals(5, flower.getPosition().x);
        assertEquals(-30, flower.getPosition().y);
        // A position token with no y part stands at y = 0
        Method parse = WallpaperScene.class.getDeclaredMethod("parseSpriteInfo", String.class, int.class, int.class);
        parse.setAccessible(true);
        SpriteInfo xOnly = (SpriteInfo) parse.invoke(scene, "sprite_flower_static_1fr_15pr_10pos.png", 1080, 1920);
        assertEquals(10, xOnly.getPosition().x);
        assertEquals(0, xOnly.getPosition().y);
        // A strip's width is a whole number of frames, its height the size percent of the screen
        Bitmap strip = scene.spriteBitmaps.get(scene.spriteNames.indexOf(BUTTERFLY));
        assertEquals(192, strip.getHeight());
        assertEquals(0, strip.getWidth() % 4);
        assertEquals(MotionType.FIREWORK, scene.fireworkInfos.get(0).getMotion());
        assertEquals(SpriteKind.STAR, scene.fireworkInfos.get(0).getKind());
        assertEquals(6, scene.fireworkInfos.get(0).getFrameCount());
    }

    @Test
    public void galleryMovesOnAfterItsPeriod() throws Exception {
        WallpaperScene scene = start(1920, 1080);
        assertFalse(scene.galleryMode);
        // Backdating by a whole period would make the next frame switch image, so the check below
        // shows that choosing the gallery resets lastUpdate and keeps the first image.
        scene.lastUpdate -= scene.periodMillis;
        change("listBackground", "gallery");
        // The gallery starts at its first image and shows it for a whole period
        assertTrue(scene.galleryMode);
        assertTrue(surface.count(GROUND_1) > 1920 * 1080 / 4);
        // Polls up to 100 times 50 ms for scene.background to be set before drawing again.
        for (int i = 0; i < 100 && scene.background == null; i++) Thread.sleep(50);
        frame();
        assertTrue(surface.count(GROUND_1) > 1920 * 1080 / 4);

        // With lastUpdate a full period back, the next frame calls nextBackground, and the second
        // ground must replace the first completely.
        scene.lastUpdate -= scene.periodMillis;
        frame();
        assertTrue(surface.count(GROUND_2) > 1920 * 1080 / 4);
        assertEquals(0, surface.count(GROUND_1));
        assertEquals(0, scene.backgroundIndex);
    }

    @Test
    public void galleryOfTwoGroundsGoesBackToTheFirst() throws Exception {
        WallpaperScene scene = start(1920, 1080);
        // Removing the third ground leaves two, so the third image must wrap back to the first.
        scene.groundNames.remove(2);
        scene.lastUpdate -= scene.periodMillis;
        change("listBackground", "gallery");
        for (int i = 0; i < 100 && scene.background == null; i++) Thread.sleep(50);
        Bitmap second = scene.background;
        scene.lastUpdate -= scene.periodMillis;
        frame();
        assertTrue(surface.count(GROUND_2) > 1920 * 1080 / 4);
        // Waits until background has changed from the second image before forcing the next switch.
        for (int i = 0; i < 100 && scene.background == second; i++) Thread.sleep(50);
        scene.lastUpdate -= scene.periodMillis;
        frame();
        assertTrue(surface.count(GROUND_1) > 1920 * 1080 / 4);
    }

    @Test
    public void aSpriteWithNoRoomOnASmallScreenIsLeftOut() {
        // 3 percent of 100 px leaves the thin rain strip no width
        WallpaperScene scene = start(160, 100);
        // The three lists are matched by index, so a sprite that is left out must be missing from
        // all three.
        assertEquals(-1, scene.spriteNames.indexOf("sprite_rain_tr_1fr_3pr_20gr.png"));
        assertEquals(scene.spriteNames.size(), scene.spriteInfos.size());
        assertEquals(scene.spriteNames.size(), scene.spriteBitmaps.size());
    }

    @Test
    public void preferenceChangesReachTheFrame() throws Exception {
        WallpaperScene scene = start(1080, 1920);
        int ground = surface.count(GROUND_1);
        change("effect", "fog_enabled");
        // change has already drawn a frame, so the key was taken from the queue and the fog
        // applied; it must cover over a fifth of the ground's pixels.
        assertTrue(scene.changedKeys.isEmpty());
        assertTrue(scene.fogEnabled);
        save("fog.png");
        assertTrue(surface.count(GROUND_1) < ground * 0.8);

        // A single ground is picked by its encrypted asset name and must replace GROUND_1
        // entirely.
        change("listBackground", CryptoUtils.encrypt("ground_3_hor.png"));
        assertTrue(surface.count(GROUND_3) > 0);
        assertEquals(0, surface.count(GROUND_1));

        // Picking another object or layer replaces the old particle with one of the new name, and
        // none removes it.
        change("object", "object2");
        assertEquals(0, particlesNamed(scene.particles, "_object1"));
        assertEquals(1, particlesNamed(scene.particles, "_object2"));
        change("object", "none");
        assertEquals(0, particlesNamed(scene.particles, "_object"));
        change("layer", "layer2");
        assertEquals(0, particlesNamed(scene.particles, "_layer1"));
        assertEquals(1, particlesNamed(scene.particles, "_layer2"));

        // The sprite's count is stored under its asset name and its switch under the name plus
        // Enabled; turning it back on brings back the stored count of 3.
        change(BUTTERFLY, 3);
        assertEquals(3, particlesNamed(scene.particles, BUTTERFLY));
        change(BUTTERFLY + "Enabled", false);
        assertEquals(0, particlesNamed(scene.particles, BUTTERFLY));
        change(BUTTERFLY + "Enabled", true);
        assertEquals(3, particlesNamed(scene.particles, BUTTERFLY));
    }

    @Test
    public void effectsLoadTheirOverlaysAndParticlesInBothOrientations() {
        WallpaperScene scene = start(1080, 1920);
        // Runs in both orientations, since each effect has to load the overlay that fits the
        // screen.
        for (int[] size : new int[][] {{1080, 1920}, {1920, 1080}}) {
            surface = new BitmapSurfaceHolder(size[0], size[1]);
            engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, size[0], size[1]);
            frame();
            int ground = surface.count(GROUND_1);
            // Each glass effect must darken over 30 percent of the ground; only drops_on_glass
            // adds particles, ten of them.
            for (String glass : new String[] {"misted_glass", "drops_on_glass", "frozen_glass", "crash_glass", "bullet_holes"}) {
                change("effect", glass);
                assertTrue(glass, scene.glassEnabled);
                // The overlay of the screen's orientation, cropped to the screen
                assertEquals(size[0], scene.overlayBitmap.getWidth());
                assertEquals(size[1], scene.overlayBitmap.getHeight());
                frame();
                assertTrue(glass, surface.count(GROUND_1) < ground * 0.7);
                assertEquals(glass.equals("drops_on_glass") ? 10 : 0, particlesNamed(scene.particles, "_drops"));
            }
            for (String overlay : new String[] {"overlay_enabled", "web_enabled"}) {
                change("effect", overlay);
                assertTrue(overlay, scene.overlayEnabled && !scene.glassEnabled);
                assertEquals(size[1], scene.overlayBitmap.getHeight());
            }
            Map<String, String> falling = new LinkedHashMap<String, String>();
            falling.put("rain_enabled", "_rain");
            falling.put("snowfall_enabled", "_snowfall");
            falling.put("random_enabled", "_random");
            for (Map.Entry<String, String> effect : falling.entrySet()) {
                change("effect", effect.getKey());
                // A falling effect turns off every overlay; rain and snowfall give 100 particles,
                // random gives 80.
                assertFalse(scene.overlayEnabled || scene.glassEnabled || scene.fogEnabled);
                assertEquals(effect.getKey().equals("random_enabled") ? 80 : 100, particlesNamed(scene.particles, effect.getValue()));
            }
        }
    }

    @Test
    public void touchEffectsPlayOnceWhereTouched() throws Exception {
        WallpaperScene scene = start(1080, 1920);
        String[] effects = {"sparks_enabled", "fireworks_enabled", "stamps_enabled"};
        List<?>[] infos = {scene.sparkInfos, scene.fireworkInfos, scene.stampInfos};
        // Colour of each effect's first frame, which the touched point 300,500 must show after one
        // frame.
        int[] firstFrames = {0xFFEB3B, 0xE91E63, 0x6D4C41};
        for (int i = 0; i < effects.length; i++) {
            change("effect", effects[i]);
            long now = SystemClock.uptimeMillis();
            // The event carries uptime, but particles step on System.currentTimeMillis, which is
            // why the loop below sleeps in real time.
            engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 500, 0));
            assertEquals(1, scene.extraParticles.size());
            SpriteParticle particle = scene.extraParticles.get(0);
            assertTrue(infos[i].contains(particle.getInfo()));
            frame();
            assertEquals(0xFF000000 | firstFrames[i], surface.bitmap.getPixel(300, 500));
            // Frames follow the wall clock: 100 ms each
            for (int wait = 0; wait < 40 && !scene.extraParticles.isEmpty(); wait++) {
                Thread.sleep(40);
                frame();
            }
            assertTrue(scene.extraParticles.isEmpty());
        }
    }

    @Test
    public void clockShowsTheChosenFaceAndHandsAtTheCurrentTime() {
        WallpaperScene scene = start(1080, 1920);
        assertEquals(1, particlesNamed(scene.particles, "_clock1"));
        // Three hand particles: hour, minute and second.
        assertEquals(3, particlesNamed(scene.particles, "_arrow1"));
        change("clock", "clock2");
        change("arrow", "arrow2");
        assertEquals(0, particlesNamed(scene.particles, "_clock1"));
        assertEquals(1, particlesNamed(scene.particles, "_clock2"));
        assertEquals(3, particlesNamed(scene.particles, "_arrow2"));
        assertEquals(0, particlesNamed(scene.particles, "_arrow1"));
        frame();
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        for (SpriteParticle p : scene.particles) {
            if (p.getInfo().getName().contains("_minute")) {
                // Tolerance 0.11 lets the clock tick one second between the frame and this read; a
                // second turns the minute hand by 0.1 degree.
                assertEquals(now.get(Calendar.MINUTE) * 6 + now.get(Calendar.SECOND) * 0.1f, p.angle, 0.11f);
            }
        }
    }

    private void doubleTap() {
        // Two down and up pairs 150 ms apart on one spot, which the GestureDetector takes for a
        // double tap.
        long t = SystemClock.uptimeMillis();
        engine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 500, 0));
        engine.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 500, 500, 0));
        engine.onTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 500, 500, 0));
        engine.onTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 500, 500, 0));
    }

    private MediaPlayer player(WallpaperScene scene) throws Exception {
        // The scene's private player; a different object after a double tap shows that playSound
        // ran.
        Field field = WallpaperScene.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(scene);
    }

    @Test
    public void doubleTapPlaysASoundAtTheSetVolume() throws Exception {
        // Gives every data source empty media info so the shadow player can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Set before start, so volumeLevel 80 must reach the player as 0.8.
        change("volumeLevel", 80);
        WallpaperScene scene = start(1080, 1920);
        MediaPlayer first = player(scene);
        doubleTap();
        for (int i = 0; i < 100 && (player(scene) == first || !player(scene).isPlaying()); i++) Thread.sleep(50);
        ShadowMediaPlayer shadow = shadowOf(player(scene));
        assertEquals(0.8f, shadow.getLeftVolume(), 0.001f);
        // The clip was written to the cache and handed to the player
        File clip = RuntimeEnvironment.getApplication().getCacheDir().listFiles()[0];
        assertEquals(DataSource.toDataSource(clip.getPath()), shadow.getDataSource());
        assertEquals("RIFF", new String(Files.readAllBytes(clip.toPath()), 0, 4));
        // Destroying the engine must stop the sound.
        engine.onDestroy();
        assertFalse(player(scene).isPlaying());
    }

    @Test
    public void doubleTapIsSilentWhenTurnedOff() throws Exception {
        WallpaperScene scene = start(1080, 1920);
        MediaPlayer first = player(scene);
        // A double tap with double_tap off, then one with the volume switched off, must both leave
        // the first player in place.
        change("double_tap", false);
        doubleTap();
        change("double_tap", true);
        change("volumeLevelEnabled", false);
        doubleTap();
        Thread.sleep(300);
        assertSame(first, player(scene));
    }
}
