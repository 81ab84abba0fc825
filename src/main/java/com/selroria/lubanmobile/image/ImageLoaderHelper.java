/*
 * Shows images identified by uuid through the Universal Image Loader singleton, backed by a disk
 * cache whose file names are lower-cased uuids. init must run first: it configures the loader, the
 * disk cache and the fetcher, and findCachedFile, displayImage and the dispatcher all depend on
 * it. displayImage checks the disk cache, otherwise asks the fetcher on a background thread for
 * download URLs and shows the first source on the main thread. Before a URL reaches the loader,
 * cacheUuid records its uuid, and CacheFileNameGenerator reads that record so the download is
 * stored under the name findCachedFile later looks for.
 */
package com.selroria.lubanmobile.image;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.lubanmobile.util.Md5Utils;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * 图片加载与缓存的辅助类
 */
public class ImageLoaderHelper {
	/**
	 * Accepted cache file names: 1 to 64 characters of lowercase letters, digits, '_' or '-'. For
	 * example 'abc-123' passes, while 'my photo' fails on the space and falls back to a hashed
	 * name.
	 */
	static private final Pattern namePattern = Pattern.compile("[a-z0-9_-]{1,64}");
	/**
	 * Eager singleton; the constructor is protected, so callers go through getInstance.
	 */
	static private ImageLoaderHelper instance = new ImageLoaderHelper();

	public static ImageLoaderHelper getInstance() {
		return instance;
	}

	/**
	 * 包含下载信息和类型信息的图片源
	 */
	public static class ImageSource extends FileMetaInfo implements Serializable {
		/** 本地图片路径 */
		public String localPath;
		
		public ImageSource() {}
		
		/**
		 * A source read from a local file; display prefers localPath over any download URL.
		 */
		public ImageSource(String path) {
			localPath = path;
		}
		
		/**
		 * Copies the meta field references; localPath stays null, so display uses the first
		 * download URL.
		 */
		public ImageSource(FileMetaInfo fmi) {
			downloadUrls = fmi.downloadUrls;
			fileMD5 = fmi.fileMD5;
			fileSize = fmi.fileSize;
			fileName = fmi.fileName;
			fileUUID = fmi.fileUUID;
			fileType = fmi.fileType;
		}
	}

	/**
	 * 图片服务下载器api适配
	 */
	public interface ImageFetcher {
		/**
		 * 批量下载图片信息
		 * @param uuids 要下载的图片uuid集合
		 * @param fileType 图片类型
		 * @return 从服务器端拉取的FileMetaInfo列表
		 */
		FetchResult fetch(List<String> uuids, Integer fileType);

		/** 批量下载图片信息的结果 */
		class FetchResult extends RestInvoker.RestStatus {
			/** 拉取回来的FileMetaInfo列表 */
			public List<FileMetaInfo> files;
		}
	}
	
	/**
	 * Reconfigures only when cacheDir differs from the stored one, which includes the first call
	 * since the stored value starts null; a repeat call with the same directory changes nothing,
	 * not even the fetcher. cacheDir must not be null, as equals is called on it.
	 */
	public void init(String cacheDir, ImageFetcher imageFetcher) {
		boolean needInit = false;
		if (!cacheDir.equals(this.cacheDir)) {
			needInit = true;
		}
		// When switching away from an earlier directory, the running loader is destroyed before it
		// is initialized again.
		if (this.cacheDir != null && !cacheDir.equals(this.cacheDir)) {
			ImageLoader.getInstance().destroy();
			needInit = true;
		}
		if (needInit) {
			try {
				dispatcher = new ListenerDispatcher();
				// The loader uses this dispatcher for display calls that pass no listener of their
				// own, and it fans those events out to listeners added through addListener.
				ImageLoader.getInstance().setDefaultLoadingListener(dispatcher);
				// Disk cache in cacheDir with no reserve directory, uuid-based file names and a
				// size cap of 50 × 1024 × 1024 = 52,428,800 bytes.
				LruDiskCache lruDiskCache = new LruDiskCache(new File(cacheDir),
						null, new CacheFileNameGenerator(),
						50 * 1024 * 1024, 0);
				ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
						AppContext.getContext()).diskCache(lruDiskCache).writeDebugLogs()
						.build();
				ImageLoader.getInstance().init(config);
				// Stored only after the loader is set up; if a step throws, the error is logged
				// and the old directory and fetcher stay.
				this.cacheDir = cacheDir;
				this.fetcher = imageFetcher;
			} catch (Exception e) {
				Logger.log("ImageLoaderHelper", Logger.getStackTraceString(e));
			}
		}
	}

	/**
	 * 获取图片对应的ImageSource，优先使用本地缓存，其余通过fetcher获取
	 * @param uuids 图片的uuid列表
	 * @param type 图片类型
	 * @param status 错误信息
	 * @return 对应的ImageSource列表
	 */
	public List<ImageSource> fetchSources(List<String> uuids, Integer type,
			RestInvoker.RestStatus status) {
		// Stays null when uuids is null or empty; otherwise a list is returned, possibly empty.
		List<ImageSource> sources = null;

		boolean bNeedFetch = (uuids != null) && !uuids.isEmpty();
		if (bNeedFetch) {
			Map<String, String> byCache = findCachedFiles(uuids); // uuid -> localPath，本地缓存
			List<String> toFetch = new ArrayList<String>(); // 需要从服务器上下载
			toFetch.addAll(uuids);
			// Example: uuids [a, b, c] with only a on disk leaves [b, c] to fetch.
			for (String v : byCache.keySet()) {
				toFetch.remove(v);
			}

			List<FileMetaInfo> byNet = null; // 服务器下载的
			// With no fetcher, or when every uuid is already cached, only disk-cached sources are
			// returned.
			if (fetcher != null && !toFetch.isEmpty()) {
				ImageFetcher.FetchResult result = fetcher.fetch(toFetch, type);
				if (result.isSucc) {
					byNet = result.files;
				} else if (status != null) {
					status.fill(result);
				}
			}

			// Cached entries come first, in HashMap order rather than the order of uuids, and
			// carry only localPath, not their uuid.
			sources = new ArrayList<ImageSource>();
			// 合并本地图片与下载好的图片
			for (String localPath : byCache.values()) {
				sources.add(new ImageSource(localPath)); //加入有缓存的
			}
			if (byNet != null) { 
				for (FileMetaInfo fmi : byNet) { //加入下载到的
					// Fetched entries with no download URL are dropped, so the list can be shorter
					// than uuids; continuing the example, if c comes back without URLs the result
					// is [local a, remote b].
					if (fmi.downloadUrls != null && !fmi.downloadUrls.isEmpty()) {
						sources.add(new ImageSource(fmi));
					}
				}
			}
		}

		return sources;
	}

	/**
	 * url is looked up as a uuid in the disk cache; a hit is displayed at once, a miss is fetched
	 * on a new thread. options must not be null, and init must have run, since the disk cache and
	 * the dispatcher come from it.
	 */
	public void displayImage(final String url, final ImageView view, final DisplayImageOptions options) {
		if (findCachedFile(url) != null) {
			display(buildSource(url, null), view, options);
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<String> uuids = new ArrayList<String>();
					uuids.add(url);
					// The fetch runs on this new thread, and its result is posted to the main
					// handler, where the view is touched; type 1 is passed as is.
					final List<ImageSource> sources = fetchSources(uuids, 1, null);
					AppContext.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							if (sources == null || sources.isEmpty()) {
								if (options.shouldShowImageOnFail()) {
									view.setImageDrawable(options.getImageOnFail(
											AppContext.getContext().getResources()));
								}
								// Finding no source, including after a failed fetch, is reported
								// to the registered listeners as NETWORK_DENIED carrying an
								// ImageLoadException.
								dispatcher.onLoadingFailed(url, view, new FailReason(FailReason.FailType.NETWORK_DENIED, new ImageLoadException()));
							} else {
								// Only the first source is shown.
								display(sources.get(0), view, options, null);
							}
						}
					});
				}
			}).start();
			// Set on the calling thread after the fetch thread starts; when called from the main
			// thread this comes before the posted result, which runs in a later main-thread
			// message.
			if (options.shouldShowImageOnLoading()) {
				view.setImageDrawable(options.getImageOnLoading(
						AppContext.getContext().getResources()));
			}
		}
	}

	/**
	 * Same flow as the overload above, but listener also hears the events. When listener is
	 * non-null the loader uses it instead of the dispatcher, so registered listeners only hear
	 * about a failed lookup, not loader events.
	 */
	public void displayImage(final String url, final ImageView view, final DisplayImageOptions options,
							 final ImageLoadingListener listener) {
		if (findCachedFile(url) != null) {
			display(buildSource(url, null), view, options, listener);
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<String> uuids = new ArrayList<String>();
					uuids.add(url);
					final List<ImageSource> sources = fetchSources(uuids, 1, null);
					AppContext.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							if (sources == null || sources.isEmpty()) {
								if (options.shouldShowImageOnFail()) {
									view.setImageDrawable(options.getImageOnFail(
											AppContext.getContext().getResources()));
								}
								dispatcher.onLoadingFailed(url, view, new FailReason(FailReason.FailType.NETWORK_DENIED, new ImageLoadException()));
								if (listener != null) {
									listener.onLoadingFailed(url, view, new FailReason(FailReason.FailType.NETWORK_DENIED, new ImageLoadException()));
								}
							} else {
								display(sources.get(0), view, options, listener);
							}
						}
					});
				}
			}).start();
			if (options.shouldShowImageOnLoading()) {
				view.setImageDrawable(options.getImageOnLoading(
						AppContext.getContext().getResources()));
			}
		}
	}

	public void display(ImageSource imgSrc, ImageView view, DisplayImageOptions options) {
		display(imgSrc, view, options, null);
	}

	/**
	 * Picks the source in this order: a non-empty localPath, shown as a file URI; else the first
	 * download URL; else a centered default image. The scale type becomes CENTER even when no
	 * default resource was set.
	 */
	public void display(ImageSource imgSrc, ImageView view, DisplayImageOptions options,
			ImageLoadingListener listener) {
		if (imgSrc != null && imgSrc.localPath != null
				&& !imgSrc.localPath.isEmpty()) {
			// The file scheme lets CacheFileNameGenerator reuse the file's base name as its cache
			// name.
			String url = ImageDownloader.Scheme.FILE.wrap(imgSrc.localPath);
			ImageLoader.getInstance().displayImage(url, view, options, listener);

		} else if (imgSrc != null && imgSrc.downloadUrls != null
				&& !imgSrc.downloadUrls.isEmpty()) {
			String url = imgSrc.downloadUrls.get(0);
			// Records url to uuid before loading, so CacheFileNameGenerator names the downloaded
			// file after the uuid, which is where findCachedFile looks next time.
			cacheUuid(url, imgSrc.fileUUID);
			ImageLoader.getInstance().displayImage(url, view, options, listener);

		} else {
			view.setScaleType(ImageView.ScaleType.CENTER);
			if (defaultImageRes != -1) {
				view.setImageResource(defaultImageRes);
			}
		}
	}

	/**
	 * Returns a local source if uuid is on disk, else a remote source with httpReq as its only
	 * URL, else null. Example: an uncached uuid with a non-null httpReq gives downloadUrls
	 * [httpReq] with that uuid, so display caches the download under it.
	 */
	public ImageSource buildSource(String uuid, String httpReq) {
		ImageSource imgSrc = null;
		String localPath = null;
		if (uuid != null) {
			localPath = findCachedFile(uuid);
		}
		if (localPath != null) {
			imgSrc = new ImageSource();
			imgSrc.localPath = localPath;
			imgSrc.fileUUID = uuid;
		} else if (httpReq != null) {
			imgSrc = new ImageSource();
			imgSrc.downloadUrls = new ArrayList<String>();
			imgSrc.downloadUrls.add(httpReq);
			imgSrc.fileUUID = uuid;
		}
		return imgSrc;
	}

	/**
	 * Builds the cache directory path plus the lower-cased uuid plus ".0" and returns it only if
	 * that file exists; a null uuid or a missing file gives null. Lower-casing matches the names
	 * cacheUuid and CacheFileNameGenerator produce.
	 */
	public String findCachedFile(String uuid) {
		String localPath = null;
		if (uuid != null) {
			localPath = ImageLoader.getInstance().getDiskCache().getDirectory()
					.getPath()
					+ File.separator + uuid.toLowerCase() + ".0";
			if (!FileUtil.fileExists(localPath)) {
				localPath = null;
			}
		}
		return localPath;
	}

	/**
	 * The contains check keeps the same listener from being added twice.
	 */
	public void addListener(ImageLoadingListener lnr) {
		if (!listeners.contains(lnr)) {
			listeners.add(lnr);
		}
	}

	public void removeListener(ImageLoadingListener lnr) {
		if (listeners.contains(lnr)) {
			listeners.remove(lnr);
		}
	}

	public void setDefaultImageRes(int res) {
		defaultImageRes = res;
	}

	/**
	 * -1 means no placeholder for that state; images are cached in memory only and decoded as
	 * RGB_565, 2 bytes per pixel.
	 */
	public static DisplayImageOptions createOptions(int loadingRes, int failRes) {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		if (loadingRes != -1) {
			builder.showImageOnLoading(loadingRes);
		}
		if (failRes != -1) {
			builder.showImageOnFail(failRes);
		}
		return builder.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	/**
	 * Like createOptions, but it also caches on disk and applies EXIF orientation when decoding.
	 */
	public static DisplayImageOptions createDiskOptions(int loadingRes,
			int failRes) {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		if (loadingRes != -1) {
			builder.showImageOnLoading(loadingRes);
		}
		if (failRes != -1) {
			builder.showImageOnFail(failRes);
		}
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		builder.considerExifParams(true);
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		return builder.build();
	}

	/**
	 * Forwards each loader event to every listener in the singleton's list; the copy-on-write list
	 * lets listeners be added or removed while events are being forwarded.
	 */
	protected static class ListenerDispatcher implements ImageLoadingListener {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			for (ImageLoadingListener lnr : getInstance().listeners) {
				lnr.onLoadingStarted(imageUri, view);
			}
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			for (ImageLoadingListener lnr : getInstance().listeners) {
				lnr.onLoadingFailed(imageUri, view, failReason);
			}
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			for (ImageLoadingListener lnr : getInstance().listeners) {
				lnr.onLoadingComplete(imageUri, view, loadedImage);
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			for (ImageLoadingListener lnr : getInstance().listeners) {
				lnr.onLoadingCancelled(imageUri, view);
			}
		}
	}

	/**
	 * Chooses the disk cache name for a URI: for file URIs the lower-cased base name if it fits
	 * namePattern; for http(s) the uuid recorded by cacheUuid under the URL's MD5; in every other
	 * case the MD5-based name of the parent class.
	 */
	public static class CacheFileNameGenerator extends Md5FileNameGenerator {
		@Override
		public String generate(String imageUri) {
			String fileName = null;

			Scheme scheme = Scheme.ofUri(imageUri);
			if (scheme == Scheme.FILE) {
				fileName = FileUtil.getFileNameWithoutExtension(FileUtil
						.getFileName(imageUri));
				if (fileName != null) {
					fileName = fileName.toLowerCase();
				}
				if (fileName == null || !namePattern.matcher(fileName).matches()) {
					fileName = null;
				}
			} else if (scheme == Scheme.HTTP || scheme == Scheme.HTTPS) {
				String md5 = Md5Utils.md5(imageUri);
				// A URL that never went through display has no recorded uuid and falls back to the
				// MD5 name, so findCachedFile cannot find it by uuid.
				fileName = getInstance().uuidByUrl.get(md5);
				if (fileName == null || fileName.isEmpty()) {
					fileName = null;
				}
			}
			if (fileName == null || fileName.isEmpty()) {
				fileName = super.generate(imageUri);
			}

			return fileName;
		}
	}

	/**
	 * 图片加载异常，例如下载失败
	 */
	private static class ImageLoadException extends Exception {
	}

	/**
	 * Keyed by the MD5 of a URL, holding its lower-cased uuid; a concurrent map because names may
	 * be generated on the loader's threads while display records new entries.
	 */
	private ConcurrentHashMap<String, String> uuidByUrl = new ConcurrentHashMap<String, String>();
	private CopyOnWriteArrayList<ImageLoadingListener> listeners = new CopyOnWriteArrayList<ImageLoadingListener>();
	/**
	 * -1 means display leaves the view's image unchanged when there is no source.
	 */
	private int defaultImageRes = -1;
	private ImageFetcher fetcher;
	private String cacheDir;
	private ListenerDispatcher dispatcher;
	
	protected ImageLoaderHelper() {
	}

	/**
	 * Ignores a null url or uuid; a later call for the same URL replaces the stored uuid.
	 */
	protected void cacheUuid(String url, String uuid) {
		if (url != null && uuid != null) {
			String md5 = Md5Utils.md5(url);
			uuidByUrl.put(md5, uuid.toLowerCase());
		}
	}
	
	/**
	 * Maps each uuid that has a file on disk to its path; uncached uuids are left out, and null
	 * input gives an empty map.
	 */
	protected Map<String, String> findCachedFiles(List<String> uuids) {
		Map<String, String> cached = new HashMap<String, String>();
		if (uuids != null) {
			for (String uuid : uuids) {
				String localPath = findCachedFile(uuid);
				if (localPath != null) { //本地已缓存
					cached.put(uuid, localPath);
				}
			}
		}
		return cached;
	}
}
