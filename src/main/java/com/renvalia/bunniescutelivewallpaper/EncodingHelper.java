package com.renvalia.bunniescutelivewallpaper;

import android.util.Base64;

/**
 * Base64 through android.util.Base64. Asset file names use the URL-safe alphabet on one line
 * ('/' can't stand in a file name), so encoder() and fileNameDecoder() read each other's text;
 * decoder() and getInstance() read standard Base64.
 */
public class EncodingHelper {
	private static final int FILE_NAME_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP;

	private final int flags;

	private EncodingHelper(int flags) {
		this.flags = flags;
	}

	public static EncodingHelper encoder() {
		return new EncodingHelper(FILE_NAME_FLAGS);
	}

	public static EncodingHelper fileNameDecoder() {
		return new EncodingHelper(FILE_NAME_FLAGS);
	}

	public static EncodingHelper decoder() {
		return new EncodingHelper(Base64.DEFAULT);
	}

	public static EncodingHelper getInstance() {
		return new EncodingHelper(Base64.DEFAULT);
	}

	public String encode(byte[] data) {
		return Base64.encodeToString(data, flags);
	}

	/** Throws IllegalArgumentException for text that is not Base64. */
	public byte[] decode(String text) {
		return Base64.decode(text, flags);
	}
}
