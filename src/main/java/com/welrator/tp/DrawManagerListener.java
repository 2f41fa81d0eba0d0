/*
 * Receives the changed object and the area to redraw, sent by fireInvalidate.
 */
package com.welrator.tp;

import com.welrator.tp.comp.Rect;

public interface DrawManagerListener {
	
	
	
	
	
	public void invalidate(TpObject source, Rect invalidArea);
	
	

}
