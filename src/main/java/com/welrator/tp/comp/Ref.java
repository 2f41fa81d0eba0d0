/*
 * Keeps one value, set once in the constructor; no setter exists, so the held reference never
 * changes.
 */
package com.welrator.tp.comp;

/**
 * Holds one value, so that a final local can hand it to an inner class.
 */
public class Ref<T> {
    protected T value;

    public Ref(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
