/*
 * Process-wide registry that picks a Render for a mode, a drawing engine and the class of the
 * object to draw. One HashMap per mode and engine pair sits in a flat array and is created on
 * first registration. Lookup tries the exact class, then the interfaces it directly declares, then
 * repeats for each superclass until none is left. A registration that replaces an earlier one is
 * logged as fatal but still takes effect.
 */
package com.welrator.tp;

import com.welrator.tp.comp.Logger;

import java.util.HashMap;
import java.util.Map;

public class RenderManager {
	
	
	
	
	private final static Logger log = Logger.getLogger(RenderManager.class);
	
	
	
	private static RenderManager instance = null;
	
	
	
	
	
	
	public static enum Mode {
		
		View,
		Edit
	
	}
	
	/**
	 * Slot index is mode.ordinal() times the engine count plus engine.ordinal(); with two modes
	 * and two engines, Edit with Android is 1*2+1 = 3, the last of four slots.
	 */
	@SuppressWarnings("rawtypes")
	private Map<Class, Render>[] renders = null;
	
	
	
	
	
	private RenderManager() {
		
		this.renders = new Map [Mode.values().length * Engine.values().length];
	
	}
	
	
	
	
	
	@SuppressWarnings("unchecked")
	private Render _register(Mode mode, Engine engine, Class renderedClass, Render render) {
		
		Map<Class, Render> rm = this.renders[(mode.ordinal() * Engine.values().length) + engine.ordinal()];
		
		if (rm == null) {
			
			rm = new HashMap<Class, Render>();
			
			this.renders[(mode.ordinal() * Engine.values().length) + engine.ordinal()] = rm;
		
		}
		
		return rm.put(renderedClass, render);
	
	}
	
	private Render _get(Mode mode, Engine engine, Class renderedClass) {
		
		Map<Class, Render> rm = this.renders[(mode.ordinal() * Engine.values().length) + engine.ordinal()];
		
		if (rm != null) {
			
			Render render = null;
			
			// For class C extends B implements I, the order tried is C, I, B, then B's declared
			// interfaces; the first hit wins.
			while (renderedClass != null) {
		
				render = rm.get(renderedClass);
				
				if (render == null) {
					
					Class[] ifaces = renderedClass.getInterfaces();		// TODO: Deeper search interfaces of interface...
				
					for (int i = 0; (ifaces != null) && (i < ifaces.length); i++) {
						
						render = rm.get(ifaces[i]);
						
						if (render != null) {
							
							break;
						
						}
					
					}
				
				}
				
				if (render != null) {
					
					break;
				
				} else {
					
					renderedClass = renderedClass.getSuperclass();
				
				}
			
				
			}
			
			// render can be found in parent class or in interface...
			return render;
		
		} else {
			
			// do not find render...
			return null;
		
		}
		
	}
	
	
	
	/**
	 * Lazily created; only register calls it, and register holds the class lock.
	 */
	private static RenderManager getInstance() {
		
		if (instance == null) {
			
			instance = new RenderManager();
		
		}
		
		return instance;
		
	}
	
	
	
	
	public static synchronized void register(Mode mode, Engine engine, Class renderedClass, Render render) {
		
		Render prev = getInstance()._register(mode, engine, renderedClass, render);
		
		if (prev != null) {
			
			log.fatal("BUG! Render " + render.getClass().getSimpleName() + " owerwrites previously registered render " + prev.getClass().getSimpleName() + " for " + renderedClass.getSimpleName());
		
		}
		
	}
	
	
	
	/**
	 * Returns null before the first register, since no instance exists yet.
	 */
	public static Render get(Mode mode, Engine engine, Class renderedClass) {
		
		return (instance == null) ? null : instance._get(mode, engine, renderedClass);
	
	}




	public static enum Engine {

		AwtGraphics2D,
		Android
	
	}
	
	

}
