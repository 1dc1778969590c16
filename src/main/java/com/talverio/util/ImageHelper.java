/*
 * An eager singleton holding a cache folder path; the instance exists from class load, and
 * setCacheDir replaces the path.
 */
package com.talverio.util;

/**
 * Holds the image cache folder, set once the user's folders are known.
 */
public class ImageHelper {
	private static ImageHelper instance = new ImageHelper();

	private String cacheDir;

	private ImageHelper() {
	}

	public static ImageHelper getInstance() {
		return instance;
	}

	public void setCacheDir(String cacheDir) {
		this.cacheDir = cacheDir;
	}
}
