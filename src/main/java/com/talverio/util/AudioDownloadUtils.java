/*
 * Static wrappers around the shared OssManager singleton for uploading a local file, deleting
 * remote files and binding a Handler, plus a builder for timestamped file names. Each upload or
 * delete call first runs init with the given activity. An upload resets the handler to null before
 * it starts, so a handler set earlier through bindHandler is replaced by that upload.
 */
package com.talverio.util;

import android.app.Activity;
import android.os.Handler;

import com.talverio.bean.JsonQuesAudio;
import com.talverio.view.BaseActivity;

import java.util.List;
import java.util.Map;

public class AudioDownloadUtils {
	public static String uploadContent(BaseActivity activity, String contentSavePath, String urlGenName, String remotefile, Handler handler, int what, Map<String, String> notificationBroadcast) {
		OssManager ossManager = OssManager.getInstance();
		ossManager.init(activity);
		ossManager.setHandler(null, 0);
		return ossManager.uploadSync(contentSavePath, urlGenName, remotefile, notificationBroadcast);
	}

	public static String uploadDefault(BaseActivity activity, String contentSavePath, String urlGenName, String remotefile) {
		// Uploads with no notification map, a null handler and a zero message code.
		return uploadContent(activity, contentSavePath, urlGenName, remotefile, null, 0, null);
	}

	public static String uploadDefault2(BaseActivity activity, String contentSavePath, String urlGenName, String remotefile) {
		return uploadContent(activity, contentSavePath, urlGenName, remotefile, null, 0, null);
	}

	public static void deleteRemoteFile(Activity activity, String remotePath) {
		OssManager ossManager = OssManager.getInstance();
		ossManager.init(activity);
		ossManager.deleteAsync(remotePath, null);
	}

	public static void bindHandler(Handler handler, int what) {
		OssManager ossManager = OssManager.getInstance();
		// Sets the handler on the singleton without init. It stays in effect for the next
		// OssManager calls until an upload resets it.
		ossManager.setHandler(handler, what);
	}

	public static void deleteRemoteFiles(Activity activity, List<JsonQuesAudio.Audio_list> audioList) {
		// audioList must not be null. Only entries whose URL is http or https are deleted
		// remotely, and other entries are passed over.
		for (JsonQuesAudio.Audio_list audio : audioList) {
			if (AppUtils.isHttpUrl(audio.getUrl())) {
				deleteRemoteFile(activity, audio.getUrl());
			}
		}
	}

	/**
	 * Keeps only the extension and drops the original base name. For example, "voice.amr" becomes
	 * the current date in the pattern yyyy_MM_dd_, then the current milliseconds, then ".amr". A
	 * name with no dot is returned unchanged.
	 */
	public static String buildTimestampedName(String origin) {
		String name = origin;
		int index = origin.lastIndexOf('.');
		if (index >= 0) {
			String fileName = origin.substring(0, index);
			String fileExt = origin.substring(index);

			long uid = System.currentTimeMillis();
			String folder = DateFormatUtils.formatDate(uid, "yyyy_MM_dd_");
			name = folder + String.valueOf(uid) + fileExt;
		}
		return name;
	}
}
