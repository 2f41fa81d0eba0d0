/*
 * Draws a TpV1Button from the ButtonState that matches its current state. It layers the fill
 * colour, the background image, the icon and the text inside the button's bounds, skipping each
 * layer the state lacks; when no state matches, nothing is drawn.
 */
package com.welrator.tp.v1.and.rndr;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.welrator.tp.Render;
import com.welrator.tp.RenderManager;
import com.welrator.tp.comp.Color;
import com.welrator.tp.comp.Rect;
import com.welrator.tp.v1.ButtonState;
import com.welrator.tp.v1.Image;
import com.welrator.tp.v1.Text;
import com.welrator.tp.v1.TpV1Button;

public class TpV1ButtonRender implements Render
{
	/**
	 * One fill Paint is kept per renderer and only its colour is reset on each call, so no Paint
	 * is allocated per draw.
	 */
	private Paint bgColor = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TpV1ButtonRender()
	{
		bgColor.setStyle(Paint.Style.FILL);
	}

	public void render(RenderManager.Mode mode,Object object,Object graphics,Rect clip)
	{
		TpV1Button obj = (TpV1Button)object;
		Canvas gr = (Canvas)graphics;
		Rect bounds = obj.getBounds();

		ButtonState state = obj.getState(obj.getCurrentState());
		if(state!=null)
		{
			Color bg = state.getBgColor();
			if(bg!=null)
			{
				bgColor.setColor(bg.argb);
				gr.drawRect(bounds.x,bounds.y,bounds.x+bounds.width,bounds.y+bounds.height,bgColor);
			}

			Image img;
			img = state.getBgImage();
			if(img!=null)
			{
				ImageRender.renderImage(img,gr,bounds);
			}

			// The icon goes after the background image and gets the same bounds, so it is painted
			// over it.
			img = state.getIcon();
			if(img!=null)
			{
				ImageRender.renderImage(img,gr,bounds);
			}

			Text text = state.getText();
			if(text!=null)
			{
				TextRender.renderText(text,obj.getDynamicText(),gr,bounds);
			}
		}
	}

}
