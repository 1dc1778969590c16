/*
 * Loads, downsamples, rotates, combines and re-encodes Android bitmaps, mainly to prepare a photo
 * for upload. compressImage is the main path: it decodes the source at a reduced sample size so
 * its longer side is near 1280 pixels, turns it upright by its EXIF orientation, and writes it as
 * JPEG or PNG with a size-driven quality step. rotateBitmap recycles its input when it produces a
 * new bitmap, so callers must use only the returned one. The remaining methods compute
 * aspect-fitted sizes and layer one bitmap over another on a canvas.
 */
package com.talverio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {
    private final static String logTag = BitmapUtil.class.getSimpleName();

    // 根据路径获得图片并按照设置的大小进行压缩
    public static Bitmap decodeSampledBitmap(String imagePath, int reqWidth) {
        // Null is returned for a missing path or a directory, and stays the result if the file
        // cannot be opened.
        Bitmap bitmap = null;
        File fImage = new File(imagePath);
        if (fImage == null || !fImage.exists() || !fImage.isFile()) {
            return bitmap;
        }

        FileInputStream instream = null;
        try {
            instream = new FileInputStream(fImage);
            if (instream != null) {
                // 获取这个图片的宽和高
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only pass: reads the size without allocating pixels.
                options.inJustDecodeBounds = true;
                bitmap = BitmapFactory.decodeStream(instream, null, options);
                int width = options.outWidth;
                int height = options.outHeight;

                int inSampleSize = 1;
                // The sample factor is the longer side divided by reqWidth, truncated: 4000x3000
                // with reqWidth 1280 gives 3, and 800x600 keeps 1.
                if (width > height && width > reqWidth) {
                    inSampleSize = options.outWidth / reqWidth;
                } else if (width <= height && height > reqWidth) {
                    inSampleSize = options.outHeight / reqWidth;
                }
                // Keeps the factor at least 1 whatever the integer division gives.
                if (inSampleSize <= 0) {
                    inSampleSize = 1;
                }

                options.inSampleSize = inSampleSize;
                options.inJustDecodeBounds = false;

                // The bounds pass has consumed the first stream, so a fresh one is opened for the
                // pixel decode.
                instream = new FileInputStream(fImage);
                bitmap = BitmapFactory.decodeStream(instream, null, options);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (instream != null) {
                try {
                    instream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Encodes in memory first so the size can be checked before anything is written to path.
     */
    private static void saveBitmap(Bitmap bitmapToSave, Bitmap.CompressFormat format, String path, int maxByte) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmapToSave.compress(format, 60, bos);
        // Only JPEG gets a second try at quality 50 when the quality-60 result exceeds maxByte;
        // the retry is not checked again, so the file can still be larger than maxByte.
        if (format == Bitmap.CompressFormat.JPEG && bos.toByteArray().length > maxByte) {
            bos.reset();
            bitmapToSave.compress(format, 50, bos);
        }
        // An exception from opening or writing the file propagates to the caller.
        FileOutputStream out = new FileOutputStream(path);
        out.write(bos.toByteArray());
        out.flush();
        out.close();
    }

    public static boolean compressImage(String dstFilePath, String srcFilePath) {
        long start = System.currentTimeMillis();
        // Downsampled with 1280 as the target long side; a null result from an unreadable source
        // makes the method return false.
        Bitmap bitmapToSave = decodeSampledBitmap(srcFilePath, 1280);
        long end1 = System.currentTimeMillis();
        boolean bRet = false;
        if (bitmapToSave != null) {
            try {
                Bitmap.CompressFormat cf = Bitmap.CompressFormat.JPEG;
                // PNG is chosen only for a lowercase ".png" suffix; every other name is written as
                // JPEG.
                if (srcFilePath.endsWith(".png")) {
                    cf = Bitmap.CompressFormat.PNG;
                }

                // EXIF is read from the source file, since the decoded bitmap carries no
                // orientation.
                int degree = readExifRotation(srcFilePath);
                if (degree != 0) {
                    bitmapToSave = rotateBitmap(bitmapToSave, degree);
                }
                // The 256 KB limit is 262144 bytes and only affects JPEG output.
                saveBitmap(bitmapToSave, cf, dstFilePath, 256 * 1024);
                long end2 = System.currentTimeMillis();
                // Logs decode time, then rotate-plus-save time.
                LogUtil.logError("oss_upload_image", (end1 - start) + "ms  " + (end2 - end1) + "ms");
                bRet = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bRet;
    }

    /**
     * 按比例缩放
     */

    public static Point fitSize(int srcWidth, int srcHeight, int destWidth, int destHeight) {
        // Returns the largest size with destWidth:destHeight proportions that fits inside the
        // source, using truncating integer math; e.g. source 1000x1000 with destination 200x100
        // gives 1000x500.
        Point result = new Point();
        if (destWidth > destHeight) {
            if (srcWidth * destHeight / destWidth > srcHeight) {
                result.set(srcHeight * destWidth / destHeight, srcHeight);
            } else {
                result.set(srcWidth, srcWidth * destHeight / destWidth);
            }
        } else {
            // Portrait or square destination: if the full source height would need more width than
            // the source has, width is the limit.
            if (srcHeight * destWidth / destHeight > srcWidth) {
                result.set(srcWidth, srcWidth * destHeight / destWidth);
            } else {
                result.set(srcHeight * destWidth / destHeight, srcHeight);
            }
        }
        return result;
    }

    public static int readExifRotation(String imageFile) {
        int imageRotation = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(imageFile);
            int exifRotation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Mirrored and transposed orientations fall to the default and give 0, the same as a
            // read failure.
            switch (exifRotation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    imageRotation = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    imageRotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    imageRotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    imageRotation = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return imageRotation;
    }

    public static Bitmap rotateBitmap(Bitmap sourceBitmap, int rotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap rotatedBitmap = null;
        try {
            rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                    matrix, true);
        } catch (OutOfMemoryError ex) {

        }

        // A failed allocation leaves null here, so the unrotated source is returned instead.
        if (rotatedBitmap == null) {
            rotatedBitmap = sourceBitmap;
        }
        // The source is recycled only when a different bitmap comes back, so after this call the
        // caller must use the return value, never the argument.
        if (sourceBitmap != rotatedBitmap) {
            sourceBitmap.recycle();
        }
        return rotatedBitmap;
    }

    public static Bitmap overlayBitmap(Bitmap bottomBitmap, Bitmap topBitmap) {
        // Null is returned for a null or recycled input; neither input is changed.
        if (bottomBitmap == null || bottomBitmap.isRecycled() || topBitmap == null || topBitmap.isRecycled()) {
            return null;
        }
        // Draws on a mutable ARGB_8888 copy of the bottom bitmap, which sets the result's size.
        Bitmap b = bottomBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(b);

        Rect dst = new Rect(0, 0, bottomBitmap.getWidth(), bottomBitmap.getHeight());
        Rect src = new Rect(0, 0, topBitmap.getWidth(), topBitmap.getHeight());

        // The top bitmap is stretched to the bottom's full size, not centred or kept in
        // proportion.
        c.drawBitmap(topBitmap, src, dst, null);
        return b;
    }

    public static Bitmap combineDrawables(Drawable top, Drawable bottom) {

        // Both drawables must be BitmapDrawable, otherwise the casts throw ClassCastException.
        Bitmap topBm = ((BitmapDrawable) top).getBitmap();
        Bitmap bottomBm = ((BitmapDrawable) bottom).getBitmap();
        if (topBm == null || topBm.isRecycled() || bottomBm == null || bottomBm.isRecycled()) {
            return null;
        }
        Bitmap result = null;
        float topRatio = (float) topBm.getWidth() / topBm.getHeight();
        float ratio = 1.53f;

        int resultW, resultH;

        // The canvas gets the fixed 1.53 width-to-height ratio and just encloses the top image:
        // 400x200 (ratio 2.0) gives 400 wide by 261 high, while a taller image keeps its height
        // and widens.
        if (topRatio > ratio) {
            resultW = topBm.getWidth();
            resultH = (int) (resultW / ratio);
        } else {
            resultH = topBm.getHeight();
            resultW = (int) (resultH * ratio);
        }

        // If the bottom image is wider than that canvas, the roles swap: the bottom image is
        // stretched over a copy of the top one.
        if (resultW < bottomBm.getWidth()) {
            return overlayBitmap(topBm, bottomBm);
        }
        result = Bitmap.createBitmap(resultW, resultH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.parseColor("#FFCBCBCB"));

        Rect src = new Rect(0, 0, topBm.getWidth(), topBm.getHeight());
        Rect src1 = new Rect(0, 0, bottomBm.getWidth(), bottomBm.getHeight());

        // Centres the top image: for 400x200 on a 400x261 canvas the offsets are 0 and 30.
        int offW = (resultW - topBm.getWidth()) / 2;
        int offH = (resultH - topBm.getHeight()) / 2;
        Rect dst = new Rect(offW, offH, topBm.getWidth() + offW,
                topBm.getHeight() + offH);

        canvas.drawBitmap(topBm, src, dst, null);

        dst.set(0, 0, resultW, resultH);
        // The bottom image is stretched over the whole canvas and drawn last, so it covers the
        // grey fill and the top image wherever it is opaque.
        canvas.drawBitmap(bottomBm, src1, dst, null);

        return result;
    }

}
