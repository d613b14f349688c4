/*
 * Groups SDK failures under one abstract checked exception whose nested subclasses each fix a
 * message for one condition; GeneralErrorException alone takes a caller-supplied message.
 */
package com.htc.viveglass.sdk;

/**
 * Error childClass extend Exception
 */
public abstract class ViveGlassError extends Exception{

    /**
     * Abstract, so only a subclass can be thrown; the message goes straight to Exception.
     */
    public ViveGlassError(String message) {
            super(message);
        }

    public static class GeneralErrorException extends ViveGlassError {
        public GeneralErrorException(String message) {
            super(message);
        }
    }

    public static class UnsupportedROMVersionException extends ViveGlassError {
        public UnsupportedROMVersionException() {
            super("The ROM version is unsupported.");
        }
    }

    public static class UnRegisteredAppException extends ViveGlassError {
        public UnRegisteredAppException() {
            super("The application is not registered.");
        }
    }

    public static class UnConnectedToServiceException extends ViveGlassError {
        public UnConnectedToServiceException() {
            super("The service is not connected.");
        }
    }

    public static class NoPairedGlassesException extends ViveGlassError {
        public NoPairedGlassesException() {
            super("The glass is not pared.");
        }
    }

    /**
     * Extends RuntimeException rather than ViveGlassError, so methods need not declare it and a
     * catch of ViveGlassError lets it through; its constructors also accept a custom message and a
     * cause.
     */
    public static class GlassesPermissionDeniedException extends RuntimeException {
        public GlassesPermissionDeniedException() {
            super("The glass permission is not grant.");
        }

        public GlassesPermissionDeniedException(String message) {
            super(message);
        }

        public GlassesPermissionDeniedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class GlassesNotWornException extends ViveGlassError {
        public GlassesNotWornException() {
            super("The glass is not worn.");
        }
    }
}
