/*
 * Extends Error, so it propagates through methods without being declared; one constructor keeps
 * the underlying cause.
 */
package com.welrator.tp.comp;

/**
 * Unchecked error thrown by {@link Service} when a provider list cannot be read or one of its
 * entries cannot be loaded; callers catch it to skip the entry.
 */
public class ServiceConfigurationError extends Error {
    public ServiceConfigurationError(String message) {
        super(message);
    }

    public ServiceConfigurationError(String message, Throwable cause) {
        super(message, cause);
    }
}
