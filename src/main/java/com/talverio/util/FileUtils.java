/*
 * File-name and size helpers plus a delete confirmation dialog. A size can be trimmed to a target
 * aspect ratio for thumbnails, and a thumbnail path can be built from numeric keys. A UUID can be
 * inserted before a file's extension, and a dialog asks before a recording is deleted. The methods
 * share no state.
 */
package com.talverio.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;

import com.talverio.R;
import com.talverio.callback.ConfirmCallback;

import java.io.File;
import java.util.UUID;

@SuppressLint("DefaultLocale")
public class FileUtils {
	/**
	 * Works on a copy, so the caller's Point is left unchanged. thumbRatio is width divided by
	 * height. For example, 1000x1000 with ratio 2 becomes 1000x500, and 1600x400 with ratio 2
	 * becomes 800x400. Equal ratios leave the size unchanged.
	 */
	public static Point scalePoint(Point sizePoint, float thumbRatio) {
		// 缩放尺寸小于1，不处理
		Point pointCopy = new Point(sizePoint.x, sizePoint.y);
		if (thumbRatio > 1) {
			// 原尺寸的长宽比
			float sizeRatio = (float) sizePoint.x / sizePoint.y;
			if (thumbRatio > sizeRatio) {
				// 以宽度为准，缩放高度
				pointCopy.y = (int) (sizePoint.x / thumbRatio);
			} else if (thumbRatio < sizeRatio) {
				// 以高度为准，缩放宽度
				pointCopy.x = (int) (sizePoint.y * thumbRatio);
			}
		}
		return pointCopy;
	}

	/**
	 * Example: keys (3, 7, 2, 100, 0) give dataDir/3_7_2_100_0.png as an absolute path. A null
	 * dataDir gives "".
	 */
	public static String buildThumbnailPath(File dataDir, int channelID, int eduID, int rows, int size, int index) {
		String path = "";
		if (dataDir != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(channelID).append('_').append(eduID).append('_')
				.append(rows).append('_').append(size).append('_')
				.append(index).append(".png");
			path = new File(dataDir, sb.toString()).getAbsolutePath();
		}
		return path;
	}
	/**
	 * 通过对传来的文件名称加入一个UUID的字符串，
	 * 然后返回重命名后的新的名字
	 */
	public static String appendUuidSuffix(String fileName) {
		// Splits at the last dot, so "a.tar.gz" becomes "a.tar_<uuid>.gz". A name with no dot
		// comes back unchanged.
		int index = fileName.lastIndexOf('.');
		if (index >= 0) {
			String name = fileName.substring(0, index);
			String ext = fileName.substring(index);
			StringBuilder sb = new StringBuilder();
			// 拼接新的文件名称
			sb.append(name).append("_").append(UUID.randomUUID().toString()).append(ext);
			fileName = sb.toString();
		}
		return fileName;
	}

	/**
	 * The callback runs only on OK. Cancel, back or an outside touch just dismiss the dialog.
	 */
	public static void showDeleteConfirm(Context context, final ConfirmCallback callback) {
		AlertDialog.Builder builder = AppUtils.newAlertDialogBuilder(context);
		builder.setTitle(R.string.hint);
		builder.setMessage(R.string.audio_recoder_delete_msg);
		builder.setCancelable(true);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				if (callback != null) {
					callback.onConfirm();
				}
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}
}
