/*
 * Paints an analog bar in layers: an optional background fill, then a part proportional to the
 * analog value in the bar colour and the rest in the bar background colour. An optional background
 * image and the text are drawn over these. Every layer uses the object's rectangle shortened by 10
 * px at each end along the bar's axis.
 */
package com.welrator.tp.v1.awt;

import com.welrator.tp.Render;
import com.welrator.tp.RenderManager;
import com.welrator.tp.comp.Color;
import com.welrator.tp.comp.Rect;
import com.welrator.tp.v1.Image;
import com.welrator.tp.v1.Text;
import com.welrator.tp.v1.TpV1Bar;

import java.awt.Graphics2D;

public class TpV1BarRender implements Render {

  public void render(RenderManager.Mode mode, Object object, Object graphics, Rect clip) {
    TpV1Bar obj = (TpV1Bar) object;
    Graphics2D g2d = (Graphics2D) graphics;

    Rect bounds;
    if (obj.isHorizontal()) {
      // Horizontal bars lose 10 px left and right, vertical ones 10 px top and bottom; width 200
      // becomes 180 starting at x + 10.
      bounds = new Rect(obj.getOrigin().x + 10,
                        obj.getOrigin().y,
                        obj.getSize().width - 20,
                        obj.getSize().height);
    }
    else {
      bounds = new Rect(obj.getOrigin().x,
                        obj.getOrigin().y + 10,
                        obj.getSize().width,
                        obj.getSize().height - 20);
    }

    Color bg = obj.getBgColor();
    if (bg != null) {
      g2d.setColor(AwtRendersRegistry.getColor(bg));
      g2d.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    if (obj.isHorizontal()) {
      // The filled length is the percent share of the width, truncated: 180 px at 37.5 % gives 67.
      // The filled part starts at the left, and the remainder runs to the right end.
      int b = (int) (bounds.width * obj.getAnalogValueAsPercent() / 100d);
      if (obj.getBarFgColor() != null) {
        g2d.setColor(AwtRendersRegistry.getColor(obj.getBarFgColor()));
        g2d.fillRect(bounds.x, bounds.y, b, bounds.height);
      }
      if (obj.getBarBgColor() != null) {
        g2d.setColor(AwtRendersRegistry.getColor(obj.getBarBgColor()));
        g2d.fillRect(bounds.x + b, bounds.y, bounds.width - b, bounds.height);
      }
    }
    else {
      // Vertical bars fill from the bottom up: the filled part covers the lowest b pixels and the
      // remainder the top.
      int b = (int) (bounds.height * obj.getAnalogValueAsPercent() / 100d);
      if (obj.getBarFgColor() != null) {
        g2d.setColor(AwtRendersRegistry.getColor(obj.getBarFgColor()));
        g2d.fillRect(bounds.x, bounds.y + bounds.height - b, bounds.width, b);
      }
      if (obj.getBarBgColor() != null) {
        g2d.setColor(AwtRendersRegistry.getColor(obj.getBarBgColor()));
        g2d.fillRect(bounds.x, bounds.y, bounds.width, bounds.height - b);
      }
    }

    // The image and text come after the fills, so they appear on top of them.
    Image img = obj.getBgImage();
    if (img != null) {
      ImageRender.renderImage(img, g2d, bounds);
    }

    Text text = obj.getText();
    if (text != null) {
      TextRender.renderText(text, obj.getDynamicText(), g2d, bounds);
    }
  }

}
