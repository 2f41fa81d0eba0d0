/*
 * A TpObject that can hold child objects. Every child-management, hit-testing and
 * child-invalidation call is forwarded to a TpGroupSupport built with this group. Geometry,
 * listeners and events come from AbstractTpObject.
 */
package com.welrator.tp;

import com.welrator.tp.comp.Point;
import com.welrator.tp.comp.Rect;

import java.util.Enumeration;
import java.util.ListIterator;

public class AbstractTpGroup extends AbstractTpObject implements TpGroup {

	
	
	/**
	 * Created once in the constructor and bound to this group; every child list and lookup in this
	 * class goes through it.
	 */
	protected final TpGroupSupport tpGroupSupp;
	
	
	
	public AbstractTpGroup () {
		
		super();
		
		this.tpGroupSupp = new TpGroupSupport(this);
		
	}



	@Override
	public void childFireInvalidate(TpObject source, Rect invalidArea) {
		
		this.tpGroupSupp.fireInvalidate(source, invalidArea);
	
	}



	@Override
	public Enumeration<TpObject> children() {
		
		return this.tpGroupSupp.children();
	
	}



	@Override
	public ListIterator<TpObject> childrenIterator() {
		
		return this.tpGroupSupp.childrenIterator();
	
	}



	public void add(TpObject child, int index) {
		
		this.tpGroupSupp.add(child, index);
	
	}



	public void add(TpObject child) {
		
		this.tpGroupSupp.add(child);
	
	}



	public TpObject remove(int index) {
		
		return this.tpGroupSupp.remove(index);
	
	}



	@Override
	public boolean contains(TpObject child) {
		
		return this.tpGroupSupp.contains(child);
	
	}



	@Override
	public int indexOf(TpObject child) {
		
		return this.tpGroupSupp.indexOf(child);
	
	}



	@Override
	public boolean remove(TpObject child) {
		
		return this.tpGroupSupp.remove(child);

	}



	@Override
	public long getChildEventsMask() {

		// Answered by the inherited event listener support, not by the group helper, so it gives
		// the same value as AbstractTpObject's own getChildEventsMask.
		return this.eventListenerSupport.getChildEventsMask();
		
	}




	/**
	 * Hit testing is left to the helper here, so the inherited test against this object's own
	 * bounds is not used for groups.
	 */
	@Override
	public TpObject getComponentAt(Point p) {

		return this.tpGroupSupp.getComponentAt(p);
	
	}



	@Override
	public Enumeration<TpObject> getComponentsAt(Point p) {

		return this.tpGroupSupp.getComponentsAt(p);
		
	}



	@Override
	public Enumeration<TpObject> getComponentsAtReverse(Point p) {

		return this.tpGroupSupp.getComponentsAtReverse(p);
		
	}

	
	
	

}
