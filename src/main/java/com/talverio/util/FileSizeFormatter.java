/*
 * Turns a byte count into a two-decimal string in B, KB, MB or GB, with units stepping at
 * multiples of 1024.
 */
package com.talverio.util;

import java.text.DecimalFormat;

public class FileSizeFormatter {
	public static String formatFileSize(long fileSize) {
		// "#.00" always prints two decimals and no leading zero: 512 gives "512.00B" and 1536
		// gives "1.50KB". Zero is returned early because it would otherwise print as ".00B".
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "";
		if (fileSize == 0) {
			return "0B";
		}
		if (fileSize < 1024) {
			fileSizeString = df.format((double) fileSize) + "B";
		} else if (fileSize < 1048576) {
			fileSizeString = df.format((double) fileSize / 1024) + "KB";
		} else if (fileSize < 1073741824) {
			fileSizeString = df.format((double) fileSize / 1048576) + "MB";
		} else {
			fileSizeString = df.format((double) fileSize / 1073741824) + "GB";
		}
		return fileSizeString;
	}
}
