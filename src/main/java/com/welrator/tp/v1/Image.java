package com.welrator.tp.v1;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;

/**
 * Image that will be shown on the face of a button.
 */
public class Image {

	/**
	 * These strings are the event property names. Listeners registered for one property must use
	 * these exact values.
	 */
	public static final String PROP_IMAGE       = "image";
	public static final String PROP_FULLSIZE    = "fullSize";
	public static final String PROP_KEEPRATIO   = "keepRatio";
	public static final String PROP_FILLWIDTH   = "fillWidth";
	public static final String PROP_FILLHEIGHT  = "fillHeight";
	public static final String PROP_HALIGNMENT  = "hAlignment";
	public static final String PROP_VALIGNMENT  = "vAlignment";
	
	/**
	 * The image to show on the face.
	 */
	protected File image;

	protected boolean fullSize;

	protected boolean keepRatio;

	protected boolean fillWidth;

	protected boolean fillHeight;
	
	protected HAlignment hAlignment;
	
	protected VAlignment vAlignment;

	public File getImage() {
		return image;
	}

	public void setImage(File image) {
		File oldImage = this.image;
		this.image = image;
		firePropertyChange(PROP_IMAGE, oldImage, image);
	}
	
	public boolean isFullSize() {
		return fullSize;
	}

	public void setFullSize(boolean fullSize) {
		boolean oldFullSize = this.fullSize;
		this.fullSize = fullSize;
		// The boolean overload fires only when the value actually flips.
		firePropertyChange(PROP_FULLSIZE, oldFullSize, fullSize);
	}
	
	public boolean isKeepRatio() {
		return keepRatio;
	}

	public void setKeepRatio(boolean keepRatio) {
		boolean oldKeepRatio = this.keepRatio;
		this.keepRatio = keepRatio;
		firePropertyChange(PROP_KEEPRATIO, oldKeepRatio, keepRatio);
	}
	
	public boolean isFillWidth() {
		return fillWidth;
	}

	public void setFillWidth(boolean fillWidth) {
		boolean oldFillWidth = this.fillWidth;
		this.fillWidth = fillWidth;
		firePropertyChange(PROP_FILLWIDTH, oldFillWidth, fillWidth);
	}
	
	public boolean isFillHeight() {
		return fillHeight;
	}

	public void setFillHeight(boolean fillHeight) {
		boolean oldFillHeight = this.fillHeight;
		this.fillHeight = fillHeight;
		firePropertyChange(PROP_FILLHEIGHT, oldFillHeight, fillHeight);
	}
	
	public HAlignment getHAlignment() {
		return hAlignment;
	}
	
	public void setHAlignment(HAlignment hAlignment) {
		HAlignment oldhAlignment = this.hAlignment;
		this.hAlignment = hAlignment;
		// Enum values are passed as Objects. Setting the same constant again fires no event.
		firePropertyChange(PROP_HALIGNMENT, oldhAlignment, hAlignment);
	}
	
	public VAlignment getVAlignment() {
		return vAlignment;
	}
	
	public void setVAlignment(VAlignment vAlignment) {
		VAlignment oldvAlignment = this.vAlignment;
		this.vAlignment = vAlignment;
		firePropertyChange(PROP_VALIGNMENT, oldvAlignment, vAlignment);
	}
	
/*##############################################################################
    Extended PropertyChangesupport                            
 ##############################################################################*/

	protected transient PropertyChangeSupport propChangeSupp = null;

	/**
	 * The support object is created lazily under this object's lock, so concurrent first
	 * registrations share one.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		synchronized (this) {
			if (propChangeSupp == null) {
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

	/**
	 * This is a null-safe value comparison of the display fields. Registered listeners are
	 * ignored, and two nulls count as equal.
	 */
	public static boolean equals(Image image1, Image image2) {
		// check reference
		if (image1 == image2) {
			// The same reference, including both null, is equal without looking at fields.
			return true;
		}
		
		// check null
		if (image1 == null || image2 == null) {
			return false;
		}
		
		// check fields of image1 and image2
		if (image1.fullSize != image2.fullSize) {
			return false;
		}
		else if (image1.keepRatio != image2.keepRatio) {
			return false;
		}
		else if (image1.fillWidth != image2.fillWidth) {
			return false;
		}
		else if (image1.fillHeight != image2.fillHeight) {
			return false;
		}
		else if (image1.hAlignment != image2.hAlignment) {
			// Enum constants are singletons, so reference comparison is exact here.
			return false;
		}
		else if (image1.vAlignment != image2.vAlignment) {
			return false;
		}
		else if (image1.image == null && image2.image != null) {
			// A null image file equals only another null image file.
			return false;
		}
		else if (image1.image != null && image2.image == null) {
			return false;
		}
		else if (image1.image != null && !image1.image.equals(image2.image)) {
			// File.equals compares abstract pathnames, not file contents. Case sensitivity follows
			// the platform.
			return false;
		}
		
		// all fields match
		return true;
	}
	
}
