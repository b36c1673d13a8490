/*
 * Configures the process-wide ImageLoader singleton in its constructor. Two helpers then load
 * drawable resources through it: one displays into an ImageView, the other returns a Bitmap on the
 * calling thread. Both rely on the singleton having been initialized, which is done when a
 * SessionManager is constructed.
 */
package app.backup;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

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

import java.io.File;

public class SessionManager {
	public SessionManager(Context context) {
		File cacheDir = StorageUtils.getCacheDirectory(context);

		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
		// Decoded images kept in memory are limited to 480 by 800 pixels.
		config.memoryCacheExtraOptions(480, 800);
		config.diskCacheExtraOptions(480, 800, null);
		config.threadPoolSize(3);
		config.threadPriority(4);
		config.tasksProcessingOrder(QueueProcessingType.FIFO);
		config.denyCacheImageMultipleSizesInMemory();
		// An LRU memory cache holding 2 MiB (1024 * 1024 * 2 = 2,097,152 bytes).
		config.memoryCache(new LruMemoryCache(1024 * 1024 * 2));
		config.memoryCacheSize(1024 * 1024 * 2);
		config.memoryCacheSizePercentage(13);
		// The disk cache lives in the app's cache directory returned by StorageUtils.
		config.diskCache(new UnlimitedDiskCache(cacheDir));
		config.diskCacheSize(50 * 1024 * 1024);
		config.diskCacheFileCount(100);
		// Cached files are named from the hash code of the image URI.
		config.diskCacheFileNameGenerator(new HashCodeFileNameGenerator());
		config.imageDownloader(new BaseImageDownloader(context));
		config.imageDecoder(new BaseImageDecoder(false));
		config.defaultDisplayImageOptions(DisplayImageOptions.createSimple());
		config.writeDebugLogs();
		ImageLoaderConfiguration configuration = config.build();

		ImageLoader.getInstance().init(configuration);
	}
        
        public void displayDrawable(int drawableResource, ImageView drawableImg) {
            String drawableUri = "drawable://" + drawableResource;
            ImageLoader.getInstance().displayImage(drawableUri, drawableImg);
        }
        
        
        public Bitmap loadDrawable(int drawableResource) {
            try {
                String drawableUri = "drawable://" + drawableResource;
                // loadImageSync blocks until the image is decoded; any exception is logged and
                // turned into a null result.
                return ImageLoader.getInstance().loadImageSync(drawableUri);
            } catch (Exception ex) {
                Log.e("loadImage", ex.getMessage());
                return null;
            }
        }
        
}
