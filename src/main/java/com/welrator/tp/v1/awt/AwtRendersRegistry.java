/*
 * Registers the AWT Graphics2D renderers with RenderManager and supplies shared drawing helpers
 * for them. The static block runs once, when the JVM initializes this class, so registration
 * happens the first time any member here is used. It registers fallback renderers for TpObject and
 * TpGroup in both View and Edit modes, and renderers for the V1 types in View mode only. The two
 * hint maps are built lazily and then kept. AWT colors are cached by their packed ARGB value.
 */
package com.welrator.tp.v1.awt;

import com.welrator.tp.Render;
import com.welrator.tp.RenderManager;
import com.welrator.tp.TpGroup;
import com.welrator.tp.TpObject;
import com.welrator.tp.v1.TpV1Bar;
import com.welrator.tp.v1.TpV1Button;
import com.welrator.tp.v1.TpV1MultiArea;
import com.welrator.tp.v1.TpV1Object;
import com.welrator.tp.v1.TpV1Page;
import com.welrator.tp.v1.TpV1Time;
import com.welrator.tp.v1.TpV1Video;

import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/**
 * Registry of standard renderers for TP objects
 */
public class AwtRendersRegistry {
	/**
	 * Registers the standard renderers
	 */
	static {
		//register Object and Group fallback renderers for View and Edit modes
		Render rObject = new TpObjectFallbackRender();
		// One renderer instance serves both modes, so it must not keep state that depends on the
		// mode.
		RenderManager.register(RenderManager.Mode.View, RenderManager.Engine.AwtGraphics2D, TpObject.class, rObject);
		RenderManager.register(RenderManager.Mode.Edit, RenderManager.Engine.AwtGraphics2D, TpObject.class ,rObject);
		
		Render rGroup = new TpGroupFallbackRender();
		RenderManager.register(RenderManager.Mode.View, RenderManager.Engine.AwtGraphics2D, TpGroup.class ,rGroup);
		RenderManager.register(RenderManager.Mode.Edit, RenderManager.Engine.AwtGraphics2D, TpGroup.class ,rGroup);

		Render rPage = new TpV1PageRender();
		// From here on, each V1 type is registered for View mode only.
		RenderManager.register(RenderManager.Mode.View, RenderManager.Engine.AwtGraphics2D, TpV1Page.class,  rPage);

		Render rObj = new TpV1ObjectRender();
		RenderManager.register(RenderManager.Mode.View, RenderManager.Engine.AwtGraphics2D, TpV1Object.class, rObj);
		
		Render rButton = new TpV1ButtonRender();
		RenderManager.register(RenderManager.Mode.View, RenderManager.Engine.AwtGraphics2D, TpV1Button.class, rButton);
		
		Render	rArea = new TpV1MultiAreaRender();
		RenderManager.register(RenderManager.Mode.View, RenderManager.Engine.AwtGraphics2D, TpV1MultiArea.class, rArea);
		
		Render rBar = new TpV1BarRender();
		RenderManager.register(RenderManager.Mode.View, RenderManager.Engine.AwtGraphics2D, TpV1Bar.class, rBar);
		
		Render rTime = new TpV1TimeRender();
		RenderManager.register(RenderManager.Mode.View, RenderManager.Engine.AwtGraphics2D, TpV1Time.class, rTime);
		
		Render	rVideo = new TpV1VideoRender();
		RenderManager.register(RenderManager.Mode.View, RenderManager.Engine.AwtGraphics2D, TpV1Video.class, rVideo);
	}

	/**
	 * Rendering hints for best render quality
	 */
	private static Map qualityRenderingHints = null;
	/**
	 * Rendering hints for best fast render speed
	 */
	private static Map speedRenderingHints = null;
	/**
	 * Map of colors (for caching)
	 */
	private final static Map<Integer, Color> colors = new HashMap<Integer, Color>(1021);
	/**
	 * Clear color
	 */
	private final static Color clearColor = new Color(0, true);
	
	/**
	 * Get rendering hints for best render quality
	 */
	synchronized public static Map getQualityRenderingHints() {
		// Built on the first call under the class lock; every later caller receives the same
		// HashMap instance, so a change made by one caller would be seen by all.
		if(qualityRenderingHints == null) {
			HashMap hints = new HashMap();
			hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			hints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			hints.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			qualityRenderingHints = hints;
		}
		return qualityRenderingHints;
	}
	
	/**
	 * Get rendering hints for best fast render speed
	 */
	synchronized public static Map getSpeedRenderingHints() {
		// Same lazy pattern as the quality hints, with the speed variant of each of the five keys.
		if(speedRenderingHints == null) {
			HashMap hints = new HashMap();
			hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			hints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
			hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
			hints.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
			speedRenderingHints = hints;
		}
		return speedRenderingHints;
	}

	/**
	 * Get awt.Color by TP.Color (fast cache mode)
	 */
	synchronized public static Color getColor(com.welrator.tp.comp.Color c) {
		Color color;
		// A null Tp color maps to clearColor, which is Color(0, true), an alpha-zero transparent
		// color.
		if(c==null) {
			color = clearColor;
		} else {
			// Keyed by the packed int, so equal ARGB values share one Color; the map never evicts
			// and grows by one entry per distinct value.
			color = colors.get(c.argb);
			if(color == null) {
				// The true flag keeps the top byte as alpha; for example, 0x80FF0000 gives a
				// half-transparent red instead of an opaque one.
				color = new Color(c.argb, true);
				colors.put(c.argb, color);
			}
		}
		return color;
	}
	
	/**
	 * Create double buffering buffered image
	 */
	
	public static BufferedImage createDoubleBuffer(int w, int h) {
		// Premultiplied ARGB buffer, newly allocated on each call; a width or height of zero or
		// less makes the BufferedImage constructor throw IllegalArgumentException.
		BufferedImage buf = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
		return buf;
	}
}
