package com.welrator.tp.comp;

/**
 * Logger uses the first provider whose initialize returns true.
 */
public interface LoggerFactory {
    /**
     * Initialize to check if initable
     *
     * @return true if initialized, otherwise false
     */
    public boolean initialize();

    public Logger getLogger(String name);

    public Logger getLogger(Class clazz);
}
