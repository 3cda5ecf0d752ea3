/*
 * Builds the entries of an effect picker grid from the assets that are present. The constructor
 * decrypts each asset name and adds one entry per effect kind it recognises, after a fixed "none"
 * entry in first place. Each entry lives at the same index in three parallel lists: the key in
 * names, an icon resource in icons and a display string in labels. getView draws each cell and
 * highlights the one whose key matches the "effect" preference; onItemClick moves the highlight to
 * the tapped cell and saves its key under "effect". getContentHeight turns the entry count into a
 * total grid height.
 */
package com.renvalia.bunniescutelivewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EffectsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	private Context context;
	/**
	 * Keys saved to the "effect" preference; index i here matches index i in labels and icons.
	 */
	private List<String> names;
	private List<String> labels;
	private List<Integer> icons;
	/**
	 * Wrapper views created by getView, kept so that onItemClick can recolour every cell.
	 */
	private List<View> views;
	private int thumbSize;
	private int spacing;
	private int columns;
	private SharedPreferences prefs;
	private float density;
	
	public EffectsAdapter(Context context, int columns) {
		this.context = context;
		this.names = new ArrayList<String>();
		this.labels = new ArrayList<String>();
		this.icons = new ArrayList<Integer>();
		views = new ArrayList<View>();
		this.columns = columns;
		
		// Sizes in dp. With density 2.0, thumbSize is 140 and spacing is 10.
		density = this.context.getResources().getDisplayMetrics().density;
		thumbSize = (int) (70 * density);
		spacing = (int) (5 * density);
		
		// One flag per effect kind, so only the first matching asset adds an entry; later assets
		// of the same kind are skipped.
		boolean horDropsOnGlass = false;
		boolean horMistedGlass = false;
		boolean horFrozenGlass = false;
		boolean horCrashGlass = false;
		boolean horBulletHoles = false;
		boolean overlay = false;
		boolean rain = false;
		boolean snowfall = false;
		boolean sparks = false;
		boolean fireworks = false;
		boolean stamps = false;
		boolean fog = false;
		boolean horWeb = false;
		boolean randomEffects = false;
		
		String[] files = null;
		
		try {
			// An empty path lists the root of the app's assets folder.
			files = this.context.getAssets().list("");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// adding "none" to the first place
		names.add("none");
    	icons.add(R.drawable.effects_none);
    	labels.add(this.context.getResources().getString(R.string.none));
		
		String file;
		for (int i = 0; i < files.length; i++) {
			// asset file names are stored encrypted
			file = CryptoUtils.decrypt(files[i]);
			// The first test that matches wins, so the order of branches decides the kind. A name
			// such as "fog_x_rain" reaches the "_rain" test before the "fog_" test and counts as
			// rain. The five glass kinds also need "_hor" in the name; without it such a file adds
			// nothing.
			if (file.startsWith("drops_on_glass") && file.contains("_hor") && !horDropsOnGlass) {
				horDropsOnGlass = true;
				names.add("drops_on_glass");
				icons.add(R.drawable.effects_drops_on_glass);
				labels.add(this.context.getResources().getString(R.string.dropsonGlass));
			} else if (file.startsWith("misted_glass") && file.contains("_hor") && !horMistedGlass) {
				horMistedGlass = true;
				names.add("misted_glass");
				icons.add(R.drawable.effects_misted_glass);
				labels.add(this.context.getResources().getString(R.string.mistedGlass));
			} else if (file.startsWith("frozen_glass") && file.contains("_hor") && !horFrozenGlass) {
				horFrozenGlass = true;
				names.add("frozen_glass");
				icons.add(R.drawable.effects_frozen_glass);
				labels.add(this.context.getResources().getString(R.string.frozenGlass));
			} else if (file.startsWith("crash_glass") && file.contains("_hor") && !horCrashGlass) {
				horCrashGlass = true;
				names.add("crash_glass");
				icons.add(R.drawable.effects_crash_glass);
				labels.add(this.context.getResources().getString(R.string.crashGlass));
			} else if (file.startsWith("bullet_holes") && file.contains("_hor") && !horBulletHoles) {
				horBulletHoles = true;
				names.add("bullet_holes");
				icons.add(R.drawable.effects_bullet_holes);
				labels.add(this.context.getResources().getString(R.string.bulletHoles));
			} else if (file.startsWith("overlay_") && !overlay) {
				overlay = true;
				names.add("overlay_enabled");
				icons.add(R.drawable.overlay);
				labels.add(this.context.getResources().getString(R.string.overlay_enabled));
			} else if (file.contains("_rain") && !rain) {
				rain = true;
				names.add("rain_enabled");
				icons.add(R.drawable.effects_rain);
				labels.add(this.context.getResources().getString(R.string.rain_enabled));
			} else if (file.contains("_snowfall") && !snowfall) {
				snowfall = true;
				names.add("snowfall_enabled");
				icons.add(R.drawable.effects_snowfall);
				labels.add(this.context.getResources().getString(R.string.snowfall_enabled));
			} else if (file.startsWith("spark_") && !sparks) {
				sparks = true;
				names.add("sparks_enabled");
				icons.add(R.drawable.effects_sparks);
				labels.add(this.context.getResources().getString(R.string.sparks_enabled));
			} else if (file.startsWith("firework_") && !fireworks) {
				fireworks = true;
				names.add("fireworks_enabled");
				icons.add(R.drawable.effects_firework);
				labels.add(this.context.getResources().getString(R.string.fireworks_enabled));
			} else if (file.startsWith("stamp_") && !stamps) {
				stamps = true;
				names.add("stamps_enabled");
				icons.add(R.drawable.effects_bullet_holes);
				labels.add(this.context.getResources().getString(R.string.stamps_enabled));
			} else if (file.startsWith("fog_") && !fog) {
				fog = true;
				names.add("fog_enabled");
				icons.add(R.drawable.effects_fog);
				labels.add(this.context.getResources().getString(R.string.fog_enabled));
			} else if (file.startsWith("web_") && file.contains("_hor") && !horWeb) {
				horWeb = true;
				names.add("web_enabled");
				icons.add(R.drawable.effects_web);
				labels.add(this.context.getResources().getString(R.string.web_enabled));
			} else if ((file.contains("_scatter") || file.contains("_random")) && !randomEffects) {
				randomEffects = true;
				names.add("random_enabled");
				icons.add(R.drawable.effects_scatter);
				labels.add(this.context.getResources().getString(R.string.Scatter));
			}
		}
		
		// getView reads the chosen effect from these preferences, and onItemClick writes it.
		prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
	}
	
	@Override
	public int getCount() {
		return names.size();
	}
	
	/**
	 * Returns the key stored in the "effect" preference for the entry at this position.
	 */
	public String getEffectName(int position) {
		return names.get(position);
	}

    @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LinearLayout wrapper;
		// A recycled convertView gets the image and label of its new position.
		if (convertView == null) {
			wrapper = new LinearLayout(this.context);
			wrapper.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			wrapper.setOrientation(LinearLayout.VERTICAL);
			wrapper.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			wrapper.setPadding(spacing, spacing, spacing, spacing);
			
			LinearLayout inside = new LinearLayout(this.context);
			inside.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			inside.setOrientation(LinearLayout.VERTICAL);
			inside.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			inside.setBackgroundColor(Color.BLACK);
			inside.setPadding(0, spacing, 0, spacing);
			
        	wrapper.addView(inside);
			
        	ImageView image = new ImageView(this.context);
        	// A square image of thumbSize pixels, which is 70 dp.
        	image.setLayoutParams(new AbsListView.LayoutParams(thumbSize, thumbSize));
        	image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        	// A new cell gets its icon and label here; a recycled cell has them replaced in the
        	// else branch, where child 0 of the inner layout is the image and child 1 the label.
        	image.setImageResource(icons.get(position).intValue());
        	image.setBackgroundColor(Color.BLACK);
        	
        	final TextView label = new TextView(this.context);
            label.setGravity(Gravity.CENTER_HORIZONTAL);
            label.setTextColor(Color.WHITE);
            label.setText(labels.get(position));
        	
            inside.addView(image);
            inside.addView(label);
            
            // views keeps created wrappers in creation order, and onItemClick finds the tapped
            // one by identity.
            views.add(wrapper);
		} else {
			wrapper = (LinearLayout)convertView;
			LinearLayout inside = (LinearLayout) wrapper.getChildAt(0);
			((ImageView) inside.getChildAt(0)).setImageResource(icons.get(position).intValue());
			((TextView) inside.getChildAt(1)).setText(labels.get(position));
		}
		
		// Runs for new and recycled cells alike. When nothing has been saved, the default "none"
		// matches the first entry, so "none" shows as selected.
		if (names.get(position).equals(prefs.getString("effect", "none"))) {
			wrapper.setBackgroundColor(Color.YELLOW);
		} else {
			wrapper.setBackgroundColor(Color.TRANSPARENT);
		}
		
		return wrapper;
	}

	@Override
	public CharSequence[] getAutofillOptions() {
		return null;
	}

	@Override
	public Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item has id 0, so a selection is identified by its position alone.
		return 0;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Marks the tapped view and clears all the others.
		for (int i = 0; i < views.size(); i++) {
			if (views.get(i) == view) {
				views.get(i).setBackgroundColor(Color.YELLOW);
				views.get(i).refreshDrawableState();
			} else {
				views.get(i).setBackgroundColor(Color.TRANSPARENT);
				views.get(i).refreshDrawableState();
			}
		}
		
		String effect = getEffectName(position);
		
		SharedPreferences.Editor editor = prefs.edit();
		// The key is removed and committed before the new value is put and committed; once both
		// commits have run, "effect" holds the tapped entry's key.
		editor.remove("effect");
		editor.commit();   	
		editor.putString("effect", effect);
		editor.commit();
	}
	
	public int getContentHeight() {
		// Rows times row height. With density 2.0, 14 entries in 3 columns give 5 × (140 + 8 × 10)
		// = 1100.
		return (int)Math.ceil((float)names.size() / columns) * (thumbSize + spacing * 8);
	}
}
