/*
 * Draws a plain TpV1Object within its bounds in a fixed order: fill colour, then background image,
 * then text, skipping each step the object lacks.
 */
package com.welrator.tp.v1.and.rndr;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.welrator.tp.Render;
import com.welrator.tp.RenderManager;
import com.welrator.tp.comp.Color;
import com.welrator.tp.comp.Rect;
import com.welrator.tp.v1.Image;
import com.welrator.tp.v1.Text;
import com.welrator.tp.v1.TpV1Object;

public class TpV1ObjectRender implements Render
{
	private Paint bgColor = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TpV1ObjectRender()
	{
		bgColor.setStyle(Paint.Style.FILL);
	}

	public void render(RenderManager.Mode mode,Object object,Object graphics,Rect clip)
	{
		TpV1Object obj = (TpV1Object)object;
		Canvas gr = (Canvas)graphics;
		Rect bounds = obj.getBounds();

		Color bg = obj.getBgColor();
		if(bg!=null)
		{
			bgColor.setColor(bg.argb);
			gr.drawRect(bounds.x,bounds.y,bounds.x+bounds.width,bounds.y+bounds.height,bgColor);
		}

		Image img;
		img = obj.getBgImage();
		if(img!=null)
		{
			ImageRender.renderImage(img,gr,bounds);
		}

		// Text is drawn last so it sits above the fill and image; the dynamic text is passed
		// alongside the object's Text for TextRender to use.
		Text text = obj.getText();
		if(text!=null)
		{
			TextRender.renderText(text,obj.getDynamicText(),gr,bounds);
		}

	}

}
