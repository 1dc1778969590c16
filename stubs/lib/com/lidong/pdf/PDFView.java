/*
 * Stand-in for the PDF view of the com.lidong.pdf viewer library, which no registry serves. Not a
 * renderer of its own: it fetches the file into the app's cache (or opens a local path), counts its
 * pages, reports them through the listeners, and shows one page at a time through Android's
 * PdfRenderer where that is available; a tap on the right or left half turns the page. Where
 * PdfRenderer cannot open the file (e.g. under Robolectric) the pages are counted from the file's
 * page objects and nothing is drawn.
 */
package com.lidong.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lidong.pdf.listener.OnDrawListener;
import com.lidong.pdf.listener.OnLoadCompleteListener;
import com.lidong.pdf.listener.OnPageChangeListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

	private static final String TAG = "PDFView";
	private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnPageChangeListener pageChangeListener;
	private OnLoadCompleteListener loadCompleteListener;
	private OnDrawListener drawListener;
	private PdfRenderer renderer;
	private ParcelFileDescriptor descriptor;
	private Bitmap pageBitmap;
	private int pageCount;
	private int currentPage;

	public PDFView(Context context) {
		super(context);
	}

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Opens fileUrl, fetched into the cache under fileName when it is an http(s) address, and reports
	 * the page count and the first page through the listeners.
	 */
	public void fileFromLocalStorage(OnPageChangeListener onPageChangeListener,
			OnLoadCompleteListener onLoadCompleteListener, OnDrawListener onDrawListener,
			final String fileUrl, final String fileName) {
		this.pageChangeListener = onPageChangeListener;
		this.loadCompleteListener = onLoadCompleteListener;
		this.drawListener = onDrawListener;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final File file = fetch(fileUrl, fileName);
					final int count = countPages(file);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							open(file, count);
						}
					});
				} catch (IOException e) {
					Log.e(TAG, "cannot open " + fileUrl, e);
				}
			}
		}).start();
	}

	public int getPageCount() {
		return pageCount;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	/** Shows the page at index (from 0). */
	public void jumpTo(int index) {
		if (index < 0 || index >= pageCount) {
			return;
		}
		currentPage = index;
		renderPage();
		invalidate();
		if (pageChangeListener != null) {
			pageChangeListener.onPageChanged(currentPage + 1, pageCount);
		}
	}

	private File fetch(String fileUrl, String fileName) throws IOException {
		if (!fileUrl.startsWith("http://") && !fileUrl.startsWith("https://")) {
			return new File(fileUrl.startsWith("file://") ? fileUrl.substring(7) : fileUrl);
		}
		File file = new File(getContext().getCacheDir(), fileName);
		if (file.exists() && file.length() > 0) {
			return file;
		}
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		File part = new File(file.getPath() + ".part");
		HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		try {
			if (connection.getResponseCode() / 100 != 2) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				copy(in, out);
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
		if (!part.renameTo(file)) {
			throw new IOException("cannot write " + file);
		}
		return file;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	/** Counts the page objects written in the file, as a fallback for PdfRenderer. */
	private static int countPages(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try {
			copy(in, bytes);
		} finally {
			in.close();
		}
		Matcher matcher = PAGE_OBJECT.matcher(new String(bytes.toByteArray(), "ISO-8859-1"));
		int count = 0;
		while (matcher.find()) {
			count++;
		}
		return count;
	}

	private void open(File file, int countedPages) {
		closeRenderer();
		pageCount = countedPages;
		try {
			descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			renderer = new PdfRenderer(descriptor);
			pageCount = renderer.getPageCount();
		} catch (Throwable e) {
			// The platform renderer is missing or refused the file: keep the counted pages.
			Log.e(TAG, "PdfRenderer unavailable: " + e);
			closeRenderer();
		}
		if (loadCompleteListener != null) {
			loadCompleteListener.loadComplete(pageCount);
		}
		jumpTo(0);
	}

	private void renderPage() {
		if (renderer == null || getWidth() == 0) {
			return;
		}
		PdfRenderer.Page page = renderer.openPage(currentPage);
		try {
			int width = getWidth();
			int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.WHITE);
			page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			pageBitmap = bitmap;
		} finally {
			page.close();
		}
	}

	private void closeRenderer() {
		try {
			if (renderer != null) {
				renderer.close();
			}
			if (descriptor != null) {
				descriptor.close();
			}
		} catch (Throwable e) {
			Log.e(TAG, "close: " + e);
		}
		renderer = null;
		descriptor = null;
		pageBitmap = null;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		renderPage();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pageBitmap == null) {
			return;
		}
		canvas.drawBitmap(pageBitmap, 0, 0, null);
		if (drawListener != null) {
			drawListener.onLayerDrawn(canvas, pageBitmap.getWidth(), pageBitmap.getHeight(), currentPage);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a tap turns the page: a tap on the right half moves forward and one on the left
		// half moves back. There is no drag between pages and no pinch zoom, unlike the library's
		// view, which scrolls and zooms its pages by touch.
		if (event.getAction() == MotionEvent.ACTION_UP && pageCount > 0) {
			jumpTo(event.getX() > getWidth() / 2f ? currentPage + 1 : currentPage - 1);
		}
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		closeRenderer();
		super.onDetachedFromWindow();
	}
}
