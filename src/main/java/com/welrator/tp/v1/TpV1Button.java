/*
 * A button widget with several numbered states. It keeps one slot per state, sized by
 * numberOfStates, and tracks which state is current; repaints are requested when the current state
 * or its slot changes. Each mouse handler first asks an overridable position-based hook whether to
 * consume the mouse event, then always redispatches a matching TpButtonEvent. Count, slot and
 * current-state changes are reported through the inherited property-change methods.
 */
package com.welrator.tp.v1;

import com.welrator.tp.comp.Point;
import com.welrator.tp.ev.TpButtonEvent;
import com.welrator.tp.ev.TpMouseEvent;

import java.util.ArrayList;

public class TpV1Button extends TpV1Object {
	public static final String PROP_CURRENTSTATE = "currentState";
	public static final String PROP_NUMBEROFSTATES = "numberOfStates";
	public static final String PROP_SENDDATAONPRESSRELEASE = "sendDataOnPressRelease";
	/**
	 * ButtonsStates
	 */
	public static final String PROP_STATE = "state";

	/**
	 * Starts true; the setter fires a change only when the value actually flips.
	 */
	protected boolean sendDataOnPressRelease = true;

	/**
	 * Always equals states.size() after setNumberOfStates returns, and bounds the values
	 * setCurrentState accepts.
	 */
	protected int numberOfStates;
	/**
	 * New slots are filled with null, so getState can return null for a state that was never set.
	 */
	protected final ArrayList<ButtonState> states = new ArrayList<ButtonState>();

	protected int currentState;

	public TpV1Button() {
		super();
		initialize();
	}

	private void initialize() {
	}

	/**
	 * Gets the value of the numberOfStates property.
	 * 
	 * @return the value of the numberOfStates property.
	 */
	@Override
	public int getNumberOfStates() {
		return numberOfStates;
	}

	/**
	 * Sets the value of the numberOfStates property.
	 * 
	 * @param numberOfStates
	 *            the value of the numberOfStates property.
	 */
	public void setNumberOfStates(int numberOfStates) {
		int oldNumberOfStates = this.numberOfStates;
		this.numberOfStates = numberOfStates;

		// Growing pads with null slots; shrinking removes from the end, one index at a time, so
		// each fired index is the one just removed. Going from 4 to 2 removes index 3, then index
		// 2.
		states.ensureCapacity(numberOfStates);
		while (states.size() < numberOfStates) {
			states.add(null);
		}
		while (states.size() > numberOfStates) {
			int index = states.size() - 1;
			ButtonState buttonState = states.remove(index);
			// Empty slots vanish silently; only slots that held a state tell listeners they became
			// null.
			if (buttonState != null) {
				fireIndexedPropertyChange(PROP_STATE, index, buttonState, null);
			}
		}
		firePropertyChange(PROP_NUMBEROFSTATES, oldNumberOfStates,
				this.numberOfStates);
	}

	/**
	 * Gets the value of the currentState property.
	 * 
	 * @return the value of the currentState property.
	 */
	@Override
	public int getCurrentState() {
		return currentState;
	}

	/**
	 * Sets the value of the currentState property.
	 * 
	 * @param currentState
	 *            the value of the currentState property.
	 */
	@Override
	public void setCurrentState(int currentState) {
		// The valid range is 0 to numberOfStates - 1. With zero states, every value throws.
		if (currentState < 0 || currentState >= numberOfStates) {
			throw new IllegalArgumentException("setCurrentState("
					+ currentState + ") out of range! nomberOfStates="
					+ numberOfStates);
		}
		int oldCurrentState = this.currentState;
		this.currentState = currentState;
		// Setting the same state again neither notifies nor repaints.
		if (oldCurrentState != currentState) {
			firePropertyChange(PROP_CURRENTSTATE, oldCurrentState, currentState);
			invalidate();
		}
	}

	/** Button State addressed by index. */
	public ButtonState getState(int index) {
		// Throws IndexOutOfBoundsException for an index outside the slots that setNumberOfStates
		// made; it never grows the list.
		return states.get(index);
	}

	/**
	 * Replaces the state at index; repaints if it is the current state.
	 */
	public void setState(int index, ButtonState state) {
		ButtonState oldState = getState(index);
		// Fires even when the same state is stored again. The repaint is limited to the slot now
		// on screen.
		states.set(index, state);
		fireIndexedPropertyChange(PROP_STATE, index, oldState, state);
		if (index == currentState)
			invalidate();
	}

	/**
	 * Same value as isSendDataOnPressRelease; both accessor spellings are offered.
	 */
	public boolean getSendDataOnPressRelease() {
		return sendDataOnPressRelease;
	}

	public boolean isSendDataOnPressRelease() {
		return sendDataOnPressRelease;
	}

	public void setSendDataOnPressRelease(boolean sendDataOnPressRelease) {
		boolean old = isSendDataOnPressRelease();
		if (old != sendDataOnPressRelease) {
			this.sendDataOnPressRelease = sendDataOnPressRelease;
			firePropertyChange(PROP_SENDDATAONPRESSRELEASE, old,
					sendDataOnPressRelease);
		}
	}

	@Override
	protected void onMousePressed(TpMouseEvent evt) {
		// The hook only decides whether to consume the mouse event; the button event below is
		// redispatched in either case.
		if (onMousePressed(evt.getPosition(this), evt.getButton())) {
			evt.consume(this);
		}

		// redispatch event
		redispatchEvent(new TpButtonEvent(
				com.welrator.tp.ev.TpButtonEvent.ID.Pressed));
	}

	@Override
	protected void onMouseLongPressed(TpMouseEvent evt) {
		if (onMouseLongPressed(evt.getPosition(this), evt.getButton())) {
			evt.consume(this);
		}

		// redispatch event
		redispatchEvent(new TpButtonEvent(
				com.welrator.tp.ev.TpButtonEvent.ID.LongPressed));
	}

	@Override
	protected void onMouseUltraLongPressed(TpMouseEvent evt) {
		if (onMouseUltraLongPressed(evt.getPosition(this), evt.getButton())) {
			evt.consume(this);
		}

		// redispatch event
		redispatchEvent(new TpButtonEvent(
				com.welrator.tp.ev.TpButtonEvent.ID.UltraLongPressed));
	}

	@Override
	protected void onMouseReleased(TpMouseEvent evt) {
		if (onMouseReleased(evt.getPosition(this), evt.getButton())) {
			evt.consume(this);
		}

		// redispatch event
		redispatchEvent(new TpButtonEvent(
				com.welrator.tp.ev.TpButtonEvent.ID.Released));
		// Every release is reported as Released followed by Clicked, so a click needs no matching
		// of press and release.
		redispatchEvent(new TpButtonEvent(
				com.welrator.tp.ev.TpButtonEvent.ID.Clicked));
	}

	/**
	 * Default hooks return false and leave the mouse event unconsumed; subclasses return true to
	 * claim it.
	 */
	protected boolean onMousePressed(Point pos, TpMouseEvent.Button but) {
		return false;
	}

	protected boolean onMouseLongPressed(Point pos, TpMouseEvent.Button but) {
		return false;
	}

	protected boolean onMouseUltraLongPressed(Point pos, TpMouseEvent.Button but) {
		return false;
	}

	protected boolean onMouseReleased(Point pos, TpMouseEvent.Button but) {
		return false;
	}
}
