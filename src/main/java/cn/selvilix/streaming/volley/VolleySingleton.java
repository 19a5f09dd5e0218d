/*
 * Holds one lazily created request queue and image loader for the whole process. Callers reach it
 * through getInstance, queue requests on it and cancel them by tag.
 */
package cn.selvilix.streaming.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The app's one request queue and image loader, the loader with a small memory cache.
 */
public class VolleySingleton {
	private static final int IMAGE_CACHE_SIZE = 20;

	private static VolleySingleton sInstance;

	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;

	public static synchronized VolleySingleton getInstance(Context context) {
		if (sInstance == null) {
			// The application context is kept, so the singleton never holds on to whichever
			// activity asked for it first.
			sInstance = new VolleySingleton(context.getApplicationContext());
		}
		return sInstance;
	}

	private VolleySingleton(Context context) {
		mRequestQueue = Volley.newRequestQueue(context);
		mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
			// An LruCache built with a plain count and no sizeOf counts entries, so up to 20
			// bitmaps stay cached whatever their byte size.
			private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(IMAGE_CACHE_SIZE);

			@Override
			public Bitmap getBitmap(String url) {
				return mCache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				mCache.put(url, bitmap);
			}
		});
	}

	public <T> void addToRequestQueue(Request<T> request) {
		mRequestQueue.add(request);
	}

	public void cancelByTag(Object tag) {
		mRequestQueue.cancelAll(tag);
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}
}
