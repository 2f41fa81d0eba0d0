/*
 * Holds the text, color, font and horizontal and vertical alignment used to draw text in a UI
 * object, and reports changes to JavaBeans property-change listeners. Each setter keeps the old
 * value, stores the new one, then passes both to firePropertyChange under one of the PROP_ names.
 * The PropertyChangeSupport behind those calls is created only by the first
 * addPropertyChangeListener call, so until then setters change state without notifying anyone. The
 * static equals compares two instances field by field and treats two nulls as equal.
 */
package com.welrator.tp.v1;

import com.welrator.tp.comp.Color;
import com.welrator.tp.comp.Font;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Class Text describes the look of the text in the UI objects (tpBUTTON, tpMULTI_STATE, etc.)
 */

public class Text {

    /**
     * A listener registered with addPropertyChangeListener(name, listener) receives only events
     * whose name matches one of these strings exactly.
     */
    public static final String PROP_TEXT = "text";
    public static final String PROP_COLOR = "color";
    public static final String PROP_FONT = "font";
    public static final String PROP_HALIGNMENT = "hAlignment";
    public static final String PROP_VALIGNMENT = "vAlignment";

    /**
     * Method that returns the text contained in the area.
     */
	protected String text;
    public String getText() {
        return text;
    }
    /**
     * The old value is read before assignment so the event can carry both. PropertyChangeSupport
     * skips the notification when old and new are equal and non-null, so setting the same text
     * twice notifies only once.
     */
    public void setText(String text) {
    	String oldText = this.text;
        this.text = text;
        firePropertyChange(PROP_TEXT, oldText, text);
    }

    /**
     * Method that gets the color of the text that occupies the entire UI area.
     */
	protected Color color;
    public Color getColor() {
        return color;
    }
    public void setColor(Color color) {
    	Color oldColor = this.color;
        this.color = color;
        firePropertyChange(PROP_COLOR, oldColor, color);
    }

    /**
     * Method that gets the font used for the text contained in the area.
     */
	protected Font font;
    public Font getFont() {
        return font;
    }
    public void setFont(Font font) {
    	Font oldFont = this.font;
        this.font = font;
        firePropertyChange(PROP_FONT, oldFont, font);
    }

    /**
     * Method that gets the horizontal alignment of the text in the UI area.
     */
	protected HAlignment hAlignment;
    public  HAlignment getHAlignment() {
        return hAlignment;
    }
    /**
     * Same pattern as setText; null is accepted and reported like any other value.
     */
    public void setHAlignment(HAlignment alignment) {
    	HAlignment oldhAlignment = this.hAlignment;
        hAlignment = alignment;
        firePropertyChange(PROP_HALIGNMENT, oldhAlignment, alignment);
    }

    /**
     * Method that gets the vertical text alignment in the UI area.
     */
	protected VAlignment vAlignment;
    public  VAlignment getVAlignment() {
        return vAlignment;
    }
    public void setVAlignment(VAlignment alignment) {
    	VAlignment oldvAlignment = this.vAlignment;
        vAlignment = alignment;
        firePropertyChange(PROP_VALIGNMENT, oldvAlignment, alignment);
    }

    // --------------------------------------------------------------------

    /**
     * Event handling - Listeners.
     */
	protected transient PropertyChangeSupport propChangeSupp = null;

    /**
     * The null check and creation share the object's lock, so two threads adding the first
     * listener at the same moment end up with one support object. The add itself runs after the
     * lock is released.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        synchronized (this) {
            if (propChangeSupp == null) {
                propChangeSupp = new PropertyChangeSupport(this);
            }
        }
        propChangeSupp.addPropertyChangeListener(listener);
    }
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        synchronized (this) {
            if (propChangeSupp == null) {
                propChangeSupp = new PropertyChangeSupport(this);
            }
        }
        propChangeSupp.addPropertyChangeListener(propertyName, listener);
    }
    /**
     * Returns null, not an empty array, when no listener has ever been added, so callers must
     * check for null before iterating.
     */
    public PropertyChangeListener[] getPropertyChangeListeners() {
        return propChangeSupp == null ? null : propChangeSupp.getPropertyChangeListeners();
    }
    public PropertyChangeListener[] getPropertyChangeListeners(String propertyName) {
        return propChangeSupp == null ? null : propChangeSupp.getPropertyChangeListeners(propertyName);
    }
    /**
     * Removing before any add does nothing, and the support object stays allocated after its last
     * listener is removed.
     */
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if (propChangeSupp != null) {
            propChangeSupp.removePropertyChangeListener(propertyName, listener);
        }
    }
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        if (propChangeSupp != null) {
            propChangeSupp.removePropertyChangeListener(listener);
        }
    }
    /**
     * Each fire helper does nothing while no support exists. The field is transient, so after
     * deserialization no events fire until a listener is added again.
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        if (propChangeSupp != null) {
            propChangeSupp.firePropertyChange(propertyName, oldValue, newValue);
        }
    }
    /**
     * The int and boolean overloads let subclasses report primitive properties;
     * PropertyChangeSupport boxes the values and drops the event when old equals new.
     */
    protected void firePropertyChange(String propertyName, int oldValue, int newValue) {
        if (propChangeSupp != null) {
            propChangeSupp.firePropertyChange(propertyName, oldValue, newValue);
        }
    }
    protected void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
        if (propChangeSupp != null) {
            propChangeSupp.firePropertyChange(propertyName, oldValue, newValue);
        }
    }
    /**
     * The indexed variants add the element position, so listeners receive an
     * IndexedPropertyChangeEvent.
     */
    protected void fireIndexedPropertyChange(String propertyName, int index, Object oldValue, Object newValue) {
        if (propChangeSupp != null) {
            propChangeSupp.fireIndexedPropertyChange(propertyName, index, oldValue, newValue);
        }
    }
    protected void fireIndexedPropertyChange(String propertyName, int index, int oldValue, int newValue) {
        if (propChangeSupp != null) {
            propChangeSupp.fireIndexedPropertyChange(propertyName, index, oldValue, newValue);
        }
    }
    protected void fireIndexedPropertyChange(String propertyName, int index, boolean oldValue, boolean newValue) {
        if (propChangeSupp != null) {
            propChangeSupp.fireIndexedPropertyChange(propertyName, index, oldValue, newValue);
        }
    }

    // --------------------------------------------------------------------

    /**
     * Returns true if two <code>Text</code> objects are equal, false otherwise.
     * Usually this method is called to check if text structures are identical before a redraw.
     *
     * @param text1 first text
     * @param text2 second text
     * @return true if two <code>Text</code> are equal
     */
	public static boolean equals(Text text1, Text text2) {
    	// res starts as true, so the identical-reference case, including both null, goes straight
    	// to the return.
    	boolean res = true;
    	if (text1 != text2) {
    		if ((text1 == null) || (text2 == null)) {
    	    	res = false;
    		} else if (text1.hAlignment != text2.hAlignment) {
    	    	res = false;
    		} else if (text1.vAlignment != text2.vAlignment) {
    	    	res = false;
    		} else if (!Color.equals(text1.color, text2.color)) {
    	    	res = false;
    		} else if (!Font.equals(text1.font, text2.font)) {
    	    	res = false;
    		} else if (text1.text != text2.text) {
    	    	res = ((text1.text != null)&&(text2.text != null)) ? text1.text.equals(text2.text) : false;
    		}
    	}
    	return res;
    }
}
