/*
 * Draws a Text block into a rectangle with AWT. renderText first sets the colour and font from the
 * Text and replaces each '$' with the dynamic value. It then splits the string at line feeds with
 * breakMultilines and word-wraps each piece to the rectangle width with breakSingleLine.
 * breakSingleLine measures with the FontMetrics through findLastTrimCharIn and its binary search
 * findLastCharIn. The resulting lines are placed vertically as one block and horizontally one by
 * one by drawAlignedString; all methods are static and share no state.
 */
package com.welrator.tp.v1.awt;

import com.welrator.tp.comp.Logger;
import com.welrator.tp.comp.Rect;
import com.welrator.tp.v1.HAlignment;
import com.welrator.tp.v1.Text;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TextRender {
  private static final Logger log = Logger.getLogger(TextRender.class);

  private TextRender() {
  }

  /**
   * Removes every trailing char whose code is at or below the space, so tabs and control chars go
   * too, e.g. "ab \t" gives "ab".
   */
  private static String trimEnd(StringBuilder s) {
    int newLen = s.length();
    while (newLen > 0 && s.charAt(newLen - 1) <= ' ') {
      newLen--;
    }
    return s.substring(0, newLen);
  }

  /**
   * Splits at '\n' and drops '\r' and '\0', so "a\r\n\nb" yields "a", "", "b", and a trailing line
   * feed adds no empty line. After a line feed curLine is null, which marks the start of a new
   * line. Leading spaces there are dropped unless keepTrailingSpaces, in which case the first one
   * opens the line and later ones are appended.
   */
  private static List<String> breakMultilines(String text, boolean keepTrailingSpaces) {
    List<String> result = new ArrayList<String>();
    StringBuilder curLine = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      switch (ch) {
      case '\0':
      case '\r':
        // ignore, will do LF
        break;
      case '\n': {
        if (curLine != null) {
          result.add(trimEnd(curLine));
          curLine = null;
        }
        else {
          // Null here means the previous char was also a line feed, so an empty line is emitted.
          result.add("");
        }
      }
        break;
      case ' ':
        if (curLine == null) {
          if (keepTrailingSpaces) {
            curLine = new StringBuilder(" ");
          }
        }
        else {
          curLine.append(ch);
        }
        break;
      default:
        if (curLine == null) {
          curLine = new StringBuilder();
        }
        curLine.append(ch);
        break;
      }
    }
    if (curLine != null) {
      result.add(trimEnd(curLine));
    }
    return result;
  }

  /**
   * Finds the last char that fits into the given width
   * 
   * @param chars
   *          chars to consider
   * @param off
   *          offset
   * @param len
   *          len
   * @param fm
   *          FontMetrics
   * @param width
   * @return last position of the char that still fits into the given width
   */
  private static int findLastCharIn(char[] chars, int off, int len, FontMetrics fm, int width) {
    int beg = off;
    int end = off + len - 1;

    // Binary search over the end index: each step measures the prefix chars[off..mid], and beg
    // always stays at a prefix that fits or at off. Rounding mid up keeps the loop from stalling
    // when end is beg + 1. If even the first char is too wide, off is returned, so callers always
    // get at least one char.
    while (beg < end) {
      int mid = (beg + end + 1) / 2;
      int w = fm.charsWidth(chars, off, mid - off + 1);
      if (w > width) {
        end = mid - 1;
      }
      else {
        beg = mid;
      }
    }
    return beg;
  }

  /**
   * Finds the last char that fits into the given width, but also enshures that the following char is a space.
   * Gives a shift back position if we're breaking a word (searches backward for a space)
   * 
   * @param chars
   *          chars to consider
   * @param off
   *          offset
   * @param len
   *          len
   * @param fm
   *          FontMetrics
   * @param width
   * @return last position of the char that still fits into the given width
   */
  private static int findLastTrimCharIn(char[] chars, int off, int len, FontMetrics fm, int width) {
    int bestTrim = findLastCharIn(chars, off, len, fm, width);
    // The measured cut is kept when it is the last char or the next char is whitespace, i.e. when
    // it already falls between words.
    if (bestTrim == off + len - 1 || Character.isWhitespace(chars[bestTrim + 1])) {
      return bestTrim;
    }

    // Otherwise walks back to a whitespace char and ends the line just before it; for "hello
    // world" cut inside "world", the space at 5 gives 4. With no space after off, the mid-word cut
    // stands.
    int index = bestTrim;
    while (index > off) {
      int trim = index - 1;
      if (Character.isWhitespace(chars[index])) {
        return trim;
      }
      index = trim;
    }
    return bestTrim;
  }

  private static List<String> breakSingleLine(String line, FontMetrics fm, int width) {
    List<String> result = new ArrayList<String>();
    // A line that already fits is kept unchanged, including leading spaces.
    if (fm.stringWidth(line) <= width) {
      result.add(line);
    }
    else {
      char[] chars = line.toCharArray();
      // Each pass emits at least one char because findLastTrimCharIn never returns less than pos,
      // so the loop always ends.
      for (int pos = 0; pos < chars.length;) {
        int bestPos = findLastTrimCharIn(chars, pos, chars.length - pos, fm, width);
        result.add(new String(chars, pos, bestPos - pos + 1));
        //increase pos avoiding spaces

        pos = bestPos + 1;
        // Whitespace after a break is skipped so the next line does not start with the separating
        // spaces.
        while (pos < chars.length && Character.isWhitespace(chars[pos])) {
          pos++;
        }
      }
    }
    return result;
  }

  private static List<String> breakIntoLines(String text, FontMetrics fm, int width) {
    List<String> result = new ArrayList<String>();

    // Passing true keeps the leading spaces of each source line.
    List<String> lines = breakMultilines(text, true);
    for (int i = 0; i < lines.size(); i++) {
      result.addAll(breakSingleLine(lines.get(i), fm, width));
    }

    return result;
  }

  private static void drawAlignedString(Graphics2D g2d,
                                        FontMetrics fm,
                                        String s,
                                        int x,
                                        int y,
                                        int width,
                                        HAlignment hAlignment) {
    int drawx;
    // Any alignment other than Left and Right centres: width 100 and text 40 px give x + 30. A
    // line wider than the box gets a negative shift for Right and centre.
    switch (hAlignment) {
      case Left:
        drawx = x;
        break;
      case Right:
        drawx = x + width - fm.stringWidth(s);
        break;
      default:
        drawx = x + (width - fm.stringWidth(s)) / 2;
        break;
    }
    g2d.drawString(s, drawx, y);
  }

  public static void renderText(Text text, String dynamicValue, Graphics2D g2d, Rect destRect) {
    // Nothing is drawn without a text, colour, font and non-blank string; the blank check runs
    // before the '$' substitution.
    if (text == null ||
        text.getColor() == null ||
        text.getFont() == null) {
      return;
    }
    String str = text.getText();
    if (str == null || str.trim().isEmpty()) {
      return;
    }

    //Handle dynamic values
    if (dynamicValue != null) {
      // Every '$' becomes the dynamic value, or is removed when there is none.
      str = str.replace("$", dynamicValue);
    }
    else {
      str = str.replace("$", "");
    }

    g2d.setColor(AwtRendersRegistry.getColor(text.getColor()));
    com.welrator.tp.comp.Font font = text.getFont();
    // Style starts plain and ORs in bold and italic; the font size is truncated to int.
    int style = 0x00 | (font.isBold() ? java.awt.Font.BOLD : 0x00) | (font.isItalic() ? java.awt.Font.ITALIC : 0x00);
    g2d.setFont(new java.awt.Font(font.getName(), style, (int) font.getSize()));
    FontMetrics fm = g2d.getFontMetrics();

    List<String> lines = breakIntoLines(str, fm, destRect.width);
    // textHeight (max ascent plus max descent) is used only to offset the block for Bottom and
    // centre, while drawing steps lines by fm.getHeight().
    int textHeight = fm.getMaxAscent() + fm.getMaxDescent();
    int fheight = fm.getHeight();
    int ascent = fm.getAscent();
    int descent = fm.getDescent();

    int currentY;
    // Sets the first baseline. For Top it is rect y plus ascent minus descent, e.g. y 10, ascent
    // 12, descent 3 gives 19. For centre with one line, height 40 and the same metrics, it is 10 +
    // (40 + 12 - 3) / 2 = 34.
    switch (text.getVAlignment()) {
      case Top:
        currentY = destRect.y + ascent - descent;
        break;
      case Bottom:
        currentY = destRect.y + destRect.height - descent - (lines.size() - 1) * textHeight;
        break;
      default:
        currentY = destRect.y + (destRect.height + ascent - descent - (lines.size() - 1) * textHeight) / 2;
        break;
    }

    Iterator<String> elements = lines.iterator();
    while (elements.hasNext()) {
      String line = elements.next();
      drawAlignedString(g2d, fm, line, destRect.x, currentY, destRect.width, text.getHAlignment());
      currentY += fheight;
    }
  }
}
