package com.welrator.tp.v1;

import com.welrator.tp.comp.Color;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * The valid state of a button
 */
public class ButtonState {

	/**
	 * These strings are the event property names. Listeners registered for one property must use
	 * these exact values.
	 */
	public static final String PROP_NAME        = "name";
	public static final String PROP_BGIMAGE     = "bgImage";
	public static final String PROP_BGCOLOR     = "bgColor";
	public static final String PROP_ICON        = "icon";
	public static final String PROP_TEXT        = "text";
	
	protected String name;

	protected Image bgImage;

	protected Color bgColor;

	/**
	 * Default image on the face of the button.
	 */
	protected Image icon;

	/**
	 * The text to display;
	 */
	protected Text text;

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		String oldName = this.name;
		this.name = name;
		// Nothing fires until a listener has been added. PropertyChangeSupport also fires nothing
		// when old and new are equal and non-null.
		firePropertyChange(PROP_NAME, oldName, name);
	}
	
	public Image getBgImage() {
		return bgImage;
	}
	
	public void setBgImage(Image bgImage) {
		Image oldBgImage = this.bgImage;
		this.bgImage = bgImage;
		firePropertyChange(PROP_BGIMAGE, oldBgImage, bgImage);
	}
	
	public Color getBgColor() {
		return bgColor;
	}
	
	public void setBgColor(Color bgColor) {
		Color oldBgColor = this.bgColor;
		this.bgColor = bgColor;
		firePropertyChange(PROP_BGCOLOR, oldBgColor, bgColor);
	}
	
	public Image getIcon() {
		return icon;
	}
	
	public void setIcon(Image icon) {
		Image oldIcon = this.icon;
		this.icon = icon;
		firePropertyChange(PROP_ICON, oldIcon, icon);
	}
	
	public Text getText() {
		return text;
	}
	
	public void setText(Text text) {
		Text oldText = this.text;
		this.text = text;
		firePropertyChange(PROP_TEXT, oldText, text);
	}
	
/*##############################################################################
    Extended PropertyChangesupport                            
 ##############################################################################*/

	protected transient PropertyChangeSupport propChangeSupp = null;

	/**
	 * The support object is created lazily under this object's lock, so two first registrations
	 * cannot each create one and lose a listener.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		synchronized (this) {
			if (propChangeSupp == null) {
				propChangeSupp = new PropertyChangeSupport(this);
			}
		}

		// The add runs outside the lock. PropertyChangeSupport does its own synchronization.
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

	public PropertyChangeListener[] getPropertyChangeListeners() {
		// Returns null, not an empty array, until the first listener is added.
		return (propChangeSupp == null) ? null : propChangeSupp.getPropertyChangeListeners();
	}

	public PropertyChangeListener[] getPropertyChangeListeners(String propertyName) {
		return (propChangeSupp == null) ? null : propChangeSupp.getPropertyChangeListeners(propertyName);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		// Removing before any listener was added does nothing.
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
		// With no listener ever added, setters change the field silently.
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
	protected void firePropertyChange(String propertyName, int oldValue, int newValue) {
		if (propChangeSupp != null) {
			// This overload boxes the ints. Equal values produce no event.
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
			// index names the changed element of an indexed property.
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
