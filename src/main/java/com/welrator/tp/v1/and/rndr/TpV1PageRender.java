/*
 * Draws a TpV1Page's own fill colour and background image, then renders each child through the
 * renderer RenderManager returns for the child's class. The canvas is clipped and translated per
 * child, in the same way as TpV1MultiAreaRender. A hidden page or hidden child is skipped only in
 * View mode.
 */
package com.welrator.tp.v1.and.rndr;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.welrator.tp.Render;
import com.welrator.tp.RenderManager;
import com.welrator.tp.TpObject;
import com.welrator.tp.comp.Color;
import com.welrator.tp.comp.Point;
import com.welrator.tp.comp.Rect;
import com.welrator.tp.v1.Image;
import com.welrator.tp.v1.TpV1Page;

import java.util.Enumeration;

public class TpV1PageRender implements Render
{
	private Paint bgColor = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TpV1PageRender()
	{
		bgColor.setStyle(Paint.Style.FILL);
	}

	public void render(RenderManager.Mode mode,Object object,Object graphics,Rect clip)
	{
		TpV1Page page = (TpV1Page)object;
		Canvas gr = (Canvas)graphics;

		if(mode==RenderManager.Mode.View && !page.isVisible()) return;

		Rect bounds = page.getBounds();
		Color bg = page.getBgColor();
		if(bg!=null)
		{
			bgColor.setColor(bg.argb);
			gr.drawRect(bounds.x,bounds.y,bounds.x+bounds.width,bounds.y+bounds.height,bgColor);
		}

		Image img = page.getBgImage();
		if(img!=null)
		{
			ImageRender.renderImage(img,gr,bounds);
		}

		// следует т.ж. заполнять клип регион!
		Enumeration<TpObject> iter = page.children();
		if(iter!=null)
		{
			while(iter.hasMoreElements())
			{
				TpObject tpo = iter.nextElement();
				if(mode==RenderManager.Mode.View && !tpo.isVisible()) continue;

				Point offset = tpo.getOffset();
				// bounds is reused here: after the page background it holds each child's rect,
				// first shifted by the child's offset so it can be compared with the clip.
				bounds = tpo.getBounds();

				if(offset!=null)
				{
					bounds = new Rect(bounds.x+offset.x,bounds.y+offset.y,bounds.width,bounds.height);
				}

				bounds = bounds.intersection(clip);
				if(!bounds.isEmpty())
				{
					if(offset!=null)
					{
						bounds.x -= offset.x;
						bounds.y -= offset.y;
						// The canvas is translated only after the empty test, so a fully clipped
						// child leaves the canvas untouched; the negative translate below undoes
						// it.
						gr.translate(offset.x,offset.y);
					}

					// A child can never draw outside its own visible rect; the caller's clip is
					// put back after it.
					gr.save();
					gr.clipRect(bounds.x,bounds.y,bounds.x+bounds.width,bounds.y+bounds.height);

					Render render = RenderManager.get(mode,RenderManager.Engine.Android,tpo.getClass());
					render.render(mode,tpo,graphics,bounds);
					gr.restore();

					if(offset!=null)
					{
						gr.translate(-offset.x,-offset.y);
					}
				}
			}
		}

	}

}
