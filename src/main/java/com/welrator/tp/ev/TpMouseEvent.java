/*
 * Mouse event carrying an id, a position, the button that triggered it, a mask of held buttons and
 * a mask of modifiers. The event Type comes from the id, and TpEventManager sends each event only
 * to a component that listens for Mouse or MouseMove. The position is in the sender's coordinate
 * system, and getPosition(TpObject) converts it through the sender.
 */
package com.welrator.tp.ev;

import com.welrator.tp.TpObject;
import com.welrator.tp.comp.Point;

public class TpMouseEvent extends TpEvent {
    protected Button button = null;
    protected long buttons = 0;
    protected long modifiers = 0;
    protected ID id;
    protected Point pos;

    /**
     * Each id fixes the Type: press, release and click ids are Mouse, while motion and enter or
     * exit ids are MouseMove.
     */
    public static enum ID {
        Moved(Type.MouseMove),
        Pressed(Type.Mouse),
        LongPressed(Type.Mouse),
        UltraLongPressed(Type.Mouse),
        Dragged(Type.MouseMove),
        Released(Type.Mouse),
        Clicked(Type.Mouse),
        Entered(Type.MouseMove),
        Exited(Type.MouseMove);

        private Type type;

        ID(Type type) {
            this.type = type;
        }

        public Type getType() {
            return type;
        }
    }

    public static enum Button {
        Button1,
        Button2,
        Button3;

        private long mask;

        Button() {
            // One bit per constant by ordinal: Button1 is 1, Button2 is 2 and Button3 is 4, so
            // reordering the constants changes the masks.
            mask = (1l<<ordinal());
        }

        public final long getMask() {
            return mask;
        }
    }

    public static enum Modifier {
        Alt,
        AltGraph,
        Ctrl,
        Meta,
        Shift;

        private long mask;

        Modifier() {
            // Alt is 1, AltGraph 2, Ctrl 4, Meta 8 and Shift 16, by ordinal.
            mask = (1l<<ordinal());
        }

        public final long getMask() {
            return mask;
        }
    }

    protected TpMouseEvent(ID id, int x, int y) {
        super(id.getType());
        this.id = id;
        pos = new Point(x, y);
    }

    /**
     * Stores the given Point itself, so the Entered and Exited events the manager derives share
     * the triggering event's Point.
     */
    protected TpMouseEvent(ID id, Point pos) {
        super(id.getType());
        this.id = id;
        this.pos = pos;
    }

    public ID getId() {
        return id;
    }

    public Point getPosition() {
        return pos;
    }

    public Point getPosition(TpObject toCoordSystem) {
        return sender.convertTo(pos, toCoordSystem);
    }

    protected void setPosition(Point pos) {
        this.pos = pos;
    }

    public Button getButton() {
        return button;
    }

    protected void setButton(Button button) {
        this.button = button;
        // A Released event keeps its button out of the mask because that button has just gone up.
        // A later setButtons call replaces the whole mask, as the manager does.
        if (id != ID.Released && button != null) {
            buttons |= button.getMask();
        }
    }

    public long getButtons() {
        return buttons;
    }

    protected void setButtons(long buttons) {
        this.buttons = buttons;
    }

    public boolean isButton(Button button) {
        return ((buttons & button.getMask()) != 0l);
    }


    public long getModifiers() {
        return modifiers;
    }

    protected void setModifiers(long modifiers) {
        this.modifiers = modifiers;
    }

    protected void setModifier(Modifier modifier) {
        modifiers |= modifier.getMask();
    }

    public boolean isModifier(Modifier modifier) {
        return (( (modifiers & modifier.getMask()) != 0l));
    }
}
