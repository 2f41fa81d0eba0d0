/*
 * Turns raw mouse press, release and move input into TpMouseEvent objects and delivers them, like
 * any other event or Runnable, through one static queue drained by a single daemon dispatcher
 * thread. Each dispatch method wraps its payload in a QueuedEvent, inserts it by execution time
 * and wakes the thread, which later calls the consumer's dispatchEvent or redispatchEvent. The
 * mouse methods keep per-instance state without locking: the held-button mask, the captured
 * target, the hovered target and the pending long-press entries. setEventManager must run before
 * the static single-argument dispatchEvent and redispatchEvent, which otherwise throw
 * IllegalStateException.
 */
package com.welrator.tp.ev;

import com.welrator.tp.TpObject;
import com.welrator.tp.comp.Logger;
import com.welrator.tp.comp.Point;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

public class TpEventManager {
    protected static final Logger log = Logger.getLogger(TpEventManager.class);

    /**
     * Delays in milliseconds from a press to LongPressed and UltraLongPressed; they are read at
     * each press, so the setters affect the next press only.
     */
    protected static long longDelayMs = 500;
    protected static long ultraLongDelayMs = 1500;

    /**
     * Created lazily by the first queued entry and shared by every instance.
     */
    private static Thread eventDispatcherThread = null;
    /**
     * Kept ascending by delayedExeT, so immediate entries (time 0) sit ahead of all timed ones; it
     * is also the monitor the dispatcher waits on and the queueing methods notify.
     */
    private static final transient LinkedList<QueuedEvent> eventQueue = new LinkedList<>();

    private static TpEventManager instance = null;

    protected TpObject consumer = null;
    /**
     * The component the pointer was last found over; comparing against it produces the Exited and
     * Entered pairs.
     */
    protected TpObject lastTarget = null;
    /**
     * Capture target: chosen by the first button of a press and kept until every button is up, so
     * drags and releases reach it even outside its bounds.
     */
    protected TpObject mouseEventTarget = null;
    /**
     * OR of Button.getMask bits for the buttons currently down.
     */
    protected long buttons = 0;
    /**
     * Kept so that a release or a new press can cancel a long press that has not fired yet.
     */
    protected QueuedEvent longPress = null;
    protected QueuedEvent ultraLongPress = null;

    public synchronized void setConsumer(TpObject consumer) {
        this.consumer = consumer;
    }

    protected synchronized TpObject getConsumer() {
        return consumer;
    }

    public static void setLongDelay(long delay) {
        longDelayMs = delay;
    }

    public static void setUltraLongDelay(long delay) {
        ultraLongDelayMs = delay;
    }

    /**
     * Returns the first element of getComponentsAt that is visible and listens for Mouse or
     * MouseMove, so the enumeration order decides between overlapping components; null when obj is
     * null or nothing qualifies.
     */
    protected TpObject findMouseTarget(TpObject obj, int x, int y) {
        if (obj != null) {
            Enumeration<TpObject> iter = obj.getComponentsAt(new Point(x, y));
            while (iter.hasMoreElements()) {
                TpObject cmp = iter.nextElement();
                if (cmp.isVisible() && isMouseListening(cmp)) return cmp;
            }
        }
        return null;
    }

    protected boolean isMouseListening(TpObject obj) {
        return obj.isEventTarget(TpEvent.Type.Mouse) || obj.isEventTarget(TpEvent.Type.MouseMove);
    }

    /**
     * Does nothing while the target stays the same; otherwise it sends Exited to the old target
     * first and then Entered to the new one, each copying the position, button and masks of ev.
     * For example, moving from A to empty space sends only Exited to A and leaves lastTarget null.
     */
    private void trackEnterExit(TpObject target, TpMouseEvent ev) {
        if (target != lastTarget) {
            if (lastTarget != null) {
                TpMouseEvent ev2 = new TpMouseEvent(TpMouseEvent.ID.Exited, ev.getPosition());
                ev2.setButton(ev.getButton());
                ev2.setButtons(ev.getButtons());
                ev2.setModifiers(ev.getModifiers());
                ev2.setSender(getConsumer());
                _dispatchEvent(ev2, lastTarget);
            }
            if (target != null) {
                TpMouseEvent ev2 = new TpMouseEvent(TpMouseEvent.ID.Entered, ev.getPosition());
                ev2.setButton(ev.getButton());
                ev2.setButtons(ev.getButtons());
                ev2.setModifiers(ev.getModifiers());
                ev2.setSender(getConsumer());
                _dispatchEvent(ev2, target);
            }
            lastTarget = target;
        }
    }

    protected void dispatchMousePressed(int x, int y, TpMouseEvent.Button button, long modifiers) {
        // Read before the mask is updated, so it is true only when another button was already
        // down.
        boolean multiBtn = buttons != 0;
        buttons |= button.getMask();

        TpMouseEvent ev = new TpMouseEvent(TpMouseEvent.ID.Pressed, x, y);
        ev.setButton(button);
        ev.setButtons(buttons);
        ev.setModifiers(modifiers);
        ev.setSender(getConsumer());

        TpObject target = findMouseTarget(consumer, x, y);
        trackEnterExit(target, ev);

        // Pressing Button1 over A and then Button2 over B keeps A as the target, so B gets Entered
        // but not Pressed.
        if (!multiBtn) {
            mouseEventTarget = target;
        }

        if (mouseEventTarget != null) {
            _dispatchEvent(ev, mouseEventTarget);

            // Both entries are cancelled on release, so they fire only while the button is held.
            // Cancelling the previous pair first lets a second press restart the timing. With the
            // defaults, holding for 800 ms yields LongPressed but not UltraLongPressed.
            TpMouseEvent ev1 = new TpMouseEvent(TpMouseEvent.ID.LongPressed, x, y);
            ev1.setButtons(buttons);
            ev1.setModifiers(modifiers);
            ev1.setSender(getConsumer());
            if (longPress != null) longPress.canceled = true;
            longPress = _dispatchDelayedEvent(ev1, mouseEventTarget, longDelayMs);

            ev1 = new TpMouseEvent(TpMouseEvent.ID.UltraLongPressed, x, y);
            ev1.setButtons(buttons);
            ev1.setModifiers(modifiers);
            ev1.setSender(getConsumer());
            if (ultraLongPress != null) ultraLongPress.canceled = true;
            ultraLongPress = _dispatchDelayedEvent(ev1, mouseEventTarget, ultraLongDelayMs);
        }
    }

    protected void dispatchMouseReleased(int x, int y, TpMouseEvent.Button button, long modifiers) {
        // The bit is cleared first, so Released reports the buttons still down; setButton on a
        // Released event adds no bit back.
        buttons &= ~button.getMask();
        if (longPress != null) {
            longPress.canceled = true;
            longPress = null;
        }
        if (ultraLongPress != null) {
            ultraLongPress.canceled = true;
            ultraLongPress = null;
        }

        TpMouseEvent ev = new TpMouseEvent(TpMouseEvent.ID.Released, x, y);
        ev.setButton(button);
        ev.setButtons(buttons);
        ev.setModifiers(modifiers);
        ev.setSender(getConsumer());

        TpObject target = findMouseTarget(consumer, x, y);
        trackEnterExit(target, ev);

        // Released and then Clicked go to the capture target on every release, wherever the
        // pointer is. Capture ends only when the mask reaches zero, so releasing Button2 while
        // Button1 is held keeps the target.
        if (mouseEventTarget != null) {
            _dispatchEvent(ev, mouseEventTarget);

            ev = new TpMouseEvent(TpMouseEvent.ID.Clicked, x, y);
            ev.setButton(button);
            ev.setButtons(buttons);
            ev.setModifiers(modifiers);
            ev.setSender(getConsumer());
            _dispatchEvent(ev, mouseEventTarget);

            if (buttons == 0) mouseEventTarget = null;
        }
    }

    protected void dispatchMouseMoved(int x, int y, long buttonsMask, long modifiers) {
        TpMouseEvent ev;

        // Dragged goes to the capture target, while Entered and Exited still follow the pointer;
        // Moved goes only to a listening component under the pointer and is dropped when there is
        // none.
        if (buttons != 0 && mouseEventTarget != null) {
            ev = new TpMouseEvent(TpMouseEvent.ID.Dragged, x, y);
            ev.setButtons(buttons);
            ev.setModifiers(modifiers);
            ev.setSender(getConsumer());

            TpObject target = findMouseTarget(consumer, x, y);
            trackEnterExit(target, ev);

            queueMouseMoveDragEvent(ev, mouseEventTarget);
        } else {
            ev = new TpMouseEvent(TpMouseEvent.ID.Moved, x, y);
            ev.setButtons(buttons);
            ev.setModifiers(modifiers);
            ev.setSender(getConsumer());

            TpObject target = findMouseTarget(consumer, x, y);
            trackEnterExit(target, ev);

            if (target != null) queueMouseMoveDragEvent(ev, target);
        }
    }

    /**
     * Synchronized so that callers racing on the unlocked null check in the queueing methods still
     * create only one thread; the thread is a daemon, so it does not keep the JVM running.
     */
    private static synchronized void startEventDispatcherThread() {
        if (eventDispatcherThread == null) {
            eventDispatcherThread = new Thread(new EventDispatcherThread(), "TpEvt");
            eventDispatcherThread.setDaemon(true);
            eventDispatcherThread.start();
        }
    }

    private static synchronized void stopEventDispatcherThread() {
        if (eventDispatcherThread != null) {
            eventDispatcherThread.interrupt();
            eventDispatcherThread = null;
        }
    }

    /**
     * Coalesces move/drag events: replaces the latest queued mouse event of the same id
     * for the same consumer instead of queueing another one.
     */
    private static void queueMouseMoveDragEvent(TpMouseEvent evt, TpObject consumer) {
        if (eventDispatcherThread == null) startEventDispatcherThread();
        synchronized (eventQueue) {
            // Scans newest to oldest: the most recent pending entry for the same consumer gets the
            // new payload when it has the same id. Its queue position and time stay unchanged.
            // Otherwise the event is queued after it, so the order is kept. Timed entries, such as
            // a pending LongPressed, run after the new event anyway and are passed over. Moved
            // never replaces Dragged.
            Iterator<QueuedEvent> iter = eventQueue.descendingIterator();
            while (iter.hasNext()) {
                QueuedEvent cur = iter.next();
                if (cur.delayedExeT > 0) continue;
                if (cur.consumer == consumer) {
                    if (cur.event instanceof TpMouseEvent) {
                        TpMouseEvent cure = (TpMouseEvent) cur.event;
                        if (cure.id == evt.id) {
                            cur.event = evt;
                            return;
                        }
                    }
                    // The newest immediate entry for this consumer ends the scan whatever its id.
                    // For example, with Dragged(A) followed by Released(A) pending, a new
                    // Dragged(A) is appended instead of overwriting the older drag.
                    break;
                }
            }
            // No match was found, so the event is queued as an immediate entry with time 0.
            QueuedEvent evti = new QueuedEvent(evt, consumer);
            queueEvent(evti);
        }
    }

    /** Inserts the event keeping the queue ordered by its execution time. */
    private static void queueEvent(QueuedEvent evt) {
        if (eventDispatcherThread == null) startEventDispatcherThread();
        synchronized (eventQueue) {
            // Linear scan: the entry goes in front of the first entry with a strictly later time,
            // so equal times stay first-in, first-out. With pending times 0, 0 and T, a new 0
            // lands third and a new T lands last.
            ListIterator<QueuedEvent> iter = eventQueue.listIterator();
            while (iter.hasNext()) {
                QueuedEvent cur = iter.next();
                if (evt.delayedExeT < cur.delayedExeT) {
                    if (iter.hasPrevious()) {
                        // Steps back over cur, so add places evt directly in front of it.
                        iter.previous();
                        iter.add(evt);
                    } else {
                        eventQueue.addFirst(evt);
                    }
                    // Wakes the dispatcher so it re-reads the head, which may now be due sooner
                    // than the deadline it was waiting for.
                    eventQueue.notify();
                    return;
                }
            }
            eventQueue.addLast(evt);
            eventQueue.notify();
        }
    }

    /**
     * The instance variants address getConsumer() and the static ones an explicit consumer. A
     * redispatch entry makes the consumer's redispatchEvent run instead of dispatchEvent. Each
     * variant returns the queued entry, which can be cancelled until it runs.
     */
    protected QueuedEvent _dispatchEvent(TpEvent evt) {
        QueuedEvent evti = new QueuedEvent(evt, getConsumer());
        queueEvent(evti);
        return evti;
    }
    protected QueuedEvent _redispatchEvent(TpEvent evt) {
        QueuedEvent evti = new QueuedEvent(evt, getConsumer());
        evti.redispatch = true;
        queueEvent(evti);
        return evti;
    }
    protected static QueuedEvent _dispatchEvent(TpEvent evt, TpObject consumer) {
        QueuedEvent evti = new QueuedEvent(evt, consumer);
        queueEvent(evti);
        return evti;
    }
    protected static QueuedEvent _redispatchEvent(TpEvent evt, TpObject consumer) {
        QueuedEvent evti = new QueuedEvent(evt, consumer);
        evti.redispatch = true;
        queueEvent(evti);
        return evti;
    }
    protected QueuedEvent _dispatchDelayedEvent(TpEvent evt, long delay) {
        QueuedEvent evti = new QueuedEvent(evt, getConsumer());
        // The time is absolute: a delay of 500 at time T gives T+500. Even a delay of 0 yields a
        // nonzero time, so the entry queues after all pending immediate ones and is never a
        // coalescing target.
        evti.delayedExeT = System.currentTimeMillis() + delay;
        queueEvent(evti);
        return evti;
    }
    protected QueuedEvent _redispatchDelayedEvent(TpEvent evt, long delay) {
        QueuedEvent evti = new QueuedEvent(evt, getConsumer());
        evti.redispatch = true;
        evti.delayedExeT = System.currentTimeMillis() + delay;
        queueEvent(evti);
        return evti;
    }
    protected static QueuedEvent _dispatchDelayedEvent(TpEvent evt, TpObject consumer, long delay) {
        QueuedEvent evti = new QueuedEvent(evt, consumer);
        evti.delayedExeT = System.currentTimeMillis() + delay;
        queueEvent(evti);
        return evti;
    }
    protected static QueuedEvent _redispatchDelayedEvent(TpEvent evt, TpObject consumer, long delay) {
        QueuedEvent evti = new QueuedEvent(evt, consumer);
        evti.redispatch = true;
        evti.delayedExeT = System.currentTimeMillis() + delay;
        queueEvent(evti);
        return evti;
    }
    /**
     * The Runnable runs on the dispatcher thread in queue order with the events.
     */
    protected static QueuedEvent _invokeLater(Runnable r) {
        QueuedEvent evti = new QueuedEvent(r);
        queueEvent(evti);
        return evti;
    }
    protected static QueuedEvent _invokeLater(Runnable r, long delay) {
        QueuedEvent evti = new QueuedEvent(r);
        evti.delayedExeT = System.currentTimeMillis() + delay;
        queueEvent(evti);
        return evti;
    }

    protected static synchronized void setEventManager(TpEventManager manager) {
        if (instance != manager) {
            instance = manager;
        }
    }
    
    /**
     * Reads the field without locking and fails fast rather than returning null.
     */
    public static TpEventManager getInstance() {
        TpEventManager res = instance;
        if (res == null) throw new IllegalStateException("setEventManager must be called first!");
        return res;
    }
    public static void dispatchEvent(TpEvent evt) {
        getInstance()._dispatchEvent(evt);
    }
    public static void redispatchEvent(TpEvent evt) {
        getInstance()._redispatchEvent(evt);
    }
    public static void dispatchEvent(TpEvent evt, TpObject consumer) {
        _dispatchEvent(evt, consumer);
    }
    public static void redispatchEvent(TpEvent evt, TpObject consumer) {
        _redispatchEvent(evt, consumer);
    }
    public static void invokeLater(Runnable r) {
        _invokeLater(r);
    }
    public static QueuedEvent invokeLater(Runnable r, long delay) {
        return _invokeLater(r, delay);
    }
    
    /**
     * Loops until interrupted. It holds the queue lock only while choosing the head and runs the
     * entry after releasing it, so other threads can keep queueing while a handler runs.
     */
    private static class EventDispatcherThread implements Runnable {
        @Override
        public void run() {
            while (!Thread.interrupted()) {
                final QueuedEvent evt;
                synchronized (eventQueue) {
                    if (eventQueue.isEmpty()) {
                        try {
                            // An empty queue is polled every 250 ms at most, and a notify from
                            // queueEvent wakes it sooner.
                            eventQueue.wait(250);
                        } catch (InterruptedException e) {
                            // Interruption discards every pending entry and ends the thread.
                            eventQueue.clear();
                            return;
                        }
                        continue;
                    } else {
                        evt = eventQueue.peekFirst();
                        // A timed head due in more than 50 ms is waited on for at most 250 ms and
                        // then re-checked, since an earlier entry may have arrived. A head within
                        // 50 ms runs at once, so timed entries can fire up to 50 ms early. Due in
                        // 400 ms: wait 250, then wait 150, then run.
                        if (evt.delayedExeT > 0) {
                            long now = System.currentTimeMillis();
                            long delta = evt.delayedExeT-now;
                            if (delta > 50) {
                                if (delta > 250) delta = 250;
                                try {
                                    eventQueue.wait(delta);
                                } catch (InterruptedException e) {
                                    eventQueue.clear();
                                    return;
                                }
                                continue;
                            } else {
                                eventQueue.removeFirst();
                            }
                        } else {
                            eventQueue.removeFirst();
                        }
                    }
                }
                // Cancelled entries are still removed here, and their run does nothing.
                evt.run();
            }
        }
    }
    
    /**
     * Holds either a Runnable or an event with its consumer; the manager changes its fields
     * directly, as when coalescing swaps in a newer event. executed and notifyAll let a thread
     * waiting on the entry learn it has finished.
     */
    public static class QueuedEvent implements Runnable{
        private TpEvent event = null;
        private TpObject consumer = null;
        private Runnable runnable = null;
        private boolean redispatch = false;
        private boolean canceled = false;
        private boolean executed = false;
        private long delayedExeT = 0;
        
        private QueuedEvent(TpEvent event, TpObject consumer) {
            this.event = event;
            this.consumer = consumer;
        }
        private QueuedEvent(Runnable runnable) {
            this.runnable = runnable;
        }
        
        public void cancel() {
            canceled = true;
        }
        
        @Override
        public void run() {
            // A cancelled entry never sets executed or notifies. Any Throwable from a handler is
            // logged and swallowed, so the dispatcher thread keeps running.
            if (!canceled) {
                try {
                    if (runnable != null) {
                        runnable.run();
                    } else if (event != null) {
                        if (redispatch) {
                            consumer.redispatchEvent(event);
                        } else {
                            consumer.dispatchEvent(event);
                        }
                    }
                } catch (Throwable th) {
                    log.error("Unhandled Exception in TpEvent Dispatch Thread: " + th.getMessage(), th);
                }
                // Set even when the handler threw.
                synchronized (this) {
                    executed = true;
                    notifyAll();
                }
            }
        }
    }
    
    /**
     * Pairs a listener with an event type; dispatchEvent passes on whatever it is given without
     * checking that type.
     */
    protected static class Subscriber {
        TpEventListener listener;
        TpEvent.Type type;

        public Subscriber(TpEventListener listener, TpEvent.Type type) {
            this.listener = listener;
            this.type = type;
        }

        protected void dispatchEvent(TpEvent event) {
            listener.onEvent(event);
        }

    }


}
