/*
 * Paints a button in the look of its current state: background colour, background image, icon and
 * text. Each layer covers the full bounds and is drawn in that order, so later layers cover
 * earlier ones. When the current state index yields no state, nothing is drawn.
 */
package com.welrator.tp.v1.awt;

import com.welrator.tp.Render;
import com.welrator.tp.RenderManager;
import com.welrator.tp.comp.Color;
import com.welrator.tp.comp.Rect;
import com.welrator.tp.v1.ButtonState;
import com.welrator.tp.v1.Image;
import com.welrator.tp.v1.Text;
import com.welrator.tp.v1.TpV1Button;

import java.awt.Graphics2D;

public class TpV1ButtonRender implements Render {

  public void render(RenderManager.Mode mode, Object object, Object graphics, Rect clip) {
    TpV1Button obj = (TpV1Button) object;
    Graphics2D g2d = (Graphics2D) graphics;

    Rect bounds = obj.getBounds();

    ButtonState state = obj.getState(obj.getCurrentState());
    if (state != null) {
      Color bg = state.getBgColor();
      if (bg != null) {
        g2d.setColor(AwtRendersRegistry.getColor(bg));
        g2d.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
      }

      Image img = state.getBgImage();
      if (img != null) {
        ImageRender.renderImage(img, g2d, bounds);
      }

      img = state.getIcon();
      if (img != null) {
        ImageRender.renderImage(img, g2d, bounds);
      }

      Text text = state.getText();
      if (text != null) {
        // The '$' substitution uses the button's dynamic text, not anything from the state.
        TextRender.renderText(text, obj.getDynamicText(), g2d, bounds);
      }
    }
  }

}
