/*
 * Builds a settings screen entirely in code for one section of the wallpaper, chosen by the
 * serialized SettingsSection passed in the "FRAGMENT" extra. It lists the app's asset files and
 * gets a readable name for each through CryptoUtils.decrypt, then sorts the two arrays together so
 * that names[i] always describes assets[i]. The matching section branch then filters those names
 * and adds checkboxes, seek bars, thumbnails or adapter-backed grids, each writing its choice
 * straight into the default SharedPreferences. The backgrounds section hands thumbnail decoding to
 * BackgroundLoadTask, which finds its ImageView in backgroundViews by position. Most branches
 * finish by putting a banner ad into adContainer at the top of the scrolling column.
 */
package com.renvalia.bunniescutelivewallpaper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.CompoundButtonCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity that shows one settings section per launch. It needs the "FRAGMENT" extra and reads an
 * optional "asset" extra.
 */
public class SettingsFragmentActivity extends Activity {

	/**
	 * Each constant selects one branch of onCreate. The value arrives as a serializable extra and
	 * is compared with equals.
	 */
	enum SettingsSection {
		SOUND, DOUBLETAP, BACKGROUNDS, WIDGET, ANIMATIONS, DECORATIONS, OBJECT, LAYERS, CLOCK
	}
	/**
	 * Thumbnails of the backgrounds section in the order they were created, so list index equals
	 * the imageCount handed to BackgroundLoadTask; the tap handler also walks it to clear the
	 * selection frame.
	 */
	private ArrayList<ImageView> backgroundViews;
	/**
	 * Static, so it holds the "asset" extra of the most recently created instance; the LAYERS
	 * branch uses it as the PatternAdapter key.
	 */
	private static String assetName;
	/**
	 * Strip reserved at the top of the content column; loadBannerAd and the ANIMATIONS branch add
	 * the AdView here.
	 */
	private LinearLayout adContainer;
	/**
	 * Default shared preferences that every control in this screen reads its initial state from
	 * and writes its changes to.
	 */
	private SharedPreferences prefs;
	
	/**
	 * Builds parentLayout, then a ScrollView, then contentLayout, then runs the one section branch
	 * that matches the extra; the common part (asset listing and sorting) runs before any branch
	 * because several branches filter the sorted names.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// May be null when the extra is absent; only the LAYERS branch reads it.
		assetName = getIntent().getStringExtra("asset");

		// The density is the multiplier for every dp size below. At density 2.0, layoutWidth is
		// 600 px, margins is 10 px, padding is 24 px and the 90 dp ad strip is 180 px.
		final float scale = this.getResources().getDisplayMetrics().density;
		final int layoutWidth = (int)(300.0f * scale);		
		final int fullWidth = LayoutParams.MATCH_PARENT;
		// Both values are the MATCH_PARENT flag, not pixel sizes, so they must only be used as
		// LayoutParams dimensions.
		final int fullHeight = fullWidth;
				
		final int margins = (int)(5.0f * scale);
		
		final int padding = (int)(12.0f * scale);
		backgroundViews = new ArrayList<ImageView>();
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());		
		final LinearLayout parentLayout = new LinearLayout(this);
		parentLayout.setLayoutParams(new LayoutParams(fullWidth, fullHeight));
		parentLayout.setBackgroundColor(Color.BLACK);
		parentLayout.setOrientation(LinearLayout.VERTICAL);
		this.setContentView(parentLayout);
		final ScrollView mainScrollView = new ScrollView(this);
		// Same 300 dp width as layoutWidth, so the scroll view wraps the content column exactly.
		mainScrollView.setLayoutParams(new LayoutParams((int)(300.0f * scale), fullHeight));
		parentLayout.addView(mainScrollView);
		// loadBannerAd adds the ad to this activity's container.
		adContainer = new LinearLayout(getBaseContext());
	    // The fixed 90 dp height keeps the strip's space even when no ad is added, for example
	    // when the ad id resource is "0".
	    adContainer.setLayoutParams(new LayoutParams(fullWidth, (int)(90.0f * scale)));
	    adContainer.setOrientation(LinearLayout.VERTICAL);
	    adContainer.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
	    adContainer.setMinimumHeight((int)(90.0f * scale));
		final LinearLayout contentLayout = new LinearLayout(this);
		contentLayout.setLayoutParams(new LayoutParams(layoutWidth, fullHeight));
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setGravity(Gravity.TOP | Gravity.LEFT);
		contentLayout.setBackgroundColor(Color.BLACK);
		mainScrollView.addView(contentLayout);	
		// Added before any section control, so the ad always sits above the settings in the
		// scrolling column.
		contentLayout.addView(adContainer);
		// The extra must hold a SettingsSection; the cast fails on any other type, and each later
		// branch calls equals on the result.
		SettingsSection section = (SettingsSection) getIntent().getExtras().get("FRAGMENT");
		String[] assets = null;
		try {
			// Lists the files at the root of the assets folder; names and assets below are built
			// from this array.
			assets = getAssets().list("");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Readable names of the asset files, kept at the same index as the files
		String[] names = new String[assets.length];
		for (int i = 0; i < assets.length; i++) names[i] = CryptoUtils.decrypt(assets[i]);
		// Sort by readable name, swapping the asset files along
		for (int i = 0; i < names.length; i++) for (int j = i + 1; j < names.length; j++) if (names[j].trim().compareTo(names[i].trim()) < 0) {
			// Every swap of names is mirrored in assets, so later code can index assets with the
			// same position as names. Example: names {"b","a"} with assets {"X","Y"} become
			// {"a","b"} with {"Y","X"}.
			String swap = names[i];
			names[i] = names[j];
			names[j] = swap;
			swap = assets[i];
			assets[i] = assets[j];
			assets[j] = swap;
		}
		// Set sounds
		if (section.equals(SettingsSection.SOUND)) {
			setTitle(getResources().getString(R.string.settings) + " - " + getResources().getString(R.string.settings_sounds_button_text));
			for (String asset : names) try {
				if (asset.contains("_sound_") || asset.contains("sound_") || asset.contains("_sound")) {
					final TextView volumeLevelText = new TextView(this);
					volumeLevelText.setText(getResources().getString(R.string.volumeLevel));
					volumeLevelText.setTextColor(Color.WHITE);
					contentLayout.addView(volumeLevelText);
					CheckBox volumeLevel = new CheckBox(this);
	        		contentLayout.addView(volumeLevel);
	        		volumeLevel.setEnabled(true);
	        		volumeLevel.setText(getResources().getString(R.string.soundsEnabled));
	        		// Sound defaults to enabled when the key was never written.
	        		volumeLevel.setChecked(prefs.getBoolean("volumeLevelEnabled", true));
	        		volumeLevel.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// Removing and committing before the put leaves the key holding only
							// the new value; commit writes synchronously, so the listener blocks
							// the UI thread until the file is saved.
							SharedPreferences.Editor prefsEditor = prefs.edit();
							prefsEditor.remove("volumeLevelEnabled");
							prefsEditor.commit();
							prefsEditor.putBoolean("volumeLevelEnabled", isChecked);
							prefsEditor.commit();
						}
					});
	        		final TextView volumeText = new TextView(this);
					volumeText.setText(getResources().getString(R.string.adjustVolumeLevel));
					volumeText.setTextColor(Color.WHITE);
					contentLayout.addView(volumeText);
	        		final SeekBar seekBar = new SeekBar(this);
	        		contentLayout.addView(seekBar);
	        		seekBar.setLayoutParams(new LayoutParams(fullWidth,  LayoutParams.WRAP_CONTENT));
	        		// Range 0 to 100, with 50 as the default when no volume was saved.
	        		seekBar.setMax(100);
	        		seekBar.setScaleX(1.2f);
	        		seekBar.setScaleY(1.2f);
	        		// The cast works because setLayoutParams above supplied LinearLayout params;
	        		// setMargins changes that same object after it was set, so the margin still
	        		// takes effect at the next layout.
	        		MarginLayoutParams seekBarLp = (MarginLayoutParams)seekBar.getLayoutParams();
	        		seekBar.setLayoutParams(seekBarLp);
	        		seekBarLp.setMargins((int)(10.0f * scale), 0, 0, 0);
	        		seekBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
					// The animated setProgress overload exists only from API 24, hence the test
					// for newer than M.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) seekBar.setProgress(prefs.getInt("volumeLevel", 50), true);
					else seekBar.setProgress(prefs.getInt("volumeLevel", 50));
					// Thumb tinting is applied only above API 15; older devices keep the default
					// thumb colour.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) seekBar.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
	        		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							SharedPreferences.Editor prefsEditor = prefs.edit();
							prefsEditor.remove("volumeLevel");
							prefsEditor.commit();
							prefsEditor.putInt("volumeLevel", seekBar.getProgress());
							prefsEditor.commit();
						}
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {}
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
	        		});
					// Leaves the loop after the first matching asset so the volume controls appear
					// once even when several sound assets exist.
					break;
				}
			} catch (Exception e) { e.printStackTrace(); }
			loadBannerAd();
		}
		// Set double tap
		else if (section.equals(SettingsSection.DOUBLETAP)) {
			setTitle(getResources().getString(R.string.settings) + " - " + getResources().getString(R.string.settings_doubletap_button_text));
			CheckBox doubleTap = new CheckBox(this);
    		contentLayout.addView(doubleTap);
    		doubleTap.setEnabled(true);
    		doubleTap.setText(getResources().getString(R.string.double_tap));
    		// Double tap defaults to enabled when nothing was saved.
    		doubleTap.setChecked(prefs.getBoolean("double_tap", true));
    		doubleTap.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.remove("double_tap");
					prefsEditor.commit();
					prefsEditor.putBoolean("double_tap", isChecked);
					prefsEditor.commit();
				}
			});
			loadBannerAd();
		}		
		// Set backgrounds
		else if (section.equals(SettingsSection.BACKGROUNDS)) {
			setTitle(getResources().getString(R.string.settings) + " - " + getResources().getString(R.string.settings_backgrounds_button_text));
			contentLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			// Dialog item positions index both string arrays, so periodsKeys and periodsValues
			// must have the same length and order.
			final AlertDialog.Builder slideshowDialog = new AlertDialog.Builder(this);
			slideshowDialog.setTitle(getResources().getString(R.string.periodicity));
			final String[] periodKeys = getResources().getStringArray(R.array.periodsKeys);
			final String[] periodValues = getResources().getStringArray(R.array.periodsValues);
			slideshowDialog.setItems(periodKeys, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int select) {
						SharedPreferences.Editor prefsEditor = prefs.edit();
						prefsEditor.remove("period");
						prefsEditor.commit();
						// Picking a period also sets listBackground to "gallery", which replaces
						// any single background chosen with a thumbnail.
						prefsEditor.putString("period", periodValues[select]);
						prefsEditor.commit();
						prefsEditor.remove("listBackground");
						prefsEditor.commit();
						prefsEditor.putString("listBackground", "gallery");
						prefsEditor.commit();
				        Toast.makeText(SettingsFragmentActivity.this, getResources().getString(R.string.slideshowEnabled), Toast.LENGTH_LONG).show();
					}
				});
			final Button slideshow = new Button(this);
			LinearLayout.LayoutParams slideshowLp = new LinearLayout.LayoutParams((int)(250.0f * scale), LayoutParams.WRAP_CONTENT);
			slideshow.setLayoutParams(slideshowLp);
			slideshow.setBackgroundColor(Color.DKGRAY);
			slideshow.setTextColor(Color.WHITE);
			slideshow.setText(getResources().getString(R.string.slideshowText));
			slideshow.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					slideshowDialog.create().show();
				}
			});
			LinearLayout slideshowRow = new LinearLayout(this);
			slideshowRow.setLayoutParams(new LinearLayout.LayoutParams(fullWidth, LayoutParams.WRAP_CONTENT));
			slideshowRow.setOrientation(LinearLayout.HORIZONTAL);
			slideshowRow.setGravity(Gravity.CENTER_HORIZONTAL);
			contentLayout.addView(slideshowRow);
			slideshowRow.addView(slideshow);
			// Position in assets that matches the current name; it advances for every name,
			// matched or not, so assets[k] stays paired with asset.
			int k = 0;
			LinearLayout row = new LinearLayout(this);
			row.setLayoutParams(new LinearLayout.LayoutParams(fullWidth, LayoutParams.WRAP_CONTENT));
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_HORIZONTAL);
			// One LayoutParams object is shared by every thumbnail: 120 dp square with a margin on
			// each side, for example 240 px square with 10 px margins at density 2.0.
			LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams((int)(120.0f * scale), (int)(120.0f * scale));
			imageLp.setMargins(margins, margins, margins, margins);
			// Number of background images added so far, also their index in backgroundViews
			int imageCount = 0;
			for (final String asset : names) {
				// Keeps only landscape ground images and drops the top, bottom and blankstub
				// variants.
				if (asset.startsWith("ground_") && (asset.contains("_hor") || asset.contains("_landscape")) && !asset.contains("_top") && !asset.contains("_bottom") && !asset.contains("blankstub")) {
					final ImageView image = new ImageView(this);
					backgroundViews.add(image);
					// The stored preference is the asset file name, not the readable name, so the
					// check on preselection below compares file names too.
					final String fileName = assets[k];
					image.setLayoutParams(imageLp);
					image.setOnClickListener(new View.OnClickListener() {
						 @Override
						 public void onClick(View v) {
							SharedPreferences.Editor prefsEditor = prefs.edit();
				        	prefsEditor.remove("listBackground");
					    	prefsEditor.commit();
					    	prefsEditor.putString("listBackground", fileName);
					    	prefsEditor.commit();
					    	// Every thumbnail loses the yellow marker first, then the tapped one is
					    	// marked. The image padding leaves that background visible as a frame.
					    	for (ImageView backgroundView: backgroundViews) backgroundView.setBackgroundColor(Color.TRANSPARENT);
					    	v.setBackgroundColor(Color.YELLOW);
						 }
						 
					});
					image.setScaleType(ImageView.ScaleType.CENTER_CROP);
					// The "0" default matches no file name, so with no saved choice no thumbnail
					// starts framed.
					if (prefs.getString("listBackground", "0").equals(fileName)) image.setBackgroundColor(Color.YELLOW);
					// Vertical padding is twice the horizontal one, so the yellow frame is thicker
					// above and below.
					image.setPadding(margins, margins * 2, margins, margins * 2);
					row.addView(image);
					// Each row holds two images. A row is attached to the layout when its second
					// image (odd imageCount) goes in, and then a fresh row is started. A last row
					// with one image is attached after the loop.
					if (imageCount % 2 != 0) {
						contentLayout.addView(row);
						row = new LinearLayout(this);
						row.setLayoutParams(new LinearLayout.LayoutParams(fullWidth, LayoutParams.WRAP_CONTENT));
						row.setOrientation(LinearLayout.HORIZONTAL);
						row.setGravity(Gravity.CENTER_HORIZONTAL);
					}
					// The index travels as a string because the task takes only String parameters;
					// BackgroundLoadTask parses it back.
					new BackgroundLoadTask().execute(assets[k], "" + imageCount);
					imageCount++;
				}
				k++;
			}
			// Attaches a trailing row that holds one image; with an even image count the last row
			// is empty and skipped.
			if (row.getChildCount() > 0) contentLayout.addView(row);
			loadBannerAd();
		}
		// Set animations
		else if (section.equals(SettingsSection.ANIMATIONS)) {
			setTitle(getResources().getString(R.string.settings) + " - " + getResources().getString(R.string.animationsCategory));
            Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;            
			// Selects looping sprite sheets ("sprite" plus "_tr_") and leaves out the effect
			// sprites named in the exclusions.
			for (int i = 0; i < assets.length; i++) if (names[i].contains("sprite") && !names[i].contains("_rain") && !names[i].contains("_snowfall") && !names[i].contains("_random") && !names[i].contains("_drops") && !names[i].contains("_spark") && !names[i].contains("_firework") && !names[i].contains("_stamp") && names[i].contains("_tr_")) {
				// The frame count comes from the first underscore part ending in "fr": "8fr" split
				// on lowercase letters gives {"8"}, so frames is 8. Without such a part, frames
				// stays 1 and the whole sheet is used.
				String[] splittedName = names[i].split("_");
				int frames = 1;
				for (String s : splittedName) if (s.endsWith("fr")) {
					String[] splittedString = s.split("[a-z]");
					frames = Integer.valueOf(splittedString[0]);
					break;
				}
				LinearLayout row = new LinearLayout(this);
        		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(fullWidth, LayoutParams.WRAP_CONTENT);
        		lp.setMargins(0, (int)(10.0f * scale), 0, (int)(10.0f * scale));
        		row.setLayoutParams(lp);
        		row.setOrientation(LinearLayout.HORIZONTAL);
        		row.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        		contentLayout.addView(row);
        		ImageView animationImage = new ImageView(this);
        		LinearLayout.LayoutParams animationImageLp = new LinearLayout.LayoutParams((int)(30.0f * scale), LayoutParams.WRAP_CONTENT);
        		animationImageLp.setMargins(0, 0, (int)(10.0f * scale), 0);
        		animationImage.setLayoutParams(animationImageLp);
        		byte[] dec = null;
				try {
					dec = CryptoUtils.decryptStream(getAssets().open(assets[i]));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// Only reads the sprite sheet size, the first frame is cut from the full decode below
				Bitmap sprite = BitmapFactory.decodeStream(new ByteArrayInputStream(dec), null, options);
				// The full decode is what gets cut; the bounds pass above only filled outWidth and
				// outHeight, which size the crop.
				sprite = BitmapFactory.decodeByteArray(dec, 0, dec.length);
				// Frames are taken as laid side by side, so the first one is outWidth / frames
				// wide at full height. Example: an 800 by 100 px sheet with 8 frames yields a 100
				// by 100 px crop from the left edge.
				Bitmap frameBitmap = Bitmap.createBitmap(sprite, 0, 0, options.outWidth / frames, options.outHeight);
				// Scaled to 100 px square without filtering, then shown inside a 30 dp wide
				// ImageView.
				Bitmap thumbnail = Bitmap.createScaledBitmap(frameBitmap, 100, 100, false);
        		animationImage.setImageBitmap(thumbnail);
        		row.addView(animationImage);
        		final SeekBar sb = new SeekBar(this);
        		row.addView(sb);
        		sb.setLayoutParams(new LayoutParams((int)(170.0f * scale), LayoutParams.WRAP_CONTENT));
        		// Range 0 to 20 with 10 as the default; the value is stored under the sprite's
        		// readable name.
        		sb.setMax(20);
        		sb.setScaleX(1.2f);
        		sb.setScaleY(1.2f);
        		MarginLayoutParams sbLp = (MarginLayoutParams)sb.getLayoutParams();
        		sb.setLayoutParams(sbLp);
        		sbLp.setMargins((int)(10.0f * scale), 0, 0, 0);
        		sb.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
				// Final copy of the key so the anonymous listeners below can capture it.
				final String prefKey = names[i];
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) sb.setProgress(prefs.getInt(names[i], 10), true);
				else sb.setProgress(prefs.getInt(names[i], 10));
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) sb.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        		sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						SharedPreferences.Editor prefsEditor = prefs.edit();
						prefsEditor.remove(prefKey);
						prefsEditor.commit();
						prefsEditor.putInt(prefKey, seekBar.getProgress());
						prefsEditor.commit();
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
				});
        		CheckBox animationEnabled = new CheckBox(this);
        		row.addView(animationEnabled);
        		animationEnabled.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        		animationEnabled.setScaleX(2f);
        		animationEnabled.setScaleY(2f);
        		MarginLayoutParams chBoxLp = (MarginLayoutParams)animationEnabled.getLayoutParams();
        		chBoxLp.setMargins((int)(10.0f * scale), 0, 0, 0);
        		animationEnabled.setLayoutParams(chBoxLp);
        		// Below API 21 the support library applies the tint; from API 21 the platform
        		// method exists.
        		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) CompoundButtonCompat.setButtonTintList(animationEnabled, ColorStateList.valueOf(Color.WHITE));
        		else animationEnabled.setButtonTintList(ColorStateList.valueOf(Color.WHITE));
        		// The enabled flag lives under the readable name plus "Enabled" and defaults to
        		// true.
        		if (prefs.getBoolean(names[i] + "Enabled", true)) animationEnabled.setChecked(true);
        		else animationEnabled.setChecked(false);
        		animationEnabled.setOnCheckedChangeListener(new OnCheckedChangeListener() {
        			@Override
        			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        				SharedPreferences.Editor prefsEditor = prefs.edit();
        				prefsEditor.remove(prefKey + "Enabled");
        				prefsEditor.commit();
        				prefsEditor.putBoolean(prefKey + "Enabled", isChecked);
        				prefsEditor.commit();
        			}          			
        		});
			}
			// Same rule as loadBannerAd: an ad id of "0" means no ad is created.
			String adId = getResources().getString(R.string.bannerAd);
			if (!adId.equals("0")) {
		    	AdView adView = new AdView(this);
				adView.setAdSize(AdSize.SMART_BANNER);
				adView.setAdUnitId(adId);
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
				adContainer.addView(adView);
		    }
		}
		// Set decorations
		else if (section.equals(SettingsSection.DECORATIONS)) {
			setTitle(getResources().getString(R.string.settings) + " - " + getResources().getString(R.string.settings_decorations_button_text));
			// The grid is given the adapter's content height so it shows at that size inside the
			// scrolling column. Columns are 300 dp / 3 wide, 200 px at density 2.0.
			EffectsAdapter effectsAdapter = new EffectsAdapter(this, 3);
			GridView gridView = new GridView(this);
	        contentLayout.addView(gridView);
	        gridView.setLayoutParams(new LayoutParams((int)(300.0f * scale), effectsAdapter.getContentHeight()));
	        gridView.setColumnWidth((int)((300.0f * scale) / 3.0f));
	        gridView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
	        gridView.setHorizontalSpacing(0);
	        gridView.setVerticalSpacing(margins);
	        gridView.setNumColumns(3);
	        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
	        gridView.setAdapter(effectsAdapter);
	        // The adapter also acts as the click listener, so it handles the selection itself.
	        gridView.setOnItemClickListener(effectsAdapter);
	        loadBannerAd();
		} 
		// Set objects
		else if (section.equals(SettingsSection.OBJECT)) {
			setTitle(getResources().getString(R.string.settings) + " - " + getResources().getString(R.string.object));
			TextView headingText = new TextView(this);
    	    LinearLayout.LayoutParams headingLp = new LinearLayout.LayoutParams(fullWidth, LayoutParams.WRAP_CONTENT);
    	    headingLp.setMargins(0, (int)(10.0f * scale), 0, (int)(5.0f * scale));
    	    headingText.setPadding((int)(10.0f * scale), (int)(7.0f * scale), 0, (int)(3.0f * scale));
    	    headingText.setTextSize(15.0f);
    	    headingText.setBackgroundColor(Color.DKGRAY);
    	    headingText.setLayoutParams(headingLp);
    	    headingText.setText(getResources().getString(R.string.object));
    	    headingText.setTextColor(Color.WHITE);
    	    contentLayout.addView(headingText);
    	    // Heading and grid together; the adapter is keyed by "object".
    	    PatternAdapter patternAdapter = new PatternAdapter(this, "object", 3);
 	        GridView patternGridView = new GridView(this);
 	        contentLayout.addView(patternGridView);
 	        patternGridView.setLayoutParams(new LayoutParams((int)(300.0f * scale), patternAdapter.getContentHeight()));
 	        patternGridView.setColumnWidth((int)((300.0f * scale) / 3.0f));
 	        patternGridView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
 	        patternGridView.setHorizontalSpacing(0);
 	        patternGridView.setVerticalSpacing(margins);
 	        patternGridView.setNumColumns(3);
 	        patternGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
 	        patternGridView.setAdapter(patternAdapter);
 	        patternGridView.setOnItemClickListener(patternAdapter);
 	        loadBannerAd();
		} 
		// Set layers
		else if (section.equals(SettingsSection.LAYERS)) {
			setTitle(getResources().getString(R.string.settings) + " - " + getResources().getString(R.string.object));
			// Keyed by the "asset" extra; this grid has two columns, and the width set below is
			// still 300 dp / 3, which STRETCH_COLUMN_WIDTH then widens to fill the row.
			PatternAdapter patternAdapter = new PatternAdapter(this, assetName, 3);
 	        GridView patternGridView = new GridView(this);
 	        contentLayout.addView(patternGridView);
 	        patternGridView.setLayoutParams(new LayoutParams((int)(300.0f * scale), patternAdapter.getContentHeight()));
 	        patternGridView.setColumnWidth((int)((300.0f * scale) / 3.0f));
 	        patternGridView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
 	        patternGridView.setVerticalSpacing((int)(10.0f * scale));
 	        patternGridView.setNumColumns(2);
 	        patternGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
 	        patternGridView.setAdapter(patternAdapter);
 	        patternGridView.setOnItemClickListener(patternAdapter);
 	        loadBannerAd();
		} 
		// Set clock
		else if (section.equals(SettingsSection.CLOCK)) {
			setTitle(getResources().getString(R.string.settings) + " - " + getResources().getString(R.string.clock));
			TextView headingText = new TextView(this);
			LinearLayout.LayoutParams headingLp = new LinearLayout.LayoutParams(fullWidth, LayoutParams.WRAP_CONTENT);
			headingLp.setMargins(0, (int)(10.0f * scale), 0, (int)(5.0f * scale));
			headingText.setPadding((int)(10.0f * scale), (int)(7.0f * scale), 0, (int)(3.0f * scale));
			headingText.setTextSize(15.0f);
			headingText.setBackgroundColor(Color.DKGRAY);
			headingText.setLayoutParams(headingLp);
			headingText.setText(getResources().getString(R.string.clock));
			headingText.setTextColor(Color.WHITE);
			contentLayout.addView(headingText);
			// The clock section shows two headed grids, clock faces and then arrows, each with its
			// own PatternAdapter.
			PatternAdapter clockGridAdapter = new PatternAdapter(this, "clock", 3);
		    GridView clockGridView = new GridView(this);
		    contentLayout.addView(clockGridView);
		    clockGridView.setLayoutParams(new LayoutParams((int)(300.0f * scale), clockGridAdapter.getContentHeight()));
		    clockGridView.setColumnWidth((int)((300.0f * scale) / 3.0f));
		    clockGridView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		    clockGridView.setHorizontalSpacing(0);
		    clockGridView.setVerticalSpacing(margins);
		    clockGridView.setNumColumns(3);
		    clockGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		    clockGridView.setAdapter(clockGridAdapter);
		    clockGridView.setOnItemClickListener(clockGridAdapter);
		    TextView arrowText = new TextView(this);	
		    arrowText.setLayoutParams(new LinearLayout.LayoutParams(fullWidth, LayoutParams.WRAP_CONTENT));
		    // arrowText shares headingLp with the clock heading, so a margin change here affects
		    // both headings.
		    headingLp.setMargins(0, (int)(10.0f * scale), 0, (int)(5.0f * scale));
		    arrowText.setPadding((int)(10.0f * scale), (int)(7.0f * scale), 0, (int)(3.0f * scale));
		    arrowText.setTextSize(15.0f);
		    arrowText.setBackgroundColor(Color.DKGRAY);
		    arrowText.setLayoutParams(headingLp);
		    arrowText.setText(getResources().getString(R.string.arrow));
		    arrowText.setTextColor(Color.WHITE);
		    contentLayout.addView(arrowText);
		    PatternAdapter arrowGridAdapter = new PatternAdapter(this, "arrow", 3);
		    GridView arrowGridView = new GridView(this);
		    contentLayout.addView(arrowGridView);
		    arrowGridView.setLayoutParams(new LayoutParams((int)(300.0f * scale), arrowGridAdapter.getContentHeight()));
		    arrowGridView.setColumnWidth((int)((300.0f * scale) / 3.0f));
		    arrowGridView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		    arrowGridView.setHorizontalSpacing(0);
		    arrowGridView.setVerticalSpacing(margins);
		    arrowGridView.setNumColumns(3);
		    arrowGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		    arrowGridView.setAdapter(arrowGridAdapter);
		    arrowGridView.setOnItemClickListener(arrowGridAdapter);
		    loadBannerAd();
		}	
	}
	
	/**
	 * Adds a smart banner to adContainer unless the bannerAd string resource is "0". Each call
	 * adds a new AdView, so it is called once per section branch.
	 */
	private void loadBannerAd() {
		String adId = getResources().getString(R.string.bannerAd);
		if (!adId.equals("0")) {
	    	AdView adView = new AdView(SettingsFragmentActivity.this);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId(adId);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			adContainer.addView(adView);
	    }
	}
	
	/**
	 * Decodes a background thumbnail off the UI thread, then sets it on the ImageView at the given
	 * position. Parameters: [0] the asset file name, [1] the position as a decimal string.
	 */
	private class BackgroundLoadTask extends AsyncTask<String, Void, Void> {
	    /**
	     * Written in doInBackground and read in onPostExecute; AsyncTask runs these in order, so
	     * the drawable is ready when it is set.
	     */
	    BitmapDrawable background = null;
	    int index = 1;
	    
	    @Override
	    protected Void doInBackground(String... param) {    	
	    	index = Integer.valueOf(param[1]);
            Options options = new BitmapFactory.Options();
			byte[] dec = null;
				// Prefers a dedicated preview image, else the background itself scaled down
				try {dec = CryptoUtils.decryptStream(getAssets().open(CryptoUtils.encrypt("back" + (index + 1) + ".jpg")));}
				catch (IOException e1) {
					try {dec = CryptoUtils.decryptStream(getAssets().open(param[0]));
					// Sample size 4 keeps every fourth pixel in each direction: a 2048 by 1024
					// image decodes to 512 by 256.
					options.inSampleSize = 4;}
				catch (IOException e) {e.printStackTrace();}
				}
			// Uses the options object built above, so only the fallback path is downsampled; the
			// preview decodes at full size.
			background = new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(dec, 0, dec.length, options));
	        return null;
		}

	    @Override
	    protected void onPostExecute(Void param)
	    {
	        super.onPostExecute(param);     
	        // Runs on the UI thread. index is the position this image was given in backgroundViews
	        // when it was created.
	        backgroundViews.get(index).setImageDrawable(background);
	    }
	}

}
