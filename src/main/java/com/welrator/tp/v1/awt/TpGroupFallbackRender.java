/*
 * Outlines a group in blue with its class name and name, then paints each child through the render
 * registered for that child's class. In View mode invisible groups and children are skipped; other
 * modes draw them all. Each child is cut to the clip in offset-shifted coordinates, then drawn in
 * its own coordinates with the Graphics translated by the offset and clipped to its visible part.
 */
package com.welrator.tp.v1.awt;

import com.welrator.tp.Render;
import com.welrator.tp.RenderManager;
import com.welrator.tp.TpGroup;
import com.welrator.tp.TpObject;
import com.welrator.tp.comp.Point;
import com.welrator.tp.comp.Rect;

import java.awt.Font;
import java.awt.Graphics;
import java.util.Enumeration;

public class TpGroupFallbackRender implements Render {
  private static final int PAD = 4;
  private static final int PADL = 9;

  private static final Font font = new Font(Font.DIALOG, Font.PLAIN, 8);

  public void render(RenderManager.Mode mode, Object object, Object graphics, Rect clip) {
    TpGroup tpg = (TpGroup) object;
    Graphics gr = (Graphics) graphics;

    if (mode != RenderManager.Mode.View || tpg.isVisible()) {
      Rect bounds = tpg.getBounds();

      gr.setColor(java.awt.Color.blue);
      // Width and height minus one keep the outline inside the bounds; the labels sit at baselines
      // 13 and 22 px below the top.
      gr.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
      gr.setFont(font);
      gr.drawString("G:" + tpg.getClass().getSimpleName(), bounds.x + PAD, bounds.y + PADL + PAD);
      gr.drawString("N:" + tpg.getName(), bounds.x + PAD, bounds.y + PADL * 2 + PAD);

      Enumeration<TpObject> iter = tpg.children();
      if (iter != null) {
        while (iter.hasMoreElements()) {
          TpObject tpo = iter.nextElement();
          if (mode == RenderManager.Mode.View && !tpo.isVisible()) {
            continue;
          }
          Point offset = tpo.getOffset();

          // The clip is in the group's drawing space, so the child's bounds are shifted by its
          // offset before intersecting; bounds x 10 with offset 5 is tested at 15.
          bounds = tpo.getBounds();
          if (offset != null) {
            bounds = new Rect(bounds.x + offset.x, bounds.y + offset.y, bounds.width, bounds.height);
          }

          bounds = bounds.intersection(clip);

          if (!bounds.isEmpty()) {
            // Shifting the visible part back and translating the Graphics by the offset makes the
            // child's own coordinates land at the shifted spot. The translation is undone once the
            // child has drawn.
            if (offset != null) {
              bounds.x -= offset.x;
              bounds.y -= offset.y;

              gr.translate(offset.x, offset.y);
            }

            gr.setClip(bounds.x, bounds.y, bounds.width, bounds.height);

            Render render = RenderManager.get(mode, RenderManager.Engine.AwtGraphics2D, tpo.getClass());
            render.render(mode, tpo, graphics, bounds);

            if (offset != null) {
              gr.translate(-offset.x, -offset.y);
            }
          }
        }
      }
    }
  }
}
