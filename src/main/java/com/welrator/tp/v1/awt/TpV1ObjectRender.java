/*
 * Paints a TpV1Object onto an AWT Graphics2D in three layers: a filled background color, then a
 * background image, then text. Each layer is skipped when the object returns null for it. Later
 * layers draw over earlier ones, so the order of the steps matters. The mode and clip arguments
 * are not read, so clipping relies on whatever clip the caller already set on the graphics.
 */
package com.welrator.tp.v1.awt;

import com.welrator.tp.Render;
import com.welrator.tp.RenderManager;
import com.welrator.tp.comp.Color;
import com.welrator.tp.comp.Rect;
import com.welrator.tp.v1.Image;
import com.welrator.tp.v1.Text;
import com.welrator.tp.v1.TpV1Object;

import java.awt.Graphics2D;

/**
 * Default Renderer for TpV1Object.
 */
public class TpV1ObjectRender implements Render {
    /**
     * {@inheritDoc}
     */
    @Override
    public void render(RenderManager.Mode mode, Object object, Object graphics, Rect clip) {
        // The object must be a TpV1Object and the graphics a Graphics2D, otherwise these casts
        // throw ClassCastException.
        TpV1Object obj = (TpV1Object)object;
        Graphics2D g2d = (Graphics2D) graphics;
        Rect bounds = obj.getBounds();
        Color bg = obj.getBgColor();

        // render background
        if (bg != null) {
            g2d.setColor(AwtRendersRegistry.getColor(bg));
            g2d.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }

        // render background image
        Image img = obj.getBgImage();
        if (img != null) {
            ImageRender.renderImage(img, g2d, bounds);
        }

        // render text
        Text text = obj.getText();
        if (text != null) {
            // TextRender receives both the Text and the object's dynamic text, laid out in the
            // same bounds as the background.
            TextRender.renderText(text, obj.getDynamicText(), g2d, bounds);
        }
    }
}
