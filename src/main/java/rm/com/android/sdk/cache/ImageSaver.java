package rm.com.android.sdk.cache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.network.Sha1Hasher;
import rm.com.android.sdk.util.ErrorReport;
import rm.com.android.sdk.bid.error.BidException;

/**
 * This class is responsible for saving images and returning path or bitmap. 
 * Images are saved in the following fashion:
 * 
 * 1) Calls out to the external storage of the system, which currently never succeeds
 * 2) If that fails it tries to save to internal memory 
 * 3) If that fails it saves in the cache 
 * 4) If that fails it throws a BidException
 *
 */
public class ImageSaver {

	/**
	 * Held for the object's lifetime and used for files, cache dirs and the content resolver.
	 */
	private Context context;
	private final String saveFailedMessage = "Failed to save downloaded image";
	/**
	 * Set by loadImagePath and loadImage just before a lookup, so concurrent lookups on one
	 * instance can overwrite each other's key.
	 */
	private String cacheSubPath;
	
	private enum StorageLocation {
		EXTERNAL, INTERNAL, CACHE
	}

	public ImageSaver(Context context){
		this.context = context;
	}

	/**
	 * Tries the locations in order and stops at the first success; throws only when every location
	 * fails.
	 */
	public void save(Bitmap bitmap, String url, boolean shouldDeliverSignals)
			throws BidException {

		// saveToExternal always returns false, so files dir is in practice the first real target.
		if (saveToExternal(bitmap, url, context, shouldDeliverSignals)) {
			return;
		}
		if (saveToFiles(bitmap, url, context)) {
			return;
		}
		if (saveToCache(bitmap, url, context)) {
			return;
		}

		throw new BidException(saveFailedMessage);

	}

	private boolean saveToExternal(Bitmap bitmap, String url, Context context,
			boolean shouldDeliverSignals) {
		// Saving to external storage is disabled
		Environment.getExternalStorageDirectory();
		// Returning false makes save fall through to internal storage.
		return false;
	}

	private boolean saveToFiles(Bitmap bitmap, String url, Context context) {
		return saveToDir(context.getFilesDir(), url, bitmap, context);
	}

	/**
	 * Tries to save image to the cache.
	 * 
	 * @param bitmap
	 *            the image
	 * @param url
	 *            the name of the image, used to create name
	 * @return true if save succesfull, false otherwise
	 */
	private boolean saveToCache(Bitmap bitmap, String url, Context context) {
		return saveToDir(context.getCacheDir(), url, bitmap, context);
	}

	/**
	 * Tries to save image to given directory.
	 * 
	 * @param file
	 *            the directory
	 * @param url
	 *            the image name
	 * @param bitmap
	 *            image to save
	 * @param context
	 *            a context
	 * @return true if save successful, false else
	 */
	private boolean saveToDir(File file, String url, Bitmap bitmap,
			Context context) {
		return saveToDirAndScan(file, url, bitmap, context, false);
	}

	/**
	 * Writes the bitmap as a PNG under <dir>/ads, named by the SHA-1 of the full url, so the same
	 * url always maps to the same file and a later save overwrites it.
	 */
	private boolean saveToDirAndScan(File file, String url, Bitmap bitmap,
			Context context, boolean shouldScan) {
		// The last path segment only feeds the MediaStore title; the stored file name is always
		// the hash.
		String filename = "default.png";
		int index = url.lastIndexOf("/");
		if(index!=-1){
			// A url ending in "/" gives an empty filename here.
			filename = url.substring(index+1);
		}
		
		String name = Sha1Hasher.sha1(url);
		File imageFile = new File(file + "/" + "ads");
		// Only the last level is created; if the base dir is missing mkdir fails and the stream
		// open below reports it.
		ensureDir(imageFile);
		imageFile = new File(imageFile.getAbsolutePath(), name);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(imageFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			new ErrorReport.ErrorReportBuilder(new Exception()).setAdUnit(Rm.AdUnit.BANNER).setUrl(name).setLocation("save1").build().sendInBackground();

			return false;
		}

		// Quality 100 is ignored for PNG, which is lossless.
		if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
			new ErrorReport.ErrorReportBuilder(new Exception()).setAdUnit(Rm.AdUnit.BANNER).setUrl(name).setLocation("compressed").build().sendInBackground();
			try { out.close(); } catch (IOException ignored) { }

			return false;
		}

		try {
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			new ErrorReport.ErrorReportBuilder(e).setAdUnit(Rm.AdUnit.BANNER).setUrl(name).setLocation("save2").build().sendInBackground();
			try { out.close(); } catch (IOException ignored) { }

			return false;
		}

		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			new ErrorReport.ErrorReportBuilder(e).setAdUnit(Rm.AdUnit.BANNER).setUrl(name).setLocation("save3").build().sendInBackground();

			return false;
		}
		// Only external saves would scan, and this class never passes true.
		if (shouldScan) {
			registerInMediaStore(imageFile, filename);
		}
		return true;
	}

	/**
	 * The bucket id is the hashCode of the lowercased parent path, so all images in one ads dir
	 * share a bucket.
	 */
	private void registerInMediaStore(File imageFile, String name) {
		// Describe the saved image in a ContentValues map.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, name);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.DATE_ADDED, new Date().getTime());
		values.put(MediaStore.Images.Media.DATE_TAKEN, new Date().getTime());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		values.put(MediaStore.Images.ImageColumns.DATA, imageFile.toString());
		values.put(MediaStore.Images.Media.SIZE, imageFile.length());

		File parent = imageFile.getParentFile();
		String bucketPath = parent.toString().toLowerCase();
		String bucketName = parent.getName().toLowerCase();

		values.put(MediaStore.Images.ImageColumns.BUCKET_ID,
				bucketPath.hashCode());
		values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, bucketName);
		// insert into MediaStore
		ContentResolver cr = context.getContentResolver();

		cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

	}

	/**
	 * A plain file with the same name makes mkdir fail and the save then fails at the stream open.
	 */
	private void ensureDir(File file) {
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();
		}
	}

	/**
	 * Tries to locate saved image for given url and return its path.
	 * 
	 * @param url
	 *            the url of the image
	 * @return The absolute path of the saved image or null if not found
	 */
	public String loadImagePath(String url) {
		// Hashing must match saveToDirAndScan so the lookup finds the same file name.
		String name = Sha1Hasher.sha1(url);

		// Leading "/" because resolveFile concatenates it straight onto the dir path.
		cacheSubPath = "/" + name;

		return findImagePath();
	}

	public Bitmap loadImage(String url) {
		String name = Sha1Hasher.sha1(url);

		cacheSubPath = "/" + name;

		return findImage();
	}

	private String findImagePath() {
		String path = null;
		// Order follows the enum: EXTERNAL, INTERNAL, CACHE; the first hit wins.
		for (StorageLocation l : StorageLocation.values()) {
			path = findPathIn(l);
			if (path != null) {
				break;
			}
		}
		return path;
	}

	private Bitmap findImage() {
		Bitmap image = null;
		for (StorageLocation l : StorageLocation.values()) {
			image = findBitmapIn(l);
			if (image != null) {
				break;
			}
		}
		return image;
	}

	private String findPathIn(StorageLocation location) {
		String path = null;
		switch (location) {
		case INTERNAL:
			path = internalPath();
			break;
		case CACHE:
			path = cachePath();
			break;
		// EXTERNAL yields no path, so paths come only from internal or cache storage.
		default:
			break;
		}
		return path;
	}

	private Bitmap findBitmapIn(StorageLocation location) {
		Bitmap bitmap = null;
		switch (location) {
		case INTERNAL:
			bitmap = internalBitmap();
			break;
		case CACHE:
			bitmap = cacheBitmap();
			break;
		// Unlike paths, bitmaps are still looked up on external storage.
		case EXTERNAL:
			bitmap = externalBitmap();
			break;
		default:
			break;
		}
		return bitmap;
	}

	private Bitmap externalBitmap() {
		// Note: Need read_external_storage permission
		String adsDir = adsDir(Environment.getExternalStorageDirectory()
				.toString());
		File image = resolveFile(adsDir, cacheSubPath);

		return decodeBitmap(image);
	}

	private String internalPath() {
		String adsDir = adsDir(context.getFilesDir().toString());
		File image = resolveFile(adsDir, cacheSubPath);

		return absolutePathOrNull(image);
	}

	private String cachePath() {
		String adsDir = adsDir(context.getCacheDir().toString());
		File image = resolveFile(adsDir, cacheSubPath);

		return absolutePathOrNull(image);
	}

	private Bitmap internalBitmap() {
		String adsDir = adsDir(context.getFilesDir().toString());
		File image = resolveFile(adsDir, cacheSubPath);

		return decodeBitmap(image);
	}

	private Bitmap cacheBitmap() {
		String adsDir = adsDir(context.getCacheDir().toString());
		File image = resolveFile(adsDir, cacheSubPath);

		return decodeBitmap(image);
	}

	private String adsDir(String path) {
		return new File(path + "/" + "ads").toString();
	}

	private File resolveFile(String adsDir, String cacheSubPath) {
		File dir = new File(adsDir);

		// A missing ads dir means nothing was saved there, so the location is skipped.
		if (!dir.exists())
			return null;

		return new File(dir.getPath() + cacheSubPath);
	}

	/**
	 * Returns null when the file is missing or unreadable, since decodeFile returns null rather
	 * than throwing.
	 */
	private Bitmap decodeBitmap(File f) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();

		if (f == null)
			return null;

		String path = f.getAbsolutePath();
		if (path == null)
			return null;

		// On OutOfMemoryError retries at 1/4 then 1/8 of each dimension; a 4000x3000 image decodes
		// as 1000x750 then 500x375. If all three fail, null is returned after a report.
		try {
			bitmap = BitmapFactory.decodeFile(path);
		} catch (OutOfMemoryError e) {
			try {
				options.inSampleSize = 4;
				bitmap = BitmapFactory.decodeFile(path, options);
			} catch (OutOfMemoryError e2) {
				try {
					options.inSampleSize = 8;
					bitmap = BitmapFactory.decodeFile(path, options);
				} catch (OutOfMemoryError e3) {
					new ErrorReport.ErrorReportBuilder(e3).setUrl(path).setLocation("getBitmapFromFile").build().sendInBackground();
				}
			}
		}

		return bitmap;
	}

	/**
	 * Only existing files give a path, so a missing file in one location lets the search go on.
	 */
	private String absolutePathOrNull(File image) {
		String path = null;
		
		if (image != null && image.exists()) {
			path = image.getAbsolutePath();
		}

		return path;
	}
}
