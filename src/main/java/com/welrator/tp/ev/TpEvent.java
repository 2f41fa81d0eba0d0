package com.welrator.tp.ev;

import com.welrator.tp.TpObject;

/**
 * Базовый класс для всех прикладных событий {@link TpEvent}, возникающих внутри приложения.
 */
public class TpEvent  {

    public static enum Type {
        /**
         * Local types reach only the listeners of the dispatching object, never its children.
         */
        Mouse(true), 
        MouseMove(true),
        TpButton, 
        TpModel,
        TpProto, 
        TpUi,
        TpAsync;

        private boolean local = false;

        /**
         * One bit per constant by ordinal, e.g. Mouse=1 and TpAsync=64. Reordering the constants
         * changes every mask, and a long holds at most 64 types.
         */
        private long mask = (1l << ordinal());

        Type() { }

        Type(boolean local) { this.local = local; }

        public final long getMask() { return mask; }

        public final boolean isLocal() { return local; }
    }

    /* Объект который формально посылает это событие. */
    protected TpObject sender = null;

    /* Объект который "пожрал" это событие. */
    protected TpObject consumer = null;

    protected Type type;

    protected TpEvent(Type type) {
        this.type = type;
    }

    public final Type getType() { return type; }

    public final long getMask() { return type.getMask(); }


    /**
     * Укажяет, было ли потреблено данное событие.
     * @return <code>true</code>, если событие было потреблено.
     */
    public final boolean isConsumed() { return consumer != null; }
    
    /**
     * Фиксирует указанный объект как потребитель данного события. Если
     * событие уже имеет потребителя, то возбуждается исключительная ситуация.
     * Запрещается вторичная "консумация" событий, поэтому должен соблюдаться 
     * порядок рассылки события первоначальным или любым врожденным слушателям. 
     * @param consumer объект, потребляющий событие.
     * @exception IllegalStateException возбуждается если событие уже имеет потребителя.
     */
    public final void consume(TpObject consumer) {
        // An event can be consumed only once. consume(null) leaves it unconsumed.
        if (isConsumed())
            throw new IllegalStateException("This Event is already consumed by "+ this.consumer);
        this.consumer = consumer;
    }

    /**
     * Возвращает потребителя поступившего события. Может вернуть
     * <code>null</code>, если данное событие еще не нашло себе потребителя.
     * @return объект-потребитель события.
     */
    public final TpObject getConsumer() { return consumer; }

    /**
     * Возвращает отправителя данного события. При помощи этого метода
     * можно узнать, что данное событие сформировалось в результате какого-либо 
     * действия, выполняемого указанным объектом либо дочерним ему объектом. 
     * @return отправитель события.
     * @see #setSender(TpObject)
     */
    public final TpObject getSender() { return sender;
   }

    /**
     * Устанавливает личность отправителя события. Объект-владелец формально
     * рассылает полученное событие.
     * @param sender объект-владелец.
     * @exception IllegalStateException возбуждается если отправитель уже установлен.
     * @see #getSender()
     */
    protected final void setSender(TpObject sender) { 
        // The sender can be set only once. A null sender leaves it settable, which is how dispatch
        // fills in the owner.
        if (this.sender != null)
            throw new IllegalStateException("This Event is already sended by "+ this.sender);
        this.sender = sender; 
    }

 }
