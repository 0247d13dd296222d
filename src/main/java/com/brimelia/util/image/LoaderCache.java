package com.brimelia.util.image;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class LoaderCache
{

	/**
	 *  For connection, set the timeout in milliseconds until a connection is established. The default value is zero, that means the timeout is not used
	 */
	public static final int							HTTP_TIMEOUT		= 15000;

	/**
	 * Read timeout in milliseconds.
	 */
	public static final int							READ_TIMEOUT		= 25000;

	private static final String						LOG_TAG				= LoaderCache.class.getSimpleName();

	private static ImageLoader						mLoaderImage		= null;

	public static Bitmap							mBitmapEmpty		= null;

	/**
	 * Called on listener on display image
	 */
	public interface ImageListener
	{

		/**
		 * @param imageView ImageView which image should be attached to
		 * @param bitmap Bitmap which will be attached to ImageView
		 */
		void onImageDisplay(ImageView imageView, Bitmap bitmap);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public LoaderCache(Context context)
	{
		// The loader and the empty bitmap are static, so every construction replaces the shared
		// loader while the empty bitmap is created only once.
		mLoaderImage = ImageLoader.getInstance();
		// Get directory for caching webt images
		File cacheDir = StorageUtils.getCacheDirectory(context);
		// Create configuration for ImageLoader (all options are optional)
		DisplayImageOptions loaderOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).defaultDisplayImageOptions(loaderOptions).threadPoolSize(5)
				.threadPriority(2).denyCacheImageMultipleSizesInMemory().memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir)).build();

		// Initialize ImageLoader with configuration. Do it once.
		mLoaderImage.init(config);
		createEmptyBitmap();
	}

	/**
	 * Clear memory/disk cache
	 */
	public void clearAll()
	{
		if (mLoaderImage != null)
		{
			mLoaderImage.clearMemoryCache();
			mLoaderImage.clearDiscCache();
			// After this call the other instance methods must not be used until a new LoaderCache
			// is constructed.
			mLoaderImage = null;
		}
		mBitmapEmpty = null;
	}

	/**
	 * Create an empty bitmap, stored in the memory cache in place of missing bitmaps
	 */
	private void createEmptyBitmap()
	{
		if (mBitmapEmpty == null)
		{
			int width = 10;
			int height = 10;
			int[] colors = new int[width * height];
			for (int c = 0; c < colors.length; c++)
			{
				// transparent white
				colors[c] = 0x00FFFFFF;
			}
			mBitmapEmpty = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
		}
	}

	public ImageLoader getLoaderImage()
	{
		return mLoaderImage;
	}

	/**
	 * Remove the image of the given url from memory and disk cache
	 * 
	 * @param url
	 */
	public void forceDelete(String url)
	{
		String cacheKey = getCacheKey(url);
		MemoryCacheAware<String, Bitmap> memCache = mLoaderImage.getMemoryCache();
		// Memory entry goes first, then the disk file, so neither layer serves the image
		// afterwards.
		memCache.remove(cacheKey);

		// Disk
		DiscCacheAware fileCache = mLoaderImage.getDiscCache();
		File imageFile = fileCache.get(cacheKey);
		if (imageFile.exists())
		{
			imageFile.delete();
		}
	}

	/**
	 * Return a bitmap stored from a location in cache, null if not found for a url
	 * 
	 * @param url
	 *            the URL of the bitmap inquired
	 * @return the Bitmap if it is in cache
	 */
	public Bitmap getBitmap(String url)
	{

		String cacheKey = getCacheKey(url);
		MemoryCacheAware<String, Bitmap> memCache = mLoaderImage.getMemoryCache();
		// Memory is checked first; a bitmap read from disk is not put back into memory.
		Bitmap bmp = memCache.get(cacheKey);

		if (bmp == null)
		{
			bmp = getFromDisk(url);
		}
		return bmp;
	}

	/**
	 * @param url
	 * @return the MD5 hex digest of the url, or its hash code if MD5 is unavailable
	 */
	public static String getCacheKey(String url)
	{
		String cacheKey;
		try
		{
			final MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(url.getBytes());
			cacheKey = bytesToHexString(digest.digest());
		}
		catch (NoSuchAlgorithmException e)
		{
			// This key may be negative, such as "-123", and different urls can share it.
			cacheKey = String.valueOf(url.hashCode());
		}
		return cacheKey;
	}

	private static String bytesToHexString(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++)
		{
			// The 0xFF mask stops sign extension, so byte -1 gives "ff" rather than "ffffffff".
			String hex = Integer.toHexString(0xFF & bytes[i]);
			// Pad to two digits so every byte takes two chars: 0x0A gives "0a", and a 16-byte MD5
			// digest always gives 32 chars.
			if (hex.length() == 1)
			{
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
	}

	/**
	 * Store the bitmap in memory cache, the empty bitmap if it is null
	 * 
	 * @param url
	 * @param bitmap
	 */
	public void saveBitmap(String url, Bitmap bitmap)
	{
		String cacheKey = getCacheKey(url);
		MemoryCacheAware<String, Bitmap> memCache = mLoaderImage.getMemoryCache();
		if (bitmap == null)
		{
			Log.i(LOG_TAG, "Remote No bitmap for " + url);
			// Storing the shared empty bitmap means a later getBitmap for this url finds a memory
			// entry and never falls back to disk.
			memCache.put(cacheKey, mBitmapEmpty);
		}
		else
		{
			memCache.put(cacheKey, bitmap);
		}
	}

	/**
	 * @param url
	 * @return the bitmap from disk cache, null if not found or not decodable
	 */
	public Bitmap getFromDisk(String url)
	{
		String cacheKey = getCacheKey(url);
		DiscCacheAware fileCache = mLoaderImage.getDiscCache();
		File imageFile = fileCache.get(cacheKey);
		Bitmap bitmap = null;
		if (imageFile != null && imageFile.exists())
		{
			try
			{
				// An out-of-memory error while decoding leaves the result null, as if the file
				// were missing.
				bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
			}
			catch (OutOfMemoryError e)
			{
			}
		}
		return bitmap;

	}

	/**
	 * Store the bitmap as PNG in disk cache
	 * 
	 * @param url
	 * @param bitmap
	 */
	public void saveBitmapToDisk(String url, Bitmap bitmap)
	{
		if (bitmap != null)
		{
			String cacheKey = getCacheKey(url);
			DiscCacheAware fileCache = mLoaderImage.getDiscCache();
			File imageFile = fileCache.get(cacheKey);
			try
			{
				if (!imageFile.exists())
				{
					imageFile.createNewFile();
				}
				FileOutputStream out = new FileOutputStream(imageFile);
				try
				{
					// The quality value does not change PNG output, which is lossless.
					if (bitmap.compress(Bitmap.CompressFormat.PNG, 90, out))
					{
						// The file is registered only after compress succeeds.
						fileCache.put(cacheKey, imageFile);
					}
				}
				finally
				{
					// Closed even when compress throws, so the file handle is not left open.
					out.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Load the bitmap on a background thread and broadcast the given action when done
	 * 
	 * @param context
	 * @param url
	 * @param action
	 */
	public void getBitmapRemoteViews(Context context, String url, String action)
	{
		if (url != null && action != null)
		{
			// Each call starts a separate thread; null url or action does nothing.
			Thread fetchInBackground = new Thread(new LoadRemoteImageTask(context, url, action));
			fetchInBackground.start();
		}
	}

	/**
	 * Download a bitmap from the url
	 * 
	 * @param url
	 * @return the bitmap, null on failure
	 */
	public Bitmap getBitmapFromUrl(String url)
	{
		Bitmap bmp = null;
		try
		{
			bmp = downloadImage(url);
		}
		catch (OutOfMemoryError e)
		{
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * Download and decode an image from the supplied URL over HTTP.
	 * 
	 * @param urlString
	 * @return the decoded bitmap
	 * @throws IOException if the download fails or the image could not be decoded
	 * @throws OutOfMemoryError 
	 */
	protected Bitmap downloadImage(String urlString) throws IOException, OutOfMemoryError
	{
		HttpURLConnection urlConnection = null;
		FlushedInputStream in = null;
		Bitmap bitmap;
		try
		{
			// Must run before the connection is opened for the property to apply to it.
			disableConnectionReuseIfNecessary();

			URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(HTTP_TIMEOUT);
			urlConnection.setReadTimeout(READ_TIMEOUT);

			in = new FlushedInputStream(urlConnection.getInputStream());
			bitmap = BitmapFactory.decodeStream(in);

			if (bitmap == null)
			{
				// Turning a failed decode into an IOException means callers never receive a null
				// bitmap from here.
				throw new IOException("Image could not be decoded");
			}

		}
		finally
		{
			if (urlConnection != null)
			{
				urlConnection.disconnect();
			}
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (final IOException e){
					//Ignore
				}
			}
		}
		return bitmap;
	}

	/**
	 * The HTTP connection reuse which was buggy pre-froyo
	 */
	public static void disableConnectionReuseIfNecessary()
	{
		// HTTP connection reuse which was buggy pre-froyo
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
		{
			System.setProperty("http.keepAlive", "false");
		}
	}

	/**
	 * An InputStream that skips the exact number of bytes provided, unless it reaches EOF.
	 */
	static class FlushedInputStream extends FilterInputStream
	{
		public FlushedInputStream(InputStream inputStream)
		{
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException
		{
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n)
			{
				// Some streams return 0 from skip before the end of data; reading one byte tells a
				// stall apart from EOF, so the loop never spins forever and stops short only at
				// EOF.
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L)
				{
					int octet = read();
					if (octet < 0)
					{
						break; // we reached EOF
					}
					else
					{
						bytesSkipped = 1; // we read one byte
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

	/**
	 * Loads the image from disk or network, stores it on disk and broadcasts the action when done
	 */
	protected class LoadRemoteImageTask implements Runnable
	{

		private Context				context;

		private String				imageUrl;

		private String				action;

		/**
		 * @param cont
		 * @param url
		 * @param action
		 */
		public LoadRemoteImageTask(Context cont, String url, String action)
		{
			context = cont;
			imageUrl = url;
			this.action = action;
		}

		@Override
		public void run()
		{
			Bitmap bitmap = null;
			try
			{
				bitmap = getFromDisk(imageUrl);
				if (bitmap == null)
				{
					bitmap = downloadImage(imageUrl);
					// Reached only with a non-null bitmap, since downloadImage throws instead of
					// returning null.
					saveBitmapToDisk(imageUrl, bitmap);
				}
			}
			catch (IOException e)
			{

			}
			catch (OutOfMemoryError e)
			{

			}
			finally
			{
				// Called in finally so the broadcast goes out even when loading fails; the intent
				// carries no bitmap, so receivers must read the result back from the cache.
				finish(bitmap);
			}

		}

		private void finish(Bitmap bitmap)
		{
			Intent intent = new Intent();
			intent.setAction(action);
			context.sendBroadcast(intent);
		}
	}

}
