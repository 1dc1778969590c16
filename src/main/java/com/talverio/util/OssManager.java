/*
 * Lazily built singleton around an OSS client. init must run before uploadSync or deleteAsync. It
 * reads the settings only once, so later changes to them are ignored while the client exists.
 * setHandler's progress target is shared by all later uploads. The static parseRotation and
 * setRotation read and edit the rotate action in an image URL's processing parameter.
 */
package com.talverio.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteObjectResult;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Uploads and deletes files in the cloud object storage (OSS). Endpoint, bucket and access key are
 * settings kept under the KEY_ names below (PrefsHelper); the defaults apply when they are unset.
 * Objects are addressed as http://<bucket>.<endpoint host>/<subDir>/<name>.
 * Without an access key the requests go unsigned, for a bucket that takes anonymous writes.
 */
public class OssManager {
	private static final String TAG = OssManager.class.getSimpleName();

	public static final String KEY_ENDPOINT = "oss_endpoint";
	public static final String KEY_BUCKET = "oss_bucket";
	public static final String KEY_ACCESS_KEY_ID = "oss_access_key_id";
	public static final String KEY_ACCESS_KEY_SECRET = "oss_access_key_secret";
	public static final String DEFAULT_ENDPOINT = "http://oss.example";
	public static final String DEFAULT_BUCKET = "talverio";

	// 图片旋转角度存放在网址的图片处理参数里, 如 ?x-oss-process=image/rotate,90
	private static final String PROCESS_PARAM = "x-oss-process=image";
	/**
	 * Captures the digits of one rotate action inside the processing parameter.
	 */
	private static final Pattern ROTATE_PATTERN = Pattern.compile("/rotate,(\\d+)");

	private static OssManager instance;

	private OSS oss;
	private String bucket;
	/**
	 * True when an access key id is set; only then does each request ask to be signed.
	 */
	private boolean signed;
	/**
	 * The progress target shared by every later upload until setHandler replaces it.
	 */
	private Handler handler;
	private int what;

	public static synchronized OssManager getInstance() {
		if (instance == null) {
			instance = new OssManager();
		}
		return instance;
	}

	public synchronized void init(Context context) {
		// Only the first call builds the client.
		if (oss != null) {
			return;
		}
		String endpoint = PrefsHelper.getStringOrDefault(context, KEY_ENDPOINT, DEFAULT_ENDPOINT);
		bucket = PrefsHelper.getStringOrDefault(context, KEY_BUCKET, DEFAULT_BUCKET);
		String accessKeyId = PrefsHelper.getString(context, KEY_ACCESS_KEY_ID);
		signed = !TextUtils.isEmpty(accessKeyId);
		ClientConfiguration conf = new ClientConfiguration();
		conf.setHttpDnsEnable(false);
		// 对象地址为 <bucket>.<endpoint 主机名>/<对象名>, 上传和返回的网址一致
		conf.setCustomCnameExcludeList(Collections.singletonList(Uri.parse(endpoint).getHost()));
		oss = new OSSClient(context.getApplicationContext(), endpoint, new OSSPlainTextAKSKCredentialProvider(
				accessKeyId, PrefsHelper.getString(context, KEY_ACCESS_KEY_SECRET)), conf);
	}

	/**
	 * Upload progress in percent goes to handler as message what (arg1).
	 */
	public void setHandler(Handler handler, int what) {
		this.handler = handler;
		this.what = what;
	}

	/**
	 * Blocking; stores localFilePath as subDir/objectName, with params as object metadata. Returns the
	 * object's public URL, or "" when the upload failed.
	 */
	public String uploadSync(String localFilePath, String subDir, String objectName, Map<String, String> params) {
		// A subDir of "img" and a name of "a.jpg" give the key img/a.jpg.
		String objectKey = subDir + "/" + objectName;
		ObjectMetadata metadata = new ObjectMetadata();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// The prefix is added here, so params carries bare metadata names.
				metadata.addUserMetadata("x-oss-meta-" + entry.getKey(), entry.getValue());
			}
		}
		PutObjectRequest request = new PutObjectRequest(bucket, objectKey, localFilePath, metadata);
		request.setIsAuthorizationRequired(signed);
		// These are copied now so a setHandler call during the upload does not redirect this
		// upload's progress.
		final Handler progressHandler = handler;
		final int progressWhat = what;
		if (progressHandler != null) {
			request.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
				@Override
				public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
					// 300 of 1200 bytes gives 25. Multiplying in long avoids overflow, and the max
					// with 1 keeps a zero total from dividing by zero.
					progressHandler.obtainMessage(progressWhat, (int) (currentSize * 100 / Math.max(totalSize, 1)), 0).sendToTarget();
				}
			});
		}
		try {
			// This blocks the calling thread until the upload finishes, so it must not run on the
			// main thread.
			oss.putObject(request);
			return oss.presignPublicObjectURL(bucket, objectKey);
		} catch (Exception e) {
			LogUtil.logError(TAG, "upload " + objectKey + " failed: " + e);
			// Any exception is logged and reported as the empty result.
			return "";
		}
	}

	/**
	 * Deletes the object at url (a public URL as uploadSync returns, or an object key).
	 */
	public void deleteAsync(String url, OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult> callback) {
		String objectKey = url;
		if (AppUtils.isHttpUrl(url)) {
			// The URL path without its leading slash is the key: a path of /img/a.jpg gives
			// img/a.jpg, and the query is not part of the path.
			objectKey = Uri.parse(url).getPath().substring(1);
		}
		// The configured bucket is always used, whatever host the URL names.
		DeleteObjectRequest request = new DeleteObjectRequest(bucket, objectKey);
		request.setIsAuthorizationRequired(signed);
		oss.asyncDeleteObject(request, callback);
	}

	public static int parseRotation(String url) {
		// A null URL, or one without the processing parameter, means rotation 0.
		int start = url == null ? -1 : url.indexOf(PROCESS_PARAM);
		if (start < 0) {
			return 0;
		}
		int end = url.indexOf('&', start);
		// Only the text up to the next & is searched, so
		// ?x-oss-process=image/resize,w_100/rotate,90&v=1 gives 90.
		Matcher matcher = ROTATE_PATTERN.matcher(url.substring(start, end < 0 ? url.length() : end));
		return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
	}

	/**
	 * Returns url with its image rotation set to degree, replacing any rotation already there.
	 */
	public static String setRotation(String url, int degree) {
		int start = url.indexOf(PROCESS_PARAM);
		if (start < 0) {
			// With no processing yet, the parameter is appended after ? or &, depending on whether
			// a query exists; for example, a.jpg becomes a.jpg?x-oss-process=image/rotate,90.
			return url + (url.indexOf('?') < 0 ? "?" : "&") + PROCESS_PARAM + "/rotate," + degree;
		}
		int end = url.indexOf('&', start);
		if (end < 0) {
			end = url.length();
		}
		// Other actions are kept and every rotate action is removed, then a single one is
		// appended. So image/rotate,90/resize,w_100 with degree 180 becomes
		// image/resize,w_100/rotate,180.
		String actions = ROTATE_PATTERN.matcher(url.substring(start, end)).replaceAll("");
		return url.substring(0, start) + actions + "/rotate," + degree + url.substring(end);
	}
}
