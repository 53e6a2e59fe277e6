/*
 * Renaming a constant breaks valueOf for files cached under the old name.
 */
package com.letv.tracker2.enums;

/**
 * Message types. The names start the file names of cached messages and are read back with valueOf.
 */
public enum MsgType {
    App, Event, Widget, VideoPlay, MusicPlay, Batch, Environment
}
