/*
 * Button event carrying what happened, from press and release to click and long presses, and which
 * area of the button it hit; the one-argument constructor leaves the area at Main.
 */
package com.welrator.tp.ev;

public class TpButtonEvent extends TpEvent {
    public static enum ID {
        Pressed, Released,
        Clicked,
        LongPressed,
        UltraLongPressed,
    }

    public static enum Area { Main, Inc, Dec, Center, }

    protected ID id;

    protected Area area = Area.Main;

    public TpButtonEvent(ID id) {
        super(TpEvent.Type.TpButton);
        this.id = id;
    }

    public TpButtonEvent(ID id, Area area) {
        super(TpEvent.Type.TpButton);
        this.id = id;
        this.area = area;
    }

    public ID getId() { return id;
   }

    /**
     * Main counts as no specific area.
     */
    public boolean hasArea() { return area != Area.Main; }

    public Area getArea() { return area;
   }
}
