package com.talverio.util.imagecache;

/**
 * 基于软引用的图片缓存。
 */
public class SoftReferenceCache
{
}
