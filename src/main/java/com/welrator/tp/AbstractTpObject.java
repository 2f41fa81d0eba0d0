/*
 * Base implementation of a drawable object in a tree of groups. It keeps an origin and size (the
 * bounds), an offset that places it in its parent's coordinates (bounds plus offset is the frame),
 * names, and visible and enabled flags. Setters fire bean property changes through a lazily
 * created PropertyChangeSupport. Geometry and state changes report the touched area through
 * fireInvalidate, which informs this object's DrawManagerListeners and then hands the area,
 * shifted by the offset, to the parent group. Parent links, coordinate conversion between objects
 * sharing a root, bounds-based hit testing and event handling (delegated to
 * TpEventListenerSupport) complete the class.
 */
package com.welrator.tp;

import com.welrator.tp.comp.Point;
import com.welrator.tp.comp.Rect;
import com.welrator.tp.comp.Size;
import com.welrator.tp.ev.TpEvent;
import com.welrator.tp.ev.TpEventListener;
import com.welrator.tp.ev.TpEventListenerSupport;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class AbstractTpObject implements TpObject {
	
	
	
	
	
	/**
	 * Shared enumeration with no elements, returned by getComponentsAt when the point misses; its
	 * nextElement gives null.
	 */
	private static Enumeration EMPTY_ENUMERATION = new Enumeration<TpObject> () {

		@Override
		public boolean hasMoreElements() { return false;	}

		@Override
		public TpObject nextElement() { return null; }
	
	};
	
	
	
	
	
	/**
	 * Origin and size make up the bounds; offset moves the bounds into the parent's coordinate
	 * space, both when forming the frame and when passing invalid areas upward.
	 */
	protected Point origin = new Point(0, 0);
	protected Size size = new Size(0, 0);
	protected Point offset = new Point(0, 0);
	
	protected String name = null;
	protected String displayName = null;
	protected String shortDescription = null;
	
	protected boolean visible = true;
	protected boolean enabled = true;
	
	/**
	 * Created on the first listener registration; while it is null every fire method does nothing
	 * and the listener getters return null rather than an empty array.
	 */
	protected transient PropertyChangeSupport propChangeSupp = null;
	/**
	 * Holds each listener at most once and is reset to null when the last one is removed, so null
	 * stands for "no listeners".
	 */
	protected transient ArrayList<DrawManagerListener> drawManagerListeners = null;
	
	/**
	 * Caches for getBounds and getFrame; setOrigin and setSize clear both, setOffset clears only
	 * the frame because bounds do not depend on the offset.
	 */
	private transient Rect boundsCache = null;
	private transient Rect frameCache = null;
	
	/**
	 * Set only by setParent once the group already contains this object, and cleared by
	 * removeFromParent.
	 */
	protected transient TpGroup parent = null;
	
	protected final transient TpEventListenerSupport eventListenerSupport;
	
	
	
	
	
	public AbstractTpObject () {
		
		super();
		
		this.eventListenerSupport = new TpEventListenerSupport(this);
	
	}
	
	
	
	
	
	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		
		// The lock guards only the lazy creation, so two first registrations cannot each create a
		// support and lose a listener; the add call itself runs outside it.
		synchronized (this) {
			
			if (this.propChangeSupp == null) {
				
				this.propChangeSupp = new PropertyChangeSupport(this);
			
			}
		
		}
		
		this.propChangeSupp.addPropertyChangeListener(listener);
	
	}

	@Override
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		
		synchronized (this) {
			
			if (this.propChangeSupp == null) {
				
				this.propChangeSupp = new PropertyChangeSupport(this);
			
			}
		
		}
		
		this.propChangeSupp.addPropertyChangeListener(propertyName, listener);
	
	}

	@Override
	public PropertyChangeListener[] getPropertyChangeListeners() {
		
		// Null, not an empty array, when no listener was ever added.
		return this.propChangeSupp == null ? null : this.propChangeSupp.getPropertyChangeListeners();
		
	}

	@Override
	public PropertyChangeListener[] getPropertyChangeListeners(String propertyName) {
		
		return this.propChangeSupp == null ? null : this.propChangeSupp.getPropertyChangeListeners(propertyName);
		
	}

	@Override
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		
		if (this.propChangeSupp != null) {
			
			this.propChangeSupp.removePropertyChangeListener(propertyName, listener);
		
		}
		
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		
		if (this.propChangeSupp != null) {
			
			this.propChangeSupp.removePropertyChangeListener(listener);
		
		}
		
	}
	
	/**
	 * This and the following overloads cover Object, int and boolean values and their indexed
	 * forms; PropertyChangeSupport skips the event when old and new are equal and non-null.
	 */
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		
		if (this.propChangeSupp != null) {
			
			this.propChangeSupp.firePropertyChange(propertyName, oldValue, newValue);
		
		}
		
	}
	
	protected void firePropertyChange(String propertyName, int oldValue, int newValue) {
		
		if (this.propChangeSupp != null) {
			
			this.propChangeSupp.firePropertyChange(propertyName, oldValue, newValue);
		
		}
		
	}
	
	protected void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
		
		if (this.propChangeSupp != null) {
			
			this.propChangeSupp.firePropertyChange(propertyName, oldValue, newValue);
		
		}
		
	}
	
	protected void fireIndexedPropertyChange(String propertyName, int index, Object oldValue, Object newValue) {
		
		if (this.propChangeSupp != null) {
			
			this.propChangeSupp.fireIndexedPropertyChange(propertyName, index, oldValue, newValue);
		
		}
		
	}
	
	protected void fireIndexedPropertyChange(String propertyName, int index, int oldValue, int newValue) {
		
		if (this.propChangeSupp != null) {
			
			this.propChangeSupp.fireIndexedPropertyChange(propertyName, index, oldValue, newValue);
		
		}
		
	}
	
	protected void fireIndexedPropertyChange(String propertyName, int index, boolean oldValue, boolean newValue) {
		
		if (this.propChangeSupp != null) {
			
			this.propChangeSupp.fireIndexedPropertyChange(propertyName, index, oldValue, newValue);
		
		}
		
	}



	@Override
	public void addDrawManagerListener(DrawManagerListener listener) {
		
		synchronized (this) {
			
			if (this.drawManagerListeners == null) {
				
				this.drawManagerListeners = new ArrayList<>();
			
			}
			
			// Adding the same listener twice has no effect, so it is called once per invalidation.
			if (!this.drawManagerListeners.contains(listener)) {
				
				this.drawManagerListeners.add(listener);
			
			}
		
		}
		
	}



	@Override
	public Enumeration<DrawManagerListener> getDrawManagerListeners() {
		
		synchronized (this) {
			
			// A copy, as in fireInvalidate, so a listener may add or remove listeners from its callback.
			return (this.drawManagerListeners == null) ? null : Collections.enumeration(new ArrayList<>(this.drawManagerListeners));
		
		}
		
	}



	@Override
	public void removeDrawManagerListener(DrawManagerListener listener) {
		
		synchronized (this) {
	
			if (this.drawManagerListeners != null) {
				
				this.drawManagerListeners.remove(listener);
				
				if (this.drawManagerListeners.isEmpty()) {
					
					// Dropping the empty list lets getDrawManagerListeners and fireInvalidate
					// detect "no listeners" by the null check alone.
					this.drawManagerListeners = null;
				
				}
			
			}
		
		}
		
	}



	/**
	 * Reports the whole bounds as needing a redraw; it does not check visibility, so callers
	 * decide whether to call it.
	 */
	protected void invalidate() {
		
		Rect area = this.getBounds();
		
		if (area != null) {
			
			this.fireInvalidate(this, area);
		
		}
		
	}

	protected void fireInvalidate(TpObject source, int x, int y, int width, int height) {
		
		this.fireInvalidate(source, new Rect(x, y, width, height));
		
	}
	
	protected void fireInvalidate(TpObject source, Rect invalidArea) {
		
		// Null or empty areas stop here and reach neither the listeners nor the parent.
		if ((invalidArea != null) && !invalidArea.isEmpty()) {
			
			ArrayList<DrawManagerListener> listeners = null;
			
			synchronized (this) {
				
				// A copy, so a listener may add or remove listeners from its callback.
				if (this.drawManagerListeners != null) {
					
					listeners = new ArrayList<>(this.drawManagerListeners);
				
				}
			
			}
			
			if (listeners != null) {
				
				for (DrawManagerListener listener : listeners) {
	
					listener.invalidate(source, invalidArea);
					
				}
			
			}
			
			// The parent gets the area shifted by this object's offset, while source still names
			// the object that changed: area (5,5,20,10) with offset (10,10) reaches the parent as
			// (15,15,20,10).
			TpGroup pg = this.getParent();
			
			if (pg != null) {
				
				Rect invalidArea1 = new Rect (
					
					invalidArea.x + this.offset.x,
					invalidArea.y + this.offset.y,
					invalidArea.width,
					invalidArea.height
					
				);
				
				
				pg.childFireInvalidate(source, invalidArea1);
			
			}
		
		}
		
	}



	@Override
	public String getName() {
		
		return this.name;
	
	}



	@Override
	public void setName(String name) {
		
		// No equality check here, unlike the geometry setters; a repeated equal value is dropped
		// by PropertyChangeSupport when both values are non-null.
		String old = this.getName();
		
		this.name = name;
		
		this.firePropertyChange("name", old, name);
	
	}



	@Override
	public String getDisplayName() {
		
		return this.displayName;
	
	}



	@Override
	public void setDisplayName(String displayName) {
		
		String old = this.getDisplayName();
		
		this.displayName = displayName;
		
		this.firePropertyChange("displayName", old, displayName);
	
	}



	@Override
	public String getShortDescription() {
		
		return this.shortDescription;
	
	}



	@Override
	public void setShortDescription(String text) {
		
		String old = this.getShortDescription();
		
		this.shortDescription = text;
		
		this.firePropertyChange("shortDescription", old, text);
	
	}



	@Override
	public Point getOrigin() {
		
		return this.origin;
	
	}



	@Override
	public void setOrigin(Point newOrigin) {
		
		// An equal origin changes nothing; otherwise the old area is invalidated, the caches
		// cleared, and the new area invalidated, so both the place left and the place taken are
		// redrawn.
		if (!this.origin.equals(newOrigin)) {
		
			if (this.isVisible()) {
				
				this.invalidate();
			
			}
			
			Point old = this.getOrigin();
			
			this.origin = newOrigin;
			
			// Both caches derive from the origin, so they must be cleared before the second
			// invalidate reads getBounds.
			this.boundsCache = null;
			this.frameCache = null;
			
			this.firePropertyChange("origin", old, newOrigin);
			
			if (this.isVisible()) {
				
				this.invalidate();
			
			}
		
		}
		
	}



	@Override
	public Size getSize() {
		
		return this.size;
	
	}



	@Override
	public void setSize(Size newSize) {
		
		// Same two-step redraw as setOrigin: when the object shrinks, its old, larger area still
		// needs repainting.
		if (!this.size.equals(newSize)) {
		
			if (this.isVisible()) {
				
				this.invalidate();
			
			}
			
			Size old = this.getSize();
			
			this.size = newSize;
			
			this.boundsCache = null;
			this.frameCache = null;
			
			this.firePropertyChange("size", old, newSize);
			
			if (this.isVisible()) {
				
				this.invalidate();
			
			}
		
		}
		
	}



	@Override
	public Rect getBounds() {
		
		// Built from origin and size on the first call and kept until setOrigin or setSize clears
		// it; the same Rect object is returned each time.
		Rect rect = this.boundsCache;
		
		if (rect == null) {
			
			rect = new Rect(this.getOrigin(), this.getSize());
			
			this.boundsCache = rect;
		
		}
		
		return rect;
	
	}



	@Override
	public Point getOffset() {
		
		return this.offset;
	
	}



	@Override
	public void setOffset(Point newOffset) {
		
		if (!this.offset.equals(newOffset)) {
			
			// The old area, in parent coordinates, is repainted before the offset changes.
			if (this.isVisible()) {
				
				this.invalidate();
			
			}
			
			Point old = this.getOffset();
			
			this.offset = newOffset;
			
			// Bounds do not include the offset, so only the frame cache is stale.
			this.frameCache = null;
			
			this.firePropertyChange("offset", old, newOffset);

			if (this.isVisible()) {
				
				this.invalidate();
			
			}
		
		}
		
	}



	@Override
	public Rect getFrame() {
		
		// Frame is the bounds moved by the offset: bounds (5,5,20,10) with offset (10,10) give
		// frame (15,15,20,10).
		Rect rect = this.frameCache;
		
		if (rect == null) {
			
			Rect bounds = this.getBounds();
			Point ofs = this.getOffset();
			
			rect = new Rect(
				
				bounds.x + ofs.x,
				bounds.y + ofs.y,
				bounds.width,
				bounds.height
			
			);
			
			this.frameCache = rect;
		
		}
		
		return rect;
	
	}



	@Override
	public void setVisible(boolean visible) {
		
		// Invalidates both when becoming visible and when becoming hidden, since invalidate itself
		// ignores the flag; hiding thus repaints the area just left.
		if (this.visible != visible) {
		
			boolean old = this.visible;
			
			this.visible = visible;
			
			this.firePropertyChange("visible", old, visible);
			
			this.invalidate();
		
		}
		
	}



	@Override
	public boolean isVisible() {
		
		return this.visible;
	
	}


	@Override
	public boolean isDeepVisible() {
		
		// True only when this object and every ancestor up to the root are visible; the recursion
		// climbs one parent per call.
		boolean deepVisible;
		
		if (!this.isVisible()) {
			
			deepVisible = false;
		
		} else {
			
			TpObject p = this.getParent();
			
			deepVisible = (p != null) ? p.isDeepVisible() : true;
		
		}
		
		return deepVisible;
	
	}
	
	

	@Override
	public void setEnabled(boolean enabled) {
		
		if (this.enabled != enabled) {
		
			boolean old = this.enabled;
			
			this.enabled = enabled;
			
			this.firePropertyChange("enabled", old, enabled);
			
			// A hidden object has nothing on screen to refresh, so only a visible one is
			// invalidated.
			if (this.isVisible()) {
				
				this.invalidate();
			
			}
		
		}
		
	}



	@Override
	public boolean isEnabled() {
		
		return this.enabled;
	
	}




	@Override
	public TpGroup getParent() {
		
		return this.parent;
	
	}

	/**
	 * Returns the previous parent; passing the current parent changes nothing and null just
	 * detaches. A group that does not already contain this object causes IllegalStateException,
	 * thrown after the old parent link has been removed.
	 */
	@Override
	public TpGroup setParent(TpGroup group) {
		
		TpGroup oldParent;
		
		if (group == this.parent) {
			
			oldParent = group;
		
		} else {
			
			oldParent = this.parent;
			
			if (this.parent != null) {
				
				this.removeFromParent();
			
			}
			
			if (group != null) {
				
				if (!group.contains(this)) {
					
					throw new IllegalStateException("Object is not contained in parent group! Must be added first!");
				
				}
				
				this.parent = group;
			
			} 
			
		}
		
		return oldParent;
		
	}



	@Override
	public void removeFromParent() {
		
		// The field is cleared before the group's remove runs, so a call back into setParent(null)
		// or removeFromParent from there finds no parent and stops.
		TpGroup oldParent = this.parent;
		
		this.parent = null;
		
		if (oldParent != null) {
			
			oldParent.remove(this);
		
		}
		
	}

	
	
	
	@Override
	public TpGroup getRoot() {
		
		TpGroup root;
		
		if (this.getParent() == null) {
			
			root = (this instanceof TpGroup) ? (TpGroup)this : null;
		
		} else {
			
			root = this.getParent();
			
			while (root.getParent() != null) {
				
				root = root.getParent();
				
			}
		
		}
		
		return root;
	
	}




	/**
	 * Adds the offsets of this object and each ancestor below the root, then subtracts those of
	 * dest and its ancestors below the root, so the root's own offset never counts. Different
	 * roots cause IllegalArgumentException. Example: root c0, child offset (11,11), grandchild
	 * offset (12,12); (0,0) from grandchild to c0 is (23,23), and from c0 to grandchild is
	 * (-23,-23).
	 */
	@Override
	public Point convertTo(Point p, TpObject dest) {
		
		Point point;
		
		// Same object: a copy of the point, without walking the tree or checking the hierarchy.
		if (dest == this) {
			
			point = new Point(p.x, p.y);
			
		} else {
			
			int dx = 0, dy = 0;
			
			TpObject srcIter = this;
			
			while (srcIter.getParent() != null) {
				
				Point off = srcIter.getOffset();
				
				dx += off.x;
				dy += off.y;
				
				srcIter = srcIter.getParent();
			
			}
			
			
			TpObject dstIter = dest;
			
			while (dstIter.getParent() != null) {
				
				Point off = dstIter.getOffset();
				
				dx -= off.x;
				dy -= off.y;
				
				dstIter = dstIter.getParent();
				
			}
			
			if (srcIter != dstIter) {
				
				throw new IllegalArgumentException("Cannot convert! dest TpObject are in different hierarchy!");
			
			}
			
			
			point = new Point(p.x + dx, p.y + dy);
		
		}
	
		return point;
	
	}
	
	

	/**
	 * Hit tests use the bounds, not the frame, so p is taken in the same coordinates as the
	 * origin.
	 */
	@Override
	public TpObject getComponentAt(Point p) {

		return this.getBounds().contains(p) ? this : null;
		
	}



	@Override
	public Enumeration<TpObject> getComponentsAt(Point p) {
		
		return this.getBounds().contains(p) ? new SINGLE_ENUMERATION() : EMPTY_ENUMERATION;
		
	}



	/**
	 * At most one element, so reverse order equals forward order.
	 */
	@Override
	public Enumeration<TpObject> getComponentsAtReverse(Point p) {

		return this.getComponentsAt(p);
		
	}
	
	
	
	
	
	/**
	 * Yields the enclosing object once; after that hasMoreElements is false and nextElement
	 * returns null.
	 */
	private class SINGLE_ENUMERATION implements Enumeration<TpObject> {
		
	
		
		
		
		private boolean hasMore = true;
		
		
		
		
		
		@Override
		public boolean hasMoreElements() {
			
			return this.hasMore;
			
		}

		@Override
		public TpObject nextElement() {
			
			TpObject object;
			
			if (this.hasMore) {
				
				this.hasMore = false;
				
				object = AbstractTpObject.this;
			
			} else {
				
				object = null;
			
			}
			
			return object;
			
		}
	
	
	}




	/**
	 * All event handling is delegated to the support object created in the constructor.
	 */
	@Override
	public boolean isEventTarget(TpEvent.Type eventType) {

		return this.eventListenerSupport.isEventTarget(eventType);
	
	}

	@Override
	public void dispatchEvent(TpEvent event) {
		
		this.eventListenerSupport.dispatchEvent(event);
		
	}

	@Override
	public void redispatchEvent(TpEvent event) {
		
		this.eventListenerSupport.redispatchEvent(event);
		
	}

	@Override
	public long getEventsMask() {
		
		return this.eventListenerSupport.getEventsMask();
		
	}

	@Override
	public long getChildEventsMask() {
		
		return this.eventListenerSupport.getChildEventsMask();
		
	}

	@Override
	public void eventListenersChanged() {
		
		this.eventListenerSupport.eventListenersChanged();
		
	}

	@Override
	public void addEventListener(TpEventListener listener, TpEvent.Type type) {
		
		this.eventListenerSupport.addEventListener(listener, type);
		
	}

	@Override
	public void removeEventListener(TpEventListener listener) {
		
		this.eventListenerSupport.removeEventListener(listener);
		
	}

	@Override
	public void removeEventListener(TpEventListener listener, TpEvent.Type type) {
		
		this.eventListenerSupport.removeEventListener(listener, type);
		
	}

	@Override
	public void removeAllEventListeners() {
		
		this.eventListenerSupport.removeAllEventListeners();
		
	}



	
	
}
