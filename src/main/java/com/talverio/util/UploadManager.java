/*
 * Tracks image uploads handed to FileUploadService in two maps guarded by the instance lock.
 * upload records the pending file against its source path, onUploaded moves a successful result
 * into the URL map, and delete drops a source path from both. When a source path was deleted while
 * its upload ran, the finished object is removed remotely rather than kept. Service starts and
 * remote deletes run outside the lock.
 */
package com.talverio.util;

import android.content.Context;
import android.content.Intent;

import com.talverio.service.FileUploadService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Queues answer images for FileUploadService and remembers, per source image path, the URL of its
 * uploaded object.
 */
public class UploadManager {
	private static UploadManager instance;

	// 上传中: 上传的文件 -> 源图片路径
	private final Map<String, String> uploading = new HashMap<>();
	// 已上传: 源图片路径 -> 网址
	private final Map<String, String> urls = new HashMap<>();

	public static synchronized UploadManager getInstance() {
		if (instance == null) {
			instance = new UploadManager();
		}
		return instance;
	}

	/**
	 * Non-blocking: FileUploadService stores uploadPath as subDir/objectName, then getUrl(srcPath)
	 * gives its URL.
	 */
	public void upload(Context context, String srcPath, String uploadPath, String subDir, String objectName) {
		// Recorded before the service is started, so the completion callback can find the source
		// path.
		synchronized (this) {
			uploading.put(uploadPath, srcPath);
		}
		Intent intent = new Intent(context, FileUploadService.class);
		intent.putExtra("KEY_STRING_FILE_PATH", uploadPath);
		intent.putExtra("KEY_STRING_SUB_DIR", subDir);
		intent.putExtra("KEY_STRING_FILE_NAME", objectName);
		context.startService(intent);
	}

	/**
	 * Called by FileUploadService when uploadPath is done; url is not an http URL when it failed.
	 */
	public void onUploaded(Context context, String uploadPath, String url) {
		String srcPath;
		synchronized (this) {
			// A null srcPath means delete removed the entry during the upload; a failed result is
			// simply dropped from the pending map.
			srcPath = uploading.remove(uploadPath);
			if (srcPath != null && AppUtils.isHttpUrl(url)) {
				urls.put(srcPath, url);
			}
		}
		// 上传中已被删除的图片, 传完即删掉远端文件
		if (srcPath == null && AppUtils.isHttpUrl(url)) {
			deleteObject(context, url);
		}
	}

	public synchronized String getUrl(String srcPath) {
		return urls.get(srcPath);
	}

	/**
	 * The file the compressed copy of srcPath is written to; its name becomes the object name.
	 */
	public File getCacheFile(int questionId, int position, String srcPath) {
		File dir = new File(StorageUtils.CACHE_DIR);
		StorageUtils.ensureDir(dir);
		// Only the extension test is lower-cased: "A.PNG" keeps .png, while ".jpeg" or any other
		// name falls back to .jpg; the timestamp keeps names for the same question and position
		// apart.
		String ext = srcPath.toLowerCase().endsWith(".png") ? ".png" : ".jpg";
		return new File(dir, questionId + "_" + position + "_" + System.currentTimeMillis() + ext);
	}

	public void deleteObject(Context context, String url) {
		OssManager ossManager = OssManager.getInstance();
		ossManager.init(context);
		ossManager.deleteAsync(url, null);
	}

	/**
	 * Forgets srcPath and deletes its object; an upload still running is deleted when it ends.
	 */
	public void delete(Context context, String srcPath) {
		String url;
		synchronized (this) {
			url = urls.remove(srcPath);
			// With the pending entry gone, onUploaded treats the finished upload as orphaned and
			// deletes its object.
			uploading.values().remove(srcPath);
		}
		if (AppUtils.isHttpUrl(url)) {
			deleteObject(context, url);
		}
	}
}
