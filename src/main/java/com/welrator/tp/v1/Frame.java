package com.welrator.tp.v1;

import com.welrator.tp.comp.Color;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A frame with type, color and thickness.
 */
public class Frame {

	public static final String PROP_FRAMETYPE   = "frameType";
	public static final String PROP_COLOR       = "color";
	/**
	 * The value is spelled "tickness". Listeners filtering by name must match it exactly.
	 */
	public static final String PROP_TICKNESS    = "tickness";
	
	/**
	 * The type of frame.
	 */
	protected FrameType frameType;

	protected Color color;

	/**
	 * Any int is accepted. No range check is made.
	 */
	protected int tickness;

	public FrameType getFrameType() {
		return frameType;
	}

	public void setFrameType(FrameType frameType) {
		FrameType oldFrameType = this.frameType;
		this.frameType = frameType;
		firePropertyChange(PROP_FRAMETYPE, oldFrameType, frameType);
	}
	
	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		Color oldColor = this.color;
		this.color = color;
		firePropertyChange(PROP_COLOR, oldColor, color);
	}
	
	public int getTickness() {
		return tickness;
	}

	public void setTickness(int tickness) {
		int oldTickness = this.tickness;
		this.tickness = tickness;
		// An event fires only when the old and new thickness differ, for example 2 to 3 but not 3
		// to 3.
		firePropertyChange(PROP_TICKNESS, oldTickness, tickness);
	}
	
/*##############################################################################
    Extended PropertyChangesupport                            
 ##############################################################################*/

	protected transient PropertyChangeSupport propChangeSupp = null;

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		synchronized (this) {
			if (propChangeSupp == null) {
				// This is created lazily under the lock, so concurrent first registrations share
				// one support object.
				propChangeSupp = new PropertyChangeSupport(this);
			}
		}

		// The add runs outside the lock. PropertyChangeSupport synchronizes its own listener list.
		propChangeSupp.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		synchronized(this) {
			if (propChangeSupp == null) {
				propChangeSupp = new PropertyChangeSupport(this);
			}
		}

		propChangeSupp.addPropertyChangeListener(propertyName, listener);
	}

	public PropertyChangeListener[] getPropertyChangeListeners() {
		// Returns null, not an empty array, until the first listener is added.
		return (propChangeSupp == null) ? null : propChangeSupp.getPropertyChangeListeners();
	}

	public PropertyChangeListener[] getPropertyChangeListeners(String propertyName) {
		return (propChangeSupp == null) ? null : propChangeSupp.getPropertyChangeListeners(propertyName);
	}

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
	 * This method fires a property change event.
	 * @param propertyName The name of the property that has changed.
	 * @param oldValue The old value of the property
	 * @param newValue The new value of the property.
	 */
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		if (propChangeSupp != null) {
			// With no listener ever added, setters change the field silently.
			propChangeSupp.firePropertyChange(propertyName, oldValue, newValue);
		}
	}

	/**
	 * This method fires a property change event.
	 * @param propertyName The name of the property that has changed.
	 * @param oldValue The old value of the property
	 * @param newValue The new value of the property.
	 */
	protected void firePropertyChange(String propertyName, int oldValue, int newValue) {
		if (propChangeSupp != null) {
			propChangeSupp.firePropertyChange(propertyName, oldValue, newValue);
		}
	}

	/**
	 * This method fires a property change event.
	 * @param propertyName The name of the property that has changed.
	 * @param oldValue The old value of the property
	 * @param newValue The new value of the property.
	 */
	protected void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
		if (propChangeSupp != null) {
			propChangeSupp.firePropertyChange(propertyName, oldValue, newValue);
		}
	}

	 /**
	 * This method fires an indexed property change event.
	 * @param propertyName The name of the property that has changed.
	 * @param oldValue The old value of the property
	 * @param newValue The new value of the property.
	 */
	protected void fireIndexedPropertyChange(String propertyName, int index, Object oldValue, Object newValue) {
		if (propChangeSupp != null) {
			propChangeSupp.fireIndexedPropertyChange(propertyName, index, oldValue, newValue);
		}
	}

	/**
	 * This method fires an indexed property change event.
	 * @param propertyName The name of the property that has changed.
	 * @param oldValue The old value of the property
	 * @param newValue The new value of the property.
	 */
	protected void fireIndexedPropertyChange(String propertyName, int index, int oldValue, int newValue) {
		if (propChangeSupp != null) {
			propChangeSupp.fireIndexedPropertyChange(propertyName, index, oldValue, newValue);
		}
	}

	/**
	 * This method fires an indexed property change event.
	 * @param propertyName The name of the property that has changed.
	 * @param oldValue The old value of the property
	 * @param newValue The new value of the property.
	 */
	protected void fireIndexedPropertyChange(String propertyName, int index, boolean oldValue, boolean newValue) {
		if (propChangeSupp != null) {
			propChangeSupp.fireIndexedPropertyChange(propertyName, index, oldValue, newValue);
		}
	}

}
