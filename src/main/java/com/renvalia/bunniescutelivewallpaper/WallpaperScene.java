/*
 * Builds and keeps one shared wallpaper scene. On first construction it lists the top-level
 * assets, runs each name through CryptoUtils.decrypt, sorts both arrays by decoded name, and then
 * loads sound clips, backgrounds, sprites, touch effects, fog and overlays from decrypted asset
 * bytes, each scaled to the screen. Tags inside the decoded names decide where each asset goes and
 * how it is sized: orientation, screen edge, frame count, size percent, position, gravity, wind,
 * kind and motion. The preference listener only queues changed keys in changedKeys, and
 * onPreferencesChanged applies a list of such keys to the particles, bitmaps and flags. setSize
 * reloads backgrounds for a new surface, while nextBackground and BackgroundLoader swap gallery
 * images that load on a worker thread.
 */
package com.renvalia.bunniescutelivewallpaper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

public class WallpaperScene implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Created once by getInstance with the first context and size. After that, only setSize passes
	 * new dimensions to it.
	 */
	private static WallpaperScene instance = null;
	
	/**
	 * Written by BackgroundLoader on an AsyncTask worker. nextBackground copies it into backdrop,
	 * so it holds the image that will be shown next.
	 */
	public Bitmap background;
	public Bitmap thumbnail;
	public boolean glassEnabled;
	public boolean sparksEnabled;
	public boolean fireworksEnabled;
	public boolean stampsEnabled;
	public boolean overlayEnabled;
	public boolean  fogEnabled;
	/**
	 * Set only when the effect is fog_enabled. loadFog scales it to backgroundWidth and keeps its
	 * aspect ratio.
	 */
	public Bitmap fogBitmap;
	/**
	 * Ground image used when no "background" asset loaded. loadBackgroundImage returns it at
	 * screen height, and it is null when no asset name matches.
	 */
	public Bitmap backdrop;
	/**
	 * Shared by the web, overlay and glass effects. Only one of them is current at a time, so one
	 * field serves all three.
	 */
	public Bitmap overlayBitmap;
	/**
	 * A 64 dp square scaled from a drawable. It is sized once in the constructor and never
	 * rescaled.
	 */
	public Bitmap sharePreview;
	
	/**
	 * Half of how far the shown background is wider than the screen, set in setSize. For example,
	 * a 3840 px backdrop on a 1080 px screen gives (3840 - 1080) / 2 = 1380.
	 */
	public int offsetX;
	
	/**
	 * Width of the first loaded background bitmap, or the screen width when none loaded. Together
	 * with backgroundHeight it is the reference size used to scale sprites.
	 */
	public int backgroundWidth;
	
	public int backgroundHeight;
	
	private int screenWidth;
	
	private int screenHeight;
	
	/**
	 * Value of the "effect" preference. The if/else chains match it against fixed names to pick at
	 * most one effect flag.
	 */
	private String currentEffect;
	
    /**
     * Shared options for size-only decodes. inJustDecodeBounds is set to true and never set back,
     * so every decodeStream call that uses these options only fills outWidth and outHeight.
     */
    private BitmapFactory.Options options;
	private SharedPreferences prefs;

	/**
	 * Replaced by a new player on every playback inside playSoundData. stopSound acts on whichever
	 * player the field holds at that moment.
	 */
	private MediaPlayer mediaPlayer;
	
	/**
	 * While true, playSound returns false, so a new clip cannot start until this flag is cleared.
	 */
	private boolean soundBusy;
	
	/**
	 * Decrypted bytes of each asset whose decoded name contains a sound tag, kept in sorted asset
	 * order. The "sounds" preference is an index into this list, and a clip that failed to open is
	 * stored as null.
	 */
	private ArrayList<byte[]> soundData;

	public boolean effectPending;

	/**
	 * Paired by index with spriteNames and spriteInfos. The constructor trims the last name and
	 * info whenever a sprite produced no bitmap, to keep the three lists aligned.
	 */
	public ArrayList<Bitmap> spriteBitmaps;
	
	/**
	 * Paired by index with sparkInfos. Fireworks and stamps follow the same pairing with their own
	 * info lists.
	 */
	public ArrayList<Bitmap> sparkBitmaps;

	public ArrayList<Bitmap> fireworkBitmaps;

	public ArrayList<Bitmap> stampBitmaps;
	
	/**
	 * Paired by index with backgroundNames. setSize recycles and refills both lists together.
	 */
	public ArrayList<Bitmap> backgroundBitmaps;
	
	public ArrayList<String> backgroundNames;

	public ArrayList<String> spriteNames;

	public ArrayList<SpriteInfo> spriteInfos;
	
	public ArrayList<SpriteInfo> sparkInfos;

	public ArrayList<SpriteInfo> fireworkInfos;

	public ArrayList<SpriteInfo> stampInfos;

	/**
	 * Aliases either verticalGroundNames or horizontalGroundNames, never a copy. It holds asset
	 * names as listed in the asset folder, not decoded names.
	 */
	public ArrayList<String> groundNames;
	
	public ArrayList<String> horizontalGroundNames;
	
	public ArrayList<String> verticalGroundNames;
	
	public ArrayList<Point> positions;
	
	public ArrayList<Integer> intList;
	
	public ArrayList<SpriteParticle> pool;
	
	public ArrayList<ArrayList<Point>> pointLists;
	
	/**
	 * Set when a decoded name outside the ground filter contains "_clock". It changes the default
	 * of the listBackground preference so that gallery mode starts off.
	 */
	public boolean hasClockSprite;
	
	/**
	 * The "period" preference is stored as a string of seconds. For example, the default "15"
	 * gives 15000 ms.
	 */
	public int periodMillis;
	
	/**
	 * True when listBackground equals "gallery". The backdrop then cycles through groundNames
	 * instead of showing one chosen image.
	 */
	public boolean galleryMode;
	
	/**
	 * Starts at 2 because construction already shows ground index 0 and preloads index 1.
	 */
	public int backgroundIndex = 2;
	
	/**
	 * Particles built from the sprite lists. Object sprites are inserted at a random index and
	 * layer sprites are appended at the end.
	 */
	public ArrayList<SpriteParticle> particles;
	
	public ArrayList<SpriteParticle> extraParticles;

	/**
	 * Set to true only on the last line of the constructor, after every particle has been built.
	 */
	public boolean initialized = false;
	
	public boolean active = true;
	
	/**
	 * Top-level asset names, reordered in step with decodedNames by the constructor's sort.
	 */
	public String[] assetNames = null;

	private Context context;
	
	private Random random = new Random();
	
	/**
	 * Scratch stream shared by every loader for size-only decodes. Each load reassigns it, so only
	 * one decode should use it at a time.
	 */
	private InputStream currentStream;

	/**
	 * CryptoUtils.decrypt of each entry in assetNames, at the same index. Later loops match tags
	 * on these names but open files through assetNames.
	 */
	public String[] decodedNames;
	
	/**
	 * Loading order matters: first sounds, then backgrounds, which set backgroundHeight, then
	 * sprites sized from that height, then the ground backdrop fallback, effect bitmaps and
	 * finally particles. The width and height arguments are the surface size.
	 */
	private WallpaperScene(Context context, int width, int height) {
		this.context = context;
		screenWidth = width;
		screenHeight = height;
		spriteBitmaps = new ArrayList<Bitmap>();
		sparkBitmaps = new ArrayList<Bitmap>();
		fireworkBitmaps = new ArrayList<Bitmap>();
		stampBitmaps = new ArrayList<Bitmap>();
		backgroundBitmaps = new ArrayList<Bitmap>();
		backgroundNames = new ArrayList<String>();
		spriteNames = new ArrayList<String>();
		options = new BitmapFactory.Options();
		hasClockSprite = false;
		mediaPlayer = new MediaPlayer();
		soundData = new ArrayList<byte[]>();
		spriteInfos = new ArrayList<SpriteInfo>();
		sparkInfos = new ArrayList<SpriteInfo>();
		fireworkInfos = new ArrayList<SpriteInfo>();
		stampInfos = new ArrayList<SpriteInfo>();
		groundNames = new ArrayList<String>();
		horizontalGroundNames = new ArrayList<String>();
		verticalGroundNames = new ArrayList<String>();
		positions = new ArrayList<Point>();
		intList = new ArrayList<Integer>();
		pool = new ArrayList<SpriteParticle>();
		pointLists = new ArrayList<ArrayList<Point>>();
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// From here on, every preference change only appends its key to changedKeys, which is
		// created on the next line.
		prefs.registerOnSharedPreferenceChangeListener(this);
		changedKeys = new ArrayList<String>();
		
		currentEffect = prefs.getString("effect", "none");

		// Integer.valueOf throws NumberFormatException if the stored text is not a whole number.
		periodMillis = Integer.valueOf(prefs.getString("period", "15")) * 1000;

		// Sets the effect flags early. The same chain runs again after loading, where it also
		// loads the fog or overlay bitmap.
		if (currentEffect.equals("fog_enabled")) {
			fogEnabled = true;
		} else if (currentEffect.equals("web_enabled")) {
			overlayEnabled = true;
		} else if (currentEffect.equals("overlay_enabled")) {
			overlayEnabled = true;
		} else if (currentEffect.equals("sparks_enabled")) {
			sparksEnabled = true;
		} else if (currentEffect.equals("fireworks_enabled")) {
			fireworksEnabled = true;
		} else if (currentEffect.equals("stamps_enabled")) {
			stampsEnabled = true;
		} else {
			// The five glass effect names share one flag. Later the effect name itself is passed
			// to loadOverlay as the prefix to match.
			if (currentEffect.equals("misted_glass")
			|| currentEffect.equals("drops_on_glass")
			|| currentEffect.equals("frozen_glass")
			|| currentEffect.equals("crash_glass")
			|| currentEffect.equals("bullet_holes")) {
				glassEnabled = true;
			}
		}

		try {
			
			assetNames = context.getAssets().list("");

		} catch (IOException e) {

			e.printStackTrace();

		}
		
		// Decrypts each name once, up front, so later loops can match tags by index without
		// decrypting again.
		decodedNames = new String[assetNames.length];
		for (int i = 0; i < assetNames.length; i++) {
			decodedNames[i] = CryptoUtils.decrypt(assetNames[i]);
		}
		// Exchange sort on trimmed decoded names, O(n²). Each swap also swaps assetNames, keeping
		// both arrays aligned. For example, decoded ["b", "a"] becomes ["a", "b"], and the two
		// asset names trade places with them. This order fixes sound indices and ground list
		// order.
		for (int i = 0; i < decodedNames.length; i++) {
			for (int j = i+1; j < decodedNames.length; j++) {
				if (decodedNames[j].trim().compareTo(decodedNames[i].trim()) < 0) {
					String tmp = decodedNames[i];
					decodedNames[i] = decodedNames[j];
					decodedNames[j] = tmp;
					tmp = assetNames[i];
					assetNames[i] = assetNames[j];
					assetNames[j] = tmp;
				}
			}
		}
		// Tracks the loop position so the matching undecoded name can be read from assetNames.
		int count = 0;
		for (String name : decodedNames) {
			// Ground names exclude blankstub and background assets. "_vert" or "_portrait" makes a
			// name vertical, "_hor" or "_landscape" makes it horizontal, and a ground name with
			// neither tag joins no list. The "_clock" check runs only for names that fail the
			// ground test.
			if (name.contains("ground_")
			&& !name.contains("blankstub")
			&& !name.contains("background")) {
				if (name.contains("_vert")
				|| name.contains("_portrait")) {
					verticalGroundNames.add(assetNames[count]);
				} else if (name.contains("_hor")
				|| name.contains("_landscape")) {
					horizontalGroundNames.add(assetNames[count]);
				}
			} else if (name.contains("_clock")) {
				hasClockSprite = true;
			}
			count += 1;
		}
		
		// Fallback when no ground name carries an orientation tag. Every name whose decoded form
		// contains "ground_" is then treated as horizontal, and the blankstub and background
		// filters are not applied.
		if (verticalGroundNames.size() == 0
		&& horizontalGroundNames.size() == 0) {
			for (String s : assetNames) {
				String d = CryptoUtils.decrypt(s);

				try {
					if (d.contains("ground_")) {
						horizontalGroundNames.add(s);
					}

				} catch (Exception e) {
				}
			}
		}

		// If only one orientation exists, that list is used. Otherwise a portrait surface (width <
		// height) gets the vertical list, and a square or landscape surface gets the horizontal
		// one.
		if (verticalGroundNames.size() == 0) {
			groundNames = horizontalGroundNames;
		} else if (horizontalGroundNames.size() == 0) {
			groundNames = verticalGroundNames;
		} else {
			if (width < height) {
				groundNames = verticalGroundNames;
			} else {
				groundNames = horizontalGroundNames;
			}
		}
		
		// With a clock sprite, the default is the first ground name, so gallery mode is off unless
		// it was chosen. Without one, the default is "gallery".
		if (hasClockSprite) {
			galleryMode = prefs.getString("listBackground", groundNames.get(0)).equals("gallery");
		} else {
			galleryMode = prefs.getString("listBackground", "gallery").equals("gallery");
		}

		// Get image size without decoding
		options.inJustDecodeBounds = true;

		// Screen size stands in until the first scaled background replaces it.
		backgroundWidth = width;
		backgroundHeight = height;
		for (int i = 0; i < assetNames.length; i++) {
			
			String s = decodedNames[i];
			// Clips are added in sorted asset order, which is the order the "sounds" index refers
			// to.
			if (s.contains("_sound_")
			|| s.contains("sound_")
			|| s.contains("_sound")) {
				byte[] buffer = null;

				try {
					buffer = CryptoUtils.decryptStream(context.getAssets().open(assetNames[i]));

				} catch (IOException e) {
					e.printStackTrace();
				}

				soundData.add(buffer);
			}
		}
		try {
			// Screen aspect ratio as width over height. For example, 1080x1920 gives 0.5625.
			float screenRatioW = (float) width / height;

			for (int i = 0; i < assetNames.length; i++) {
				
				String s = decodedNames[i];
				if (s.contains("background")) {

					// Keeps a background only on a portrait screen when the name lacks _hor and
					// _landscape, or on a landscape screen when it lacks _vert and _portrait. On a
					// square screen both tests fail, so every background is skipped.
					if (!(width < height
					&& !s.contains("_hor")
					&& !s.contains("_landscape")
					|| width > height
					&& !s.contains("_vert")
					&& !s.contains("_portrait"))) {
						continue;
					}

					byte[] buffer = CryptoUtils.decryptStream(context.getAssets().open(assetNames[i]));

					currentStream = new ByteArrayInputStream(buffer);

					// A blankstub is stored at its natural size. It does not set backgroundWidth
					// or backgroundHeight, even when it comes first.
					if (s.contains("blankstub")) {
						backgroundBitmaps.add(BitmapFactory.decodeStream(currentStream, null, null));
						backgroundNames.add(s);
						continue;
					}
						
					// Reads only the dimensions from the stream. The full pixel decode below reads
					// buffer again.
					BitmapFactory.decodeStream(currentStream, null, options);

					float backgroundRatio = (float) options.outWidth / options.outHeight;

					try {
						// If the screen is relatively wider than the image, the image is fitted to
						// the screen width: a 500x1000 image (0.5) on 1080x1920 (0.5625) becomes
						// 1080x2160. Otherwise it is fitted to the height: a 2000x1000 image
						// becomes 3840x1920, but _top and _bottom images are still fitted to the
						// width.
						if (screenRatioW > backgroundRatio) {

							backgroundNames.add(s);
							Bitmap unscaled = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
							Bitmap scaled = Bitmap.createScaledBitmap(unscaled, width, (int) (width / backgroundRatio), true);
							backgroundBitmaps.add(scaled);
							
							// Only the first background fixes the reference size. Later ones are
							// scaled but leave backgroundWidth and backgroundHeight unchanged.
							if (backgroundBitmaps.size() == 1) {
								backgroundWidth = width;
								backgroundHeight = (int) (width / backgroundRatio);
							}

						} else {

							backgroundNames.add(s);
							if (s.contains("_top")
							|| s.contains("_bottom")) {
								Bitmap unscaled = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
								Bitmap scaled = Bitmap.createScaledBitmap(unscaled, width, (int) (width / backgroundRatio), true);
								backgroundBitmaps.add(scaled);
								
							} else {
								Bitmap unscaled = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
								Bitmap scaled = Bitmap.createScaledBitmap(unscaled, (int) (height * backgroundRatio), height, true);
								backgroundBitmaps.add(scaled);
							}
							
							if (backgroundBitmaps.size() == 1) {
								backgroundWidth = (int) (height * backgroundRatio);
								backgroundHeight = height;
							}

						}
					} catch (OutOfMemoryError e) {
						try {
							if (screenRatioW > backgroundRatio) {

								backgroundNames.add(s);
								Bitmap unscaled = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
								Bitmap scaled = Bitmap.createScaledBitmap(unscaled, width, (int) (width / backgroundRatio), false);
								backgroundBitmaps.add(scaled);
								
								if (backgroundBitmaps.size() == 1) {
									backgroundWidth = width;
									backgroundHeight = (int) (width / backgroundRatio);
								}

							} else {

								backgroundNames.add(s);
								if (s.contains("_top")
								|| s.contains("_bottom")) {
									Bitmap unscaled = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
									Bitmap scaled = Bitmap.createScaledBitmap(unscaled, width, (int) (width / backgroundRatio), false);
									backgroundBitmaps.add(scaled);

								} else {
									Bitmap unscaled = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
									Bitmap scaled = Bitmap.createScaledBitmap(unscaled, (int) (height * backgroundRatio), height, false);
									backgroundBitmaps.add(scaled);
								}
								
								if (backgroundBitmaps.size() == 1) {
									backgroundWidth = (int) (height * backgroundRatio);
									backgroundHeight = height;
								}

							}
						} catch (IllegalArgumentException e1) {
							e1.printStackTrace();
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
					currentStream.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			// Sprites tagged _clock, _arrow, _object or _layer load only if their decoded name
			// contains the chosen variant as a substring. For example, with "clock1" chosen, a
			// name containing "clock2" is skipped.
			String clockSprite = prefs.getString("clock", "clock1");
			String arrowSprite = prefs.getString("arrow", "arrow1");
			String objectSprite = prefs.getString("object", "object1");
			String layerSprite = prefs.getString("layer", "layer1");

			for (int i = 0; i < assetNames.length; i++) {

				String s = decodedNames[i];

				if (s.contains("sprite")) {

					if (s.contains("_clock")
					&& !s.contains(clockSprite)) {
						continue;
					}
					if (s.contains("_arrow")
					&& !s.contains(arrowSprite)) {
						continue;
					}
					if (s.contains("_object")
					&& !s.contains(objectSprite)) {
						continue;
					}
					if (s.contains("_layer")
					&& !s.contains(layerSprite)) {
						continue;
					}

					// The name is added before decoding, so the pairing check further down can
					// remove it again if no bitmap results.
					spriteNames.add(s);

					byte[] buffer = CryptoUtils.decryptStream(context.getAssets().open(assetNames[i]));
					
					currentStream = new ByteArrayInputStream(buffer);

					Bitmap unscaled = null;

					// A blankstub gets a default SpriteInfo and its bitmap at natural size, and
					// skips both frame fitting and the pairing check.
					if (s.contains("blankstub")) {
						spriteInfos.add(new SpriteInfo());
						try {
							unscaled = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
							spriteBitmaps.add(unscaled);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}
						continue;
					}
					
					// Tags in the decoded name fill the info. Width and height convert gravity and
					// wind from thousandths of the larger screen side into pixels.
					SpriteInfo info = parseSpriteInfo(s, width, height);
					info.setName(s);
					spriteInfos.add(info);
					
					BitmapFactory.decodeStream(currentStream, null, options);
					int sizePercent = info.getSizePercent();
					int frameCount = info.getFrameCount();
					
					float spriteRatio = (float) options.outWidth / options.outHeight;

					// Edge sprites skip frame fitting. Top and bottom sprites span
					// backgroundWidth, and left and right sprites span the screen height, each
					// keeping its aspect ratio.
					if (info.getName().contains("_top")
					|| info.getName().contains("_bottom")) {
						unscaled = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
						spriteBitmaps.add(Bitmap.createScaledBitmap(unscaled, backgroundWidth, (int) (backgroundWidth / spriteRatio), true));
						currentStream.close();
						continue;
					}
					
					if (info.getName().contains("_left")
					|| info.getName().contains("_right")) {
						unscaled = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
						spriteBitmaps.add(Bitmap.createScaledBitmap(unscaled, (int) (height * spriteRatio), height, true));
						currentStream.close();
						continue;
					}

					// Narrow the width until it splits evenly into the sprite's frames
					for (int t = 0; t < 101; t++) {
						
						// The numerator is computed in int arithmetic, truncating left to right,
						// before the cast, so only the division by frameCount can leave a
						// fraction. For example, backgroundHeight 1920, sizePercent 10 and an
						// 800x100 image give 1920*10/100 = 192, then 192*800/100 = 1536, and
						// 1536/8 = 192, which is whole at t = 0. A frameCount of 0 gives an
						// infinite or NaN quotient, which never counts as whole.
						double frameWidth =
						(double)
						(backgroundHeight
						* sizePercent / 100
						* options.outWidth
						/ options.outHeight
						- t)
						/ frameCount;

						if (isWholeNumber(frameWidth)) {

							try {
								// Width is the same int expression as the test above, so it
								// divides evenly into frameCount. Height is sizePercent percent of
								// backgroundHeight, for example 192 in the trace above.
								spriteBitmaps.add(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(buffer, 0, buffer.length),
								backgroundHeight * sizePercent / 100 * options.outWidth / options.outHeight - t,
								sizePercent * backgroundHeight / 100,
								true));
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							}
							
							// The first t that divides evenly wins and stops the search.
							break;
						}
					}
					// If none of 0..100 fits, or the scale throws, the sprite is dropped, so
					// the three lists stay paired.
					if (spriteBitmaps.size() < spriteNames.size()) {
						spriteNames.remove(spriteNames.size() - 1);
						spriteInfos.remove(spriteInfos.size() - 1);
					}

					currentStream.close();
					
				} else {
					// Touch effects: firework_ and spark_ assets are forced to the STAR kind,
					// while stamps keep whatever kind their name parsed to. firework_ is tested
					// before stamp_, so a name with both goes to fireworks.
					if (s.contains("spark_")
					|| s.contains("firework_")
					|| s.contains("stamp_")) {
						
						byte[] buffer = CryptoUtils.decryptStream(context.getAssets().open(assetNames[i]));

						currentStream = new ByteArrayInputStream(buffer);

						SpriteInfo info = parseSpriteInfo(s, width, height);
						if (s.contains("firework_")) {
							info.setKind(SpriteKind.STAR);
							info.setName(s);
							fireworkInfos.add(info);
							
						} else if (s.contains("stamp_")) {
							info.setName(s);
							stampInfos.add(info);

						} else {
							info.setKind(SpriteKind.STAR);
							info.setName(s);
							sparkInfos.add(info);
							
						}
						BitmapFactory.decodeStream(currentStream, null, options);
						int sizePercent = info.getSizePercent();
						int frameCount = info.getFrameCount();

						// Uses the same frame-fitting search as sprites, so every touch-effect
						// bitmap width is also a multiple of its frame count.
						for (int t = 0; t < 101; t++) {
							
							double frameWidth =
							(double)
							(backgroundHeight
							* sizePercent / 100
							* options.outWidth
							/ options.outHeight
							- t)
							/ frameCount;

							if (isWholeNumber(frameWidth)) {

								try {
									if (s.contains("firework_")) {
										fireworkBitmaps.add(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(buffer, 0, buffer.length), backgroundHeight * sizePercent / 100
										* options.outWidth / options.outHeight - t, sizePercent * backgroundHeight / 100, true));
										
									} else if (s.contains("stamp_")) {
										stampBitmaps.add(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(buffer, 0, buffer.length), backgroundHeight * sizePercent / 100
										* options.outWidth / options.outHeight - t, sizePercent * backgroundHeight / 100, true));

									} else {
										sparkBitmaps.add(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(buffer, 0, buffer.length), backgroundHeight * sizePercent / 100
										* options.outWidth / options.outHeight - t, sizePercent * backgroundHeight / 100, true));
									}
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								}

								break;
							}
						}
						// A touch effect that got no bitmap loses its info too
						if (sparkBitmaps.size() < sparkInfos.size()) sparkInfos.remove(sparkInfos.size() - 1);
						if (fireworkBitmaps.size() < fireworkInfos.size()) fireworkInfos.remove(fireworkInfos.size() - 1);
						if (stampBitmaps.size() < stampInfos.size()) stampInfos.remove(stampInfos.size() - 1);

						currentStream.close();
						
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.share);

        // Converts 64 dp to pixels, rounded to nearest. At density 2.625, 64 * 2.625 + 0.5 =
        // 168.5, which gives 168.
        int minPx = (int) (64 * context.getResources().getDisplayMetrics().density + 0.5f);
        Bitmap unscaled = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_preview);
        sharePreview = Bitmap.createScaledBitmap(unscaled, minPx, minPx, true);

        extraParticles = new ArrayList<SpriteParticle>();

		// With no background asset, the ground list supplies the backdrop. List mode loads the
		// chosen name. Gallery mode shows the first ground image and preloads the second into
		// background.
		if (backgroundBitmaps.size() == 0) {
			if (!galleryMode) {

				// listBackground stores an undecoded asset name. loadBackgroundImage decrypts it
				// before matching.
				backdrop = loadBackgroundImage(context,
				prefs.getString("listBackground", groundNames.get(0)),
				width,
				height);

			} else {
				
				backdrop = loadBackgroundImage(context, groundNames.get(0), width, height);
				new BackgroundLoader().execute(groundNames.get(1));
			}
		}

		// Repeats the earlier chain, now also loading bitmaps: fog is sized to the background, and
		// overlays to the screen.
		if (currentEffect.equals("fog_enabled")) {
			fogEnabled = true;
			fogBitmap = loadFog(context, backgroundWidth, backgroundHeight);
		} else if (currentEffect.equals("web_enabled")) {
			overlayEnabled = true;
			overlayBitmap = loadOverlay(context, "web_", width, height);
		} else if (currentEffect.equals("overlay_enabled")) {
			overlayEnabled = true;
			overlayBitmap = loadOverlay(context, "overlay_", width, height);
		} else if (currentEffect.equals("sparks_enabled")) {
			sparksEnabled = true;
		} else if (currentEffect.equals("fireworks_enabled")) {
			fireworksEnabled = true;
		} else if (currentEffect.equals("stamps_enabled")) {
			stampsEnabled = true;
		} else {
			if (currentEffect.equals("misted_glass")
			|| currentEffect.equals("drops_on_glass")
			|| currentEffect.equals("frozen_glass")
			|| currentEffect.equals("crash_glass")
			|| currentEffect.equals("bullet_holes")) {
				glassEnabled = true;
				overlayBitmap = loadOverlay(context, currentEffect, width, height);
			}
		}

		// Builds particles in sprite order, using the sprite index as the particle id.
		particles = new ArrayList<SpriteParticle>();

		for (int i = 0; i < spriteBitmaps.size(); i++) {

			// Sprites bound to an effect (_random, _rain, _snowfall, _drops) get no particles
			// unless that effect is current.
			if (spriteNames.get(i).contains("_random")
			&& !currentEffect.equals("random_enabled")) {
				continue;
			}
			if (spriteNames.get(i).contains("_rain")
			&& !currentEffect.equals("rain_enabled")) {
				continue;
			}
			if (spriteNames.get(i).contains("_snowfall")
			&& !currentEffect.equals("snowfall_enabled")) {
				continue;
			}
			if (spriteNames.get(i).contains("_drops")
			&& !currentEffect.equals("drops_on_glass")) {
				continue;
			}

			// Multiple sprites honour a "<name>Enabled" preference that defaults to true. The
			// count defaults to 7, or 100 for RAIN and SNOWFALL kinds, or 80 for _random names,
			// and an int preference keyed by the sprite name overrides it.
			if (spriteInfos.get(i).isMultiple()) {

				if (prefs.getBoolean(spriteNames.get(i) + "Enabled", true)) {

					int spriteCount = 7;

					if (spriteInfos.get(i).getKind().equals(SpriteKind.RAIN)
					|| spriteInfos.get(i).getKind().equals(SpriteKind.SNOWFALL)) {
						spriteCount = 100;
					} else if (spriteNames.get(i).contains("_random")) {
						spriteCount = 80;
					}

					spriteCount = prefs.getInt(spriteNames.get(i), spriteCount);

					// The last two arguments differ by case: snowfall gets the screen size, and
					// other multiples get the backdrop width or backgroundWidth with 0 as the
					// height.
					if (spriteInfos.get(i).getKind().equals(SpriteKind.SNOWFALL)) {

						for (int q = 0; q < spriteCount; q++) {
							
							SpriteParticle particle = new SpriteParticle(context, i, spriteBitmaps.get(i), spriteInfos.get(i), width, height, width, height);
							particles.add(particle);
						}
					} else if (backgroundBitmaps.size() == 0) {

						for (int q = 0; q < spriteCount; q++) {
							
							SpriteParticle particle = new SpriteParticle(context, i, spriteBitmaps.get(i), spriteInfos.get(i), width, height, backdrop.getWidth(), 0);
							particles.add(particle);
						}
					} else {
						for (int q = 0; q < spriteCount; q++) {
							
							SpriteParticle particle = new SpriteParticle(context, i, spriteBitmaps.get(i), spriteInfos.get(i), width, height, backgroundWidth, 0);
							particles.add(particle);
						}
					}
				}
			} else {
				// Single sprites tagged with an edge get 0, 0 as the last two arguments. Others
				// get the size of the backdrop or of the first background.
				if (backgroundBitmaps.size() == 0) {
					if (spriteNames.get(i).contains("_left")
					|| spriteNames.get(i).contains("_right")
					|| spriteNames.get(i).contains("_top")
					|| spriteNames.get(i).contains("_bottom")) {
						
						SpriteParticle particle = new SpriteParticle(context, i, spriteBitmaps.get(i), spriteInfos.get(i), width, height, 0, 0);
						particles.add(particle);

					} else {

						SpriteParticle particle = new SpriteParticle(context, i, spriteBitmaps.get(i), spriteInfos.get(i), width, height, backdrop.getWidth(), backdrop.getHeight());
						particles.add(particle);
					}
				} else {
					if (spriteNames.get(i).contains("_left")
					|| spriteNames.get(i).contains("_right")
					|| spriteNames.get(i).contains("_top")
					|| spriteNames.get(i).contains("_bottom")) {

						SpriteParticle particle = new SpriteParticle(context, i, spriteBitmaps.get(i), spriteInfos.get(i), width, height, 0, 0);
						particles.add(particle);

					} else {

						SpriteParticle particle = new SpriteParticle(context, i, spriteBitmaps.get(i), spriteInfos.get(i), width, height, backgroundWidth, backgroundHeight);
						particles.add(particle);
					}
				}
			}
		}

		initialized = true;
	}
	
	/**
	 * Filled only by onSharedPreferenceChanged, one entry per change, duplicates included. Nothing
	 * in this class removes entries.
	 */
	public ArrayList<String> changedKeys = null;

	public long lastUpdate = 0;

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		prefs.unregisterOnSharedPreferenceChangeListener(this);

	}

	/**
	 * Lazy singleton. Later calls return the same object and ignore their width and height.
	 */
	public static WallpaperScene getInstance(Context context, int width, int height) {
		if (instance == null) {
			instance = new WallpaperScene(context, width, height);
		}
		return instance;
	}

	/**
	 * Decrypts the requested name and returns a bitmap from the first asset whose decoded name
	 * contains it. If the screen is relatively wider, the image is scaled to screen width and
	 * cropped to screen height around its centre. Otherwise it is scaled to screen height and kept
	 * at full width. Returns null for a name under two characters, or when nothing matches and
	 * decodes.
	 */
	private Bitmap loadBackgroundImage(Context context, String resourceName, int screenWidth, int screenHeight) {
		resourceName = CryptoUtils.decrypt(resourceName);
		if (resourceName.length() < 2) {
			return null;
		}
		
		// Its own options and stream: the gallery calls this off the main thread
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		String[] assetNames = null;

		try {

			assetNames = context.getAssets().list("");

		} catch (IOException e) {

			e.printStackTrace();

		}

		// Takes the first match. If its scaling throws IllegalArgumentException, the loop moves on
		// to the next matching asset.
		for (String s : assetNames) {
			
			if (CryptoUtils.decrypt(s).contains(resourceName)) {
				byte[] buffer = null;

				try {
					buffer = CryptoUtils.decryptStream(context.getAssets().open(s));

				} catch (IOException e) {
					e.printStackTrace();
				}
				InputStream currentStream = new ByteArrayInputStream(buffer);

				BitmapFactory.decodeStream(currentStream, null, options);

				float screenRatioW = (float) screenWidth / screenHeight;
				float backgroundRatioW = (float) options.outWidth / options.outHeight;

				try {
					// For example, screen 1080x1920 and image 1000x2000 (ratio 0.5 < 0.5625) scale
					// to 1080x2160, and the crop starts at y = (2160 - 1920) / 2 = 120.
					if (screenRatioW > backgroundRatioW) {

						Bitmap unscaled = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
						return Bitmap.createBitmap(
						Bitmap.createScaledBitmap(unscaled,
						screenWidth, (int) (screenWidth / backgroundRatioW), true),
						0, (int) (screenWidth / backgroundRatioW - screenHeight) / 2, screenWidth, screenHeight);

					} else {
						// For example, a 2000x1000 image on 1080x1920 becomes 3840x1920 and is
						// returned whole, so it stays wider than the screen.
						Bitmap unscaled = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
						return Bitmap.createBitmap(
						Bitmap.createScaledBitmap(unscaled,
						(int) (screenHeight * backgroundRatioW), screenHeight, true),
						0, 0, (int) (screenHeight * backgroundRatioW), screenHeight);
					}
				} catch (OutOfMemoryError e) {
					try {
						if (screenRatioW > backgroundRatioW) {

							Bitmap unscaled = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
							return Bitmap.createBitmap(
							Bitmap.createScaledBitmap(unscaled, screenWidth, (int) (screenWidth / backgroundRatioW), false),
							0, (int) (screenWidth / backgroundRatioW - screenHeight) / 2, screenWidth, screenHeight);

						} else {
							Bitmap unscaled = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
							return Bitmap.createBitmap(
							Bitmap.createScaledBitmap(unscaled, (int) (screenHeight * backgroundRatioW), screenHeight, false),
							0, 0, (int) (backgroundRatioW * screenHeight), screenHeight);
						}
					} catch (IllegalArgumentException i) {
						i.printStackTrace();
					}
				} catch (IllegalArgumentException i) {
					i.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first asset whose decoded name contains the prefix and suits the orientation.
	 * Portrait excludes _hor names, and landscape or square excludes _vert names. _top and _bottom
	 * overlays are scaled to screen width without cropping. Others are scaled to cover the screen
	 * and cropped around the centre. Returns null if nothing matches.
	 */
	private Bitmap loadOverlay(Context context, String prefix, int screenWidth, int screenHeight) {

		Bitmap b = null;
		if (prefix.length() < 2) {
			return b;
		}

		// On a portrait screen, a prefix containing "_hor" is switched to its "_vert" form. Other
		// prefixes are unchanged.
		if (screenWidth < screenHeight) {
			prefix = prefix.replace("_hor", "_vert");
		}

		String[] assetNames = null;

		try {

			assetNames = context.getAssets().list("");

		} catch (IOException e) {

			e.printStackTrace();

		}

		options.inJustDecodeBounds = true;

		for (String s : assetNames) {
			String string = CryptoUtils.decrypt(s);
			if (string.contains(prefix)) {
				if (screenWidth < screenHeight
				&& !string.contains("_hor")
				|| screenWidth >= screenHeight
				&& !string.contains("_vert")) {
					byte[] buffer = null;

					try {
						buffer = CryptoUtils.decryptStream(context.getAssets().open(s));

					} catch (IOException e) {
						e.printStackTrace();
					}
					currentStream = new ByteArrayInputStream(buffer);

					BitmapFactory.decodeStream(currentStream, null, options);

					float overlayRatio = (float) options.outWidth / options.outHeight;

					if (string.contains("_bottom")
					|| string.contains("_top")) {
						Bitmap unscaled = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
						b = Bitmap.createScaledBitmap(unscaled, screenWidth, (int) (screenWidth / overlayRatio), true);
						
					} else {
						float screenRatio = (float) screenWidth / screenHeight;

						// For example, on 1080x1920 (0.5625) an overlay of 1200x1920 (0.625) takes
						// the height branch and is cropped from x = (1200 - 1080) / 2 = 60.
						if (screenRatio > overlayRatio) {
							Bitmap unscaled = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
							b = Bitmap.createBitmap(
							Bitmap.createScaledBitmap(unscaled,
							screenWidth, (int) (screenWidth / overlayRatio), true),
							0, (int) (screenWidth / overlayRatio - screenHeight) / 2, screenWidth, screenHeight);

						} else {
							Bitmap unscaled = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
							b = Bitmap.createBitmap(
							Bitmap.createScaledBitmap(unscaled,
							(int) (screenHeight * overlayRatio), screenHeight, true),
							(int) (screenHeight * overlayRatio - screenWidth) / 2, 0, screenWidth, screenHeight);
						}
					}
					return b;
				}
			}
		}
		return b;
	}
	
	/**
	 * Returns the first asset whose decoded name contains "fog_", scaled to the given width with
	 * its aspect kept and no crop, or null if none decodes. It reads the assetNames field, so it
	 * needs the sorted list from construction.
	 */
	private Bitmap loadFog(Context context, int screenWidth, int screenHeight) {
		Bitmap b = null;

		options.inJustDecodeBounds = true;

		for (String s : assetNames) {
			if (CryptoUtils.decrypt(s).contains("fog_")) {

				byte[] buffer = null;

				try {
					buffer = CryptoUtils.decryptStream(context.getAssets().open(s));

				} catch (IOException e) {
					e.printStackTrace();
				}
				currentStream = new ByteArrayInputStream(buffer);

				BitmapFactory.decodeStream(currentStream, null, options);

				float backgroundRatioW = (float) options.outWidth / options.outHeight;
				
				try {
					Bitmap unscaled = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
					return Bitmap.createScaledBitmap(unscaled, screenWidth, (int) (screenWidth / backgroundRatioW), true);

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
		return b;
	}
	
	/**
	 * Returns false when "volumeLevelEnabled" is off, a clip is busy, or there are no clips.
	 * Otherwise it stops any current player and schedules one clip. A "sounds" value of "-1" picks
	 * a random clip. Any other value must parse as a valid index into soundData.
	 */
	public boolean playSound(Context context) {
		if (!prefs.getBoolean("volumeLevelEnabled", true)) {
			return false;
		}
		if (soundBusy
		|| soundData == null
		|| soundData.size() == 0) {
			return false;
		}
		
		// Releases the previous player before a new one is created, so only the latest clip plays.
		stopSound();
		if (!prefs.getString("sounds", "-1").equals("-1")) {
			
			int index = Integer.parseInt(prefs.getString("sounds", "-1"));
			playSoundData(context, soundData.get(index));

		} else {
			int index = random.nextInt(soundData.size());
			playSoundData(context, soundData.get(index));
		}
		// Set right after scheduling. Only the completion listener, a failed start or stopSound
		// clear it.
		soundBusy = true;
		return true;
	}
	
	/**
	 * The "volumeLevel" preference is a percentage, so the default 50 becomes 0.5 for both
	 * channels. The clip is written to a temp file in the cache directory, and the player is given
	 * that path. prepare runs synchronously on the AsyncTask worker, not on the caller's thread.
	 */
	private void playSoundData(final Context context, final byte[] data) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		final float volume = prefs.getInt("volumeLevel", 50) / 100f;
		AsyncTask.execute(new Runnable() {

			@Override
			public void run() {
				try {

					// The suffix has no dot, so file names end in "mp3" directly.
					final File temp = File.createTempFile("TCL", "mp3", context.getCacheDir());
					// The completion listener deletes the file sooner. This covers files whose
					// playback never completes.
					temp.deleteOnExit();
					FileOutputStream out = new FileOutputStream(temp);
					out.write(data);
					out.close();

					mediaPlayer = new MediaPlayer();
					mediaPlayer.setDataSource(temp.getPath());
					mediaPlayer.setVolume(volume, volume);
					mediaPlayer.prepare();
					mediaPlayer.start();

					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer player) {
							// The clip is written anew for each playback
							temp.delete();
							soundBusy = false;
						}
					});

				} catch (IOException e) {
					e.printStackTrace();
					// No completion will come to clear it
					soundBusy = false;
				}
			}
		});
	}
	
	/**
	 * Returns false only when there is no player. Pause and stop run only while playing, but
	 * release always runs. An IllegalStateException, such as from a player that was already
	 * released, is logged. soundBusy is cleared in every case that gets past the null check.
	 */
	public boolean stopSound() {
		if (mediaPlayer == null) {
			return false;
		}
		try {

			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				mediaPlayer.stop();
				
			}
			mediaPlayer.release();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		soundBusy = false;
		return true;
	}
	
	/**
	 * Splits the name on "_" and reads each token by exact word or suffix. A later token overrides
	 * an earlier one for the same field. Because the "pos" test comes before "ms", "left" and the
	 * other suffixes, a token containing "pos" is always read as a position.
	 */
	private SpriteInfo parseSpriteInfo(String name, int width, int height) {
		SpriteInfo info = new SpriteInfo();

		String[] propertyStrings = name.split("_");
		for (String s : propertyStrings) {
			
			if (s.contains(".")) {
				// Keeps the text before the first dot, so "12fr.png" becomes "12fr".
				s = s.split("\\.")[0];
			}

			if (s.endsWith("fr")) {

				// Splitting on lowercase letters keeps the leading digits: "12fr" gives 12.
				info.setFrameCount(Integer.valueOf(s.split("[a-z]")[0]));

			} else if (s.endsWith("pr")) {

				info.setSizePercent(Integer.valueOf(s.split("[a-z]")[0]));

			} else if (s.contains("pos")) {

				// "n10pos5" gives x = -10, y = 5, and "10pos" gives y = 0. An "n" at the start of
				// either part turns it into a minus sign.
				String xs = s.split("pos")[0];
				String ys = s.endsWith("pos") ? "0" : s.split("pos")[1];

				int x = 0;
				int y = 0;
				if (xs.startsWith("n")) {
					x = Integer.valueOf(xs.replaceFirst("n", "-"));
				} else {
					x = Integer.valueOf(xs);
				}
				if (ys.startsWith("n")) {
					y = Integer.valueOf(ys.replaceFirst("n", "-"));
				} else {
					y = Integer.valueOf(ys);
				}
				info.setPosition(new Point(x, y));

			} else if (s.equals("tr")) {

				info.setTrFlag(true);

			} else if (s.equals("sin")) {

				info.setSinFlag(true);

			} else if (s.endsWith("ms")) {

				info.setMillis(Integer.valueOf(s.split("[a-z]")[0]));

			} else if (s.endsWith("left")) {

				// Edge words set fixed offsets: left gives (-50, 0), right (50, 0), top (0, -50)
				// and bottom (0, 50).
				info.setPosition(new Point(-50, 0));

			} else if (s.endsWith("right")) {

				info.setPosition(new Point(50, 0));

			} else if (s.endsWith("top")) {

				info.setPosition(new Point(0, -50));

			} else if (s.endsWith("bottom")) {

				info.setPosition(new Point(0, 50));

			} else if (s.endsWith("gr")) {

				int gravity = 0;

				// An "n" anywhere marks a negative value, but the number must come first: "5ngr"
				// reads 5. On 1080x1920 that is 1920*5/1000 = 9.6, so the gravity is -9. A token
				// starting with "n" leaves an empty string, which Integer.valueOf rejects.
				if (s.contains("n")) {
					
					gravity = Integer.valueOf(s.split("[a-z]")[0]);
					if (gravity == 0) {

						info.setGravity(0);

					} else {
						int screenMax = width > height ? width : height;
						float pixelGravity = ((float) screenMax * gravity / 1000);
						// A nonzero value below one pixel is raised to a magnitude of 1. For
						// example, "1gr" on 480x800 gives 0.8, which becomes 1.
						if (pixelGravity < 1) {

							info.setGravity(-1);

						} else {
							info.setGravity(-(int) pixelGravity);
						}
					}

				} else {

					gravity = Integer.valueOf(s.split("[a-z]")[0]);
					if (gravity == 0) {

						info.setGravity(0);

					} else {
						int screenMax = width > height ? width : height;
						float pixelGravity = ((float) screenMax * gravity / 1000);
						if (pixelGravity < 1) {

							info.setGravity(1);

						} else {
							info.setGravity((int) pixelGravity);
						}
					}
				}

			} else if (s.endsWith("wd")) {

				int wind = 0;

				// Wind uses the same scheme as gravity. For example, "3wd" on 1080x1920 gives
				// 1920*3/1000 = 5.76, so the wind is 5.
				if (s.contains("n")) {
					
					wind = Integer.valueOf(s.split("[a-z]")[0]);
					if (wind == 0) {

						info.setWind(0);

					} else {
						int screenMax = width > height ? width : height;
						float pixelWind = ((float) screenMax * wind / 1000);
						if (pixelWind < 1) {

							info.setWind(-1);

						} else {
							info.setWind(-(int) pixelWind);
						}
					}

				} else {

					wind = Integer.valueOf(s.split("[a-z]")[0]);
					if (wind == 0) {

						info.setWind(0);

					} else {
						int screenMax = width > height ? width : height;
						float pixelWind = ((float) screenMax * wind / 1000);
						if (pixelWind < 1) {

							info.setWind(1);

						} else {
							info.setWind((int) pixelWind);
						}
					}
				}

			} else if (s.equals("firefly")) {

				info.setKind(SpriteKind.FIREFLY);

			} else if (s.equals("star")) {

				info.setKind(SpriteKind.STAR);

			} else if (s.equals("butterfly")) {

				info.setKind(SpriteKind.BUTTERFLY);

			} else if (s.equals("bubble")) {

				info.setKind(SpriteKind.BUBBLE);

			} else if (s.equals("leaf")) {

				info.setKind(SpriteKind.LEAF);

			} else if (s.equals("cloud")) {

				info.setKind(SpriteKind.CLOUD);

			} else if (s.equals("fish")) {

				info.setKind(SpriteKind.FISH);

			} else if (s.equals("bird")) {

				info.setKind(SpriteKind.BIRD);

			} else if (s.equals("diamond")) {

				info.setKind(SpriteKind.DIAMOND);

			} else if (s.equals("flower")) {

				info.setKind(SpriteKind.FLOWER);

			} else if (s.equals("heart")) {

				info.setKind(SpriteKind.HEART);

			} else if (s.equals("snow")) {

				info.setKind(SpriteKind.SNOW);

			} else if (s.equals("coffee")) {

				info.setKind(SpriteKind.COFFEE);

			} else if (s.equals("nut")) {

				info.setKind(SpriteKind.NUT);

			} else if (s.equals("rain")) {

				info.setKind(SpriteKind.RAIN);

			} else if (s.equals("snowfall")) {

				info.setKind(SpriteKind.SNOWFALL);

			} else if (s.equals("pumpkin")) {

				info.setKind(SpriteKind.PUMPKIN);

			} else if (s.equals("spider")) {

				info.setKind(SpriteKind.SPIDER);

			} else if (s.equals("bat")) {

				info.setKind(SpriteKind.BAT);

			} else if (s.equals("meteor")) {

				info.setKind(SpriteKind.METEOR);

			} else if (s.equals("static")) {

				info.setKind(SpriteKind.STATIC);

			} else if (s.equals("rotate")) {

				// Motion words set a separate field from kind, so one name can carry both.
				info.setMotion(MotionType.ROTATE);

			} else if (s.equals("pendulum")) {

				info.setMotion(MotionType.PENDULUM);

			} else if (s.equals("scale")) {

				info.setMotion(MotionType.SCALE);

			} else if (s.equals("press")) {

				info.setMotion(MotionType.PRESS);

			} else if (s.equals("firework")) {

				info.setMotion(MotionType.FIREWORK);

			} else if (s.equals("stamp")) {

				info.setMotion(MotionType.STAMP);

			}
		}

		return info;
	}
	
	/**
	 * Truncates toward zero and compares: 192.0 is whole, and 192.125 is not. NaN, infinity and
	 * values outside the int range always compare unequal.
	 */
	private boolean isWholeNumber(double d) {
		return d - (int) d == 0.0;
	}

	/**
	 * Shows the image loaded last time, then starts loading groundNames[backgroundIndex] in the
	 * background. The index wraps to 0 at the end, before it is read.
	 */
	public void nextBackground() {

		// If the loader has not finished yet, backdrop takes whatever background holds at that
		// moment. With three ground names and an index of 2, this call loads index 2 and sets the
		// index to 0, so the next call loads 0 and then 1.
		backdrop = background;
		if (backgroundIndex >= groundNames.size()) {
			backgroundIndex = 0;
		}
		new BackgroundLoader().execute(groundNames.get(backgroundIndex));
		if (backgroundIndex + 1 >= groundNames.size()) {
			backgroundIndex = 0;
		} else {
			backgroundIndex += 1;
		}

	}
	
	/**
	 * Stores the new surface size and re-picks the ground list and gallery mode, with the same
	 * rules as the constructor. It then recycles and reloads every background at the new size,
	 * falls back to the backdrop when none loads, recomputes offsetX and resizes every particle.
	 */
	public void setSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		
		if (verticalGroundNames.size() == 0) {
			groundNames = horizontalGroundNames;
		} else if (horizontalGroundNames.size() == 0) {
			groundNames = verticalGroundNames;
		} else {
			if (screenWidth < screenHeight) {
				groundNames = verticalGroundNames;
			} else {
				groundNames = horizontalGroundNames;
			}
		}
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		if (hasClockSprite) {
			galleryMode = prefs.getString("listBackground", groundNames.get(0)).equals("gallery");
		} else {
			galleryMode = prefs.getString("listBackground", "gallery").equals("gallery");
		}
		
		// Old bitmaps are recycled before the list is cleared, so nothing may draw them after this
		// point.
		if (backgroundBitmaps != null) {
			for (Bitmap b : backgroundBitmaps) {
				b.recycle();
			}
			backgroundBitmaps.clear();
		}
		if (backgroundNames != null) {
			backgroundNames.clear();
		}
        
		float screenRatioW = (float) screenWidth / screenHeight;

		try {

			for (int i = 0; i < assetNames.length; i++) {
				if (decodedNames[i].contains("background")) {

					// Same orientation filter as the constructor, so a square surface loads no
					// background.
					if (!(screenWidth < screenHeight
					&& !decodedNames[i].contains("_hor")
					&& !decodedNames[i].contains("_landscape")
					|| screenWidth > screenHeight
					&& !decodedNames[i].contains("_vert")
					&& !decodedNames[i].contains("_portrait"))) {
						continue;
					}

					byte[] buffer = CryptoUtils.decryptStream(context.getAssets().open(assetNames[i]));

					currentStream = new ByteArrayInputStream(buffer);

					if (decodedNames[i].contains("blankstub")) {
						backgroundBitmaps.add(BitmapFactory.decodeStream(currentStream, null, null));
						backgroundNames.add(decodedNames[i]);
						continue;
					}
					
					BitmapFactory.decodeStream(currentStream, null, options);

					float backgroundRatio = (float) options.outWidth / options.outHeight;

					try {
						if (screenRatioW > backgroundRatio) {

							backgroundNames.add(decodedNames[i]);
							Bitmap unscaled = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
							Bitmap scaled = Bitmap.createScaledBitmap(unscaled, screenWidth, (int) (screenWidth / backgroundRatio), true);
							backgroundBitmaps.add(scaled);
							
							if (backgroundBitmaps.size() == 1) {
								backgroundWidth = screenWidth;
								backgroundHeight = (int) (screenWidth / backgroundRatio);
							}

						} else {
							backgroundNames.add(decodedNames[i]);
							if (decodedNames[i].contains("_top")
							|| decodedNames[i].contains("_bottom")) {
								Bitmap unscaled = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
								Bitmap scaled = Bitmap.createScaledBitmap(unscaled, screenWidth, (int) (screenWidth / backgroundRatio), true);
								backgroundBitmaps.add(scaled);
								
							} else {
								Bitmap unscaled = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
								Bitmap scaled = Bitmap.createScaledBitmap(unscaled, (int) (screenHeight * backgroundRatio), screenHeight, true);
								backgroundBitmaps.add(scaled);
							}
							
							if (backgroundBitmaps.size() == 1) {
								backgroundWidth = (int) (screenHeight * backgroundRatio);
								backgroundHeight = screenHeight;
							}
						}
					} catch (OutOfMemoryError e) {
						try {

							if (screenRatioW > backgroundRatio) {
								backgroundNames.add(decodedNames[i]);
								Bitmap scaled = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(buffer, 0, buffer.length), screenWidth, (int) (screenWidth / backgroundRatio), false);
								backgroundBitmaps.add(scaled);

								if (backgroundBitmaps.size() == 1) {
									backgroundWidth = screenWidth;
									backgroundHeight = (int) (screenWidth / backgroundRatio);
								}

							} else {
								backgroundNames.add(decodedNames[i]);
								if (decodedNames[i].contains("_top")
								|| decodedNames[i].contains("_bottom")) {
									Bitmap scaled = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(buffer, 0, buffer.length), screenWidth, (int) (screenWidth / backgroundRatio), false);
									backgroundBitmaps.add(scaled);

								} else {
									Bitmap scaled = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(buffer, 0, buffer.length), (int) (screenHeight * backgroundRatio), screenHeight, false);
									backgroundBitmaps.add(scaled);
								}

								if (backgroundBitmaps.size() == 1) {
									backgroundWidth = (int) (screenHeight * backgroundRatio);
									backgroundHeight = screenHeight;
								}

							}
						} catch (IllegalArgumentException i1) {
							i1.printStackTrace();
						}
					} catch (IllegalArgumentException i1) {
						i1.printStackTrace();
					}
					currentStream.close();
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		if (backgroundBitmaps.size() == 0) {
			if (!galleryMode) {

				backdrop = loadBackgroundImage(context,
				prefs.getString("listBackground", groundNames.get(0)),
				screenWidth,
				screenHeight);

			} else {
				
				backdrop = loadBackgroundImage(context, groundNames.get(0), screenWidth, screenHeight);
				new BackgroundLoader().execute(groundNames.get(1));
			}
			// Both branches of loadBackgroundImage return a bitmap at screen height, so
			// backgroundHeight matches the backdrop.
			backgroundWidth = backdrop.getWidth();
			backgroundHeight = screenHeight;
			offsetX = (backdrop.getWidth() - screenWidth) / 2;
		} else {
			offsetX = (backgroundWidth - screenWidth) / 2;
		}

		// Particles keep their bitmaps and only learn the new screen and background sizes.
		for (SpriteParticle particle : particles) {
			particle.resize(screenWidth, screenHeight, backgroundWidth, backgroundHeight);
		}
	}

	/**
	 * Runs loadBackgroundImage on an AsyncTask worker, using the screen size at run time, and
	 * stores the result in background for nextBackground to show.
	 */
	private class BackgroundLoader extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... bitmapName) {
			background = loadBackgroundImage(context, bitmapName[0], screenWidth, screenHeight);
			return null;
		}
	}
	
	/**
	 * Applies each key in order. Each key is handled by the first branch it matches, which then
	 * moves on to the next key. prefs is re-read from the context first.
	 */
	public void onPreferencesChanged(ArrayList<String> keys) {
		prefs =  PreferenceManager.getDefaultSharedPreferences(context);
		for (String key : keys) {

			// Gallery mode is re-derived with the constructor's defaults. The backdrop reloads
			// only when no background bitmaps exist.
			if (key.equals("listBackground")) {

				if (hasClockSprite) {
					galleryMode = prefs.getString("listBackground", groundNames.get(0)).equals("gallery");
				} else {
					galleryMode = prefs.getString("listBackground", "gallery").equals("gallery");
				}

				if (backgroundBitmaps.size() == 0) {
					if (!galleryMode) {

						backdrop = loadBackgroundImage(context,
						prefs.getString("listBackground", groundNames.get(0)),
						screenWidth,
						screenHeight);

					} else {

						backdrop = loadBackgroundImage(context, groundNames.get(0), screenWidth, screenHeight);
						new BackgroundLoader().execute(groundNames.get(1));
					}
				}
				continue;
			}

			// Uses the first asset that starts with "sprite_" and contains the chosen clock. It
			// rebuilds only the first particle whose name has "_clock", keeping that particle's
			// old size percent and frame count and taking the new tags for the info. Then the
			// asset loop stops.
			if (key.equals("clock")) {
				String clockSprite = prefs.getString(key, "clock1");

				for (int i = 0; i < assetNames.length; i++) {

					String string = CryptoUtils.decrypt(assetNames[i]);
					if (!string.startsWith("sprite_")) {
						continue;
					}
					if (string.contains(clockSprite)) {
						try {
							byte[] buffer = CryptoUtils.decryptStream(context.getAssets().open(assetNames[i]));
							currentStream = new ByteArrayInputStream(buffer);

							for (int j = 0; j < particles.size(); j++) {
								if (particles.get(j).getInfo().getName().contains("_clock")) {

									SpriteInfo info = parseSpriteInfo(string, screenWidth, screenHeight);
									info.setName(string);
									BitmapFactory.decodeStream(currentStream, null, options);
									int sizePercent = particles.get(j).getInfo().getSizePercent();

									for (int k = 0; k < 101; k++) {
										double frameWidth =
										(double)
										(backgroundHeight
										* sizePercent / 100
										* options.outWidth
										/ options.outHeight
										- k)
										/ particles.get(j).getInfo().getFrameCount();
										if (isWholeNumber(frameWidth)) {
											Bitmap unscaled = null;

											try {
												unscaled = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(buffer, 0, buffer.length), backgroundHeight
												* sizePercent / 100 * options.outWidth / options.outHeight - k, backgroundHeight * sizePercent / 100,
												true);
											} catch (IllegalArgumentException e) {
												e.printStackTrace();
											}

											SpriteParticle particle = new SpriteParticle(context, j, unscaled, info, screenWidth, screenHeight, screenWidth, screenHeight);
											particles.remove(j);
											particles.add(j, particle);
											break;
										}
									}
									break;
								}
							}

							currentStream.close();
							break;

						} catch (IOException e) {
							e.printStackTrace();
							break;
						}
					}
				}
				continue;
			}

			// Unlike the clock branch, every matching asset is applied. Each one replaces the
			// particles with the same hand tag (_hour, _minute or _second). The frame count comes
			// from the old particle and the size percent from the new name.
			if (key.equals("arrow")) {

				String arrowSprite = prefs.getString(key, "arrow1");

				for (int i = 0; i < assetNames.length; i++) {

					String string = CryptoUtils.decrypt(assetNames[i]);
					if (!string.startsWith("sprite_")) {
						continue;
					}
					if (string.contains(arrowSprite)) {
						try {
							byte[] buffer = CryptoUtils.decryptStream(context.getAssets().open(assetNames[i]));
							currentStream = new ByteArrayInputStream(buffer);

							BitmapFactory.decodeStream(currentStream, null, options);

							for (int j = 0; j < particles.size(); j++) {

								if (string.contains("_hour")
								&& particles.get(j).getInfo().getName().contains("_hour")
								|| string.contains("_minute")
								&& particles.get(j).getInfo().getName().contains("_minute")
								|| string.contains("_second")
								&& particles.get(j).getInfo().getName().contains("_second")) {

									SpriteInfo info = parseSpriteInfo(string, screenWidth, screenHeight);
									int sizePercent = info.getSizePercent();
									info.setName(string);
									
									for (int k = 0; k < 101; k++) {
										double frameWidth =
										(double) (backgroundHeight
										* sizePercent / 100
										* options.outWidth
										/ options.outHeight
										- k)
										/ particles.get(j).getInfo().getFrameCount();

										if (isWholeNumber(frameWidth)) {
											Bitmap unscaled = null;

											try {
												unscaled = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(buffer, 0, buffer.length), backgroundHeight
												* sizePercent / 100 * options.outWidth / options.outHeight - k, sizePercent * backgroundHeight / 100,
												true);
											} catch (IllegalArgumentException e) {
												e.printStackTrace();
											}

											SpriteParticle particle = new SpriteParticle(context, j, unscaled, info, screenWidth, screenHeight, screenWidth, screenHeight);
											particles.remove(j);
											particles.add(j, particle);
											break;
										}
									}
								}
							}						

							currentStream.close();

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				continue;
			}

			// All _object particles are removed first, so "none" leaves none. Otherwise the first
			// matching asset with a fitting orientation is inserted at a random index, which
			// requires particles to hold at least one element. A square surface matches no asset.
			if (key.equals("object")) {

				String objectSprite = prefs.getString(key, "object1");

				for (int j = particles.size()-1; j >= 0; j--) {
					if (particles.get(j).getInfo().getName().contains("_object")) {
						particles.remove(j);
					}
				}
				if (objectSprite.equals("none")) {
					continue;
				}
				for (int i = 0; i < assetNames.length; i++) {

					String string = CryptoUtils.decrypt(assetNames[i]);
					if (!string.startsWith("sprite_")) {
						continue;
					}
					if (string.contains(objectSprite)) {
						if (screenWidth < screenHeight
						&& !string.contains("_hor")
						&& !string.contains("_landscape")
						|| screenWidth > screenHeight
						&& !string.contains("_vert")
						&& !string.contains("_portrait")) {
							try {
								byte[] buffer = CryptoUtils.decryptStream(context.getAssets().open(assetNames[i]));
								currentStream = new ByteArrayInputStream(buffer);

								SpriteInfo info = parseSpriteInfo(string, screenWidth, screenHeight);
								info.setName(string);
								BitmapFactory.decodeStream(currentStream, null, options);
								int sizePercent = info.getSizePercent();
								
								for (int k = 0; k < 101; k++) {
									double frameWidth =
									(double) (backgroundHeight
									* sizePercent / 100
									* options.outWidth
									/ options.outHeight
									- k)
									/ info.getFrameCount();

									if (isWholeNumber(frameWidth)) {
										Bitmap unscaled = null;

										try {
											unscaled = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(buffer, 0, buffer.length), backgroundHeight
											* sizePercent / 100 * options.outWidth / options.outHeight - k, sizePercent * backgroundHeight / 100,
											true);

										} catch (IllegalArgumentException e) {
											e.printStackTrace();
										}

										int position = random.nextInt(particles.size());
										SpriteParticle particle = new SpriteParticle(context, position, unscaled, info, screenWidth, screenHeight, screenWidth, screenHeight);
										particles.add(position, particle);
										break;
									}
								}
								currentStream.close();
								break;

							} catch (IOException e) {
								e.printStackTrace();
								break;
							}
						}
					}
				}
				continue;
			}

			// Same as the object branch, except the new layer particle is appended at the end of
			// the list.
			if (key.equals("layer")) {

				String layerSprite = prefs.getString(key, "layer1");

				for (int j = particles.size()-1; j >= 0; j--) {
					if (particles.get(j).getInfo().getName().contains("_layer")) {
						particles.remove(j);
					}
				}
				if (layerSprite.equals("none")) {
					continue;
				}
				for (int i = 0; i < assetNames.length; i++) {

					String string = CryptoUtils.decrypt(assetNames[i]);
					if (!string.startsWith("sprite_")) {
						continue;
					}
					if (string.contains(layerSprite)) {
						if (screenWidth < screenHeight
						&& !string.contains("_hor")
						&& !string.contains("_landscape")
						|| screenWidth > screenHeight
						&& !string.contains("_vert")
						&& !string.contains("_portrait")) {
							try {
								byte[] buffer = CryptoUtils.decryptStream(context.getAssets().open(assetNames[i]));
								currentStream = new ByteArrayInputStream(buffer);

								SpriteInfo info = parseSpriteInfo(string, screenWidth, screenHeight);
								info.setName(string);
								BitmapFactory.decodeStream(currentStream, null, options);
								int sizePercent = info.getSizePercent();
								
								for (int k = 0; k < 101; k++) {
									double frameWidth =
									(double) (backgroundHeight
									* sizePercent / 100
									* options.outWidth
									/ options.outHeight
									- k)
									/ info.getFrameCount();

									if (isWholeNumber(frameWidth)) {
										Bitmap unscaled = null;

										try {
											unscaled = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(buffer, 0, buffer.length), backgroundHeight
											* sizePercent / 100 * options.outWidth / options.outHeight - k, sizePercent * backgroundHeight / 100, true);
											
										} catch (IllegalArgumentException e) {
											e.printStackTrace();
										}

										SpriteParticle particle = new SpriteParticle(context, particles.size(), unscaled, info, screenWidth, screenHeight, screenWidth, screenHeight);
										particles.add(particles.size(), particle);
										break;
									}
								}
								currentStream.close();
								break;

							} catch (IOException e) {
								e.printStackTrace();
								break;
							}
						}
					}
				}
				continue;
			}
			
			// Clears every effect flag and recycles any fog or overlay bitmap, then removes the
			// particles of effect-bound sprites before enabling the new effect.
			if (key.equals("effect")) {
                
                currentEffect = prefs.getString("effect", "none");

                if (fogBitmap != null) {
                	fogBitmap.recycle();
				}
				fogEnabled = false;
                if (overlayBitmap != null) {
                	overlayBitmap.recycle();
				}
                overlayEnabled = false;
                sparksEnabled = false;
                fireworksEnabled = false;
                stampsEnabled = false;
                glassEnabled = false;
                effectPending = false;

				for (int i = particles.size() - 1; i >= 0; i--) {

					if (particles.get(i).getInfo().getName().contains("_random")
					|| particles.get(i).getInfo().getName().contains("_drops")
					|| particles.get(i).getInfo().getName().contains("_rain")
					|| particles.get(i).getInfo().getName().contains("_snowfall")) {
						particles.remove(i);
					}
				}

				if (currentEffect.equals("fog_enabled")) {
					fogEnabled = true;
					fogBitmap = loadFog(context, backgroundWidth, backgroundHeight);
					continue;
				} else if (currentEffect.equals("web_enabled")) {
					overlayEnabled = true;
					overlayBitmap = loadOverlay(context, "web_", screenWidth, screenHeight);
					continue;
				} else if (currentEffect.equals("overlay_enabled")) {
					overlayEnabled = true;
					overlayBitmap = loadOverlay(context, "overlay_", screenWidth, screenHeight);
					continue;
				} else if (currentEffect.equals("sparks_enabled")) {
					sparksEnabled = true;
					continue;
				} else if (currentEffect.equals("fireworks_enabled")) {
					fireworksEnabled = true;
					continue;
				} else if (currentEffect.equals("stamps_enabled")) {
					stampsEnabled = true;
					continue;
				} else {

					if (currentEffect.equals("misted_glass")
					|| currentEffect.equals("drops_on_glass")
					|| currentEffect.equals("frozen_glass")
					|| currentEffect.equals("crash_glass")
					|| currentEffect.equals("bullet_holes")) {
						glassEnabled = true;
						overlayBitmap = loadOverlay(context, currentEffect, screenWidth, screenHeight);

						// Drops on glass adds 10 particles per _drops sprite on top of the
						// overlay.
						if (currentEffect.equals("drops_on_glass")) {
							
							for (int i = 0; i < spriteNames.size(); i++) {
								if (spriteNames.get(i).contains("_drops")) {
									for (int q = 0; q < 10; q++) {
										SpriteParticle particle = new SpriteParticle(context, i, spriteBitmaps.get(i), spriteInfos.get(i), screenWidth, screenHeight, screenWidth, screenHeight);
										particles.add(particle);
									}
								}
							}
						}
						continue;
					}
				}

				// Fixed counts apply here: 80 for random, 100 for rain and 100 for snowfall. The
				// per-sprite count preferences read by the constructor are not used.
				if (currentEffect.equals("random_enabled")) {

					for (int i = 0; i < spriteNames.size(); i++) {
						if (spriteNames.get(i).contains("_random")) {
							for (int q = 0; q < 80; q++) {
								SpriteParticle particle = new SpriteParticle(context, i, spriteBitmaps.get(i), spriteInfos.get(i), screenWidth, screenHeight, screenWidth, screenHeight);
								particles.add(particle);
							}
						}
					}

				} else if (currentEffect.equals("rain_enabled")) {

					for (int i = 0; i < spriteNames.size(); i++) {
						if (spriteNames.get(i).contains("_rain")) {
							for (int q = 0; q < 100; q++) {
								SpriteParticle particle = new SpriteParticle(context, i, spriteBitmaps.get(i), spriteInfos.get(i), screenWidth, screenHeight, screenWidth, screenHeight);
								particles.add(particle);
							}
						}
					}

				} else if (currentEffect.equals("snowfall_enabled")) {
					
					for (int i = 0; i < spriteNames.size(); i++) {
						if (spriteNames.get(i).contains("_snowfall")) {
							for (int q = 0; q < 100; q++) {
								SpriteParticle particle = new SpriteParticle(context, i, spriteBitmaps.get(i), spriteInfos.get(i), screenWidth, screenHeight, screenWidth, screenHeight);
								particles.add(particle);
							}
						}
					}
				}
				continue;
			}

			// The remaining keys name a sprite. "<name>Enabled" toggles its particles, and the
			// plain name means its count changed.
			if (!key.contains("sprite_")) {
				continue;
			}
			
			// Splitting on "Enabled" strips the suffix, while a plain count key passes through
			// unchanged.
			int index = spriteNames.indexOf(key.split("Enabled")[0]);
			// A sprite dropped at load has no bitmap to build particles from
			if (index < 0) {
				continue;
			}
			if (key.contains("Enabled")) {

				if (prefs.getBoolean(key, true)) {
					
					// The default here is 7 for every kind, including rain and snowfall.
					int count = prefs.getInt(spriteNames.get(index), 7);
					
					if (backgroundBitmaps.size() == 0) {
						for (int q = 0; q < count; q++) {
							SpriteParticle particle = new SpriteParticle(context, index, spriteBitmaps.get(index), spriteInfos.get(index), screenWidth, screenHeight, backdrop.getWidth(), 0);
							particles.add(particle);
						}
					} else {
						for (int q = 0; q < count; q++) {
							SpriteParticle particle = new SpriteParticle(context, index, spriteBitmaps.get(index), spriteInfos.get(index), screenWidth, screenHeight, backgroundWidth, 0);
							particles.add(particle);
						}
					}
				} else {
					for (int i = particles.size() - 1; i >= 0; i--) {
						if (particles.get(i).getInfo().getName().equals(spriteNames.get(index))) {
							particles.remove(particles.get(i));
						}
					}
				}
			} else {
				// A count change rebuilds from scratch: every particle with this name is removed
				// and the new count is added. It does not check the enabled flag.
				for (int i = particles.size() - 1; i >= 0; i--) {

					if (particles.get(i).getInfo().getName().equals(spriteNames.get(index))) {
						particles.remove(particles.get(i));
					}
				}
				int count = prefs.getInt(spriteNames.get(index), 7);
				
				if (backgroundBitmaps.size() == 0) {
					for (int q = 0; q < count; q++) {
						SpriteParticle particle = new SpriteParticle(context, index, spriteBitmaps.get(index), spriteInfos.get(index), screenWidth, screenHeight, backdrop.getWidth(), 0);
						particles.add(particle);
					}
				} else {
					for (int q = 0; q < count; q++) {
						SpriteParticle particle = new SpriteParticle(context, index, spriteBitmaps.get(index), spriteInfos.get(index), screenWidth, screenHeight, backgroundWidth, 0);
						particles.add(particle);
					}
				}
			}
		}
	}
	
	/**
	 * True only when an active network exists and uses Wi-Fi. API 23 and above check
	 * NetworkCapabilities of the active network, and older versions compare the legacy network
	 * type.
	 */
	@SuppressLint("NewApi")
	public static boolean isOnWifi(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
		if (connectivityManager != null) {
			NetworkInfo active = connectivityManager.getActiveNetworkInfo();

			if (active != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
					if (nc != null) {
						return nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
					} else {
						return false;
					}
				} else {
					return active.getType() == ConnectivityManager.TYPE_WIFI;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		changedKeys.add(key);
	}
}
