/*
 * Adapts AWT mouse events on one component into the Tp event dispatch calls of TpEventManager. The
 * constructor registers the instance as mouse and motion listener on the container, so events
 * arrive as soon as it is built. Press and release map the AWT button and held modifier keys to Tp
 * values, while drag and move send a mask of held buttons instead. Every handler converts the
 * pixel position through the inverse of the shared transform before dispatching, and setTransform
 * replaces that transform.
 */
package com.welrator.tp.v1.awt;

import com.welrator.tp.comp.Point;
import com.welrator.tp.comp.Transform;
import com.welrator.tp.ev.TpEventManager;
import com.welrator.tp.ev.TpMouseEvent;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class AwtEventManager extends TpEventManager implements MouseListener, MouseMotionListener {
	/**
	 * Handlers apply its inverse to component pixel coordinates; it starts as a new Transform and
	 * setTransform(null) installs a fresh one, so handlers never see null.
	 */
	protected Transform transform = new Transform();
	protected Component container;
	public AwtEventManager(Component container) {
		this.container = container;
		// Runs inside the constructor, after container is set, because the listener registration
		// uses that field.
		initialize();
	}
	private void initialize() {
		this.container.addMouseListener(this);
		this.container.addMouseMotionListener(this);
		setEventManager(this);
	}
	/**
	 * Null resets to a new Transform instead of storing null, which keeps the unchecked
	 * transform.inverse calls in the handlers working.
	 */
	public synchronized void setTransform(Transform transform) { 
		if(transform == null) {
			this.transform = new Transform();
		} else {
			this.transform = transform;
		}
	}

	/**
	 * Clicks, enter and exit are ignored; a click still reaches Tp code through its separate press
	 * and release events.
	 */
	public void mouseClicked(MouseEvent e) {
	}
	public void mousePressed(MouseEvent e) {
		// Stays null for any button outside the three cases, such as MouseEvent.NOBUTTON, and that
		// null is passed on to dispatchMousePressed.
		TpMouseEvent.Button button = null;
		switch(e.getButton()) {
		case MouseEvent.BUTTON1:
			button = TpMouseEvent.Button.Button1;
			break;
		case MouseEvent.BUTTON2:
			button = TpMouseEvent.Button.Button2;
			break;
		case MouseEvent.BUTTON3:
			button = TpMouseEvent.Button.Button3;
			break;
		}
		// Each AWT modifier found in getModifiersEx adds its Tp mask; the old getModifiers masks
		// would take the right and middle buttons for Meta and Alt. For example, Ctrl and Shift
		// held together give the Ctrl mask OR the Shift mask.
		long modifier = 0;
		modifier |= (e.getModifiersEx() & MouseEvent.ALT_DOWN_MASK) != 0 ? TpMouseEvent.Modifier.Alt.getMask() : 0;
		modifier |= (e.getModifiersEx() & MouseEvent.ALT_GRAPH_DOWN_MASK) != 0 ? TpMouseEvent.Modifier.AltGraph.getMask() : 0;
		modifier |= (e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0 ? TpMouseEvent.Modifier.Ctrl.getMask() : 0;
		modifier |= (e.getModifiersEx() & MouseEvent.META_DOWN_MASK) != 0 ? TpMouseEvent.Modifier.Meta.getMask() : 0;
		modifier |= (e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0 ? TpMouseEvent.Modifier.Shift.getMask() : 0;

		Point p = new Point(e.getX(), e.getY());
		// Converts in place, with p as both source and destination, so p.x and p.y hold Tp
		// coordinates afterwards.
		transform.inverse(p, p);
		dispatchMousePressed(p.x, p.y, button, modifier);
	}
	public void mouseReleased(MouseEvent e) {
		TpMouseEvent.Button button = null;
		switch(e.getButton()) {
		case MouseEvent.BUTTON1:
			button = TpMouseEvent.Button.Button1;
			break;
		case MouseEvent.BUTTON2:
			button = TpMouseEvent.Button.Button2;
			break;
		case MouseEvent.BUTTON3:
			button = TpMouseEvent.Button.Button3;
			break;
		}

		// Built the same way as in mousePressed, so a release reports the keys still held at that
		// moment.
		long modifier = 0;
		modifier |= (e.getModifiersEx() & MouseEvent.ALT_DOWN_MASK) != 0 ? TpMouseEvent.Modifier.Alt.getMask() : 0;
		modifier |= (e.getModifiersEx() & MouseEvent.ALT_GRAPH_DOWN_MASK) != 0 ? TpMouseEvent.Modifier.AltGraph.getMask() : 0;
		modifier |= (e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0 ? TpMouseEvent.Modifier.Ctrl.getMask() : 0;
		modifier |= (e.getModifiersEx() & MouseEvent.META_DOWN_MASK) != 0 ? TpMouseEvent.Modifier.Meta.getMask() : 0;
		modifier |= (e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0 ? TpMouseEvent.Modifier.Shift.getMask() : 0;

		Point p = new Point(e.getX(), e.getY());
		transform.inverse(p, p);
		dispatchMouseReleased(p.x, p.y, button, modifier);
	}
	public void mouseEntered(MouseEvent e) {
	}
	public void mouseExited(MouseEvent e) {
	}
	public void mouseDragged(MouseEvent e) {
		// Motion events carry no single button, so the held buttons are read from the extended
		// modifiers; for example, dragging with buttons 1 and 3 gives the Button1 mask OR the
		// Button3 mask.
		long buttons = 0;
		buttons |= (e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0 ? TpMouseEvent.Button.Button1.getMask() : 0;
		buttons |= (e.getModifiersEx() & MouseEvent.BUTTON2_DOWN_MASK) != 0 ? TpMouseEvent.Button.Button2.getMask() : 0;
		buttons |= (e.getModifiersEx() & MouseEvent.BUTTON3_DOWN_MASK) != 0 ? TpMouseEvent.Button.Button3.getMask() : 0;

		long modifier = 0;
		modifier |= (e.getModifiersEx() & MouseEvent.ALT_DOWN_MASK) != 0 ? TpMouseEvent.Modifier.Alt.getMask() : 0;
		modifier |= (e.getModifiersEx() & MouseEvent.ALT_GRAPH_DOWN_MASK) != 0 ? TpMouseEvent.Modifier.AltGraph.getMask() : 0;
		modifier |= (e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0 ? TpMouseEvent.Modifier.Ctrl.getMask() : 0;
		modifier |= (e.getModifiersEx() & MouseEvent.META_DOWN_MASK) != 0 ? TpMouseEvent.Modifier.Meta.getMask() : 0;
		modifier |= (e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0 ? TpMouseEvent.Modifier.Shift.getMask() : 0;

		Point p = new Point(e.getX(), e.getY());
		transform.inverse(p, p);
		// Drags go through the same dispatch as plain moves, told apart only by a nonzero buttons
		// mask.
		dispatchMouseMoved(p.x, p.y, buttons, modifier);
	}
	public void mouseMoved(MouseEvent e) {
		long buttons = 0;
		buttons |= (e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0 ? TpMouseEvent.Button.Button1.getMask() : 0;
		buttons |= (e.getModifiersEx() & MouseEvent.BUTTON2_DOWN_MASK) != 0 ? TpMouseEvent.Button.Button2.getMask() : 0;
		buttons |= (e.getModifiersEx() & MouseEvent.BUTTON3_DOWN_MASK) != 0 ? TpMouseEvent.Button.Button3.getMask() : 0;

		long modifier = 0;
		modifier |= (e.getModifiersEx() & MouseEvent.ALT_DOWN_MASK) != 0 ? TpMouseEvent.Modifier.Alt.getMask() : 0;
		modifier |= (e.getModifiersEx() & MouseEvent.ALT_GRAPH_DOWN_MASK) != 0 ? TpMouseEvent.Modifier.AltGraph.getMask() : 0;
		modifier |= (e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0 ? TpMouseEvent.Modifier.Ctrl.getMask() : 0;
		modifier |= (e.getModifiersEx() & MouseEvent.META_DOWN_MASK) != 0 ? TpMouseEvent.Modifier.Meta.getMask() : 0;
		modifier |= (e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0 ? TpMouseEvent.Modifier.Shift.getMask() : 0;

		Point p = new Point(e.getX(), e.getY());
		transform.inverse(p, p);
		dispatchMouseMoved(p.x, p.y, buttons, modifier);
	}
}
