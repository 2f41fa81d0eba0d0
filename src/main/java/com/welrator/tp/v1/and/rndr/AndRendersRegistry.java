/*
 * Registers the Android renderers with RenderManager in a static initializer that runs once, when
 * this class is first initialized, so it must be loaded before any renderer lookup. It also
 * converts between the project's Rect (x, y, width, height) and android.graphics.Rect (left, top,
 * right, bottom). The TpObject and TpGroup fallbacks are registered for both View and Edit modes.
 * The TpV1 renderers are registered only for View mode. Each renderer is built once, and that
 * instance is shared by every object of its class.
 */
package com.welrator.tp.v1.and.rndr;

import android.graphics.Rect;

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

public class AndRendersRegistry {

	static {
		{
			// One instance serves both View and Edit, so any state it keeps in its paints is
			// shared between the two modes.
			Render tmp = new TpObjectFallbackRender();
			RenderManager.register(RenderManager.Mode.View, RenderManager.Engine.Android, TpObject.class, tmp);
			RenderManager.register(RenderManager.Mode.Edit, RenderManager.Engine.Android, TpObject.class, tmp);
		}
		{
			Render tmp = new TpGroupFallbackRender();
			RenderManager.register(RenderManager.Mode.View, RenderManager.Engine.Android, TpGroup.class, tmp);
			RenderManager.register(RenderManager.Mode.Edit, RenderManager.Engine.Android, TpGroup.class, tmp);
		}
		{
			Render tmp = new TpV1PageRender();
			RenderManager.register(RenderManager.Mode.View, RenderManager.Engine.Android, TpV1Page.class, tmp);
		}
		{
			Render tmp = new TpV1ObjectRender();
			RenderManager.register(RenderManager.Mode.View, RenderManager.Engine.Android, TpV1Object.class, tmp);
		}
		{
			Render tmp = new TpV1ButtonRender();
			RenderManager.register(RenderManager.Mode.View, RenderManager.Engine.Android, TpV1Button.class, tmp);
		}
		{
			Render tmp = new TpV1TimeRender();
			RenderManager.register(RenderManager.Mode.View, RenderManager.Engine.Android, TpV1Time.class, tmp);
		}
		{
			Render tmp = new TpV1MultiAreaRender();
			RenderManager.register(RenderManager.Mode.View, RenderManager.Engine.Android, TpV1MultiArea.class, tmp);
		}
		{
			Render tmp = new TpV1BarRender();
			RenderManager.register(RenderManager.Mode.View, RenderManager.Engine.Android, TpV1Bar.class, tmp);
		}
		{
			Render tmp = new TpV1VideoRender();
			RenderManager.register(RenderManager.Mode.View, RenderManager.Engine.Android, TpV1Video.class, tmp);
		}
	}
	
	/**
	 * Turns width and height into right and bottom edges, for example x=10, width=5 gives left=10,
	 * right=15. It writes into dst and returns it, so callers can reuse one Android Rect.
	 */
	public static Rect rect2rect(com.welrator.tp.comp.Rect src, Rect dst) {
		dst.left = src.x;
		dst.top = src.y;
		dst.right = src.x + src.width;
		dst.bottom = src.y + src.height;
		return dst;
	}
	/**
	 * Allocates a fresh Android Rect on every call.
	 */
	public static Rect rect2rect(com.welrator.tp.comp.Rect src) {
		return rect2rect(src, new Rect());
	}
	/**
	 * Inverse of the first overload, for example left=10, right=15 gives width=5. It writes into
	 * dst and returns it.
	 */
	public static com.welrator.tp.comp.Rect rect2rect(Rect src, com.welrator.tp.comp.Rect dst) {
		dst.x = src.left;
		dst.y = src.top;
		dst.width = src.right - src.left;
		dst.height = src.bottom - src.top;
		return dst;
	}
	public static com.welrator.tp.comp.Rect rect2rect(Rect src) {
		return rect2rect(src, new com.welrator.tp.comp.Rect());
	}
	
}
