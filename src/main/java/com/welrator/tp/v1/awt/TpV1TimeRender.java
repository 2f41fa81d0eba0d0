/*
 * Paints a TpV1Time using the ButtonState chosen by its current state index. The layers are a
 * background color, a background image, an icon, and then either an analog clock face or the
 * state's text. Nothing at all is drawn when no state is found for that index. The clock takes its
 * color from the state's text color, falling back to white, and is centered in the bounds. It
 * draws twelve tick marks and three hands from the object's date, or from the current system time
 * when no date is set, and restores the caller's stroke afterwards.
 */
package com.welrator.tp.v1.awt;

import com.welrator.tp.Render;
import com.welrator.tp.RenderManager;
import com.welrator.tp.comp.Color;
import com.welrator.tp.comp.Rect;
import com.welrator.tp.comp.TimeAbs;
import com.welrator.tp.v1.ButtonState;
import com.welrator.tp.v1.Image;
import com.welrator.tp.v1.Text;
import com.welrator.tp.v1.TpV1Time;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.Calendar;

public class TpV1TimeRender implements Render {
    /**
     * Thinnest stroke, used for the tick marks and the second hand; the 2px stroke is for the
     * minute hand and the 3px stroke for the hour hand.
     */
    private static final Stroke sStroke = new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private static final Stroke mStroke = new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private static final Stroke hStroke = new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

    /**
     * {@inheritDoc}
     */
    @Override
    public void render(RenderManager.Mode mode, Object object, Object graphics, Rect clip) {
        TpV1Time obj = (TpV1Time)object;
        Graphics2D g2d = (Graphics2D) graphics;
        Rect bounds = obj.getBounds();
        // A null state skips every layer, including the background.
        ButtonState state = obj.getState(obj.getCurrentState());
        if (state != null) {
            Color bg = state.getBgColor();
            // render background
            if (bg != null) {
                g2d.setColor(AwtRendersRegistry.getColor(bg));
                g2d.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
            }

            // render background image
            Image img = state.getBgImage();
            if (img != null) {
                ImageRender.renderImage(img, g2d, bounds);
            }

            // render icon
            img = state.getIcon();
            if (img != null) {
                // The icon is painted over the background image in the same bounds.
                ImageRender.renderImage(img, g2d, bounds);
            }

            // render clock or text
            if (obj.isShowClock()) {
                // The center uses integer division, e.g. bounds (0,0,101,60) give xc 50 and yc 30.
                int xc = bounds.x + bounds.width/2;
                int yc = bounds.y + bounds.height/2;

                if (state.getText() != null) {
                    Color c = state.getText().getColor();
                    if (c != null) {
                        g2d.setColor(AwtRendersRegistry.getColor(c));
                    } else {
                        g2d.setColor(java.awt.Color.WHITE);
                    }
                } else {
                    // Without text, or without a text color, the clock is drawn in white.
                    g2d.setColor(java.awt.Color.WHITE);
                }

                // store stroke
                Stroke prev = g2d.getStroke();

                // draw 12 hour marks
                g2d.setStroke(sStroke);
                // The radius is 40% of the shorter side minus 2px. For 100x60 that is 0.4*60-2 =
                // 22, and the inner radius is 80/90*22 ≈ 19.6, so the tick marks run from about
                // 19.6 to 22.
                double clockRadius = 0.4 * Math.min(bounds.width, bounds.height) - 2;
                double innerClockRadius = 80 * clockRadius / 90;

                // Steps of π/6 (30°) around the circle give one mark per hour position; since y
                // grows downward in AWT, positive sine points down.
                for (double theta = 0.0; theta < 2 * Math.PI; theta += Math.PI/6) {
                    int x1 = xc + (int) (Math.cos(theta) * clockRadius);
                    int y1 = yc + (int) (Math.sin(theta) * clockRadius);
                    int x2 = xc + (int) (Math.cos(theta) * innerClockRadius);
                    int y2 = yc + (int) (Math.sin(theta) * innerClockRadius);
                    g2d.drawLine(x1, y1, x2, y2);
                }

                // draw hour, minute, second hands
                TimeAbs t = obj.getDate();
                if (t == null) {
                    // When no date is set, the default Calendar supplies the current local time.
                    t = new TimeAbs(Calendar.getInstance());
                }
                // Each value is its unit count times 2π, so dividing by units per turn gives an
                // angle; an hour of 15 and an hour of 3 land on the same angle because angles wrap
                // at 2π.
                double h = 2 * Math.PI * t.getTimeHour();
                double m = 2 * Math.PI * t.getTimeMinute();
                double s = 2 * Math.PI * t.getTimeSecond();

                // Subtracting π/2 puts zero at 12 o'clock and makes the rotation clockwise on
                // screen, e.g. 15 s gives 2π*15/60 - π/2 = 0, which points right at 3 o'clock.
                double theta = (s / 60) - Math.PI / 2.0;
                // The second hand reaches the inner end of the tick marks and still uses the thin
                // tick stroke.
                innerClockRadius = (80.0 / 90.0) * clockRadius;
                int x1 = xc + (int) (Math.cos(theta) * innerClockRadius);
                int y1 = yc + (int) (Math.sin(theta) * innerClockRadius);
                g2d.drawLine(x1, y1, xc, yc);

                // The minutes move the hour hand between hours, e.g. 3:30 gives π/2 + π/12 - π/2 =
                // π/12, which is 15° past 3 o'clock.
                theta = (h / 12) + (m / (12*60)) - Math.PI / 2.0;
                // The hour hand is the shortest at 55/90 of the radius.
                innerClockRadius = (55.0 / 90.0) * clockRadius;
                x1 = xc + (int) (Math.cos(theta) * innerClockRadius);
                y1 = yc + (int) (Math.sin(theta) * innerClockRadius);
                g2d.setStroke(hStroke);
                g2d.drawLine(x1, y1, xc, yc);

                // The seconds move the minute hand smoothly, e.g. 10 min 30 s gives π/3 + π/60
                // before the quarter-turn shift.
                theta = (m / 60) + (s / 3600) - Math.PI / 2.0;
                // The minute hand is 70/90 of the radius, between the hour and second hands.
                innerClockRadius = (70.0 / 90.0) * clockRadius;
                x1 = xc + (int) (Math.cos(theta) * innerClockRadius);
                y1 = yc + (int) (Math.sin(theta) * innerClockRadius);
                g2d.setStroke(mStroke);
                g2d.drawLine(x1, y1, xc, yc);

                // restore stroke
                g2d.setStroke(prev);
            } else {
                // The text is drawn only when the clock is off, so a clock face never shows the
                // state's text.
                Text text = state.getText();
                if (text != null) {
                    TextRender.renderText(text, obj.getDynamicText(), g2d, bounds);
                }
            }
        }
    }
}
