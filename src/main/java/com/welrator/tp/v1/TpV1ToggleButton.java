/*
 * Toggle button: each press flips the state between 0 and 1 when autoUpdate is on and sends a
 * click with the state read before the flip. A release does nothing and still returns true.
 * Protocol errors are logged at debug level.
 */
package com.welrator.tp.v1;

import com.welrator.tp.comp.Logger;
import com.welrator.tp.comp.Point;
import com.welrator.tp.ev.TpMouseEvent;

import java.io.IOException;

public class TpV1ToggleButton extends TpV1Button
{
    //----- Logger -----

    protected final static Logger log = Logger.getLogger(TpV1ToggleButton.class);


    // ==============================================================================
    //
    // simple mouse events
    //

    @Override
    protected boolean onMousePressed(Point pos, TpMouseEvent.Button but)
    {
        // Read before the flip and sent as is.
        int curState = this.getCurrentState();
        if (this.isAutoUpdate()) 
        {
          // Any state other than 0 flips to 0.
          if (curState == 0)
          {
              this.setCurrentStateSafe(1);
          }
          else
          {
              this.setCurrentStateSafe(0);
          }
        }
        TpV1Proto p = this.getProto();
        if (p != null && p.isConnected()) 
        {
          try
          {
            // Sends the state from before the flip: pressing at state 0 sends 0 while the display
            // now shows 1.
            p.cmdUiCtrlClick(getPeerId(), curState, this.isAutoUpdate());
          }
          catch (IOException ioe)
          {
            log.debug("Protocol Error: " + ioe);
          }
        }
        return true;
    }

    @Override
    protected boolean onMouseReleased(Point pos, TpMouseEvent.Button but)
    {
        return true;
    }
}
