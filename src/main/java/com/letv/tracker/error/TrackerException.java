/*
 * Unchecked, so tracker calls can fail without throws clauses; the second constructor keeps the
 * underlying exception as the cause.
 */
package com.letv.tracker.error;

/**
 * Unchecked failure of the tracker: connecting, reading the reply, building or storing a message.
 */
public class TrackerException extends RuntimeException {

    public TrackerException(String message) {
        super(message);
    }

    public TrackerException(String message, Throwable cause) {
        super(message, cause);
    }
}
