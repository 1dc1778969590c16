/*
 * Derives file extensions from the text after the last dot and looks up their MIME types through
 * Android's MimeTypeMap, which returns null for an unknown extension.
 */
package com.talverio.util;

import android.webkit.MimeTypeMap;

import java.io.File;

public class MimeUtils {
	public static String getExtension(String path) {
		int i = path.lastIndexOf(".");
		String extension = "";
		if (i >= 0) {
			extension = path.substring(i + 1);
		}
		return extension;
	}

	private static String getFileExtension(File file) {
		// Only the file name is used, so dots in directory names are ignored. For example,
		// "a.tar.gz" gives "gz", and a name without a dot gives an empty extension.
		String path = file.getName();
		int i = path.lastIndexOf(".");
		String extension = "";
		if (i >= 0) {
			extension = path.substring(i + 1);
		}
		return extension;
	}

	public static String getMimeTypeOfFile(File file) {
		String extension = getFileExtension(file);

		MimeTypeMap mime = MimeTypeMap.getSingleton();
		// 再通过后缀名得到Mime类型
		String type = mime.getMimeTypeFromExtension(extension);
		return type;
	}

	public static String getMimeType(String path) {
		int i = path.lastIndexOf(".");
		String extension = "";
		if (i >= 0) {
			extension = path.substring(i + 1);
		}

		MimeTypeMap mime = MimeTypeMap.getSingleton();
		// 再通过后缀名得到Mime类型
		String type = mime.getMimeTypeFromExtension(extension);
		return type;
	}
}
