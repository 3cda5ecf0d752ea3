/*
 * Shows a grid of image thumbnails for the assets whose decrypted names start with a given prefix,
 * and saves the user's choice under that prefix as a preference key. The constructor decrypts
 * every asset name, sorts the names and keeps those that match the prefix. getView opens each kept
 * asset by encrypting its name again, decrypts the contents and displays a square thumbnail of the
 * image's first frame. The highlighted cell is the one whose base name, or "none" at position 0,
 * equals the saved preference; onItemClick updates the preference and the highlight.
 */
package com.renvalia.bunniescutelivewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PatternAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	private Context context;
	/**
	 * Decrypted asset names that start with prefix, in sorted order.
	 */
	private List<String> fileNames;
	/**
	 * ImageViews created by getView, in creation order, so onItemClick can recolour each one.
	 */
	private List<View> views;
	private String prefix;
	private SharedPreferences prefs;
	private int padding;
	private float density;
	private int thumbSize;
	
	public PatternAdapter(Context context, String prefix, int columns) {
		this.context = context;
		this.prefix = prefix;
		fileNames = new ArrayList<String>();
		views = new ArrayList<View>();
		
		density = this.context.getResources().getDisplayMetrics().density;
		padding = (int) (5 * density);
		
		String[] files = null;
		try {
			files = this.context.getAssets().list("");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Decrypted names go into a parallel array so that sorting can keep files[i] paired with
		// decodedNames[i].
		String[] decodedNames= new String[files.length];
		for (int i = 0; i < files.length; i++) {
			decodedNames[i] = CryptoUtils.decrypt(files[i]);
		}
		
		String temp;
		for (int i = 0; i < decodedNames.length; i++) {
			// An exchange sort on the trimmed names; every swap also swaps files, so files[i]
			// stays the asset stored under decodedNames[i]. For example, ["b", "a"] becomes ["a",
			// "b"], and the two entries in files change places with them.
			for (int j = i + 1; j < decodedNames.length; j++) {
				if (decodedNames[j].trim().compareTo(decodedNames[i].trim()) < 0) {
					temp = decodedNames[i];
					decodedNames[i] = decodedNames[j];
					decodedNames[j] = temp;
					
					temp = files[i];
					files[i] = files[j];
					files[j] = temp;
				}
			}
		}
		
		for (int i = 0; i < files.length; i++) {
			temp = decodedNames[i];
			
			if (temp.startsWith(prefix)) {
				fileNames.add(temp);
			}
		}
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		
		// 120 dp. With density 2.0 that is 240 px.
		thumbSize = (int) (120 * density);
	}
	
	@Override
	public int getCount() {
		return fileNames.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
        
        if (convertView == null) {
            imageView = new ImageView(this.context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(thumbSize, thumbSize));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(padding, padding, padding, padding);
            views.add(imageView);
            
        } else {
            imageView = (ImageView) convertView;
        }
        
		byte[] data = null;
		try {
			// Encrypting the plain name again yields the stored asset name, because encrypt and
			// decrypt reverse each other; the asset's bytes are then decrypted in memory.
			data = CryptoUtils.decryptStream(this.context.getAssets().open(CryptoUtils.encrypt(fileNames.get(position))));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;	
		
		// the frame count is part of the file name, e.g. "8fr"
		String[] nameParts = fileNames.get(position).split("_");
		int frameCount = 1;
		for (String s : nameParts) {
			if (s.endsWith("fr")) {
				// Splitting a part such as "8fr" on lowercase letters leaves "8" as the first
				// piece, so frameCount becomes 8; names with no part ending in "fr" keep a count
				// of 1.
				frameCount = Integer.valueOf(s.split("[a-z]")[0]);
				break;
			}
		}			
		
		// With inJustDecodeBounds set, this pass only fills in outWidth and outHeight; the next
		// line decodes the full bitmap.
		BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, opts);
		Bitmap temp = BitmapFactory.decodeByteArray(data, 0, data.length);
		// Crops the leftmost frame of a horizontal strip: an 800×100 image with 8 frames gives a
		// 100×100 crop, which is then scaled to thumbSize on each side (240 px at density 2.0)
		// without filtering.
		Bitmap bitmap = Bitmap.createBitmap(temp, 0, 0, opts.outWidth / frameCount, opts.outHeight);
		temp = Bitmap.createScaledBitmap(bitmap, thumbSize, thumbSize, false);
		
		imageView.setImageBitmap(temp);
		imageView.setPadding(padding, padding, padding, padding);
        
		// The base name ends before the first ".", so "abc_2.png" becomes "abc_2"; this is the
		// form onItemClick saves.
		String filename = fileNames.get(position).substring(0, fileNames.get(position).indexOf("."));
		// Position 0 is compared as "none", the same value onItemClick saves for it.
		String source = position == 0 ? "none" : filename;
		// When nothing is saved, the default is the prefix followed by "1", so the file with that
		// base name shows as selected.
		String chosenFromSettings = prefs.getString(prefix, prefix + "1");
		if (chosenFromSettings.equals(source)) {
			imageView.setBackgroundColor(Color.YELLOW);
			imageView.refreshDrawableState();
		} else {
			imageView.setBackgroundColor(Color.TRANSPARENT);
			imageView.refreshDrawableState();
		}
		
		return imageView;
	}

	@Override
	public CharSequence[] getAutofillOptions() {
		return null;
	}
	
	@Override
	public Object getItem(int position) {
		return fileNames.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public int getContentHeight() {
		// The count assumes two columns: 5 files at density 2.0 give 3 rows × (240 + 4 × 10) = 840
		// px.
		return (int)Math.ceil((float)fileNames.size() / 2) * (thumbSize + padding * 4);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// views holds the cells in creation order, so the tapped cell is found by identity
		for (int i = 0; i < views.size(); i++) {
			if (views.get(i) == view) {
				views.get(i).setBackgroundColor(Color.YELLOW);
				views.get(i).refreshDrawableState();
				SharedPreferences.Editor editor = prefs.edit();
				// The key is removed and committed first; the put below is committed next, so the
				// key ends up holding "none" or the base name of the tapped file.
				editor.remove(prefix);
				editor.commit();
				
				if (position == 0) {
					editor.putString(prefix, "none");
				} else {
					String filename = fileNames.get(position).substring(0, fileNames.get(position).indexOf("."));
					editor.putString(prefix, filename);
				}
				
				editor.commit();
			} else {
				views.get(i).setBackgroundColor(Color.TRANSPARENT);
				views.get(i).refreshDrawableState();
			}
		}
	}
}
