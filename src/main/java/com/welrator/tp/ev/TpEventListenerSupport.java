package com.welrator.tp.ev;

import com.welrator.tp.TpGroup;
import com.welrator.tp.TpObject;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Поддержка "рассыльщика" событий в {@link TpObject}.
 * Ядро функционала по отправке/слержке событий и порождению событий 
 * содержит класс {@link TpEvent}, метод {@link TpObject#dispatchEvent(TpEvent)} и все 
 * что в них используется. Этот класс поддерживает функционал по рассылке и подписке на события
 * в {@link TpObject}, поэтому может быть в него добавлен и только там имеет смысл.
 *
 * События состоят из двух классов:<br><br>
 *
 * {@link TpEvent} - класс собственно-события, содержится в {@link TpEvent}.
 * В объекте-событии хранится информация об отправителе, приемнике, типе события, состоянии
 * обработки и прочее. <br>
 *
 * {@link TpEventListener} - слушатель событий возможно в паре с {@link TpEvent.Type}.
 * Объект, который принимает и обрабатывает события. Только объекты, реализующие интерфейс
 * TpEventListener могут эти события ловить.<hr>
 *
 *
 * Маски интересующих событий объекта и его дочерних объектов позволяют методу
 * isEventTarget определить, интересует ли данный тип события. Если не интересует,
 * обработка списка слушателей для поступившего события происходить не будет.
 */
public class TpEventListenerSupport {
    private TpObject owner;
    private boolean ownerIsTpGroup;
	private final List<TpEventManager.Subscriber> listeners = new ArrayList<TpEventManager.Subscriber>();
    private long eventsMask = 0;
    /**
     * For a TpGroup, -1 means "stale, recompute on next read". For other owners it always stays 0.
     */
    private long childEventsMask;

    /**
     * Конструктор.
     * @param owner владелец объекта поддержки.
     */
    public TpEventListenerSupport(TpObject owner) {
        this.owner = owner;
        if (owner instanceof TpGroup) {
            ownerIsTpGroup = true;
            // Starts stale so the first getChildEventsMask call scans the children.
            childEventsMask = -1;
        } else {
            ownerIsTpGroup = false;
            childEventsMask = 0;
        }
    }

    /**
     * Возвращает признак того, что события указанного типа принимаются текущим объектом/контейнером
     * или (для нелокальных событий) его дочерними объектами. Позволяет "отсеивать" рассылку заранее.
     * @return true - если события рассылаются
     * @see TpObject#isEventTarget
     */
    public boolean isEventTarget(TpEvent.Type eventType){
        // Children are considered only for non-local types.
        return ((eventsMask & eventType.getMask()) != 0) || (!eventType.isLocal() && ((getChildEventsMask() & eventType.getMask()) != 0));
    }

    /**
     * Рассылка события с удержаньем {@link TpEvent}.
     * @param event событие.
     * @see TpObject#dispatchEvent(TpEvent)
     */
	public void dispatchEvent(TpEvent event) {
        // Only the first dispatcher becomes the sender, because setSender throws once a sender is
        // set.
        if (event.getSender()==null) event.setSender(owner);
        if ((eventsMask & event.getMask()) != 0) {
            // Listeners run in the order they were added; the first one that consumes the event
            // ends delivery, children included. A copy is walked, so a listener may add or remove
            // listeners while it runs.
            List<TpEventManager.Subscriber> subscribers;
            synchronized (this) {
                subscribers = new ArrayList<TpEventManager.Subscriber>(listeners);
            }
            for (TpEventManager.Subscriber s : subscribers) {
                if (s.type == event.getType()) {
                    s.dispatchEvent(event); 
                    if (event.isConsumed()) return;
                }
            }
        }
        //Рассчет ChildEventsMask, при необходимости для текущего уровня.
        if (!ownerIsTpGroup) return;
        if (event.getType().isLocal()) return;
        if ((getChildEventsMask() & event.getMask()) == 0) return;

        //Рассылка события из дочерних объектов.
        Enumeration<TpObject> iter = ((TpGroup)owner).children();
        while (iter.hasMoreElements()) {
            TpObject child = iter.nextElement();
            // Skips the child the event came from, so it does not travel back into that subtree.
            if (child==event.getSender()) continue;
            // Skips children whose own mask and subtree mask both lack this type.
            if (((child.getEventsMask() | child.getChildEventsMask()) & event.getMask()) == 0) continue;
            child.dispatchEvent(event);
            if (event.isConsumed()) return;
        }
    }

    /**
     * Переригер ретрансляции события {@link TpEvent} по дереву объектов. Диспатчеризация переданного
     * TpEvent "наоборот" - от дочерних объектов к родительским осуществляется при помощи метода
     * {@link TpObject#redispatchEvent(TpEvent)}
     * @param event событие.
     * @see TpObject#redispatchEvent
     */
    public void redispatchEvent(TpEvent event) {
        // The sender is set before climbing, so the root dispatches downward with the original
        // object recorded as sender.
        if (event.getSender()==null) event.setSender(owner);
        TpObject parent = owner.getParent();
        if (parent != null) parent.redispatchEvent(event);
        else owner.dispatchEvent(event);
    }

    /**
     * Возвращает маску всех всобытий, получаемых контейнером во всех дочерних объектах по всему дереву.
     */
    public synchronized long getChildEventsMask(){
        // A negative value forces a lazy rebuild that recurses through all descendants. Real masks
        // stay non-negative while fewer than 64 types exist.
        if (this.childEventsMask < 0) {
            childEventsMask = 0;
            Enumeration<TpObject> iter = ((TpGroup)owner).children();
            while (iter.hasMoreElements()) {
                TpObject child = iter.nextElement();
                childEventsMask |= child.getEventsMask();
                childEventsMask |= child.getChildEventsMask();
            }
        }
        return this.childEventsMask;
    }

    /**
     * Возвращает маску всех всобытий, получаемых текущим объектом/контейнером.
     * @see #getChildEventsMask
     */
    public synchronized long getEventsMask(){
        return eventsMask;
    }

    /**
     * Вызывается при изменении списка слушателей объекта. Сбрасывает маску childEventsMask
     * принимаемых событий дочерних объектов, чтобы она была пересчитана при следующем вызове
     * getChildEventsMask.
     * Сигнал eventListenersChanged распространится по дереву вверх, обеспечив сброс
     * childEventsMask у объектов-родителей.
     */
    public void eventListenersChanged(){
        // Reset under this object's lock, but notify the parent after releasing it, so no two
        // objects' locks are held at once.
        synchronized(this) {
            if (ownerIsTpGroup) {
                childEventsMask = -1;
            } else {
                childEventsMask = 0;
            }
        }
        TpObject parent = owner.getParent();
        if (parent != null) parent.eventListenersChanged();
    }

    /**
     * Добавление слушателя с указанием на интересуемые события.
     * @param listener добавляемый слушатель.
     * @param type необходимый обработчику тип событий. Слушатель вызывается
     *						только для событий этого типа.
     */
    public void addEventListener(TpEventListener listener,TpEvent.Type type){
        boolean changed = false;
        synchronized(this) {
            long prev = eventsMask;

            // A duplicate (listener, type) pair is ignored and the parent is not notified.
            for (TpEventManager.Subscriber s : this.listeners)
                if (s.listener == listener && s.type == type) return;

            listeners.add(new TpEventManager.Subscriber(listener,type));

            eventsMask |= type.getMask();
            // The parent is notified only when a new type bit appears, not for every added
            // listener.
            if (eventsMask != prev) changed = true;
        }
        if (!changed) return;
        TpObject parent = owner.getParent();
        if (parent != null) parent.eventListenersChanged();
    }

    /**
     * Удаление слушателя с удалением всей информации о типах событий, интересующих слушателя.
     * @param listener ранее добавленный слушатель.
     */
    public void removeEventListener(TpEventListener listener){
        boolean changed = false;
        synchronized(this) {
            // Rebuilt from the remaining listeners, because other listeners may still need the
            // same type. Example: two Mouse listeners, remove one, and the Mouse bit stays set.
            long newListenerFlags = 0;
            for (Iterator<TpEventManager.Subscriber> iter = this.listeners.iterator(); iter.hasNext();) {
                TpEventManager.Subscriber s = iter.next();
                if (s.listener == listener) iter.remove();
                else newListenerFlags |= s.type.getMask(); 
            }
            if (eventsMask != newListenerFlags) {
                eventsMask = newListenerFlags;
                changed = true;
            }
        }
        if (!changed) return;
        TpObject parent = owner.getParent();
        if (parent != null) parent.eventListenersChanged();
    }

    /**
     * Удаление определенного типа событий для указанного слушателя, который остальные события продолжит
     * принимать
     * @param listener ранее добавленный слушатель.
     * @param type тип событий {@link TpEvent.Type}, подлежащих удалению.
     * @see #addEventListener(TpEventListener,TpEvent.Type)
     */
    public void removeEventListener(TpEventListener listener,TpEvent.Type type){
        boolean changed = false;
        synchronized(this) {
            // Removes only the pair with this type; the same listener stays registered for its
            // other types.
            long newListenerFlags = 0;
            for (Iterator<TpEventManager.Subscriber> iter = this.listeners.iterator(); iter.hasNext();) {
                TpEventManager.Subscriber s = iter.next();
                if (s.listener == listener && s.type == type) iter.remove();
                else newListenerFlags |= s.type.getMask(); 
            }
            if (eventsMask != newListenerFlags) {
                eventsMask = newListenerFlags;
                changed = true;
            }
        }
        if (!changed) return;
        TpObject parent = owner.getParent();
        if (parent != null) parent.eventListenersChanged();
    }

    /**
     * Удаление всех слушателей.
     */
    public void removeAllEventListeners(){
        synchronized(this) {
            listeners.clear(); 
            // No parent notification when the mask was already empty.
            if (eventsMask==0) return;
            eventsMask = 0;
        }
        TpObject parent = owner.getParent();
        if (parent != null) parent.eventListenersChanged();
    }
    
}
