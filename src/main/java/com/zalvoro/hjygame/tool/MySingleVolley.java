/*
 * Builds one RequestQueue and one ImageLoader with an in-memory cache on the first getInstance and
 * returns the same pair afterwards; getInstance is synchronized so two threads cannot build two.
 */
package com.zalvoro.hjygame.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue and image loader for the whole app, built on the application context.
 */
public class MySingleVolley {
    private static MySingleVolley mInstance;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    private MySingleVolley(Context context) {
        // The application context is used instead of the caller's, so the queue held through a
        // static field does not keep an activity alive.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            //内存中最多保留20张图片
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url) {
                // A miss returns null, which makes the loader fetch the image and then store it
                // through putBitmap.
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static synchronized MySingleVolley getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MySingleVolley(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
