/*
 * Turns a bar into a touch slider. Under TouchPoint input, a press, release or drag converts the
 * touch position into a percentage of the bar, sets the analog value from it and sends that
 * percentage to the peer. Other input types use the inherited mouse handling. The usable bar
 * length is inset 10 pixels at each end and cached; the cache is dropped whenever orientation,
 * origin or size is set. Drag values go to the peer at most once per 200 ms. When a password is
 * set, it must be valid before a press or release takes effect.
 */
package com.welrator.tp.v1;

import com.welrator.tp.comp.Color;
import com.welrator.tp.comp.Logger;
import com.welrator.tp.comp.Point;
import com.welrator.tp.comp.Rect;
import com.welrator.tp.comp.Size;
import com.welrator.tp.ev.TpEvent;
import com.welrator.tp.ev.TpEventListener;
import com.welrator.tp.ev.TpMouseEvent;

import java.io.IOException;

/**
 *
 * Base for horizontal and vertical bar.
 */
public class TpV1Bar extends TpV1Analog {

    /**
     * Property names used when these bar properties change.
     */
    public static final String PROP_HORIZONTAL = "horizontal";
    public static final String PROP_BAR_BGCOLOR = "barBgColor";
    public static final String PROP_BAR_FGCOLOR = "barFgColor";

    /**
     * Class logger
     */
    @SuppressWarnings("hiding")
	protected static final Logger log = Logger.getLogger(TpV1Bar.class);
    
    /** 
     * Bar orientation.
     */
    protected boolean horizontal =  false;

    public boolean isHorizontal() {
        return horizontal;
    }

    public void setHorizontal(boolean horizontal) {
		// The cache is cleared first because getBarBounds chooses which axis to inset from this
		// flag. invalidate runs only when the orientation actually changes.
		barBoundsCache = null;
    	boolean oldHorizontal = this.horizontal;
        this.horizontal = horizontal;
        firePropertyChange(PROP_HORIZONTAL, oldHorizontal, horizontal);
        if (horizontal != oldHorizontal)
        	invalidate();
    }

    /**
     * Color of bar background.
     */
    protected Color barBgColor;

    public Color getBarBgColor() {
        return barBgColor;
    }

    /**
     * Unlike setHorizontal, this redraws even when the color is unchanged.
     */
    public void setBarBgColor(Color bgColor) {
        Color oldBarBgColor = barBgColor;
    	barBgColor = bgColor;
        firePropertyChange(PROP_BAR_BGCOLOR, oldBarBgColor, bgColor);
        invalidate();
    }

    /**
     * Color of bar foreground.
     */
    protected Color barFgColor;

    public Color getBarFgColor() {
        return barFgColor;
    }

    public void setBarFgColor(Color fgColor) {
    	Color oldBarFgColor = barFgColor;
        barFgColor = fgColor;
        firePropertyChange(PROP_BAR_FGCOLOR, oldBarFgColor, fgColor);
        invalidate();
    }

    /**
     * Cache: Coordinates of effective bar area, inset by 10 pixels at both ends.
     */
    private transient Rect barBoundsCache = null;
    
    @Override
	public void setOrigin(Point newOrigin) {
		// Origin and size both feed the cached bounds, so each setter clears the cache before
		// delegating.
		barBoundsCache = null;
    	super.setOrigin(newOrigin);
	}
    
    @Override
	public void setSize(Size newSize) {
		barBoundsCache = null;
    	super.setSize(newSize);
	}

    /**
     * A horizontal bar loses 10 px at the left and right ends, a vertical one at the top and
     * bottom. For example, a vertical bar at (0,0) of size 40x200 gives Rect(0,10,40,180).
     */
    private Rect getBarBounds() {
    	if (barBoundsCache == null) {
            if (isHorizontal()) {
            	barBoundsCache = new Rect(getOrigin().x + 10, 
            		getOrigin().y, 
            		getSize().width  - 20, 
            		getSize().height);
            } else {
            	barBoundsCache = new Rect(getOrigin().x,
            		getOrigin().y + 10, 
            		getSize().width, 
            		getSize().height - 20);
            }
    	}
    	return barBoundsCache;
    }
    
    /**
     * Converts pixel position to percent value.
     * 
     * @param pt point in pixels
     * @return result value between 0.0 and 100.0
     */
    private double point2percent(Point pt) {
        Rect bounds = getBarBounds();
    	double res;
        if (isHorizontal()) {
        	res = (pt.x - bounds.x) * 100d / bounds.width;
        } else {
        	// A vertical bar is inverted, so its top maps to 100. With the bounds above, y=100
        	// gives 100 - 90*100/180 = 50, and y=5 gives about 102.8, which is clamped to 100.
        	res = 100 - (pt.y - bounds.y) * 100d / bounds.height;
        }
        if (res < 0d) {
        	res = 0d;
        } else if (res > 100d) {
			res = 100d;
        }
        return res;
    }
    
    /**
     * Time in ms of the last send to the peer; it spaces out drag updates.
     */
    private transient long lastSendTime = 0l;

    public TpV1Bar() { 
        super();
        initialize();
    }

    private void initialize() {
        // Mouse-move events arrive through this listener rather than onMouseEvent. The cast relies
        // on MouseMove events being TpMouseEvent instances.
        addEventListener(new TpEventListener() {
            @Override
            public void onEvent(TpEvent event) {
                TpV1Bar.this.onMouseMoveEvent((TpMouseEvent)event);
            }
         }, TpEvent.Type.MouseMove);
    }

    // --------------------------------------------------------------------

    @Override
    protected void onMouseEvent(TpMouseEvent evt) {
        if (getInputType() != InputType.TouchPoint) {
        	super.onMouseEvent(evt);
        } else {
        	switch (evt.getId()) {
				case Pressed:
		            // With a password set, a press reads the current validity from the controller
		            // (taken as valid when there is none) and stops if it is invalid. A valid
		            // press has no break, so it falls into the Released case and applies the
		            // position.
		            if (isPassword()) {
		                TpV1Ctrl ctrl = getCtrl();
		                if (ctrl != null) {
		                    isPasswordValid = ctrl.isUiPasswordValid();
		                } else {
		                    isPasswordValid = true;
		                }
						if (!isPasswordValid) {
		                    return;
		                }
		            }
				case Released:
		            // A release while the password is invalid only runs checkUiPassword and sets
		            // no value; otherwise the touch position is applied and sent.
		            if (isPassword() && !isPasswordValid) {
		                TpV1Ctrl ctrl = getCtrl();
		                if (ctrl != null) {
		                    isPasswordValid = ctrl.checkUiPassword();
		                } else {
		                	isPasswordValid = true;
		                }
		            } else {
		               double val = point2percent(evt.getPosition(this));
		               setAnalogValueAsPercent(val);
		               TpV1Proto proto = getProto();
		               if ((proto != null) && (proto.isConnected())) {
		                   try {
		                       proto.cmdUiCtrlAnalog(getPeerId(), val, isAutoUpdate());
		                   } catch (IOException ioe) {
		                       log.debug("Protocol Error: " + ioe);
		                   }
		                   // The time is stamped only when connected, so a press or release
		                   // restarts the drag throttle window.
		                   lastSendTime = System.currentTimeMillis();
		               }
		            }
					break;
				default:
					// Other mouse ids are ignored under TouchPoint input.
					return;
			}
        }
    }
    

    protected void onMouseMoveEvent(TpMouseEvent evt) {
    	if (getInputType() == InputType.TouchPoint) {
			if (!isPassword() || isPasswordValid) {
				// Only drags count. The value is set on every drag, but the peer gets it only when
				// 200 ms have passed since the last send: of drags at 100 and 250 ms after a send,
				// only the second is sent.
				if (evt.getId() == TpMouseEvent.ID.Dragged) {
					double val = point2percent(evt.getPosition(this));
					setAnalogValueAsPercent(val);
					if (System.currentTimeMillis() - lastSendTime >= 200) {
						TpV1Proto proto = getProto();
	                    if ((proto != null) && (proto.isConnected())) {
	                        try {
	                            proto.cmdUiCtrlAnalog(getPeerId(), val, isAutoUpdate());
	                        } catch (IOException ioe) {
	                            log.debug("Protocol Error: " + ioe);
	                        }
	                    }
	                    // Unlike onMouseEvent, this stamps the time even when no connection
	                    // exists.
	                    lastSendTime = System.currentTimeMillis();
					}
				}
			}
    	}
	}

}
