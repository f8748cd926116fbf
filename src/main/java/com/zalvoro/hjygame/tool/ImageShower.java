/*
 * Configures and uses the process-wide Universal Image Loader singleton. One initLoaderPic
 * overload has to run before displayImage, which hands the URL and view to that singleton and so
 * uses whatever display options the chosen overload set. The one-argument overload sizes the
 * memory cache from the heap; the two-argument one adds placeholder images and fixed, smaller
 * caches.
 */
package com.zalvoro.hjygame.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.zalvoro.hjygame.R;

import java.io.File;

public class ImageShower {
    public static void displayImage(Context mContext, ImageView imageView, String imageUrl,
                                    int drawableId, int maxImageWidthForMemoryCache, int maxImageHeightForMemoryCache) {
        ImageLoader.getInstance().displayImage(imageUrl,imageView);
    }
    //给定磁盘缓存大小100M，内存使用MAX/5
    public static void initLoaderPic(Context context)
    {
        //使用imageloade的默认图片
        File cacheDir= StorageUtils.getCacheDirectory(context);
        // RGB_565 uses 2 bytes per pixel instead of 4, and IN_SAMPLE_INT decodes images at an
        // integer downsampling factor.
        DisplayImageOptions mImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
        // Example: a 256 MB heap gives about 51 MB of memory cache. LIFO loads the most recently
        // requested images first, and only one size per URI is kept in memory.
        ImageLoaderConfiguration mConfiguration = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheSize((int) Runtime.getRuntime().maxMemory() / 5)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(mImageOptions)
                .diskCache(new UnlimitedDiscCache(cacheDir))
                .diskCacheSize(1024 * 1024 * 100)
                .diskCacheFileCount(200)
                .build();
        // Universal Image Loader keeps the first configuration it receives; a second init call
        // logs a warning rather than replacing it.
        ImageLoader.getInstance().init(mConfiguration);
    }
    public static void initLoaderPic(Context context,int drawableId)
    {
        File cacheDir= StorageUtils.getCacheDirectory(context);
        // drawableId shows while loading; an empty URI or a failed load shows img_loading_rotate.
        DisplayImageOptions mImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(drawableId) // resource or drawable
                .showImageForEmptyUri(R.drawable.img_loading_rotate) // resource or drawable
                .showImageOnFail(R.drawable.img_loading_rotate) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
        // Fixed 4 MB memory cache and a 50 MB, 100-file disk cache, half of the other overload's
        // disk limits.
        ImageLoaderConfiguration mConfiguration = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheSize(1024*1024*4)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(mImageOptions)
                .diskCache(new UnlimitedDiscCache(cacheDir))
                .diskCacheSize(1024 * 1024 * 50)
                .diskCacheFileCount(100)
                .build();
        ImageLoader.getInstance().init(mConfiguration);
    }
}
