/*
 * Exception type for the SDK, carrying a message and, through the second constructor, an
 * underlying cause.
 */
package com.ixrario.sdk;

/**
 * Custom exception for ixrario
 */
public class IxrarioClientException extends Exception {

    public IxrarioClientException(String message) {
        super(message);
    }

    public IxrarioClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
