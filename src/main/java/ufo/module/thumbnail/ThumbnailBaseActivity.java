/*
 * Reads the thumbnail screen's inputs from the launching intent: the back image, the intent action
 * and the list of files. It also initialises the shared Universal Image Loader instance.
 * Subclasses call readIntent before building their views, because items is filled there and the
 * adapter's ImageLoader depends on the configuration set here. Each call appends to items, so
 * calling it twice would duplicate entries.
 */
package ufo.module.thumbnail;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ufo.module.thumbnail.model.ThumbnailItem;

public class ThumbnailBaseActivity extends AppCompatActivity {
	List<ThumbnailItem> items = new ArrayList<ThumbnailItem>();
	String action;
	int backImageRes;

	protected void readIntent() {
		backImageRes = getIntent().getIntExtra("back_image", 0);
		action = getIntent().getStringExtra("intent_action");
		// Without an intent_action extra, files are opened with ACTION_VIEW.
		if (action == null)
			action = Intent.ACTION_VIEW;
		// The extra must hold a serializable List of File. A missing extra leaves items empty.
		List<File> files = (List<File>) getIntent().getSerializableExtra("files");

		if (files != null) {
			Iterator<File> iterator = files.iterator();
			while (iterator.hasNext()) {
				items.add(new ThumbnailItem(iterator.next()));
			}
		}

		setupImageLoader();
	}

	private void setupImageLoader() {
		Context context = getApplicationContext();
		File cacheDir = StorageUtils.getCacheDirectory(context);

		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		// Thumbnails are cached both in memory and on disk at up to 120x160. Three loader threads
		// take tasks in FIFO order, and a 2 MB LRU memory cache holds decoded images.
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
				.memoryCacheExtraOptions(120, 160)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheExtraOptions(120, 160, null)
				.threadPoolSize(3).tasksProcessingOrder(QueueProcessingType.FIFO)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024)
				.memoryCacheSizePercentage(13)
				.diskCache(new UnlimitedDiskCache(cacheDir))
				.diskCacheSize(50 * 1024 * 1024)
				.diskCacheFileCount(100)
				.diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.imageDownloader(new BaseImageDownloader(context))
				.imageDecoder(new BaseImageDecoder(true))
				.defaultDisplayImageOptions(options)
				.writeDebugLogs()
				.build();
		// ImageLoader is a process-wide singleton, and ThumbnailAdapter obtains the same instance
		// through getInstance.
		ImageLoader.getInstance().init(configuration);
	}

}
