/*
 * Reads image dimensions without decoding pixels, derives a view height from an image's aspect
 * ratio, and compresses an image before handing it to the upload manager.
 */
package com.talverio.util;

import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.talverio.view.BaseActivity;

import java.io.File;

public class ImageHelper2 {
	private static final String logTag = ImageHelper2.class.getSimpleName();

	public static Point getImageSize(String path) {
		Point size = new Point();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inSampleSize = 1;
		BitmapFactory.decodeFile(path, options);
		size.x = options.outWidth;
		size.y = options.outHeight;

		return size;
	}

	public static Point getScaledSize(Point viewSize, String imagePath) {
		Point imageSize = getImageSize(imagePath);

		// Width is fixed to the view's and height follows the image's proportions: a 2000x1000
		// image in a 1080-wide view gives 1080x540.
		float ratio = imageSize.x == imageSize.y ? 1 : (float) imageSize.x / (float) imageSize.y;

		int resultX = viewSize.x;
		int resultY = (int) ((float) resultX / ratio);

		return new Point(resultX, resultY);
	}

	public static void uploadImage(BaseActivity activity,File dstF, String srcImagePath) {
		// Nothing is uploaded if compression fails; the upload receives both the source path and
		// the compressed file's path and name.
		boolean bOpOK1 = BitmapUtil.compressImage(dstF.getAbsolutePath(), srcImagePath);
		if (bOpOK1) {
			String localFile = dstF.getAbsolutePath();
			LogUtil.logError(logTag,"dstF size:"+dstF.length());
			UploadManager.getInstance().upload(activity, srcImagePath, localFile,activity.getLoginUserId(),dstF.getName());
		}
	}

}
