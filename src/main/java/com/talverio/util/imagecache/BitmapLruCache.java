/*
 * Gives Volley's ImageLoader an in-memory bitmap cache that evicts the least recently used entries
 * once total pixel bytes pass a limit. The limit is 1 MiB by default, or a caller's size capped at
 * 10 MiB.
 */
package com.talverio.util.imagecache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruCache implements ImageLoader.ImageCache
{
	private LruCache<String, Bitmap> cache;

	public BitmapLruCache()
	{
		cache = new LruCache<String, Bitmap>(1024 * 1024)
		{
			@Override
			protected int sizeOf(String key, Bitmap value)
			{
				return bitmapSize(key, value);
			}

			protected int bitmapSize(String key, Bitmap bitmap)
			{
				// Size counts pixel-data bytes; for example, a 100x100 ARGB_8888 bitmap has 400
				// row bytes and counts as 40,000.
				return bitmap.getRowBytes() * bitmap.getHeight();
			};
		};
	}
	
		
	public BitmapLruCache(int maxSize)
	{
			//缓存区大小上限为10MB
		int size = maxSize>1024 * 1024 * 10 ? 1024 * 1024 * 10:maxSize;
		cache = new LruCache<String, Bitmap>(size)
		{
			@Override
			protected int sizeOf(String key, Bitmap value)
			{
				return bitmapSize(key, value);
			}

			protected int bitmapSize(String key, Bitmap bitmap)
			{
				return bitmap.getRowBytes() * bitmap.getHeight();
			};
		};
	}
	
	@Override
	public Bitmap getBitmap(String url)
	{
		return cache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap)
	{
		cache.put(url, bitmap);
	}

}
