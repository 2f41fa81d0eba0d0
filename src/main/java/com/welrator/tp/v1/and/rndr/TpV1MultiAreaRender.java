/*
 * Renders a TpV1MultiArea as a container that draws nothing of its own. Each child is handed to
 * the renderer RenderManager returns for the child's class, with the canvas clipped to the part of
 * the child inside the incoming clip. Hidden areas and hidden children are skipped only in View
 * mode.
 */
package com.welrator.tp.v1.and.rndr;

import android.graphics.Canvas;

import com.welrator.tp.Render;
import com.welrator.tp.RenderManager;
import com.welrator.tp.TpObject;
import com.welrator.tp.comp.Point;
import com.welrator.tp.comp.Rect;
import com.welrator.tp.v1.TpV1MultiArea;

import java.util.Enumeration;

public class TpV1MultiAreaRender implements Render
{
	public void render(RenderManager.Mode mode,Object object,Object graphics,Rect clip)
	{
		TpV1MultiArea tpg = (TpV1MultiArea)object;
		Canvas gr = (Canvas)graphics;

		if(mode==RenderManager.Mode.View && !tpg.isVisible()) return;

		tpg.getBounds();

		// следует т.ж. заполнять клип регион!
		Enumeration<TpObject> iter = tpg.children();
		if(iter!=null)
		{
			while(iter.hasMoreElements())
			{
				TpObject tpo = iter.nextElement();
				if(mode==RenderManager.Mode.View && !tpo.isVisible()) continue;

				Point offset = tpo.getOffset();
				Rect bounds = tpo.getBounds();

				if(offset!=null)
				{
					bounds = new Rect(bounds.x+offset.x,bounds.y+offset.y,bounds.width,bounds.height);
				}

				// The offset-shifted rect is tested against the clip, then shifted back so the
				// child sees its own coordinates while the canvas translation moves the drawing;
				// e.g. bounds (10,10,50,20), offset (5,0) and clip (0,0,40,100) give
				// (15,10,25,20), then (10,10,25,20) drawn at +5.
				bounds = bounds.intersection(clip);
				if(!bounds.isEmpty())
				{
					if(offset!=null)
					{
						bounds.x -= offset.x;
						bounds.y -= offset.y;
						gr.translate(offset.x,offset.y);
					}

					// Each child is clipped to its own visible rect within the caller's clip,
					// which is put back after it.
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
