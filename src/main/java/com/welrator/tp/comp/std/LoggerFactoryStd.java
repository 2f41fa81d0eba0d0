/*
 * Creates loggers that pass every call on to java.util.logging under the same name. Each level
 * maps to a JDK level: error and fatal to SEVERE, warn to WARNING, info to INFO and debug to FINE.
 * The level checks ask the JDK logger, so its configuration decides what is enabled.
 */
package com.welrator.tp.comp.std;

import com.welrator.tp.comp.Logger;
import com.welrator.tp.comp.LoggerFactory;

import java.util.logging.Level;

/**
 * LoggerFactory for a plain JVM, handing on to java.util.logging.
 */
public class LoggerFactoryStd implements LoggerFactory {

    private static class LoggerStd extends Logger {
        private final java.util.logging.Logger log;

        private LoggerStd(String name) {
            // The JDK returns one shared logger per name, so several LoggerStd objects with the
            // same name write to the same logger.
            log = java.util.logging.Logger.getLogger(name);
        }

        private void log(Level level, Object message, Throwable th) {
            // String.valueOf turns a null message into "null" instead of failing.
            log.log(level, String.valueOf(message), th);
        }

        public void error(Object message) {
            log(Level.SEVERE, message, null);
        }

        public void error(String message, Throwable t) {
            log(Level.SEVERE, message, t);
        }

        public void warn(Object message) {
            log(Level.WARNING, message, null);
        }

        public void warn(String message, Throwable t) {
            log(Level.WARNING, message, t);
        }

        public void info(Object message) {
            log(Level.INFO, message, null);
        }

        public void info(String message, Throwable t) {
            log(Level.INFO, message, t);
        }

        public void debug(Object message) {
            log(Level.FINE, message, null);
        }

        public void debug(String message, Throwable t) {
            log(Level.FINE, message, t);
        }

        public void fatal(Object message) {
            log(Level.SEVERE, message, null);
        }

        public void fatal(String message, Throwable t) {
            log(Level.SEVERE, message, t);
        }

        public boolean isDebugEnabled() {
            // Tied to FINE, the level debug writes at, so a caller can skip building a debug
            // message that would be dropped.
            return log.isLoggable(Level.FINE);
        }

        public boolean isInfoEnabled() {
            return log.isLoggable(Level.INFO);
        }
    }

    public boolean initialize() {
        // No setup is needed, so this always reports success.
        return true;
    }

    public Logger getLogger(String name) {
        // Returns a new wrapper on each call.
        return new LoggerStd(name);
    }

    @SuppressWarnings("rawtypes")
    public Logger getLogger(Class clazz) {
        // Uses the fully qualified class name as the logger name.
        return getLogger(clazz.getName());
    }
}
