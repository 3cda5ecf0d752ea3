package com.renvalia.bunniescutelivewallpaper;

/**
 * What a sprite shows, read from its asset name. STATIC sprites never move; RAIN and SNOWFALL get
 * the large default counts in WallpaperScene.
 */
public enum SpriteKind {
	STAR, FIREFLY, BUTTERFLY, BUBBLE, LEAF, CLOUD, FISH, BIRD, DIAMOND, FLOWER, HEART, SNOW, COFFEE,
	NUT, RAIN, SNOWFALL, PUMPKIN, SPIDER, BAT, METEOR, STATIC
}
