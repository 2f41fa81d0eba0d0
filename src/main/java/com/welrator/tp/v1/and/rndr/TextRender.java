/*
 * Draws a Text object's string inside a bounds rectangle, with wrapping and alignment. renderText
 * replaces each "$" with the dynamic value and splits the string at newlines (breakMultilines). It
 * then wraps each line to the bounds width with a binary search over measured widths
 * (breakSingleLine), and places the baselines from font metrics and the vertical alignment. One
 * static Paint is shared by all calls, and each call sets its color and text size before measuring
 * or drawing.
 */
package com.welrator.tp.v1.and.rndr;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.welrator.tp.comp.Font;
import com.welrator.tp.comp.Logger;
import com.welrator.tp.comp.Rect;
import com.welrator.tp.v1.HAlignment;
import com.welrator.tp.v1.Text;

import java.util.ArrayList;
import java.util.List;

public class TextRender {
	private static final Logger log = Logger.getLogger(TextRender.class);
	
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    private TextRender() {
    	
    }
    
    /**
     * Drops trailing characters whose code is at most ' ', which covers spaces and control
     * characters. An all-blank builder gives "".
     */
    private static String trimEnd(StringBuilder sb) {
    	int i;
    	for (i = sb.length(); i > 0; i--) {
    		if (sb.charAt(i - 1) > ' ') break;
    	}
    	return sb.substring(0, i);
    }

	/**
	 * A null curLine means a newline has just been seen and no character has followed yet. For
	 * example "a\n\nb" gives "a", "", "b". Carriage returns and NULs are dropped, and a final
	 * newline adds no extra line. Spaces right after a newline are skipped unless
	 * keepTrailingSpaces is set. Spaces at the very start of the text are always kept, because
	 * curLine starts non-null.
	 */
	private static List<String> breakMultilines(String text, boolean keepTrailingSpaces) {
    	List<String> rv = new ArrayList<String>();
    	StringBuilder curLine = new StringBuilder();
    	for (int i = 0; i < text.length(); i++) {
    		char ch = text.charAt(i);
    		switch (ch) {
    		case '\n':
    			if (curLine != null) {
    				rv.add(trimEnd(curLine));
    				curLine = null;
    			} else {
    				rv.add("");
    			}
    			break;
    		case ' ':
    			if (curLine == null) {
    				if (keepTrailingSpaces) {
    					curLine = new StringBuilder(" ");
    				}
    			} else {
        			curLine.append(ch);
    			}
    			break;
    		case 13:
    			break;
    		case 0:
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
    		rv.add(trimEnd(curLine));
    	}
    	return rv;
    }

    /**
     * Binary search for the largest index p in [off, off+len-1] such that text[off..p] fits within
     * w. For example, with off=0 and len=10 the first probe is p=5. If chars 0..5 fit, s becomes 5
     * and the next probe is p=7. It returns off even when one character is wider than w, so
     * callers always advance.
     */
    private static int findLastCharIn(char[] text, int off, int len, Paint fm, int w) {
    	int s = off;
    	int e = off + len - 1;
    	int p;
    	while (s < e) {
    		p = (s + e + 1) / 2;
    		float tw = fm.measureText(text, off, p - off + 1);
    		if (tw > w) {
    			e = p - 1;
    		} else {
    			s = p;
    		}
    	}
    	return s;
    }

    /**
     * Moves the cut back to just before the last whitespace at or before the width limit, so words
     * stay whole. If there is no whitespace after off, or the cut already falls before whitespace
     * or at the end, the width-limited cut is kept.
     */
    private static int findLastTrimCharIn(char[] text, int off, int len, Paint fm, int w) {
    	int p = findLastCharIn(text, off, len, fm, w);
    	if (p == off + len - 1 || Character.isWhitespace(text[p + 1])) {
    		return p;
    	} else {
    		int q = p;
    		while (q > off) {
    			if (Character.isWhitespace(text[q])) {
    				p = q - 1;
    				break;
    			}
    			q--;
    		}
    		return p;
    	}
    }
    
    /**
     * Text that fits is returned as one piece; an empty line measures 0 and is kept as "".
     * Otherwise it cuts repeatedly and skips the whitespace at the start of each next piece, so
     * continuation lines do not begin with spaces.
     */
    private static List<String> breakSingleLine(String text, Paint fm, int w) {
    	List<String> rv = new ArrayList<String>();
    	float tw = fm.measureText(text);
    	if (tw <= w) {
    		rv.add(text);
    		return rv;
    	}
    	char[] chars = text.toCharArray();
    	int p = 0;
    	int q;
    	while (p < chars.length) {
    		q = findLastTrimCharIn(chars, p, chars.length - p, fm, w);
    		rv.add(new String(chars, p, q - p + 1));
    		p = q + 1;
    		while (p < chars.length) {
    			if (Character.isWhitespace(chars[p])) {
    				p++;
    			} else {
    				break;
    			}
    		}
    	}
    	return rv;
    }
	
    /**
     * Newline splitting comes first, so each hard line is wrapped on its own and blank lines
     * survive.
     */
    private static List<String> breakIntoLines(String text, Paint fm, int w) {
    	List<String> rv = new ArrayList<String>();
    	List<String> lines = breakMultilines(text, true);
    	for (int i = 0; i < lines.size(); i++) {
    		rv.addAll(breakSingleLine(lines.get(i), fm, w));
    	}
    	return rv;
    }

	/**
	 * x is the left edge of the line box; any alignment other than Left and Right is treated as
	 * Center.
	 */
	private static void drawAlignedString(
			Canvas gr, Paint fm, String text, int x, int y, int w, HAlignment al) {
		float tx;
		switch (al) {
		case Left:
			tx = x;
			break;
		default:
		case Center:
			tx = x + (w - fm.measureText(text)) / 2;
			break;
		case Right:
			tx = x + w - fm.measureText(text);
			break;
		}
        gr.drawText(text, tx, y, fm);
	}

	public static void renderText(
			Text text, String dynamicValue, Canvas gr, Rect bounds) {
		
        if (text == null) {
        	return;
        }
        
        if (text.getColor() == null) {
        	return;
        }
        	
        if (text.getFont() == null) {
        	return;
        }
        
    	String str = text.getText();
    	
    	// The blank check looks at the template before substitution.
    	if (str == null || str.trim().isEmpty()) {
    		return;
    	}
    	
    	if (dynamicValue != null) {
    		// String.replace is literal, so every "$" is replaced, not only the first.
    		str = str.replace("$", dynamicValue);
    	} else {
    		str = str.replace("$", "");
    	}
    	
    	paint.setColor(text.getColor().argb);
    	
		Font font = text.getFont();
    	paint.setTextSize(font.getSize());
    	
    	Paint.FontMetrics fm = paint.getFontMetrics();
        List<String> lines = breakIntoLines(str, paint, bounds.width);
        
        // fheight, which includes leading, advances the baseline between lines; fheight2 sizes the
        // line block for vertical alignment.
        float fheight = - fm.top + fm.bottom + fm.leading;
        float fheight2 = - fm.top + fm.bottom;
        float fupper = - fm.ascent;
        float flower = fm.descent;
		float currentY;

        switch (text.getVAlignment()) {
        case Top:
        	// For example ascent -12 and descent 3 put the first baseline at bounds.y + 9.
        	currentY = bounds.y + fupper - flower;
            break;
        default:
        	//noinspection fallthrough
        case Center:
        	// Centers the block: with height 40, fupper 12, flower 3, fheight2 15 and 2 lines,
        	// currentY = y + (40+12-3-15)/2 = y + 17.
        	currentY = bounds.y + (bounds.height + fupper - flower - fheight2 * (lines.size() - 1)) / 2;
            break;
        case Bottom:
        	currentY = bounds.y + bounds.height - flower - fheight2 * (lines.size() - 1);
            break;
        }
        for (String line : lines) {
        	// The baseline is truncated to an int for each line.
        	drawAlignedString(gr, paint, line, bounds.x, (int)currentY, bounds.width, text.getHAlignment());
            currentY += fheight;
        }

	}
	
}
