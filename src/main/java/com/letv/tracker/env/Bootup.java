/*
 * Immutable value fixed at construction; callers must treat a time of -1 as unknown before doing
 * arithmetic with it.
 */
package com.letv.tracker.env;

/**
 * The boot this process runs in: its start id and the estimated boot time (-1 when unknown).
 */
public class Bootup {

    private final String startId;
    private final long time;

    public Bootup(String startId, long time) {
        this.startId = startId;
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
