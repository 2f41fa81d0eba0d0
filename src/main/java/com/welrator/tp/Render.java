/*
 * Draws one object onto a render target in a given mode, limited to an area.
 */
package com.welrator.tp;

import com.welrator.tp.comp.Rect;

public interface Render {
	
	
	
	
	
	public void render(RenderManager.Mode mode, Object renderTarget, Object renderedObject, Rect area);
	
	

}
