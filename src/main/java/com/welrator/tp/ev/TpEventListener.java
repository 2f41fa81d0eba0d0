package com.welrator.tp.ev;

/**
 * An implementation may call event.consume() to stop delivery to later listeners and children.
 */
public interface TpEventListener {
    /**
     * Посылает указанное событие заинтересованным слушателям.
     * @param event посылаемое событие.
     */
    void onEvent(TpEvent event);
}
