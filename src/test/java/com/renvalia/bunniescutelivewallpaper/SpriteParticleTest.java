/*
 * Checks SpriteParticle's frame timing, placement, drift and clock-hand angles. Each test builds
 * particles from hand-set SpriteInfo values on a 1000 x 2000 screen with a blank 20 px tall strip,
 * calls step with chosen millisecond times and reads the public frame, x, y, angle and playedOnce
 * fields.
 */
package com.renvalia.bunniescutelivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpriteParticleTest {
    /** A 20 px tall strip on a 1000 x 2000 screen. */
    private SpriteParticle particle(SpriteInfo info, int stripWidth, int areaWidth, int areaHeight) {
        Bitmap strip = Bitmap.createBitmap(stripWidth, 20, Bitmap.Config.ARGB_8888);
        return new SpriteParticle(null, 0, strip, info, 1000, 2000, areaWidth, areaHeight);
    }

    @Test
    public void framesMoveOnEveryMillis() {
        SpriteInfo info = new SpriteInfo();
        info.setFrameCount(4);
        info.setMillis(50);
        SpriteParticle loop = particle(info, 80, 0, 0);
        // The first step sets the start time. 1049 is 49 ms in, still frame 0, and 1050 is frame
        // 1.
        loop.step(1000);
        loop.step(1049);
        assertEquals(0, loop.frame);
        loop.step(1050);
        assertEquals(1, loop.frame);
        // 175 ms / 50 gives 3 whole frames, the last of four. At 200 ms the count reaches 4 and
        // wraps to 0, which is when playedOnce turns true.
        loop.step(1175);
        assertEquals(3, loop.frame);
        assertFalse(loop.playedOnce);
        loop.step(1200);
        assertEquals(0, loop.frame);
        assertTrue(loop.playedOnce);

        // Fireworks and stamps play their frames once and stay on the last
        info.setMotion(MotionType.FIREWORK);
        SpriteParticle once = particle(info, 80, 0, 0);
        once.step(1000);
        // A full second would be 20 frames on a loop, yet the frame must stop at 3.
        once.step(2000);
        assertEquals(3, once.frame);
        assertTrue(once.playedOnce);
    }

    @Test
    public void singleSpritesStandAtTheirPercentOfTheArea() {
        SpriteInfo info = new SpriteInfo();
        info.setPosition(new Point(-50, 50));
        // A 0 x 0 area is the screen: the sprite keeps to its left and bottom edges
        SpriteParticle edge = particle(info, 100, 0, 0);
        // Position -50 puts the sprite on the left edge, and 50 puts it on the bottom at y = 2000
        // - 20, the strip height. After resizing to a 1000 tall screen, y is 1000 - 20 = 980.
        assertEquals(0, edge.x, 0);
        assertEquals(1980, edge.y, 0);
        edge.resize(2000, 1000, 0, 0);
        assertEquals(980, edge.y, 0);

        // A wider area is centred on the screen
        info.setPosition(new Point(50, 0));
        SpriteParticle wide = particle(info, 100, 3000, 2000);
        // The 3000 wide area starts at (1000 - 3000) / 2 = -1000. Then x 50 puts the 100 px sprite
        // against its right edge, 3000 - 100 further on. y 0 is the middle, (2000 - 20) / 2 = 990.
        assertEquals(-1000 + 3000 - 100, wide.x, 0);
        assertEquals((2000 - 20) / 2, wide.y, 0);
    }

    @Test
    public void multipleSpritesDriftAndComeBackInAtTheOppositeSide() {
        SpriteInfo info = new SpriteInfo();
        info.setTrFlag(true);
        info.setWind(30);
        info.setGravity(-40);
        SpriteParticle drifting = particle(info, 100, 0, 0);
        drifting.x = 990;
        drifting.y = 10;
        // From x 990 and y 10 the first step wraps the sprite. It comes back one width, 100, left
        // of the screen and at the bottom edge, the side it enters from when gravity -40 moves it
        // up.
        drifting.step(1000);
        assertEquals(-100, drifting.x, 0);
        assertEquals(2000, drifting.y, 0);
        drifting.step(1040);
        // 40 ms later x has moved by the wind, 30, and y by the gravity, -40.
        assertEquals(-70, drifting.x, 0);
        assertEquals(1960, drifting.y, 0);

        info.setKind(SpriteKind.STATIC);
        SpriteParticle still = particle(info, 100, 0, 0);
        float x = still.x;
        // A STATIC sprite keeps its x even with wind set.
        still.step(1000);
        assertEquals(x, still.x, 0);
    }

    @Test
    public void handsPointAtTheGivenTime() {
        Calendar time = Calendar.getInstance();
        time.set(2026, Calendar.DECEMBER, 16, 15, 30, 15);
        String[] names = {"sprite_hand_arrow1_hour_1fr_20pr.png", "sprite_hand_arrow1_minute_1fr_26pr.png", "sprite_hand_arrow1_second_1fr_28pr.png"};
        // At 15:30:15 the hour hand is at 3 x 30 + 15 = 105 degrees. The minute hand is at 30 x 6
        // + 1.5 = 181.5, where 15 s adds a quarter of 6. The second hand is at 15 x 6 = 90.
        float[] angles = {3 * 30 + 15, 30 * 6 + 1.5f, 15 * 6};
        for (int i = 0; i < names.length; i++) {
            SpriteInfo info = new SpriteInfo();
            info.setName(names[i]);
            SpriteParticle hand = particle(info, 20, 0, 0);
            hand.step(time.getTimeInMillis());
            assertEquals(names[i], angles[i], hand.angle, 0.001f);
        }
    }
}
