/*
 * Checks CryptoUtils against the assets packed with the app under Robolectric. A known ground
 * image must be listed under its encrypted name, decrypt back to that name, and its stream must
 * decrypt to a 320x180 image. The test then walks the asset root, counting entries whose names
 * decrypt to something non-empty. It expects each one's bytes to be a RIFF WAV or a decodable
 * image, and 54 entries in all. The second test pins that an encrypted name is one line with no
 * '/', usable as a file name, and that other text decrypts to an empty string.
 */
package com.renvalia.bunniescutelivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {
    private final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();

    @Test
    public void storedAssetsGiveBackTheirNamesAndBytes() throws Exception {
        String stored = CryptoUtils.encrypt("ground_1_hor.png");
        assertTrue(Arrays.asList(assets.list("")).contains(stored));
        assertEquals("ground_1_hor.png", CryptoUtils.decrypt(stored));
        byte[] png = CryptoUtils.decryptStream(assets.open(stored));
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(320, image.getWidth());
        assertEquals(180, image.getHeight());

        // Every stored asset: the framework's own assets are no stored names
        int names = 0;
        for (String asset : assets.list("")) {
            String name = CryptoUtils.decrypt(asset);
            // An empty name marks an entry that is no stored asset; it is skipped and not counted.
            if (name.isEmpty()) continue;
            names++;
            byte[] data = CryptoUtils.decryptStream(assets.open(asset));
            if (name.endsWith(".wav")) assertEquals("RIFF", new String(data, 0, 4));
            else assertNotNull(name, BitmapFactory.decodeByteArray(data, 0, data.length));
        }
        // This exact count fails whenever a stored asset is added or removed.
        assertEquals(54, names);
    }

    @Test
    public void namesStayOneFileNameLongAndOthersDecryptToEmpty() {
        String longName = "sprite_butterfly_tr_4fr_10pr_3wd_sin_with_a_name_longer_than_one_base64_line.png";
        String stored = CryptoUtils.encrypt(longName);
        // Wrapped Base64 would put line breaks into a long name and '/' would make a path, so
        // neither may appear.
        assertFalse(stored.contains("\n") || stored.contains("/"));
        assertEquals(longName, CryptoUtils.decrypt(stored));

        assertEquals("", CryptoUtils.decrypt("images"));
        assertEquals("", CryptoUtils.decrypt("not a name!"));
    }
}
