/*
 * A single constant, PROD, with no attached data.
 */
package com.letv.tracker2.enums;

/**
 * Report servers.
 */
public enum ReportServer {
    PROD
}
