/*
 * A TpObject that contains ordered children and takes invalidations passed up from them.
 */
package com.welrator.tp;

import com.welrator.tp.comp.Rect;

import java.util.Enumeration;
import java.util.ListIterator;

public interface TpGroup extends TpObject {

	
	
	
	
	/**
	 * Called from a child's fireInvalidate with the area already shifted by that child's offset.
	 */
	public void childFireInvalidate(TpObject source, Rect invalidArea);
	
	public Enumeration<TpObject> children();
	
	public ListIterator<TpObject> childrenIterator();
	
	
	
	
	
	public boolean remove(TpObject child);
	
	public boolean contains(TpObject child);
	public int indexOf(TpObject child);
	
	
	
	
	
}
