/*
 * Draws a placeholder for an object: a red outline inside its bounds, with "O:" plus the class
 * name and "N:" plus the name at baselines 13 and 22 px below the top. In View mode invisible
 * objects are skipped; other modes always draw.
 */
package com.welrator.tp.v1.awt;

import com.welrator.tp.Render;
import com.welrator.tp.RenderManager;
import com.welrator.tp.TpObject;
import com.welrator.tp.comp.Rect;

import java.awt.Font;
import java.awt.Graphics;

public class TpObjectFallbackRender implements Render {
  private static final int PAD = 4;
  private static final int PADL = 9;

  private static final Font font = new Font(Font.DIALOG, Font.PLAIN, 8);

  public void render(RenderManager.Mode mode, Object object, Object graphics, Rect clip) {
    TpObject tpo = (TpObject) object;
    Graphics gr = (Graphics) graphics;

    if (mode != RenderManager.Mode.View || tpo.isVisible()) {
      Rect bounds = tpo.getBounds();

      gr.setColor(java.awt.Color.red);
      gr.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
      gr.setFont(font);
      gr.drawString("O:" + tpo.getClass().getSimpleName(), bounds.x + PAD, bounds.y + PADL + PAD);
      gr.drawString("N:" + tpo.getName(), bounds.x + PAD, bounds.y + PADL * 2 + PAD);
    }
  }
}
