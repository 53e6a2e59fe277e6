/*
 * Holds only constants naming the provider. The test's ExtProvider answers this authority with one
 * row, KEY "ext" and VALUE "5", and that value ends up as the config's ext.
 */
package com.letv.tracker.util;

import android.net.Uri;

/**
 * Contract of the content provider through which another app on the device hands the tracker its
 * ext code: rows of KEY and VALUE, the ext code under KEY "ext".
 */
public final class ExtInfo {

    public static final String AUTHORITY = "com.letv.tracker.extinfo";

    private ExtInfo() {
    }

    public static final class Info {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/info");

        private Info() {
        }
    }
}
