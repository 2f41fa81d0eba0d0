/*
 * Draws an Image object's file onto a Canvas inside a destination rectangle, caching decoded and
 * scaled bitmaps. renderImage looks up the file's absolute path in a static cache and loads the
 * file on a miss. It then computes the target box from the full-size, fill, keep-ratio and
 * alignment flags. If the box matches the image size it draws the original bitmap; otherwise it
 * draws a scaled copy cached under "path@WxH". All callers share the cache, with access
 * synchronized on the map. Bitmaps are held through soft references, so the garbage collector can
 * reclaim them and they are reloaded on demand.
 */
package com.welrator.tp.v1.and.rndr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.welrator.tp.comp.Logger;
import com.welrator.tp.comp.Rect;
import com.welrator.tp.comp.Size;
import com.welrator.tp.v1.Image;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class ImageRender {
	private static final Logger log = Logger.getLogger(ImageRender.class);
	
	/**
	 * The size is held strongly, so the image dimensions stay known even after the bitmap has been
	 * reclaimed.
	 */
	private static class CacheEntry {
		Size size = null;
		Reference<Bitmap> imageRef = null;
	}
	
	/**
	 * Entries are never removed: one entry exists per image path and one per scaled size that has
	 * been drawn.
	 */
	private static final Map<String, CacheEntry> imageCache = new HashMap<String, CacheEntry>(257);
	
	private ImageRender() {
		
	}
	
	private static CacheEntry cacheGet(String key) {
		synchronized (imageCache) {
			return imageCache.get(key);
		}
	}
	/**
	 * Reuses the existing entry for a key and replaces both its size and its reference, so a
	 * reload refreshes a stale entry instead of adding a duplicate.
	 */
	private static CacheEntry cachePut(String key, Bitmap image) {
		Size size = new Size(image.getWidth(), image.getHeight());
		synchronized (imageCache) {
			CacheEntry ce = imageCache.get(key);
			if (ce == null) {
				ce = new CacheEntry();
				imageCache.put(key, ce);
			}
			ce.size = size;
			ce.imageRef = new SoftReference<Bitmap>(image);
			return ce;
		}
	}

	/**
	 * Returns null when the file is null or unreadable, and also when BitmapFactory cannot decode
	 * the file.
	 */
	private static Bitmap loadImage(File image) {
		Bitmap rv = null;

		if (image != null && image.canRead()) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			rv = BitmapFactory.decodeFile(image.getAbsolutePath(), opts);
		}
		
		return rv;
	}
	
	/**
	 * Scales to exactly w by h with filtering off.
	 */
	private static Bitmap scaleImage(Bitmap orig, int w, int h, boolean crop) {
		Bitmap rv = null;
		rv = Bitmap.createScaledBitmap(orig, w, h, false);
		return rv;
	}
	
	/**
	 * On OutOfMemoryError it runs GC and finalization and retries once. A second OutOfMemoryError
	 * is logged as fatal and returns null; any other Throwable is logged and returns null.
	 */
	private static Bitmap _loadImage(File image) {
		Bitmap rv = null;
		{
			boolean gc1 = false;
			while (true) {
				try {
					rv = loadImage(image);
					break;
				} catch (OutOfMemoryError oome) {
					if (gc1) {
						log.fatal("OutOfMemory when loading image '"+image.getAbsolutePath()+"'. " + oome.getMessage(), oome);
						return null;
					}
					gc1 = true;
					System.gc();
					System.runFinalization();
					continue;
				} catch (Throwable t) {
					log.error("Unable to load image! " + t.getMessage(), t);
					return null;
				}
			}
		}
		return rv;
	}

	public static void renderImage(
			Image obj, Canvas gr, Rect destRect) {

		Bitmap img = null;
		Size imgSize = null;
		// The absolute path is the cache key for the original bitmap.
		String imgName = obj.getImage().getAbsolutePath();

		{
			CacheEntry ce = cacheGet(imgName);
			if (ce == null) {
				img = _loadImage(obj.getImage());
				if (img == null) {
					if (log.isDebugEnabled()) {
						log.debug("Image '" + imgName + "' maybe not exist! Skip render!");
					}
					return;
				}
				ce = cachePut(imgName, img);
				imgSize = ce.size;
			} else {
				imgSize = ce.size;
				// This may be null if the soft reference was cleared; each drawing branch below
				// reloads the bitmap in that case.
				img = ce.imageRef.get();
			}
		}
		
		int dx1 = 0;
		int dx2 = 0;
		int dy1 = 0;
		int dy2 = 0;

		destRect.getLocation();
		destRect.getSize();
		
		if (obj.isFullSize()) {
			dx1 = destRect.x;
			dy1 = destRect.y;
			dx2 = dx1 + destRect.width;
			dy2 = dy1 + destRect.height;
		} else {
			
			int w;
			int h;
			
			if (obj.isFillWidth()) {
				if (obj.isFillHeight()) {
					w = destRect.width;
					h = destRect.height;
				} else {
					w = destRect.width;
					if (obj.isKeepRatio()) {
						// Height follows the image's aspect ratio using integer division, for
						// example a 200x100 image at width 50 gives h = 50*100/200 = 25.
						h = w * imgSize.height / imgSize.width;
					} else {
						h = imgSize.height;
					}
				}
			} else {
				if (obj.isFillHeight()) {
					h = destRect.height;
					if (obj.isKeepRatio()) {
						w = h * imgSize.width / imgSize.height;
					} else {
						w = imgSize.width;
					}
				} else {
					w = imgSize.width;
					h = imgSize.height;
 				}
			}
			
			switch (obj.getVAlignment()) {
			default:
			case Top:
				dy1 = destRect.y;
				break;
			case Center:
				// For example y=10, height=100, h=40 gives dy1 = 10 + 30 = 40. If h exceeds the
				// height, dy1 moves above destRect.y.
				dy1 = destRect.y + (destRect.height - h) / 2;
				break;
			case Bottom:
				dy1 = destRect.y + destRect.height - h;
				break;
			}
			
			switch (obj.getHAlignment()) {
			default:
			case Left:
				dx1 = destRect.x;
				break;
			case Center:
				dx1 = destRect.x + (destRect.width - w) / 2;
				break;
			case Right:
				dx1 = destRect.x + destRect.width - w;
				break;
			}

			dx2 = dx1 + w;
			dy2 = dy1 + h;
		}

		// When the target box equals the image size, the original bitmap is drawn unscaled and no
		// scaled entry is created.
		if (dx2 - dx1 == imgSize.width && dy2 - dy1 == imgSize.height) {
			// original bitmap may have been reclaimed from the soft cache
			if (img == null) {
				img = _loadImage(obj.getImage());
				if (img == null) {
					if (log.isDebugEnabled()) {
						log.debug("Image '" + imgName + "' maybe not exist! Skip render!");
					}
					return;
				}
				cachePut(imgName, img);
			}
		} else {
			// The scaled copy is keyed by path and target size, for example "/img/a.png@50x25", so
			// each distinct size is cached separately.
			String scaleName = imgName+"@"+(dx2 - dx1)+"x"+(dy2 - dy1);
			CacheEntry ce = cacheGet(scaleName);
			Bitmap scaled = null;
			if (ce != null) {
				scaled = ce.imageRef.get();
			}
			if (scaled == null) {
				if (img == null) {
					img = _loadImage(obj.getImage());
					if (img == null) {
						if (log.isDebugEnabled()) {
							log.debug("Image '" + imgName + "' maybe not exist! Skip render!");
						}
						return;
					}
					cachePut(imgName, img);
				}
				// Uses the same single retry after GC as _loadImage; if scaling fails, the method
				// returns without drawing.
				boolean gc1 = false;
				while (true) {
					try {
						scaled = scaleImage(img, dx2 - dx1, dy2 - dy1, false);
						break;
					} catch (OutOfMemoryError oome) {
						if (gc1) {
							log.fatal("OutOfMemory when scalling image '"+scaleName+"'. " + oome.getMessage(), oome);
							return;
						}
						gc1 = true;
						System.gc();
						System.runFinalization();
						continue;
					} catch (Throwable t) {
						log.error("Unable to scale and render image! " + t.getMessage(), t);
						return;
					}
				}
				cachePut(scaleName, scaled);
			}
			img = scaled;
		}
		
		// Drawing is limited to the overlap of the current clip and destRect. save and restore
		// give the caller back its own clip, and if the two rectangles do not overlap nothing is
		// drawn.
		android.graphics.Rect oldClip = gr.getClipBounds();
		android.graphics.Rect clip = new android.graphics.Rect(oldClip);
		if (clip.intersect(destRect.x, destRect.y, destRect.x + destRect.width, destRect.y + destRect.height)) {
			
			gr.save();
			gr.clipRect(clip);
			
			gr.drawBitmap(img, dx1, dy1, null);
			gr.restore();
		}
	}
}
