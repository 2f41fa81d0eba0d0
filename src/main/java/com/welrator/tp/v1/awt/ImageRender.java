/*
 * Draws image files into a Graphics2D area, caching both the decoded originals and their scaled
 * copies. Files are read with ImageIO and stored in one map keyed by absolute path, and scaled
 * copies are stored under keys of the form "path@WxH". Each entry keeps the size strongly but the
 * pixels only through a SoftReference, so the garbage collector may drop images, and renderImage
 * then reloads or rescales them. renderImage works out the target size and position from the fill,
 * ratio and alignment flags. It then draws either the original or a scaled copy, clipped to the
 * area.
 */
package com.welrator.tp.v1.awt;

import com.welrator.tp.comp.Logger;
import com.welrator.tp.comp.Rect;
import com.welrator.tp.comp.Size;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class ImageRender {
	private final static Logger log = Logger.getLogger(ImageRender.class);
	/**
	 * Values keep size strongly and the image softly, so layout can still be computed after the
	 * pixels are collected.
	 */
	private final static Map<String, CacheEntry> imageCache = new HashMap<String, CacheEntry>(257);
	/**
	 * Selects the scaleImage branch, valid values 1 to 4; renderImage always passes fast=false, so
	 * only qualityMethod is consulted there.
	 */
	private static int fastMethod = 1;
	private static int qualityMethod = 1;
	
	private ImageRender() { }
	
	private static CacheEntry cacheGet(String name) {
		synchronized(imageCache) {
			return imageCache.get(name);
		}
	}
	
	private static CacheEntry cachePut(String name, Image img) {
		// The size is read outside the lock because it needs no shared state.
		Size size = new Size(img.getWidth(null), img.getHeight(null));
		synchronized(imageCache) {
			// An existing entry is reused, so reloading after collection updates size and
			// reference without creating a second entry for the key.
			CacheEntry entry = imageCache.get(name);
			if(entry == null) {
				entry = new CacheEntry();
				imageCache.put(name, entry);
			}
			entry.size = size;
			entry.imageRef = new SoftReference<Image>(img);
			return entry;
		}
	}
	
	private static class CacheEntry {
		Size size = null;
		Reference<Image> imageRef = null;
	}
	
	private static Image loadImage(File image) {
		BufferedImage img = null;
		// Returns null for a null or unreadable file without logging, and also when ImageIO finds
		// no reader for the format; an IOException is logged and also yields null.
		if(image != null && image.canRead()) {
			try {
				img = ImageIO.read(image);
			} catch (IOException e) {
				log.error("Unable to load image from file " + image.getAbsolutePath());
			}
		}
		return img;
	}
	
	private static Image scaleImageM1(Image img, int w, int h, boolean fast) {
		return	fast ?	img.getScaledInstance(w, h, Image.SCALE_FAST) :
				img.getScaledInstance(w, h, Image.SCALE_SMOOTH);
	}
	
	private static Image scaleImageM2(Image img, int w, int h, boolean fast) {
		BufferedImage buf = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D xg = buf.createGraphics();
		if(fast) xg.setRenderingHints(AwtRendersRegistry.getSpeedRenderingHints());
		else xg.setRenderingHints(AwtRendersRegistry.getQualityRenderingHints());
		xg.drawImage(img, 0, 0, w, h, null);
		xg.dispose();
		return buf;
	}
	
	private static Image scaleImageM3(BufferedImage img, int w, int h, boolean fast) {
		// Scale factors: a 200x100 source scaled to 50x50 gives k1 = 0.25 and k2 = 0.5.
		img.getWidth(null);
		img.getHeight(null);
		double k1 = (double)w / (double)img.getWidth(null);
		double k2 = (double)h / (double)img.getHeight(null);
		AffineTransform atf = AffineTransform.getScaleInstance(k1, k2);
		// Nearest-neighbour for the fast path, bilinear otherwise; the result is written into the
		// new ARGB buffer bufd.
		AffineTransformOp atop = new AffineTransformOp(atf, fast ? AffineTransformOp.TYPE_NEAREST_NEIGHBOR : AffineTransformOp.TYPE_BILINEAR);
		BufferedImage bufd = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		return atop.filter(img, bufd);
	}
	
	private static Image scaleImageM4(Image img, int w, int h) {
		BufferedImage buf = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics xg = buf.getGraphics();
		xg.drawImage(img, 0, 0, w, h, null);
		xg.dispose();
		return buf;
	}
	
	private static Image scaleImage(Image img, int w, int h, boolean fast) {
		Image img2 = null;
		int m = fast ? fastMethod : qualityMethod;
		switch(m) {
		case 1: img2 = scaleImageM1(img, w, h, fast);
		break;
		case 2: img2 = scaleImageM2(img, w, h, fast);
		break;
		// AffineTransformOp needs a BufferedImage, so any other Image falls back to method 2.
		case 3:	if(img instanceof BufferedImage) img2 = scaleImageM3((BufferedImage)img, w, h, fast);
		else img2 = scaleImageM2(img, w, h, fast);
		break;
		case 4: img2 = scaleImageM4(img, w, h);
		break;
		default: throw new IllegalArgumentException("BUG! scaling method is not defined!");
		}
		return img2;
	}
	
	private static Image _loadImage(File f) {
		Image image = null;
		boolean oom = false;
		// The first OutOfMemoryError triggers gc and finalization and then a single retry; a
		// second one is logged as fatal, and any other Throwable is logged, both leaving null.
		for(;;) {
			try {
				image = ImageRender.loadImage(f);
				break;
			} catch(OutOfMemoryError x) {
				if(!oom) {
					oom = true;
					System.gc();
					System.runFinalization();
					continue;
				} else {
					log.fatal("OutOfMemory when loading image '" + f.getAbsolutePath() + "'. " + x.getMessage(), x);
				}
			} catch(Throwable x) {
				log.error("Unable to load image! " + x.getMessage(), x);
			}
			break;
		}
		return image;
	}
	 
	public static void renderImage(com.welrator.tp.v1.Image image, Graphics2D g2d, Rect area) {
		// The absolute path is the cache key, so different relative paths to the same file share
		// one entry.
		final String imgName = image.getImage().getAbsolutePath();
		  
		// load image or get it from cache
		CacheEntry entry = ImageRender.cacheGet(imgName);
		Image rimage = null;
		Size size = null;
		if(entry == null) {
			// if image not in cache then load it from filesystem and put it in cache
			Image img = _loadImage(image.getImage());
			if(img == null) {
				if(log.isDebugEnabled()) {
					log.debug("Image '" + imgName + "' maybe not exist! Skip render!");
				}
				return;
			}
			entry = ImageRender.cachePut(imgName, img);
			rimage = img;
			size = entry.size;
		} else {
			size = entry.size;
			// May be null if the soft reference was cleared; size is still valid, so layout
			// proceeds and reloading waits until the pixels are needed.
			rimage = entry.imageRef.get();
		}

		area.getLocation();
		area.getSize();
		 
		// calculate position and size of final image
		int x, y, w, h;
		// Full size stretches the image to the whole area and ignores alignment.
		if(image.isFullSize()) {
			// full
			x = area.x;
			y = area.y;
			w = area.width;
			h = area.height;
		} else {
			// calc width
			if(image.isFillWidth()) {
				if(image.isFillHeight()) {
					// fill by width and height
					w = area.width;
					h = area.height;
				} else {
					// enlarge by width
					w = area.width;
					if(image.isKeepRatio()) {
						// Keeping the ratio with a 400x200 source in a 100-wide area gives h =
						// 200*100/400 = 50; the integer division truncates.
						h = (size.height * w) / size.width;
					} else {
						h = size.height;
					}
				}
			} else {
				if(image.isFillHeight()) {
					// enlarge by height
					h = area.height;
					if(image.isKeepRatio()) {
						w = (size.width * h) / size.height;
					} else {
						w = size.width;
					}
				} else {
					w = size.width;
					h = size.height;
				}
			}

			// calc vertical position
			switch(image.getVAlignment()) {
			case Center:
				// With area.y = 10, area.height = 100 and h = 50, the result is y = 35; an image
				// taller than the area gets a smaller y and is cut by the clip.
				y = area.y + (area.height - h) / 2;
				break;
			case Bottom:
				y = area.y + area.height - h;
				break;
			// Any alignment other than Center and Bottom places the image at the top.
			default: y = area.y;
			}

			// calc horizontal position
			switch(image.getHAlignment()) {
			case Center:
				x = area.x + (area.width - w) / 2;
				break;
			case Right:
				x = area.x + area.width - w;
				break;
			default: x = area.x;
			}
		}

		// if width and height not changed (not scalled)
		if(w == size.width && h == size.height) {
			if(rimage == null) {
				//if original image not in memory - reload it
				rimage = _loadImage(image.getImage());
				if(rimage == null) {
					if(log.isDebugEnabled()) {
						log.debug("Image '" + imgName + "' maybe not exist! Skip render!");
					}
					return;
				}
				cachePut(imgName, rimage);
			}
		} else {
			// The image resized
			String imgScaledName = imgName + "@" + w + "x" + h;
			// check for cached scaled image
			entry = cacheGet(imgScaledName);
			Image timage = entry != null ? entry.imageRef.get() : null;
			if(timage == null) {
				// if reference to resized image is cleared then
				if(rimage == null) {
					//if original image not in memory - reload it
					rimage = _loadImage(image.getImage());
					if(rimage == null) {
						if(log.isDebugEnabled()) {
							log.debug("Image '" + imgName + "' maybe not exist! Skip render!");
						}
						return;
					}
					cachePut(imgName, rimage);
				}
				boolean oom = false;
				// Scaling uses the same single retry after garbage collection; any failure returns
				// without drawing, and success caches the copy and leaves the loop.
				for(;;) {
					try {
						// resize
						timage = scaleImage(rimage, w, h, false);
					} catch(OutOfMemoryError e) {
						if(!oom) {
							oom = true;
							System.gc();
							System.runFinalization();
							continue;
						} else {
							log.fatal("OutOfMemory when scalling image '" + imgScaledName + "'. " + e.getMessage(), e);
							return;
						}
					} catch(Throwable e) {
						log.error("Unable to scale and render image! " + e.getMessage(), e);
						return;
					}
					// put to cache
					cachePut(imgScaledName, timage);
					break;
				}
			}
			rimage = timage;
		}
		
		// The clip is narrowed to the area for this draw, then restored so later drawing sees the
		// caller's clip. Without a clip, the area alone is used.
		Rectangle clip = g2d.getClipBounds();
		Rectangle irect = new Rectangle(area.x, area.y, area.width, area.height);
		if (clip != null) irect = clip.intersection(irect);
		// Nothing is drawn when the area lies entirely outside the current clip.
		if(!irect.isEmpty()) {
			g2d.setClip(irect);
			// rimage is already w by h, so it is drawn unscaled at x, y, and any part outside the
			// area is clipped away.
			g2d.drawImage(rimage, x, y, null);
			g2d.setClip(clip);
		}
	}
}
