/*
 * A subclass of TrackerException, so a catch of the base type also catches server rejections.
 */
package com.letv.tracker.error;

/**
 * The report server answered with a non-zero status byte.
 */
public class TrackerServerException extends TrackerException {

    public TrackerServerException(String message) {
        super(message);
    }
}
