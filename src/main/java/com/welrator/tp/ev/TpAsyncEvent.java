package com.welrator.tp.ev;

import com.welrator.tp.TpAsync;
import com.welrator.tp.TpObject;

/**
 * Событие типа {@link TpEvent.Type#TpAsync}. В ходе формирования события в него
 * включается идентификатор события и экземпляр TpAsync, через который
 * можно получить параметры задания.
 */
public class TpAsyncEvent extends TpEvent {

    protected int id;

    protected TpAsync async;

    /**
     * The sender is fixed here and cannot be set again. With a null source, the first dispatcher
     * fills it in.
     */
    public TpAsyncEvent(int id, TpAsync async, TpObject source) {
        super(TpEvent.Type.TpAsync);
        this.id = id;
        this.async = async;
        setSender(source);
    }

    /**
     * Возвращает порядковый номер рода события {@link TpAsync}.
     * @return порядковый номер рода события {@link TpAsync}.
     */
    public int getIdOrdinal() {
        // Returns the id exactly as it was given to the constructor.
        return this.id;
    }

    /**
     * Возвращает объект {@link TpAsync}, при работе которого произошло событие.
     * @return объект {@link TpAsync}.
     */
    public TpAsync getAsync() {
        return this.async;
    }
}
