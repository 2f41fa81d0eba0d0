/*
 * Draws an object as a red outline labelled with its class simple name and its name. In View mode,
 * invisible objects draw nothing. Each instance owns its two paints, which are set once in the
 * constructor.
 */
package com.welrator.tp.v1.and.rndr;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.welrator.tp.Render;
import com.welrator.tp.RenderManager;
import com.welrator.tp.TpObject;
import com.welrator.tp.comp.Rect;

public class TpObjectFallbackRender implements Render {
	
	private static final int PADL = 9;
	private static final int PAD = 4;
	
	private Paint paintRect = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint paintText;

	public TpObjectFallbackRender() {
		paintRect.setColor(Color.RED);
		paintRect.setStyle(Paint.Style.STROKE);
		paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText.setColor(Color.RED);
		paintText.setStyle(Paint.Style.FILL_AND_STROKE);
		paintText.setTextSize(10);
	}
	
	@Override
	public void render(RenderManager.Mode mode, Object object, Object grp,
			Rect clip) {
		
		TpObject tpo = (TpObject)object;
		Canvas gr = (Canvas)grp;
		
		if (mode == RenderManager.Mode.View) {
			if (! tpo.isVisible()) {
				return;
			}
		}
		

		Rect bounds = tpo.getBounds();
		
		// Subtracting 1 from the right and bottom edges matches the group fallback. The labels use
		// the same offsets, with baselines 13 and 22 pixels below the top.
		gr.drawRect(bounds.x, bounds.y, bounds.x + bounds.width - 1, bounds.y + bounds.height - 1, paintRect);
		gr.drawText("O:" + tpo.getClass().getSimpleName(), bounds.x + PAD, bounds.y + PADL + PAD, paintText);
		gr.drawText("N:" + tpo.getName(), bounds.x + PAD, bounds.y + (PADL<<1) + PAD, paintText);
	}

}
