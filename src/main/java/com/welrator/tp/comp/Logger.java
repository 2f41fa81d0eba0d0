/*
 * Abstract logging front end whose static getLogger methods hand out loggers from one process-wide
 * LoggerFactory. The factory is either injected through setLoggerFactory or found lazily on the
 * first getLogger call. The lazy lookup walks the providers from Service.providers and keeps the
 * first one whose initialize returns true. If the lookup throws or no provider initializes, the
 * process exits. Subclasses supply the per-level output methods.
 */
package com.welrator.tp.comp;

import java.util.Iterator;

public abstract class Logger {
    private static LoggerFactory factory = null;

    /**
     * Runs with the class lock held by getLogger and checks for null again, so a factory found or
     * set meanwhile is kept. It reports to System.err and System.out because no logger exists yet.
     */
    private synchronized static void initializeFactory() {
        if (factory == null) {
            Iterator<LoggerFactory> iter = null;

            try {
                iter = Service.providers(LoggerFactory.class);
            } catch (ServiceConfigurationError sce) {
                System.err.println("BUG! Unable get service providers: " + sce.getMessage());
                sce.printStackTrace(System.err);
                System.exit(1);
                return;
            }

            while (iter.hasNext() == true) {
                try {
                    factory = iter.next();
                } catch (ServiceConfigurationError sce) {
                    System.out.println("Unable to allocate LoggerFactory. Skip!: " + sce.getMessage());
                    // Cleared so that, if the loop runs out of providers, the null check after it
                    // fires.
                    factory = null;
                    continue;
                }

                if (factory.initialize() == true) {
                    // Provider found
                    break;
                } else {
                    // A provider that fails initialize is dropped, so the next one is tried and an
                    // exhausted loop leaves null.
                    factory = null;
                }
            }

            if (factory == null) {
                System.err.println("BUG! Unable to create LoggerFactory! No suitable providers! Check /META-INF/services/....");
                System.exit(1);
            }
        }
    }

    /**
     * Replaces the factory without taking the class lock; passing null makes the next getLogger
     * call run the provider lookup again.
     */
    public static void setLoggerFactory(LoggerFactory factory) {
        Logger.factory = factory;
    }

    public static Logger getLogger(String name) {
        synchronized (Logger.class) {
            if (factory == null) {
                initializeFactory();
            }
        }

        // Read outside the lock; after initializeFactory returns the field is set, since that
        // method otherwise ends the process.
        return factory.getLogger(name);
    }

    public static Logger getLogger(Class clazz) {
        synchronized (Logger.class) {
            if (factory == null) {
                initializeFactory();
            }
        }

        return factory.getLogger(clazz);
    }

    public abstract void error(Object message);

    public abstract void error(String message, Throwable t);

    public abstract void warn(Object message);

    public abstract void warn(String message, Throwable t);

    public abstract void info(Object message);

    public abstract void info(String message, Throwable t);

    public abstract void debug(Object message);

    public abstract void debug(String message, Throwable t);

    public abstract void fatal(Object message);

    public abstract void fatal(String message, Throwable t);

    public abstract boolean isDebugEnabled();

    public abstract boolean isInfoEnabled();

}
