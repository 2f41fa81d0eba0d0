/*
 * Paints a TpV1Page and then each of its children, looking up each child's render through
 * RenderManager for the AWT engine. For each child, the bounds shifted by the child's offset are
 * intersected with the clip. The graphics is then translated by the offset and clipped to the
 * visible part, expressed in the child's own coordinates, before the child's render is called. The
 * translation is undone afterwards, so the next child starts from the page origin.
 */
package com.welrator.tp.v1.awt;

import com.welrator.tp.Render;
import com.welrator.tp.RenderManager;
import com.welrator.tp.TpObject;
import com.welrator.tp.comp.Color;
import com.welrator.tp.comp.Point;
import com.welrator.tp.comp.Rect;
import com.welrator.tp.v1.Image;
import com.welrator.tp.v1.TpV1Page;

import java.awt.Graphics2D;
import java.util.Enumeration;

/**
 * Default Renderer for TpV1Page.
 */
public class TpV1PageRender implements Render {
    /**
     * {@inheritDoc}
     */
    @Override
    public void render(RenderManager.Mode mode, Object object, Object graphics, Rect clip) {
        TpV1Page page = (TpV1Page)object;
        Graphics2D g2d = (Graphics2D) graphics;

        // Only View mode hides invisible pages and children; any other mode draws them regardless
        // of visibility.
        if (mode == RenderManager.Mode.View && !page.isVisible()) {
            return;
        }

        Rect bounds = page.getBounds();
        Color bg = page.getBgColor();

        // Render background
        if (bg != null) {
            g2d.setColor(AwtRendersRegistry.getColor(bg));
            g2d.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }

        // Render Background Image
        Image img = page.getBgImage();
        if (img != null) {
            ImageRender.renderImage(img, g2d, bounds);
        }

        // A null enumeration is treated as a page without children, so only the background is
        // painted.
        Enumeration<TpObject> iter = page.children();
        if (iter != null) {
            while (iter.hasMoreElements()) {
                TpObject tpo = iter.nextElement();

                if (mode == RenderManager.Mode.View && !tpo.isVisible()) {
                    continue;
                }

                Point offset = tpo.getOffset();
                // The page bounds are no longer needed, so the variable is reused for each child's
                // rectangle.
                bounds = tpo.getBounds();
                if (offset != null) {
                    // The offset shifts the child on the page, e.g. bounds (10,20,100,50) with
                    // offset (5,5) become (15,25,100,50).
                    bounds = new Rect(bounds.x+offset.x, bounds.y+offset.y, bounds.width, bounds.height);
                }
                // The intersection is taken in page coordinates; a child lying wholly outside the
                // clip gives an empty rectangle and is not rendered.
                bounds = bounds.intersection(clip);
                if (!bounds.isEmpty()) {
                    if (offset != null) {
                        // Subtracting the offset moves the visible rectangle back into the child's
                        // coordinates. With clip (0,0,50,50) the example gives (15,25,35,25), then
                        // (10,20,35,25), which the translate below maps back to (15,25).
                        bounds.x -= offset.x;
                        bounds.y -= offset.y;
                        g2d.translate(offset.x, offset.y);
                    }

                    // setClip replaces the current clip rather than narrowing it, so each child
                    // gets exactly its own visible rectangle.
                    g2d.setClip(bounds.x, bounds.y, bounds.width, bounds.height);

                    Render render = RenderManager.get(mode, RenderManager.Engine.AwtGraphics2D, tpo.getClass());
                    render.render(mode, tpo, graphics, bounds);

                    if (offset != null) {
                        // Undoing the translation keeps later children from accumulating the
                        // offsets of earlier ones.
                        g2d.translate(-offset.x, -offset.y);
                    }
                }
            }
        }
    }
}
