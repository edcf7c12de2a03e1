/*
 * Manages each book's files on disk through one shared manager per identifier. Archive downloads
 * are saved as a zip beside the copies, then unpacked into images/ or audio/; the plist and the
 * thumbnails are saved as plain files. Every download moves the caller's progress value toward a
 * target, and scaleAssetImages then rewrites the unpacked images, carrying the progress on to 99.
 * The shelf, detail and home-button covers are decoded lazily and kept in memory until
 * clearBitmapCaches runs or a save replaces them.
 */
package com.evtetec.istorytime.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;

import com.evtetec.istorytime.utils.Settings;

/**
 * The files of one book: its downloads (the images and audio archives, the plist and the
 * thumbnails) and the bitmaps and audio files that the shelf and the reader read from them.
 * A book lives in books/<identifier>/ of the app's files, with full/ and preview/ copies, each
 * holding book.plist, images/ and audio/; the thumbnails sit beside them.
 */
public class BookFileManager {
	private static final String TAG = "EvtetecBookFileManager";
	/**
	 * Keeps one manager per identifier for the life of the process, so every caller shares a
	 * book's cached covers; nothing here ever removes an entry.
	 */
	private static final Map<String, BookFileManager> managers = new HashMap<String, BookFileManager>();

	/**
	 * Receives the progress of a download, in percent of the whole book.
	 */
	public interface DownloadProgressManager {
		/**
		 * The current percent: download and scaleAssetImages start from it, and copy only ever
		 * raises it.
		 */
		int getInstallProgress();
		void setInstallProgress(int progress);
	}

	private final String identifier;
	/**
	 * Each cover is decoded once and kept; null means either not loaded yet or no file on disk.
	 */
	private Bitmap shelfBitmap;
	private Bitmap detailBitmap;
	private Bitmap homeButtonBitmap;

	private BookFileManager(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * Synchronized so two threads asking for the same identifier at once still get the same
	 * instance.
	 */
	public static synchronized BookFileManager getManager(String identifier) {
		BookFileManager mgr = managers.get(identifier);
		if (mgr == null) {
			mgr = new BookFileManager(identifier);
			managers.put(identifier, mgr);
		}
		return mgr;
	}

	/**
	 * Downloads and decodes an image; null when the URL is null or anything fails.
	 */
	public static Bitmap getBitmapFromURL(URL url) {
		if (url == null) {
			return null;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			try {
				return BitmapFactory.decodeStream(conn.getInputStream());
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			Log.v(TAG, "Could not fetch " + url + ": " + e);
			return null;
		}
	}

	private File getRoot() {
		// String.valueOf turns a null identifier into the folder name "null" instead of throwing.
		return new File(new File(Settings.get().getApplicationContext().getFilesDir(), "books"), String.valueOf(identifier));
	}

	private File getCopyDir(boolean isPreview) {
		return new File(getRoot(), isPreview ? "preview" : "full");
	}

	private File getImagesDir(boolean isPreview) {
		return new File(getCopyDir(isPreview), "images");
	}

	public File getBookPlistFile(boolean isPreview) {
		return new File(getCopyDir(isPreview), "book.plist");
	}

	public void downloadAssetsFile(URL url, int progressTarget, DownloadProgressManager progress) throws IOException {
		downloadArchive(url, getImagesDir(false), progressTarget, progress);
	}

	public void downloadAudioFile(URL url, int progressTarget, DownloadProgressManager progress) throws IOException {
		downloadArchive(url, new File(getCopyDir(false), "audio"), progressTarget, progress);
	}

	public void downloadPlistFile(URL url, int progressTarget, DownloadProgressManager progress) throws IOException {
		download(url, getBookPlistFile(false), progressTarget, progress);
	}

	public void downloadPreviewAssetsFile(URL url, int progressTarget, DownloadProgressManager progress) throws IOException {
		downloadArchive(url, getImagesDir(true), progressTarget, progress);
	}

	public void downloadPreviewAudioFile(URL url, int progressTarget, DownloadProgressManager progress) throws IOException {
		downloadArchive(url, new File(getCopyDir(true), "audio"), progressTarget, progress);
	}

	public void downloadPreviewPlistFile(URL url, int progressTarget, DownloadProgressManager progress) throws IOException {
		download(url, getBookPlistFile(true), progressTarget, progress);
	}

	public void downloadThumbnailFile(URL url, String fileName, int progressTarget, DownloadProgressManager progress) throws IOException {
		download(url, new File(getRoot(), fileName), progressTarget, progress);
		clearBitmapCaches();
	}

	private void downloadArchive(URL url, File dir, int progressTarget, DownloadProgressManager progress) throws IOException {
		// Only the directory's last name is used, so full and preview archives of the same kind
		// share one zip path under the root, and one book's archive downloads must run one at a
		// time.
		File zip = new File(getRoot(), dir.getName() + ".zip");
		// A null URL returns early and leaves the existing directory untouched.
		if (!download(url, zip, progressTarget, progress)) {
			return;
		}
		// Old contents go first, so files missing from the new archive do not linger.
		deleteFiles(dir);
		dir.mkdirs();
		ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip));
		try {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				if (!entry.isDirectory()) {
					// Only the last path element of each entry is kept, so every file lands
					// directly in dir and entries with the same name overwrite each other;
					// unpacking does not move the progress (length 0, null listener).
					copy(in, new FileOutputStream(new File(dir, new File(entry.getName()).getName())), 0, 0, 0, null);
				}
			}
		} finally {
			in.close();
			// The zip is removed even when unpacking throws.
			zip.delete();
		}
	}

	/**
	 * Saves the URL's content to the file, moving the progress toward progressTarget as bytes
	 * arrive. A null URL downloads nothing and returns false.
	 */
	private boolean download(URL url, File file, int progressTarget, DownloadProgressManager progress) throws IOException {
		if (url == null) {
			return false;
		}
		file.getParentFile().mkdirs();
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			// Any status other than 200 throws before the file is written and before the progress
			// reaches its target.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Download of " + url + " failed: " + conn.getResponseCode());
			}
			// getContentLength is -1 when the length is unknown; copy then moves nothing while
			// reading, and the progress jumps straight to the target afterwards.
			copy(conn.getInputStream(), new FileOutputStream(file), conn.getContentLength(), progress.getInstallProgress(), progressTarget, progress);
		} finally {
			conn.disconnect();
		}
		// Set unconditionally, since integer rounding in copy can leave the value just short of
		// the target.
		progress.setInstallProgress(progressTarget);
		return true;
	}

	private static void copy(InputStream in, OutputStream out, int length, int from, int to, DownloadProgressManager progress) throws IOException {
		try {
			byte[] buffer = new byte[16384];
			long done = 0;
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
				done += n;
				if (progress != null && length > 0) {
					// The long done keeps the product from overflowing; e.g. from 20, to 60,
					// length 1000, done 500 gives 20 + 40 * 500 / 1000 = 40.
					int now = from + (int) ((to - from) * done / length);
					if (now > progress.getInstallProgress()) {
						progress.setInstallProgress(now);
					}
				}
			}
		} finally {
			// Only out is closed; in stays open for the caller, which lets downloadArchive go on
			// reading later entries of the same zip.
			out.close();
		}
	}

	public void deletePreviewBookFiles() {
		deleteFiles(getCopyDir(true));
	}

	public void deleteAllBookFiles() {
		deleteFiles(getRoot());
		clearBitmapCaches();
	}

	/**
	 * Children are deleted before their directory because File.delete fails on a non-empty
	 * directory; a missing path has no children and its delete just returns false.
	 */
	private static void deleteFiles(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFiles(child);
			}
		}
		file.delete();
	}

	/**
	 * Rescales every image of the copy by the given factors, for a screen that differs from the
	 * downloaded resolution.
	 */
	public void scaleAssetImages(boolean isPreview, float scaleX, float scaleY, DownloadProgressManager progress) throws IOException {
		File[] images = getImagesDir(isPreview).listFiles();
		if (images == null) {
			return;
		}
		int start = progress.getInstallProgress();
		for (int i = 0; i < images.length; i++) {
			Bitmap b = BitmapFactory.decodeFile(images[i].getPath());
			if (b != null) {
				// Math.max keeps each side at least one pixel, since a zero size would be
				// rejected; e.g. 1024x768 scaled by 0.5 and 0.75 becomes 512x576.
				Bitmap scaled = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * scaleX)), Math.max(1, Math.round(b.getHeight() * scaleY)), true);
				// Overwrites the original file as PNG under its old name, whatever its format was.
				save(scaled, images[i]);
				b.recycle();
				scaled.recycle();
			}
			// Spreads the remaining range up to 99 over the images; e.g. start 80 with 4 images
			// gives 84, 89, 94, 99.
			progress.setInstallProgress(start + (99 - start) * (i + 1) / images.length);
		}
	}

	public boolean hasCompleteAssets(boolean isPreview) {
		String[] images = getImagesDir(isPreview).list();
		// Complete here means only that images/ holds at least one entry; the audio and the plist
		// are not checked.
		return images != null && images.length > 0;
	}

	public boolean isPreviewInstalled() {
		return hasCompleteAssets(true);
	}

	/**
	 * A new bitmap of the named image each call (callers recycle it), or null.
	 */
	public Bitmap getAssetImage(String name, boolean isPreview) {
		return BitmapFactory.decodeFile(new File(getImagesDir(isPreview), name).getPath());
	}

	/**
	 * The named image decoded at the smallest power-of-two reduction that still covers the
	 * target size, or null.
	 */
	public Bitmap getAssetImage(String name, boolean isPreview, Point targetSize) {
		String path = new File(getImagesDir(isPreview), name).getPath();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Doubles the reduction while the next halving still covers the target; e.g. 2048x1536 for
		// 500x400 stops at 2, since 1536 / 4 = 384 is below 400. A missing file leaves the bounds
		// at zero or below, so the loop never runs.
		while (opts.outWidth / (sample * 2) >= targetSize.x && opts.outHeight / (sample * 2) >= targetSize.y) {
			sample *= 2;
		}
		// A fresh Options drops inJustDecodeBounds, so this second pass decodes the pixels.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	public File getAudioFile(String name, boolean isPreview) {
		return new File(new File(getCopyDir(isPreview), "audio"), name);
	}

	private File getPageThumbnailFile(int page, boolean isPreview) {
		// Page thumbnails live in a thumbs/ folder of each copy, e.g. page 3 is thumbs/page_3.png.
		return new File(new File(getCopyDir(isPreview), "thumbs"), "page_" + page + ".png");
	}

	public Bitmap getPageThumbnailBitmap(int page, boolean isPreview) {
		return BitmapFactory.decodeFile(getPageThumbnailFile(page, isPreview).getPath());
	}

	public void savePageThumbnailBitmap(Bitmap bitmap, int page, boolean isPreview) {
		save(bitmap, getPageThumbnailFile(page, isPreview));
	}

	/**
	 * The library cover: the downloaded library thumbnail, else the one bundled with the app for
	 * the preset books, else null.
	 */
	public Bitmap getShelfBitmap(Context ctx) {
		if (shelfBitmap == null) {
			// A missing file decodes to null, so every call tries the file again until one exists.
			shelfBitmap = BitmapFactory.decodeFile(new File(getRoot(), "library_thumbnail.png").getPath());
		}
		if (shelfBitmap == null && identifier != null) {
			// An identifier such as A.B looks for the drawable a_b_shelf_thumbnail_2048_1536;
			// getIdentifier returns 0 when the app bundles none.
			int id = ctx.getResources().getIdentifier(identifier.toLowerCase().replace('.', '_') + "_shelf_thumbnail_2048_1536",
					"drawable", ctx.getPackageName());
			if (id != 0) {
				shelfBitmap = BitmapFactory.decodeResource(ctx.getResources(), id);
			}
		}
		return shelfBitmap;
	}

	public void saveLibraryThumbBitmap(Bitmap bitmap) {
		save(bitmap, new File(getRoot(), "library_thumbnail.png"));
		// The cache keeps the caller's bitmap itself, even when saving failed, so the caller must
		// not recycle it afterwards.
		shelfBitmap = bitmap;
	}

	public Bitmap getDetailBitmap() {
		if (detailBitmap == null) {
			detailBitmap = BitmapFactory.decodeFile(new File(getRoot(), "detail_thumbnail.png").getPath());
		}
		return detailBitmap;
	}

	public void saveDetailThumbBitmap(Bitmap bitmap) {
		save(bitmap, new File(getRoot(), "detail_thumbnail.png"));
		detailBitmap = bitmap;
	}

	public Bitmap getHomeButtonBitmap() {
		if (homeButtonBitmap == null) {
			homeButtonBitmap = BitmapFactory.decodeFile(new File(getRoot(), "home_button.png").getPath());
		}
		return homeButtonBitmap;
	}

	public void saveHomeButtonBitmap(Bitmap bitmap) {
		save(bitmap, new File(getRoot(), "home_button.png"));
		homeButtonBitmap = bitmap;
	}

	/**
	 * A home-button image that the book ships among its images (home_button.png), or null.
	 */
	public Bitmap getHomeButtonBitmapAsset(boolean isPreview) {
		// Unlike getHomeButtonBitmap, this is decoded anew from the copy's images on every call
		// and is not cached.
		return getAssetImage("home_button.png", isPreview);
	}

	/**
	 * The end-of-preview offer shows the book's detail cover.
	 */
	public Bitmap getEndPreviewThumbnail() {
		return getDetailBitmap();
	}

	public void clearBitmapCaches() {
		shelfBitmap = null;
		detailBitmap = null;
		homeButtonBitmap = null;
	}

	private static void save(Bitmap bitmap, File file) {
		// A null bitmap is skipped and any existing file is left as it is.
		if (bitmap == null) {
			return;
		}
		file.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				// PNG is lossless, so the quality value of 100 has no effect on the result.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// A failed write is only logged, so the save methods above still cache the bitmap.
			Log.v(TAG, "Could not save " + file + ": " + e);
		}
	}
}
