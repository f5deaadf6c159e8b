/*
 * Two-level string cache. An LruCache holds strong references, sized by character count. Each
 * value it drops or replaces moves into an access-ordered map of soft references capped at 15
 * entries. A lookup checks the strong cache first, then the soft map, and moves a live soft hit
 * back into the strong cache. Both stores are static: every instance shares them, and each
 * constructor call replaces them. All access locks on the strong cache.
 */
package org.dordarix.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {

	private static final int SOFT_CACHE_SIZE = 15;
	// 硬引用缓存
	private static LruCache<String, String> mLruCache;
	// 软引用缓存
	private static LinkedHashMap<String, SoftReference<String>> mSoftCache;

	@SuppressLint("NewApi")
	public MemoryCache(Context context) {
		int memClass = PreferenceUtils.getPrefInt(context, PreferenceConstants.mem, 50);
		// 缓存大小为 memClass 兆的四分之一
		int cacheSize = 1024 * 1024 * memClass / 4;
		mLruCache = new LruCache<String, String>(cacheSize) {
			
			// 测量每个对象的大小(以字符数计)
			@Override
			protected int sizeOf(String key, String value) {
				if (value != null)
					return value.length();
				else
					return 0;
			}

			@Override
			protected void entryRemoved(boolean evicted, String key, String oldValue, String newValue) {
				if (oldValue != null) {
					// 硬引用的对象被逐出后，加入软引用缓存
					// Every change of mLruCache runs under its lock, so the soft map is only touched
					// under that lock too.
					mSoftCache.put(key, new SoftReference<String>(oldValue));
				}
			}

		};
		// Access order true plus the size check drops the least recently read reference once a
		// 16th entry is added.
		mSoftCache = new LinkedHashMap<String, SoftReference<String>>(SOFT_CACHE_SIZE, 0.75f, true) {
			
			private static final long serialVersionUID = 6040103833179403725L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, SoftReference<String>> eldest) {
				if (size() > SOFT_CACHE_SIZE) {
					return true;
				}
				return false;
			}
		};
	}

	@SuppressLint("NewApi")
	public String getStringFromCache(String key) {
		String value = null;
		synchronized (mLruCache) {
			value = mLruCache.get(key);
			if (value != null) {
				// 重新放入，更新使用顺序
				mLruCache.remove(key);
				mLruCache.put(key, value);
				return value;
			}
		}
		synchronized (mLruCache) {
			SoftReference<String> reference = mSoftCache.get(key);
			if (reference != null) {
				value = reference.get();
				if (value != null) {
					// 移回硬引用缓存
					mLruCache.put(key, value);
					mSoftCache.remove(key);
					return value;
				} else {
					// A reference already cleared by the collector is dropped so the map does not
					// keep dead keys.
					mSoftCache.remove(key);
				}
			}
		}
		return null;
	}

	@SuppressLint("NewApi")
	public void addToCache(String key, String value) {
		// Null values are skipped because LruCache refuses null keys and values.
		if (value != null) {
			synchronized (mLruCache) {
				mLruCache.put(key, value);
			}
		}
	}

	public void clearCache() {
		synchronized (mLruCache) {
			// Only the soft map is emptied; strong entries stay until evicted.
			mSoftCache.clear();
		}
	}

}
