/*
 * Draws a group as a blue outline labelled with its class simple name and its name, then draws
 * each child through the renderer RenderManager returns for that child's class, in the same mode,
 * with the Android engine. Children are drawn in enumeration order, and in View mode invisible
 * children are skipped. Each child's bounds are shifted by its optional offset and intersected
 * with the incoming clip. The canvas is translated by that offset, so the child draws in its own
 * coordinates.
 */
package com.welrator.tp.v1.and.rndr;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.welrator.tp.Render;
import com.welrator.tp.RenderManager;
import com.welrator.tp.TpGroup;
import com.welrator.tp.TpObject;
import com.welrator.tp.comp.Point;
import com.welrator.tp.comp.Rect;

import java.util.Enumeration;

public class TpGroupFallbackRender implements Render {
	
	private static final int PADL = 9;
	private static final int PAD = 4;
	
	private Paint paintRect = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint paintText;

	public TpGroupFallbackRender() {
		paintRect.setColor(Color.BLUE);
		paintRect.setStyle(Paint.Style.STROKE);
		paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText.setColor(Color.BLUE);
		paintText.setStyle(Paint.Style.FILL_AND_STROKE);
		paintText.setTextSize(10);
	}
	
	public void render(RenderManager.Mode mode, Object object, Object grp,
			Rect clip) {
		
		TpGroup tpg = (TpGroup)object;
		Canvas gr = (Canvas)grp;
		
		Rect bounds = tpg.getBounds();
		
		gr.drawRect(bounds.x, bounds.y, bounds.x + bounds.width - 1, bounds.y + bounds.height - 1, paintRect);
		// The label baselines sit PADL+PAD (13) and 2*PADL+PAD (22) pixels below the top edge.
		gr.drawText("G:" + tpg.getClass().getSimpleName(), bounds.x + PAD, bounds.y + PADL + PAD, paintText);
		gr.drawText("N:" + tpg.getName(), bounds.x + PAD, bounds.y + (PADL<<1) + PAD, paintText);
		
		Enumeration<TpObject> iter = tpg.children();
		TpObject tpo;
		Render render;
		
		Point offset;
		Rect bnds;
		
		if (iter != null) {
			while (iter.hasMoreElements()) {
				
				tpo = iter.nextElement();
				
				if (mode == RenderManager.Mode.View) {
					if (! tpo.isVisible()) {
						continue;
					}
				}
	
				offset = tpo.getOffset();
				
				bnds = tpo.getBounds();
				if (offset != null) {
					// Shifts the child's bounds into canvas space before clipping, for example
					// bounds (10,10,50,20) with offset (5,0) become (15,10,50,20).
					bnds = new Rect(bnds.x + offset.x, bnds.y + offset.y, bnds.width, bnds.height);
				}
				bnds = bnds.intersection(clip);
				
				if (! bnds.isEmpty()) {
	
					if (offset != null) {
						// Shifts back to child space because the canvas is translated by the same
						// offset, so the clip and the render call get the child's own coordinates.
						bnds.x -= offset.x;
						bnds.y -= offset.y;
						gr.translate(offset.x, offset.y);
					}
					// Each child is clipped within the canvas clip, which is put back after it.
					gr.save();
					gr.clipRect(bnds.x, bnds.y, bnds.x + bnds.width, bnds.y + bnds.height);
					render = RenderManager.get(mode, RenderManager.Engine.Android, tpo.getClass());
					// The child's renderer gets the clipped rectangle as its clip, which is not
					// necessarily its full bounds.
					render.render(mode, tpo, grp, bnds);
					gr.restore();
					// Undoes the translation after restore, mirroring the translate-then-save
					// order above.
					if (offset != null) {
						gr.translate(-offset.x, -offset.y);
					}
				}
			}
		}
	}

}
