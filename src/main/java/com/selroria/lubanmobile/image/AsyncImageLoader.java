/*
 * Loads bitmaps for ImageViews: each url is decoded at the requested size on a fixed thread pool,
 * rotated by the degree BitmapUtil reads, kept in a memory LRU cache keyed by url and posted to
 * the main thread. Each view is tagged with its task's url, so a result arriving after the view
 * was given another url is dropped. Placeholders come from the task when set, otherwise from the
 * loader; -1 means none.
 */
package com.selroria.lubanmobile.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.LruCache;
import android.widget.ImageView;

import com.selroria.lubanmobile.util.BitmapUtil;
import com.selroria.lubanmobile.util.DeviceUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageLoader {
	private static final String TAG = AsyncImageLoader.class.getSimpleName();

	protected LruCache<String, Bitmap> memoryCache;
	protected ExecutorService executor;
	/**
	 * Bound to the looper of the thread that constructs the loader, so construct it on the main
	 * thread; every result is posted through it.
	 */
	protected Handler mainHandler = new Handler();

	protected int loadingRes = -1;
	protected int failRes = -1;

	public static class ImageTask {
		public String url;
		public ImageView view;
		public int width;
		public int height;
		public int loadingRes = -1;
		public int failRes = -1;

		public ImageTask(String url, ImageView view, int width, int height) {
			this.url = url;
			this.view = view;
			this.width = width;
			this.height = height;
		}
	}

	public interface ImageTaskCallback {
		void onStart(ImageTask task);

		void onResult(ImageTask task, Bitmap bmp);
	}

	public AsyncImageLoader() {
		this.init();
	}

	public void setPlaceholders(int loading, int fail) {
		this.loadingRes = loading;
		this.failRes = fail;
	}

	public void load(String url, ImageView view, int width, int height) {
		ImageTask task = new ImageTask(url, view, width, height);
		this.loadTask(task, null);
	}

	/**
	 * Even a cache hit is delivered through a post, so the view or callback never changes inside
	 * this call.
	 */
	public void loadTask(final ImageTask task, final ImageTaskCallback callback) {
		task.view.setTag(task.url);
		Bitmap bitmap = memoryCache.get(task.url);
		if (bitmap != null) {
			deliver(task, bitmap, callback);
		} else {
			executor.submit(new Runnable() {
				@Override
				public void run() {
					Bitmap bitmap = BitmapUtil.decodeSampledBitmap(task.url, task.width, task.height);
					if (bitmap != null) {
						bitmap = transform(task.url, bitmap);
						memoryCache.put(task.url, bitmap);
					}
					deliver(task, bitmap, callback);
				}
			});
			// The loading placeholder or onStart comes after the job is queued; passing a callback
			// replaces placeholder handling entirely.
			if (callback != null) {
				callback.onStart(task);
			} else {
				int loadingRes = task.loadingRes != -1 ? task.loadingRes : this.loadingRes;
				if (loadingRes != -1) {
					task.view.setImageResource(loadingRes);
				}
			}
		}
	}

	public void deliver(final ImageTask task, final Bitmap bitmap, final ImageTaskCallback callback) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onResult(task, bitmap);
				} else {
					// Checks the tag set in loadTask so a view reused for another url keeps that
					// url's image; the callback path skips this check.
					if (task.view.getTag().equals(task.url)) {
						if (bitmap != null) {
							task.view.setImageBitmap(bitmap);
						} else {
							int failRes = task.failRes != -1 ? task.failRes : AsyncImageLoader.this.failRes;
							if (failRes != -1) {
								task.view.setImageResource(failRes);
							}
						}
					}
				}
			}
		});
	}

	public void init() {
		// One eighth of the heap limit, counted in bytes because sizeOf below returns row bytes
		// times height; a 256 MB limit gives a 32 MB cache.
		int cacheSize = (int) Runtime.getRuntime().maxMemory() / 8;
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return sizeOfBitmap(key, value);
			}

			protected int sizeOfBitmap(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};

		// Half the CPU count when above 2, otherwise 1: 8 cores give 4 threads, 3 cores give 1.
		int poolSize = DeviceUtil.getCpuCount();
		if (poolSize > 2) {
			poolSize /= 2;
		} else {
			poolSize = 1;
		}
		executor = Executors.newFixedThreadPool(poolSize);
	}

	/**
	 * The unrotated bitmap is recycled, so only the rotated copy is cached and returned.
	 */
	private Bitmap transform(String url, Bitmap bitmap) { // 图片后期处理
		int degree = BitmapUtil.readRotationDegree(url);
		if (degree > 0) {
			Bitmap ret = BitmapUtil.rotateBitmap(bitmap, degree);
			bitmap.recycle();
			bitmap = ret;
		}
		return bitmap;
	}
}
