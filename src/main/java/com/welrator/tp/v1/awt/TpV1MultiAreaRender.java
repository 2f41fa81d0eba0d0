/*
 * Paints a multi-area container by drawing only its children, with no frame of its own. Each child
 * is skipped in View mode when invisible; otherwise it is shifted by its offset and cut to the
 * clip. If any part remains, the render registered for its class draws it, with the Graphics
 * translated by the offset and clipped to the visible part in the child's coordinates.
 */
package com.welrator.tp.v1.awt;

import com.welrator.tp.Render;
import com.welrator.tp.RenderManager;
import com.welrator.tp.TpObject;
import com.welrator.tp.comp.Point;
import com.welrator.tp.comp.Rect;
import com.welrator.tp.v1.TpV1MultiArea;

import java.awt.Graphics2D;
import java.util.Enumeration;

public class TpV1MultiAreaRender implements Render {

  public void render(RenderManager.Mode mode, Object object, Object graphics, Rect clip) {
    TpV1MultiArea tpg = (TpV1MultiArea) object;
    Graphics2D g2d = (Graphics2D) graphics;

    if (mode != RenderManager.Mode.View || tpg.isVisible()) {
      Rect bounds = tpg.getBounds();

      Enumeration<TpObject> iter = tpg.children();
      if (iter != null) {
        while (iter.hasMoreElements()) {
          TpObject tpo = iter.nextElement();
          if (mode == RenderManager.Mode.View && !tpo.isVisible()) {
            continue;
          }
          Point offset = tpo.getOffset();

          bounds = tpo.getBounds();
          if (offset != null) {
            bounds = new Rect(bounds.x + offset.x, bounds.y + offset.y, bounds.width, bounds.height);
          }

          // An empty intersection means the child lies outside the dirty area, so it is not
          // rendered at all.
          bounds = bounds.intersection(clip);

          if (!bounds.isEmpty()) {
            if (offset != null) {
              bounds.x -= offset.x;
              bounds.y -= offset.y;

              g2d.translate(offset.x, offset.y);
            }

            // The child's render receives this visible part as its clip, in its own coordinates.
            g2d.setClip(bounds.x, bounds.y, bounds.width, bounds.height);

            Render render = RenderManager.get(mode, RenderManager.Engine.AwtGraphics2D, tpo.getClass());
            render.render(mode, tpo, graphics, bounds);

            if (offset != null) {
              // Undoing the translation keeps the next child's offset relative to the container
              // rather than to this child.
              g2d.translate(-offset.x, -offset.y);
            }
          }
        }
      }
    }
  }

}
