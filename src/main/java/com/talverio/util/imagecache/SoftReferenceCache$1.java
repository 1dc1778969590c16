/*
 * A LinkedHashMap of soft-referenced bitmaps that drops its eldest entry whenever an insertion
 * takes it past 15 entries. The constructor's boolean chooses access order over insertion order.
 */
package com.talverio.util.imagecache;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

class SoftReferenceCache$1 extends LinkedHashMap<String, SoftReference<Bitmap>>
{
	private static final long serialVersionUID = 6040103833179403725L;
	
	final SoftReferenceCache owner;

	SoftReferenceCache$1(SoftReferenceCache softreferencecache, int i, float f, boolean flag)
	{
		super(i, f, flag);
		owner = softreferencecache;
	}

	protected boolean removeEldestEntry(java.util.Map.Entry<String, SoftReference<Bitmap>> entry)
	{
		return size() > 15;
	}
}
