/*
 * Button that tells a short click from a long press. A press clears the long-press flag and, with
 * autoUpdate, shows state 1; a long press sends a hold; the release shows state 0 again and sends
 * a release after a long press or a click otherwise. An ultra-long press is accepted and does
 * nothing. Protocol errors are logged at debug level.
 */
package com.welrator.tp.v1;

import com.welrator.tp.comp.Logger;
import com.welrator.tp.comp.Point;
import com.welrator.tp.ev.TpMouseEvent;

import java.io.IOException;

public class TpV1ShortLongButton extends TpV1Button
{
    //----- Logger -----

    protected final static Logger log = Logger.getLogger(TpV1ShortLongButton.class);

    //----- Variables -----

    private transient boolean isLongPressed = false;

    //----- simple mouse events -----

    @Override
    protected boolean onMousePressed(Point pos, TpMouseEvent.Button but)
    {
        // Reset on each press so that a short press following an earlier long one is sent as a
        // click.
        isLongPressed = false;
        if (this.isAutoUpdate())
        {
            setCurrentStateSafe(1);
        }
        return true;
    }

    @Override
    protected boolean onMouseLongPressed(Point pos, TpMouseEvent.Button but)
    {
        isLongPressed = true;
        TpV1Proto p = this.getProto();
        if (p != null && p.isConnected()) 
        {
          try
          {
            p.cmdUiCtrlHold(getPeerId(), this.isAutoUpdate());
          }
          catch (IOException ioe)
          {
            log.debug("Protocol Error: " + ioe);
          }
        }
        return true;
    }

    @Override
    protected boolean onMouseUltraLongPressed(Point pos, TpMouseEvent.Button but)
    {
        return true;
    }

    @Override
    protected boolean onMouseReleased(Point pos, TpMouseEvent.Button but)
    {
        if (isAutoUpdate())
        {
            setCurrentStateSafe(0);
        }

        TpV1Proto p = this.getProto();
        if (p != null && p.isConnected()) 
        {
          try
          {
            if (isLongPressed)
            {
                // Unlike the click, the release carries no state or autoUpdate flag.
                p.cmdUiCtrlRelease(getPeerId());
            }
            else
            {
                // The state is read after the reset above, so with autoUpdate the click always
                // carries 0.
                p.cmdUiCtrlClick(getPeerId(), getCurrentState(), this.isAutoUpdate());
            }
          }
          catch (IOException ioe)
          {
            log.debug("Protocol Error: " + ioe);
          }
        }
        return true;
    }
}
