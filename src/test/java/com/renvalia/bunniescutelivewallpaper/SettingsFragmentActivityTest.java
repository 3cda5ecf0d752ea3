/*
 * Opens each section of SettingsFragmentActivity with the same FRAGMENT and asset extras that
 * SettingsActivity's buttons send. It finds widgets by walking the section's content layout, works
 * them as a user would and checks what lands in the app's default SharedPreferences. Native
 * graphics mode gives bitmaps real pixels, so thumbnails can be checked by size and colour. Grid
 * picks go through the grid's item click or the adapter's own onItemClick.
 */
package com.renvalia.bunniescutelivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsFragmentActivityTest {
    /**
     * Every read below passes a default that differs from the value the test expects, so a key the
     * activity never wrote fails the check.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Opens a section as its SettingsActivity button does and gives back its content layout. */
    private LinearLayout open(SettingsFragmentActivity.SettingsSection section, String asset) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsFragmentActivity.class);
        intent.putExtra("FRAGMENT", section);
        intent.putExtra("asset", asset);
        // setup() takes the activity through create, start and resume. Idling afterwards runs
        // anything the section posted to the main thread.
        Activity activity = Robolectric.buildActivity(SettingsFragmentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Assumes every section is laid out as content, then a parent, then a ScrollView holding
        // the LinearLayout. Changing that nesting breaks every test here.
        ViewGroup parent = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (LinearLayout) ((ScrollView) parent.getChildAt(0)).getChildAt(0);
    }

    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        // Pre-order, so found lists views in layout order and get(0) is the first match on the
        // page.
        if (type.isInstance(view)) found.add(type.cast(view));
        // A GridView's cells come from its adapter and are left out, so counts cover only the
        // section's fixed widgets.
        if (view instanceof ViewGroup && !(view instanceof GridView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    private static <T extends View> List<T> find(View view, Class<T> type) {
        return find(view, type, new ArrayList<T>());
    }

    private static void tap(GridView grid, int position) {
        // getChildAt needs the cell to be laid out, so position must fall within the grid's
        // current children. The id passed is 0.
        grid.performItemClick(grid.getChildAt(position), position, 0);
    }

    @Test
    public void soundSectionSavesSoundsOnAndTheVolume() {
        LinearLayout content = open(SettingsFragmentActivity.SettingsSection.SOUND, null);
        CheckBox sounds = find(content, CheckBox.class).get(0);
        // Sounds start on, so one click must turn them off and save at once.
        assertTrue(sounds.isChecked());
        sounds.performClick();
        assertFalse(prefs.getBoolean("volumeLevelEnabled", true));
        SeekBar volume = find(content, SeekBar.class).get(0);
        assertEquals(50, volume.getProgress());
        volume.setProgress(30);
        // The listener is told the touch ended, and the test expects the volume to be stored at
        // that point.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertEquals(30, prefs.getInt("volumeLevel", 50));
    }

    @Test
    public void doubleTapSectionSavesItsBox() {
        CheckBox doubleTap = find(open(SettingsFragmentActivity.SettingsSection.DOUBLETAP, null), CheckBox.class).get(0);
        doubleTap.performClick();
        assertFalse(prefs.getBoolean("double_tap", true));
    }

    @Test
    public void backgroundsShowEveryGroundAndPickOneOrTheSlideshow() throws Exception {
        LinearLayout content = open(SettingsFragmentActivity.SettingsSection.BACKGROUNDS, null);
        List<ImageView> thumbnails = find(content, ImageView.class);
        // Three thumbnails, one per ground, found outside any grid.
        assertEquals(3, thumbnails.size());
        // The third thumbnail is filled in later, so this polls up to 200 times 50 ms, idling the
        // main looper to deliver it.
        for (int i = 0; i < 200 && thumbnails.get(2).getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // back1.jpg is the first ground's preview; the others are their grounds scaled down
        assertEquals(160, ((BitmapDrawable) thumbnails.get(0).getDrawable()).getBitmap().getWidth());
        Bitmap third = ((BitmapDrawable) thumbnails.get(2).getDrawable()).getBitmap();
        // A 320 wide ground shrunk to a quarter gives 80. The pixel at (40, 20) is then checked
        // against a fixed colour.
        assertEquals(320 / 4, third.getWidth());
        assertEquals(0xFFEF6C00, third.getPixel(40, 20));

        thumbnails.get(2).performClick();
        // The stored value is CryptoUtils.encrypt of the ground's file name, not the plain name.
        assertEquals(CryptoUtils.encrypt("ground_3_hor.png"), prefs.getString("listBackground", ""));

        find(content, Button.class).get(0).performClick();
        // Item 1 of the dialog opened by the section's first button picks the slideshow. The
        // period becomes 60 and the background the plain, unencrypted word gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("60", prefs.getString("period", ""));
        assertEquals("gallery", prefs.getString("listBackground", ""));
    }

    @Test
    public void animationsListEachAnimatedSpriteWithItsCountAndBox() {
        LinearLayout content = open(SettingsFragmentActivity.SettingsSection.ANIMATIONS, null);
        List<SeekBar> counts = find(content, SeekBar.class);
        List<CheckBox> boxes = find(content, CheckBox.class);
        // Two animated sprites, each with a count bar and an on box.
        assertEquals(2, counts.size());
        assertEquals(2, boxes.size());
        // The butterfly's thumbnail is the first frame of its strip
        Bitmap thumbnail = ((BitmapDrawable) find(content, ImageView.class).get(0).getDrawable()).getBitmap();
        assertEquals(0xFFFF4081, thumbnail.getPixel(50, 50));
        assertEquals(10, counts.get(0).getProgress());
        counts.get(0).setProgress(4);
        shadowOf(counts.get(0)).getOnSeekBarChangeListener().onStopTrackingTouch(counts.get(0));
        // The count is saved under the sprite's file name and the box under that name plus
        // Enabled. Index 0 is the butterfly and index 1 the leaf.
        assertEquals(4, prefs.getInt("sprite_butterfly_tr_4fr_10pr_3wd_sin.png", 10));
        boxes.get(1).performClick();
        assertFalse(prefs.getBoolean("sprite_leaf_tr_2fr_8pr_4gr_1wd.pngEnabled", true));
    }

    @Test
    public void decorationsPickAnEffect() {
        GridView grid = find(open(SettingsFragmentActivity.SettingsSection.DECORATIONS, null), GridView.class).get(0);
        EffectsAdapter effects = (EffectsAdapter) grid.getAdapter();
        // Fifteen effects with none first. Rain's index is searched for, not fixed, so reordering
        // the list does not break the test.
        assertEquals(15, effects.getCount());
        assertEquals("none", effects.getItem(0));
        int rain = 0;
        while (!effects.getItem(rain).equals("rain_enabled")) rain++;
        tap(grid, rain);
        assertEquals("rain_enabled", prefs.getString("effect", "none"));
    }

    @Test
    public void pictureGridsPickOneTheFirstStandingForNone() {
        // Each row holds the section, the asset extra and the preferences key it should write.
        // OBJECT, and LAYERS with asset object, both write the object key.
        Object[][] sections = {
                {SettingsFragmentActivity.SettingsSection.OBJECT, null, "object"},
                {SettingsFragmentActivity.SettingsSection.LAYERS, "object", "object"},
                {SettingsFragmentActivity.SettingsSection.LAYERS, "layer", "layer"}};
        for (Object[] section : sections) {
            GridView grid = find(open((SettingsFragmentActivity.SettingsSection) section[0], (String) section[1]), GridView.class).get(0);
            String key = (String) section[2];
            assertEquals(3, grid.getAdapter().getCount());
            // Position 2 saves the key plus its index, for example object2. Position 0 saves none.
            tap(grid, 2);
            assertEquals(key + "2", prefs.getString(key, ""));
            tap(grid, 0);
            assertEquals("none", prefs.getString(key, ""));
        }
    }

    @Test
    public void recycledGridCellsShowAndPickTheirOwnItem() {
        GridView grid = find(open(SettingsFragmentActivity.SettingsSection.OBJECT, null), GridView.class).get(0);
        // New adapters whose first cell is handed back for a later position, as a scrolled grid does
        PatternAdapter pictures = new PatternAdapter(grid.getContext(), "object", 3);
        View cell = pictures.getView(0, null, grid);
        // getView must rebind the cell handed back instead of inflating a new one. The click then
        // saves object2 and gives that cell a yellow background.
        assertSame(cell, pictures.getView(2, cell, grid));
        pictures.onItemClick(grid, cell, 2, 0);
        assertEquals("object2", prefs.getString("object", ""));
        assertEquals(Color.YELLOW, ((ColorDrawable) cell.getBackground()).getColor());

        EffectsAdapter effects = new EffectsAdapter(grid.getContext(), 3);
        ViewGroup wrapper = (ViewGroup) effects.getView(0, null, grid);
        int rain = 0;
        while (!effects.getItem(rain).equals("rain_enabled")) rain++;
        // Rebinding the first wrapper to rain's position must relabel it. The label is the second
        // child of the wrapper's first child.
        effects.getView(rain, wrapper, grid);
        TextView label = (TextView) ((ViewGroup) wrapper.getChildAt(0)).getChildAt(1);
        assertEquals(grid.getContext().getString(R.string.rain_enabled), label.getText().toString());
        effects.onItemClick(grid, wrapper, rain, 0);
        assertEquals(Color.YELLOW, ((ColorDrawable) wrapper.getBackground()).getColor());
    }

    @Test
    public void clockSectionPicksAFaceAndHands() {
        List<GridView> grids = find(open(SettingsFragmentActivity.SettingsSection.CLOCK, null), GridView.class);
        // The first grid is the faces and the second the hands. Each tap saves its own key with
        // the position number.
        tap(grids.get(0), 2);
        tap(grids.get(1), 1);
        assertEquals("clock2", prefs.getString("clock", ""));
        assertEquals("arrow1", prefs.getString("arrow", ""));
    }

    @Test
    public void everySectionButTheWidgetPageShowsABanner() {
        for (SettingsFragmentActivity.SettingsSection section : SettingsFragmentActivity.SettingsSection.values()) {
            LinearLayout adContainer = (LinearLayout) open(section, "layer").getChildAt(0);
            boolean widget = section == SettingsFragmentActivity.SettingsSection.WIDGET;
            // The content's first child is the ad container. It holds one AdView in every section
            // except WIDGET, whose container is empty, and the section name labels a failure.
            assertEquals(section.name(), widget ? 0 : 1, adContainer.getChildCount());
            assertTrue(widget || adContainer.getChildAt(0) instanceof AdView);
        }
        // Opened without an asset, the widget page's content has only that one child.
        assertEquals(1, open(SettingsFragmentActivity.SettingsSection.WIDGET, null).getChildCount());
    }
}
