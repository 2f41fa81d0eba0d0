/*
 * Draws a TpV1Time like a button, from the ButtonState for its current state, then draws either an
 * analogue clock face or the state's text. In clock mode the text is not drawn and its colour only
 * tints the ticks and hands, defaulting to opaque white. The time comes from the object's date or,
 * when that is null, from the current Calendar time.
 */
package com.welrator.tp.v1.and.rndr;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.welrator.tp.Render;
import com.welrator.tp.RenderManager;
import com.welrator.tp.comp.Color;
import com.welrator.tp.comp.Rect;
import com.welrator.tp.comp.TimeAbs;
import com.welrator.tp.v1.ButtonState;
import com.welrator.tp.v1.Image;
import com.welrator.tp.v1.Text;
import com.welrator.tp.v1.TpV1Time;

import java.util.Calendar;

public class TpV1TimeRender implements Render
{
	private Paint bgColor = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * fgColor is shared by ticks and hands, and its stroke width is changed between hands, so each
	 * drawLine uses the width set just before it.
	 */
	private Paint fgColor;

	public TpV1TimeRender()
	{
		bgColor.setStyle(Paint.Style.FILL);
		fgColor = new Paint(Paint.ANTI_ALIAS_FLAG);
		fgColor.setStyle(Paint.Style.FILL);
	}

	public void render(RenderManager.Mode mode,Object object,Object graphics,Rect clip)
	{
		TpV1Time obj = (TpV1Time)object;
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

			img = state.getIcon();
			if(img!=null)
			{
				ImageRender.renderImage(img,gr,bounds);
			}

			if(obj.isShowClock())
			{
				int xc = bounds.x + bounds.width/2;
				int yc = bounds.y + bounds.height/2;

				if(state.getText()!=null)
				{
					com.welrator.tp.comp.Color c = state.getText().getColor();
					if(c!=null)
					{
						fgColor.setColor(c.argb);
					}
					else
					{
						fgColor.setColor(0xFFFFFFFF);
					}
				}
				else
				{
					fgColor.setColor(0xFFFFFFFF);
				}
				fgColor.setStrokeWidth(1);

				// The dial radius is 40% of the shorter side less 2 px, and the ticks run from it
				// inward to 8/9 of it; for a 100×100 box these are 38 and about 33.8.
				double clockRadius = 0.4 * Math.min(bounds.width,bounds.height) - 2;
				double innerClockRadius = (80 * clockRadius) / 90;
				int x1,y1,x2,y2;
				// Ticks are drawn every π/6 radians (30°), at the hour positions.
				for(double theta = 0; theta<Math.PI*2; theta+=Math.PI/6)
				{
					x1 = xc + (int)(Math.cos(theta) * clockRadius);
					y1 = yc + (int)(Math.sin(theta) * clockRadius);
					x2 = xc + (int)(Math.cos(theta) * innerClockRadius);
					y2 = yc + (int)(Math.sin(theta) * innerClockRadius);

					gr.drawLine(x1,y1,x2,y2,fgColor);
				}

				TimeAbs t = obj.getDate();
				if(t==null)
				{
					t = new TimeAbs(Calendar.getInstance());
				}

		// отображение стрелок на циферблате
				double h = t.getTimeHour() * (Math.PI*2);
				double m = t.getTimeMinute() * (Math.PI*2);
				double s = t.getTimeSecond() * (Math.PI*2);
				double theta;

				// Angles are measured from the positive x axis, and subtracting π/2 puts zero at
				// the top; because canvas y grows downward the hands turn clockwise, e.g. 15 s
				// gives 15·2π/60 − π/2 = 0, pointing right.
				theta = s/60-Math.PI/2;
				innerClockRadius = (8.0 / 9) * clockRadius;
				x1 = xc + (int)(Math.cos(theta) * innerClockRadius);
				y1 = yc + (int)(Math.sin(theta) * innerClockRadius);
				gr.drawLine(x1,y1,xc,yc,fgColor);

				// The hour hand also advances with the minutes, half a degree per minute: 3:30
				// gives π/2 + π/12 − π/2 = π/12, halfway from 3 to 4.
				theta = h/12+m/720-Math.PI/2;
				innerClockRadius = (11.0 / 18) * clockRadius;
				x1 = xc + (int)(Math.cos(theta) * innerClockRadius);
				y1 = yc + (int)(Math.sin(theta) * innerClockRadius);
				fgColor.setStrokeWidth(3);
				gr.drawLine(x1,y1,xc,yc,fgColor);
				theta = m/60+s/3600-Math.PI/2;
				innerClockRadius = (7.0 / 9) * clockRadius;
				x1 = xc + (int)(Math.cos(theta) * innerClockRadius);
				y1 = yc + (int)(Math.sin(theta) * innerClockRadius);
				fgColor.setStrokeWidth(2);
				gr.drawLine(x1,y1,xc,yc,fgColor);
			}
			else
			{
				Text text = state.getText();
				if(text!=null)
				{
					TextRender.renderText(text,obj.getDynamicText(),gr,bounds);
				}
			}
		}
	}

}
