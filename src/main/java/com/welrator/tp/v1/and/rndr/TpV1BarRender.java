/*
 * Draws a bar gauge inside the object's area, inset by 10 pixels at both ends along its length. It
 * paints an optional background fill, then splits the bar at the object's percent value into
 * foreground and remaining-background parts, and finally draws an optional background image and
 * the text over the same rectangle. The bounds field is recomputed on every call and passed to
 * ImageRender and TextRender. The paints belong to the instance and are recolored from the
 * object's colors on each call.
 */
package com.welrator.tp.v1.and.rndr;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.welrator.tp.Render;
import com.welrator.tp.RenderManager;
import com.welrator.tp.comp.Color;
import com.welrator.tp.comp.Point;
import com.welrator.tp.comp.Rect;
import com.welrator.tp.comp.Size;
import com.welrator.tp.v1.Image;
import com.welrator.tp.v1.Text;
import com.welrator.tp.v1.TpV1Bar;

public class TpV1BarRender implements Render {

	/**
	 * One reused rectangle per renderer instance; it is overwritten at the start of each render
	 * call.
	 */
	private final Rect bounds = new Rect();
	
	private Paint bgColor = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint barBgColor;
	private Paint barFgColor;

	public TpV1BarRender() {
		bgColor.setStyle(Paint.Style.FILL);
		barBgColor = new Paint(Paint.ANTI_ALIAS_FLAG);
		barBgColor.setStyle(Paint.Style.FILL);
		barFgColor = new Paint(Paint.ANTI_ALIAS_FLAG);
		barFgColor.setStyle(Paint.Style.FILL);
	}
	
	@Override
	public void render(RenderManager.Mode mode, Object object, Object grp,
			com.welrator.tp.comp.Rect clip) {
		TpV1Bar obj = (TpV1Bar)object;
		Canvas gr = (Canvas)grp;
		
		if (obj.isHorizontal()) {
			Point org = obj.getOrigin();
			// For example origin x=0 and width 100 give bounds x=10, width=80.
			bounds.x = org.x + 10;
			bounds.y = org.y;
			Size siz = obj.getSize();
			bounds.width = siz.width - 20;
			bounds.height = siz.height;
		} else {
			Point org = obj.getOrigin();
			bounds.x = org.x;
			bounds.y = org.y + 10;
			Size siz = obj.getSize();
			bounds.width = siz.width;
			bounds.height = siz.height - 20;
		}
		int b;
		
		Color col;
		
		col = obj.getBgColor();
		if (col != null) {
			bgColor.setColor(col.argb);
			gr.drawRect(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, bgColor);
		}

		{
			if (obj.isHorizontal()) {
				// Converts percent to pixels with truncation, for example width 80 at 25% gives
				// b=20, filled from the left edge. The value is not clamped here.
				b =  (int) (bounds.width * obj.getAnalogValueAsPercent() / 100.0);
				col = obj.getBarFgColor();
				if (col != null) {
					barFgColor.setColor(col.argb);
					gr.drawRect(bounds.x, bounds.y, bounds.x + b, bounds.y + bounds.height, barFgColor);
				}
				col = obj.getBarBgColor();
				if (col != null) {
					barBgColor.setColor(col.argb);
					gr.drawRect(bounds.x + b, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, barBgColor);
				}
			} else {
				// A vertical bar fills from the bottom: height 80 at 25% gives the foreground from
				// y+60 to y+80, and the background above it.
				b =  (int) (bounds.height * obj.getAnalogValueAsPercent() / 100.0);
				col = obj.getBarFgColor();
				if (col != null) {
					barFgColor.setColor(col.argb);
					gr.drawRect(bounds.x, bounds.y + bounds.height - b, bounds.x + bounds.width, bounds.y + bounds.height, barFgColor);
				}
				col = obj.getBarBgColor();
				if (col != null) {
					barBgColor.setColor(col.argb);
					gr.drawRect(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height - b, barBgColor);
				}
			}
		}
		
		{
			// Drawn after the bar, so the image and text appear on top of the fill.
			Image img = obj.getBgImage();
			if (img != null) {
				ImageRender.renderImage(img, (Canvas) grp, bounds);
			}
		}
		
		{
			Text text = obj.getText();
			if (text != null) {
				// The dynamic text replaces each "$" in the text template.
				TextRender.renderText(text, obj.getDynamicText(), (Canvas) grp, bounds);
			}
		}
	}
	

}
